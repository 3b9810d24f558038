/*
 * Turns a MonitorEvent into a JdbcEvent that carries one parameterized INSERT statement plus
 * seventeen typed column values for it. format checks the event type and hands the event to
 * makeEvent. makeEvent adds the values in exactly the order of the column list that getSQLClause
 * builds, so the two must always change together. Strings pass through the inherited
 * formatValueForColumn with a per-column length argument, and client details from the event fill
 * the last four columns. Whether the collection key is written depends on the includeCollectionKey
 * flag, which is set through its setter before formatting.
 */
package com.zallador.pg.pgmen.events.jdbc;

import com.zallador.cloudstreams.client.common.util.StringUtil;
import com.zallador.pg.PolicyGateway;
import com.zallador.pg.config.ClientDetails;
import com.zallador.pg.pgmen.PgMenException;
import com.zallador.pg.pgmen.events.DCEvent;
import com.zallador.pg.pgmen.events.EventType;
import com.zallador.pg.pgmen.events.MonitorEvent;
import com.zallador.pg.pgmen.policy.config.DestinationConfig;
import com.zallador.pg.pgmen.policy.config.DestinationConfigType;

import java.io.Serializable;
import java.sql.Types;
import java.util.Set;

/**
 * Monitor (Alert) Event formatter that returns a Monitor Event in the form of a
 * JdbcEvent
 * @see com.zallador.pg.pgmen.events.jdbc.JdbcEvent
 */
public class JdbcMonitorFormatter extends JdbcBaseFormatter {

	public static final String BEAN_NAME = "JdbcMonitorFormatter";
	
	/**
	 * Off by default, so COLLECTION_KEY is formatted from a null value unless
	 * setIncludeCollectionKey(true) has been called.
	 */
	private boolean includeCollectionKey = false;
	
	/**
	 * Registers this formatter with the base class for the JDBC destination type and the Monitor
	 * event type.
	 */
	protected JdbcMonitorFormatter()
	{
		super(DestinationConfigType.JDBC, EventType.Monitor);
	}
	
    /**
     * Formats a monitor event to the JdbcEvent format which is suitable for
     * insertion into a database via JDBC
     * 
     * @see com.zallador.pg.pgmen.events.jdbc.JdbcEvent
     * @see com.zallador.pg.pgmen.events.DCEventFormatter#format
     */
	@Override
	public Serializable format(DCEvent inEvent, DestinationConfig inCfg)
			throws PgMenException 
	{
        // Stays null for any event that is not a MonitorEvent, so callers get null back rather
        // than an exception in that case.
        JdbcEvent jdbcEvent = null;

        if (inEvent instanceof MonitorEvent) 
        {
            jdbcEvent = makeEvent((MonitorEvent) inEvent);
        } 
        else 
        {
            // Logs message key 0205.0613 with the expected class name and the rejected event, then
            // falls through to return null.
            LOG_RES.logger().error("0205.0613", new Object[]{MonitorEvent.class.getName(), inEvent});
        }

        return jdbcEvent;
    }
	
