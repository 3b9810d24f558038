/*
 * Holds one named connection configuration: its alias, a manager that resolves config groups,
 * ordered config field values keyed by field key, custom fields keyed by their own key, and a list
 * of context properties. The constructor checks the alias and that the configured group aliases
 * include every group the manager marks as required, then creates empty collections. Custom fields
 * are checked against the field value keys and against each other. Each accepted custom field is
 * placed in both customFields and contextProperties, so replacing them must update both
 * collections together.
 */
package com.zallador.cloudstreams.conn.impl;

import com.zallador.cloudstreams.conn.api.ConfigFieldValue;
import com.zallador.cloudstreams.conn.api.ConnectionFactoryException;
import com.zallador.cloudstreams.conn.api.ConnectionFactoryLogger;
import com.zallador.cloudstreams.conn.api.CustomField;
import com.zallador.cloudstreams.conn.api.IConnectionConfiguration;
import com.zallador.cloudstreams.conn.api.IContextProperty;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class ConnectionConfiguration implements IConnectionConfiguration {
    protected String alias = null;
    protected ConfigurationManager configurationManager = null;
    protected Map<String, ConfigFieldValue> configFieldValues = null;
    protected Map<String,CustomField> customFields = null;
    protected CustomConfig customConfig=null;
	protected List<IContextProperty> contextProperties=null;
	
    public ConnectionConfiguration(ConfigurationManager configurationManager,String configurationAlias,Set<String>configuredAliases){
    	// A null alias falls back to "connAlias", so the empty check below is reached only for an
    	// empty string.
    	if(configurationAlias==null)configurationAlias="connAlias";
        this.alias = configurationAlias;
        this.configurationManager = configurationManager;
        if(StringUtils.isEmpty(alias)){
            // Alias is required;
            ConnectionFactoryLogger.getInstance().raiseExceptionAndLog("0300.0021", new Object[0]);   
        }

        // A null set counts as size zero and is reported with the same code as an empty one.
        int sz = configuredAliases == null ? 0 : configuredAliases.size();
        if(sz==0){
            ConnectionFactoryLogger.getInstance().raiseExceptionAndLog("0300.0022", new Object[]{configurationAlias});
        }
        
        Set<String> requiredAliases = configurationManager.getRequiredConfigGroupAliases();
        if(requiredAliases.size()>0){
            // Each required group alias must appear in configuredAliases; the message carries the
            // configuration alias and the full required set, not just the missing entry.
            for(String alias : requiredAliases){
                if(!configuredAliases.contains(alias)){
                    // configuredAliases must contain alias;
                    ConnectionFactoryLogger.getInstance().raiseExceptionAndLog("0300.0032", new Object[]{configurationAlias, requiredAliases});
                }
            }
        }
        // LinkedHashMap keeps insertion order, so getConfigFieldValues returns values in the order
        // they were added.
        configFieldValues = new LinkedHashMap<String, ConfigFieldValue>();
        customFields = new HashMap<String, CustomField>(); 
        contextProperties=new ArrayList<IContextProperty>();
    }
   
    @Override
    public String getAlias() {
        return alias;
    }

    @Override
    public ConfigFieldValue getConfigFieldValue(String fieldKey) throws ConnectionFactoryException{
        // A missing key is reported with code 0300.0010, naming both the key and this
        // configuration's alias.
        ConfigFieldValue cfgFieldValue = configFieldValues.get(fieldKey);
        if(cfgFieldValue == null){
            // field key not found
            ConnectionFactoryLogger.getInstance().raiseExceptionAndLog("0300.0010", new Object[] {fieldKey,alias});
        }
        return cfgFieldValue;
    }
    
    @Override
    public Collection<ConfigFieldValue> getConfigFieldValues() {
        // HashMap and LinkedHashMap values() are live views, so a caller sees later changes to the
        // map.
        return this.configFieldValues.values();
    }
    
    @Override
    public Collection<ConfigFieldValue> getConfigFieldValues(String groupAlias) throws ConnectionFactoryException {
        Collection<ConfigFieldValue> values = new ArrayList<ConfigFieldValue>();
        // An unknown group alias gives an empty list rather than an error; a value matches only if
        // its group alias equals groupAlias exactly.
        if(configurationManager.getConfigGroup(groupAlias)!=null && configFieldValues!=null){  
            for(ConfigFieldValue value : configFieldValues.values()){
                if(groupAlias.equals(value.getGroupAlias())) values.add(value);
            }
        }
        return values;
    }

    @Override
    public Collection<IContextProperty> getContextProperties() {
        // The list itself is returned, so it also reflects later setCustomFields calls.
        return this.contextProperties;
    }
    
    public CustomConfig getCustomConfig() {
        return customConfig;
    }

    @Override
    public Collection<CustomField> getCustomFields() {
        return customFields.values();
    }
    @Override
    public Collection<CustomField> getCustomFields(String groupAlias)
            throws ConnectionFactoryException {
        ArrayList<CustomField> fields=new ArrayList<CustomField>();
        for(CustomField field:customFields.values()){
            // The result follows HashMap iteration order, not the order the fields were set.
            if(field.getGroupAlias().equals(groupAlias))fields.add(field);
        }
        return fields;
    }
    
    /** Binds this configuration's groups; subclasses that hold groups override it. */
    public void bind() throws ConnectionFactoryException {
    }

    public ConfigurationManager getConfigurationManager() {
        return this.configurationManager;
    }

    @Override
    public void setAlias(String alias) {
    	// Same null fallback as the constructor, but there is no empty-string check here.
    	if(alias==null)alias="connAlias";
        this.alias = alias;
    }
    
    @Override
    public void setCustomFields(Collection<CustomField> fields) throws ConnectionFactoryException {
        setCustomFields(fields, true);
    }
    
    protected void setCustomFields(Collection<CustomField> fields, boolean clearMap) throws ConnectionFactoryException{
        // The public overload clears first, so it replaces all custom fields. Clearing also removes
        // the old custom fields from contextProperties.
        if(clearMap) {
            // Only the current custom fields are removed from contextProperties, matched by
            // equals; other context properties stay.
            contextProperties.removeAll(customFields.values());
            customFields.clear();
        }
        if(fields!=null) {
            String key = null;
            String groupAlias = null;
            for(CustomField customField : fields){
                groupAlias = customField.getGroupAlias();
                configurationManager.getConfigGroup(groupAlias);
                key = customField.getKey();
                // A null, empty or "missingKey" key is rejected with code 0300.0030.
                if("missingKey".equals(key) || StringUtils.isEmpty(key)){
                    ConnectionFactoryLogger.getInstance().raiseExceptionAndLog("0300.0030", new Object[0]);
                }
                // Example: "oauth.token" has its dot at 5 and passes; "token" (-1) and ".token"
                // (0) are rejected with code 0300.0106.
                int pos = key.indexOf(".");
                if(pos <= 0) {
                    ConnectionFactoryLogger.getInstance().raiseExceptionAndLog("0300.0106", new Object[]{ getAlias(),key });
                }
                // A custom key may not repeat a key already among the config field values.
                if(configFieldValues.containsKey(key)){
                    // key must not be part of selected configurable groups
                    ConnectionFactoryLogger.getInstance().raiseExceptionAndLog("0300.0014", new Object[]{key, groupAlias});
                }

                // put returns the previous mapping, so a key repeated within fields, or already
                // present when clearMap is false, is reported with 0300.0014; by then the new
                // field has already replaced the old one in the map.
                if(customFields.put(key, customField) != null){
                    ConnectionFactoryLogger.getInstance().raiseExceptionAndLog("0300.0014", new Object[]{key, groupAlias}); 
                }
                // Adding each custom field here is what lets the clearMap branch find and remove
                // them later.
                contextProperties.add(customField);
            }
        }
    }

}
