/*
 * Base for formatters that turn events into JDBC column values. It holds the table name, the Y/N
 * strings used for booleans and a cached SQL clause, and it offers helpers shared by subclasses:
 * truncating values to column widths, cleaning consumer names, joining the connector or provider
 * names found in client details, and picking a collection key or tenant ID. Subclasses supply
 * getSQLClause.
 */
package com.zallador.pg.pgmen.events.jdbc;

import com.zallador.cloudstreams.client.common.util.StringUtil;
import com.zallador.pg.PolicyGateway;
import com.zallador.pg.config.ClientDetails;
import com.zallador.pg.pgmen.events.BaseEventFormatter;
import com.zallador.pg.pgmen.events.EventType;
import com.zallador.pg.pgmen.policy.config.DestinationConfigType;

import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

public abstract class JdbcBaseFormatter extends BaseEventFormatter {
    protected String trueFormat = "Y";
    protected String falseFormat = "N";
    /**
     * Subclasses build their SQL from this name, so it must be set before the first clause is
     * requested.
     */
    protected String tableName = null;
    /**
     * Cache for the subclass's SQL text; it stays null until getSQLClause first builds it.
     */
    protected String sqlClause = null;
    protected JdbcBaseFormatter(DestinationConfigType inDestType, EventType inEventType) {
        super(inDestType, inEventType);
    }
    public void setTrueFormat(String format) {
        trueFormat = format;
    }
    public String getTrueFormat() {
        return trueFormat;
    }
    public String getTableName() {
        return tableName;
    }
    public void setTableName(String tableName) {
        this.tableName = tableName;
    }
    public void setFalseFormat(String format) {
        falseFormat = format;
    }
    public String getFalseFormat() {
        return falseFormat;
    }
    /**
     * Cuts the value to at most maxSize characters: "abcdef" with maxSize 4 gives "abcd", a
     * one-character value is always kept whole, and empty input gives "".
     */
    protected String formatValueForColumn(String value, int maxSize) {
        if(StringUtil.isEmpty(value))
            return "";
        int len = value.length();
        int sz = 1;
        if(len > 1) {
            sz = len > maxSize ? maxSize : len;
        }
        return value.substring(0, sz);
    }
    /**
     * Null stays null and the literal "unknown" becomes an empty string; any other name is
     * trimmed.
     */
    protected String formatConsumer(String consumer) {
        String retConsumer = consumer;
        if(consumer != null) {
            if("unknown".equals(consumer)) {
                retConsumer = "";
            } else {
                retConsumer = consumer.trim();
            }
        }
        return retConsumer;
    }
    /**
     * Gathers the non-empty names into a TreeSet, which sorts them and drops duplicates, then
     * joins them with commas; names "b" and "a" give "a,b", and a null set gives "".
     */
    protected String formatClientDetailsForConsumer(Set<ClientDetails> items){
        StringBuilder formatted = new StringBuilder();
        ClientDetails details= null;
        String name =  null;
        Set<String> orderedItems = null;
        if(items != null){
            int sz = items.size();
            orderedItems= new TreeSet<String>();
            Iterator<ClientDetails> it = items.iterator();
            while(it.hasNext()) {
                details = it.next();
                if(!StringUtil.isEmpty(details.getName()))
                    orderedItems.add(details.getName());
            }
            int idx = orderedItems.size();
            Iterator<String> itName = orderedItems.iterator();
            while(itName.hasNext()) {
                name = itName.next();
                // idx counts down the remaining names, so no comma follows the last one; sz is the
                // raw client-details size, so when there is only one detail no comma is added at
                // all.
                idx--;
                formatted.append(name);
                if((sz > 1) && (idx > 0)) {
                    formatted.append(",");
                }
            }
        }
        return formatted.toString();
    }
    /**
     * Same approach as the consumer variant, but joins the distinct, sorted provider values.
     */
    protected String formatClientDetailsForProvider(Set<ClientDetails> items){
        StringBuilder formatted = new StringBuilder();
        ClientDetails details= null;
        String name =  null;
        TreeSet<String> orderedItems = null;
        if(items != null){
            int sz = items.size();
            orderedItems= new TreeSet<String>();
            Iterator<ClientDetails> it = items.iterator();
            while(it.hasNext()) {
                details = it.next();
                if(!StringUtil.isEmpty(details.getProvider()))
                    orderedItems.add(details.getProvider());
            }
            int idx = orderedItems.size();
            Iterator<String> itName = orderedItems.iterator();
            while(itName.hasNext()) {
                name = itName.next();
                idx--;
                formatted.append(name);
                if((sz > 1) && (idx > 0)) {
                    formatted.append(",");
                }
            }
        }
        return formatted.toString();
    }
    
    /**
     * Returns the first non-null collection key in the set's iteration order, or null when there
     * is none or the set is null.
     */
    protected String getCollectionKey(Set<ClientDetails> items) {
        String collectionKey = null;
        ClientDetails details= null;
        if(items != null){
            Iterator<ClientDetails> it = items.iterator();
            while(it.hasNext()) {
                details = it.next();
                collectionKey = details.getCollectionKey();
                if(collectionKey != null)
                    return collectionKey;
            }
        }
        return collectionKey;
    }
    
    /**
     * The first positive tenant ID found ends the search; when none is positive, or the set is
     * null, the gateway's own tenant ID is used.
     */
    protected int getClientDetailsForTenantID(Set<ClientDetails> items){
        int tenantID = 0;
        ClientDetails details= null;
        if(items != null){
            Iterator<ClientDetails> it = items.iterator();
            while(it.hasNext()) {
                details = it.next();
                tenantID = details.getTenantID();
                if(tenantID > 0)
                    break;
            }
        }
        return (tenantID > 0)? tenantID : PolicyGateway.getInstance().getTenantId();
    }
    protected abstract String getSQLClause();
    /**
     * Same fallback for a single, possibly null, client-details entry.
     */
    static int getTenantID(ClientDetails clientDetails){
        int tenantID = 0;
        if(clientDetails != null)
            tenantID = clientDetails.getTenantID();
        return (tenantID > 0)? tenantID : PolicyGateway.getInstance().getTenantId();
    }
}