    /**
     * Creates the JdbcEvent for the MonitorEvent
     * 
     * @param monEvent
     * @return JdbcEvent
     */
    private JdbcEvent makeEvent(MonitorEvent monEvent) {
		
        // The SQL text comes from getSQLClause, which is built once and cached, so every event
        // formatted here is paired with the same statement text.
        JdbcEvent jdbcEvent = new JdbcEvent(EventType.Monitor, getSQLClause());
		
		//1. ComponentName - Name of the runtime component that published the event
        jdbcEvent.addColumn(Types.VARCHAR, formatValueForColumn(
                PolicyGateway.getInstance().getTargetName(), 64));
		
		//2. EVENT_CREATE_TS - Date on which the event was created
        long ts = (monEvent.getTimestamp() == null ? System.currentTimeMillis() : monEvent.getTimestamp().getTimeInMillis());
        // When the event has no timestamp, the current system time at formatting is used instead,
        // so this column is never null.
        jdbcEvent.addColumn(Types.TIMESTAMP, new java.sql.Timestamp(ts));
 
        //3. SERVICE_NAME, OPERATION_NAME
        jdbcEvent.addColumn(Types.VARCHAR, formatValueForColumn(
                monEvent.getServiceName(), 256));
        jdbcEvent.addColumn(Types.VARCHAR, formatValueForColumn(
                monEvent.getOperationName(), 256));

        //4. CONSUMER_NAME
        jdbcEvent.addColumn(Types.VARCHAR, formatValueForColumn(
                formatConsumers(monEvent), 128));
        

        //5. CONSUMER IP
        jdbcEvent.addColumn(Types.VARCHAR, formatValueForColumn(
                monEvent.getConsumerIP(), 32));

        //6. SESSION_ID
        jdbcEvent.addColumn(Types.VARCHAR, formatValueForColumn(
                monEvent.getSessionId(), 128));

        //7. EVENT_SOURCE
        jdbcEvent.addColumn(Types.VARCHAR, formatValueForColumn(
                monEvent.getEventSource(), 80));

        //8. ALERT_SOURCE
        jdbcEvent.addColumn(Types.VARCHAR, formatValueForColumn(
        		monEvent.getAlertSource(), 256));

		//9. ALERT_TYPE
		String alertStr = (monEvent.getAlertType() == null ? "" : 
					monEvent.getAlertType().toString());
		
        // A null alert type becomes an empty string before formatting; otherwise its toString text
        // is stored.
        jdbcEvent.addColumn(Types.VARCHAR, formatValueForColumn(alertStr, 128));

        //10. ALERT_DESC
        jdbcEvent.addColumn(Types.VARCHAR, formatValueForColumn(
        		monEvent.getDescription(), 256));

        //11. MONITOR_ATTR
        jdbcEvent.addColumn(Types.VARCHAR, formatValueForColumn(
        		monEvent.getMonitoredAttribute(), 256));

        //12. EVENT_USERNAME
        jdbcEvent.addColumn(Types.VARCHAR, formatValueForColumn(
        		monEvent.getEventUsername(), 80));

        //13. COLLECTION_KEY
        //14. CONNECTOR
        //15. PROVIDER
        //16. TENANT_ID
        Set<ClientDetails> clientDetailsSet = monEvent.getClientDetails();
        // A null set is treated the same as an empty one.
        int sz = (clientDetailsSet == null ? 0 : clientDetailsSet.size());
        
        // With no client details the four trailing columns are still added, so the value count
        // stays at seventeen; the tenant ID comes from getTenantID(null).
        if (sz == 0) 
        {
        	jdbcEvent.addColumn(Types.VARCHAR, "");
            jdbcEvent.addColumn(Types.VARCHAR, "");
            jdbcEvent.addColumn(Types.VARCHAR, "");
            jdbcEvent.addColumn(Types.INTEGER, Integer.valueOf(getTenantID(null)));
        } 
        else 
        {
        	// Passed to formatValueForColumn as null whenever the flag is off.
        	String collectionKey = null;
        	if (isIncludeCollectionKey()) {
        		collectionKey = getCollectionKey(clientDetailsSet);
        	}
            jdbcEvent.addColumn(Types.VARCHAR, formatValueForColumn
                                                (collectionKey, 32));

            jdbcEvent.addColumn(Types.VARCHAR, formatValueForColumn
                    				(formatClientDetailsForConsumer(clientDetailsSet), 256));

            jdbcEvent.addColumn(Types.VARCHAR, formatValueForColumn
			                        (formatClientDetailsForProvider(clientDetailsSet), 256));
               
            // The tenant ID is derived from the whole client details set rather than from a single
            // entry.
            jdbcEvent.addColumn(Types.INTEGER, Integer.valueOf
                                        (getClientDetailsForTenantID(clientDetailsSet)));
        }
            
		return jdbcEvent;
	}

	/**
	 * Joins the consumer names after formatConsumer with commas and skips any that format to an
	 * empty value. For formatted names "A", "", "B" the result is "A,B", and a null name list
	 * gives an empty string.
	 */
	private String formatConsumers(MonitorEvent monEvent) 
	{
		StringBuilder  builder = new StringBuilder();
		
		if (monEvent.getConsumerNames() != null) 
		{
			int idx=0;
			String formattedName = null;
			
			for (String name : monEvent.getConsumerNames()) 
			{
				formattedName = formatConsumer(name);
				if (!StringUtil.isEmpty(formattedName))
				{
					// idx counts names already appended, so the comma goes only before the second
					// and later names and never leads.
					if (idx > 0) 
					{
						builder.append(",");
					}
					builder.append(formattedName);
					idx++;
				}
			}
		}
		
		return builder.toString();
	}
	
	
	public boolean isIncludeCollectionKey() {
		return includeCollectionKey;
	}

	public void setIncludeCollectionKey(boolean includeCollectionKey) {
		this.includeCollectionKey = includeCollectionKey;
	}

	/**
	 * Builds the INSERT text on the first call and caches it in the inherited sqlClause field, so
	 * getTableName is read only at that first call. Its seventeen placeholders match the seventeen
	 * addColumn calls in makeEvent.
	 */
	@Override
	protected String getSQLClause() {
		if (sqlClause == null) {
			sqlClause = "INSERT INTO " + getTableName() + 
					" (TARGET_NAME, " +
					"EVENT_CREATE_TS, " +
					"SERVICE_NAME, " +
					"OPERATION_NAME, " +
					"CONSUMER_NAME, " +
					"CONSUMER_IP, " +
					"SESSION_ID, " +
					"EVENT_SOURCE, " +
					"ALERT_SOURCE, " +
					"ALERT_TYPE, " +
					"ALERT_DESC, " +
					"MONITOR_ATTR, " +
					"EVENT_USERNAME, " +
					"COLLECTION_KEY, " +
					"CONNECTOR, " +
					"PROVIDER, " +
					"TENANT_ID" +
					") VALUES(?, ?, ?, ?, ?, ?, ?, ?, " + 
						 "?, ?, ?, ?, ?, ?, ?, ?, ?)";
		}
		return sqlClause;
	}
	
	
}
