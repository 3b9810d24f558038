/*
 * Turns one live connection into flat dynamic-variable properties. It reads the node through
 * ConnectionOnlineAsset, walks its connection-group and connection-manager properties, and emits
 * each under a dotted name built from type, package, alias, group label and key. Password entries
 * are replaced with the password read from the outbound password manager and encrypted.
 */
package com.zallador.cloudstreams.dynamicvariables.processors.connection;

import com.zallador.cloudstreams.dynamicvariables.DynamicVariablesConstants;
import com.zallador.cloudstreams.dynamicvariables.utils.DynamicVariableUtils;
import com.wm.data.IData;
import com.wm.data.IDataCursor;

import java.util.HashMap;
import java.util.Map;

public class ConnectionTemplateGenerator {
    private String connectionAlias;
    private String packageName;

    public ConnectionTemplateGenerator(String connectionAlias, String packageName){
        this.connectionAlias = connectionAlias;
        this.packageName = packageName;
    }

    public Map<String, Object> getNodeProperties() throws Exception {
        Map<String, Object> connectionProperties = new HashMap<String, Object>();
        // The alias serves as the namespace name of the node.
        ConnectionAsset connAsset = new ConnectionOnlineAsset(packageName, connectionAlias);
        IData connectionGroupProperties = connAsset.getConnectionGroupProperties();
        setPropertiesToMap(connectionProperties, "connectionconfiguration", connectionGroupProperties);
        IData connectionManagerProperties = connAsset.getConnectionManagerProperties();
        setPropertiesToMap(connectionProperties, "connectionmanagement", connectionManagerProperties);
        return connectionProperties;
    }

    /**
     * Called for both property groups; only top-level entries are visited.
     */
    private void setPropertiesToMap(Map<String, Object> connectionProperties, String type,
        IData connectionManagerProperties) throws Exception {
        IDataCursor cursor = connectionManagerProperties.getCursor();
        try {
        while(cursor.next()){
            String key = cursor.getKey();
            Object value = cursor.getValue();
            // Any key containing cr.password, not only an exact match, takes its value from the
            // password manager under the alias-based handle. The stored IData value is discarded.
            if(key.indexOf("cr.password") != -1){
                String passManHandle = createPassmanHandle();
                value = DynamicVariableUtils.retrievePasswordAndEncode(passManHandle);
            }
            String propertyKey = derivePropertyName(type, key);
            // Null values are left out of the map, including a password with no password manager
            // entry.
            if(value != null){
                connectionProperties.put(propertyKey, value);
            }
        }
        } finally {
            cursor.destroy();
        }
    }

    private String createPassmanHandle(){
        return "com.zallador.cloudstream." + connectionAlias + ".cr.password";
    }

    /**
     * Example: package a.b, alias x.y:z, prefix connectionconfiguration and key cr.password give
     * <type>.a..b.x..y:z.connectionconfiguration.cr..password. Doubling dots inside parts keeps
     * single dots as separators; ConnectionTemplateLoader reverses this with decodeSeperator.
     */
    private String derivePropertyName(String prefix, String propertyName) {
        StringBuffer fullName = new StringBuffer();
        fullName.append(DynamicVariablesConstants.CLS_ASSET_TYPE_CONNECTION).append(".").
        append(DynamicVariableUtils.encodeSeperator(packageName)).append(".").
        append(constructNodeNamespace(connectionAlias)).append(".").append(prefix).append(".").
        append(DynamicVariableUtils.encodeSeperator(propertyName));
        return fullName.toString();
    }

    private String constructNodeNamespace(String nsName) {
        return DynamicVariableUtils.encodeSeperator(nsName);
    }
}
