/*
 * Turns a PolicyViolationEvent into a JdbcEvent that holds a fifteen-column INSERT statement and
 * its values. format checks the event type and delegates to makeEvent, which adds values in the
 * same order as the column list from getSQLClause. The layout follows the monitor formatter but
 * has no MONITOR_ATTR or COLLECTION_KEY column. It also takes a single consumer ID rather than a
 * list of consumer names.
 */
package com.zallador.pg.pgmen.events.jdbc;

import com.zallador.pg.PolicyGateway;
import com.zallador.pg.config.ClientDetails;
import com.zallador.pg.pgmen.PgMenException;
import com.zallador.pg.pgmen.events.DCEvent;
import com.zallador.pg.pgmen.events.EventType;
import com.zallador.pg.pgmen.events.PolicyViolationEvent;
import com.zallador.pg.pgmen.policy.config.DestinationConfig;
import com.zallador.pg.pgmen.policy.config.DestinationConfigType;

import java.io.Serializable;
import java.sql.Types;
import java.util.Set;

public class JdbcPVFormatter extends JdbcBaseFormatter {

    public static final String BEAN_NAME = "JdbcPVFormatter";
    
    /**
     * Registers this formatter with the base class for the JDBC destination type and the
     * PolicyViolation event type.
     */
    protected JdbcPVFormatter()
    {
    	super(DestinationConfigType.JDBC, EventType.PolicyViolation);
    }

    /**
     * Formats a PolicyViolationEvent into a JdbcEvent suitable for insertion
     * into a database via JDBC
     * 
     * @see DCEventFormatter#format
     * @see com.zallador.pg.pgmen.events.jdbc.JdbcEvent
     */
    @Override
    public Serializable format(DCEvent inEvent, DestinationConfig inCfg)
            throws PgMenException {
        // Returned as null when the input is not a PolicyViolationEvent; the error log below
        // records the expected class and the event.
        JdbcEvent jdbcEvent = null;
        
        if (inEvent instanceof PolicyViolationEvent) {
            jdbcEvent = makeEvent((PolicyViolationEvent) inEvent);
        } else {
            LOG_RES.logger().error("0205.0613", new Object[]{PolicyViolationEvent.class.getName(), inEvent});
        }

        return jdbcEvent;
    }

    /**
     * Creates the JdbcEvent for the PolicyViolationEvent.
     * 
     * @param pvEvent
     * @return JdbcEvent
     */
    private JdbcEvent makeEvent(PolicyViolationEvent pvEvent) {
  
        // The addColumn calls below follow the column order of getSQLClause, so adding or dropping
        // a column here needs the same change there.
        JdbcEvent jdbcEvent = new JdbcEvent(EventType.PolicyViolation, getSQLClause());
        
        //1. fixed static field
        jdbcEvent.addColumn(Types.VARCHAR, formatValueForColumn(
        		PolicyGateway.getInstance().getTargetName(), 64));        
        
		//2. EVENT_CREATE_TS
        long ts = (pvEvent.getTimestamp() == null ? System.currentTimeMillis() 
        					: pvEvent.getTimestamp().getTimeInMillis());
        // Falls back to the current system time when the event carries no timestamp.
        jdbcEvent.addColumn(Types.TIMESTAMP, new java.sql.Timestamp(ts));
        
        //3. SERVICE_NAME, OPERATION_NAME
        jdbcEvent.addColumn(Types.VARCHAR, formatValueForColumn(
        		pvEvent.getServiceName(), 256));
        jdbcEvent.addColumn(Types.VARCHAR, formatValueForColumn(
        		pvEvent.getOperationName(), 256));
        
        //4. CONSUMER NAME
        jdbcEvent.addColumn(Types.VARCHAR, formatValueForColumn(
        		formatConsumer(pvEvent.getConsumerId()), 128));
        
		//5. CONSUMER IP
        jdbcEvent.addColumn(Types.VARCHAR, formatValueForColumn(
        		pvEvent.getConsumerIP(), 32));
        
		//6. SESSION_ID
        jdbcEvent.addColumn(Types.VARCHAR, formatValueForColumn(
        		pvEvent.getSessionId(), 128));
         
		//7. EVENT_SOURCE
        jdbcEvent.addColumn(Types.VARCHAR, formatValueForColumn(
        		pvEvent.getEventSource(), 80));
        
		//8. ALERT_SOURCE
        jdbcEvent.addColumn(Types.VARCHAR, formatValueForColumn(
        		pvEvent.getAlertSource(), 256));
        
		//9. ALERT_TYPE
		String alertStr = (pvEvent.getAlertType() == null ? "" : 
					pvEvent.getAlertType().toString());
		
		// A null alert type is stored as an empty string rather than null.
		jdbcEvent.addColumn(Types.VARCHAR, formatValueForColumn(alertStr, 128));

		//10. ALERT_DESC
        jdbcEvent.addColumn(Types.VARCHAR, formatValueForColumn(
        		pvEvent.getDescription(), 256));
        
		//11. EVENT_USERNAME
        jdbcEvent.addColumn(Types.VARCHAR, formatValueForColumn(
        		pvEvent.getEventUsername(), 80));
        
        //12. CONNECTOR
        //13. PROVIDER
        //14. TENANT_ID
        Set<ClientDetails> clientDetailsSet = pvEvent.getClientDetails();
        // Null client details count as size zero and take the empty branch below.
        int sz = (clientDetailsSet == null ? 0 : clientDetailsSet.size());
        
        // The three trailing columns are always added, as empty strings and getTenantID(null), so
        // the statement still receives fifteen values.
        if (sz == 0) 
        {
            jdbcEvent.addColumn(Types.VARCHAR, "");
            jdbcEvent.addColumn(Types.VARCHAR, "");
            jdbcEvent.addColumn(Types.INTEGER, Integer.valueOf(getTenantID(null)));
        } 
        else 
        {
            jdbcEvent.addColumn(Types.VARCHAR, formatValueForColumn
                    (formatClientDetailsForConsumer(clientDetailsSet), 256));
            jdbcEvent.addColumn(Types.VARCHAR, formatValueForColumn
                    (formatClientDetailsForProvider(clientDetailsSet), 256));
            // The tenant ID here is computed from the full client details set.
            jdbcEvent.addColumn(Types.INTEGER, Integer.valueOf
                                        (getClientDetailsForTenantID(clientDetailsSet)));
        }
        return jdbcEvent;
    }
    

	/**
	 * Built once on the first call and cached in the inherited sqlClause field, so the table name
	 * from getTableName is fixed at that point. The fifteen placeholders match the fifteen values
	 * added in makeEvent.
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
							"CONSUMER_IP,  " +
							"SESSION_ID, " +
							"EVENT_SOURCE, " +
							"ALERT_SOURCE, " +
							"ALERT_TYPE, " +
							"ALERT_DESC," +
							"EVENT_USERNAME,  " +
							"CONNECTOR, " +
							"PROVIDER, " +
							"TENANT_ID) VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
		}
		return sqlClause;
	}


}
