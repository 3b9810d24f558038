/*
 * Turns a TransactionEvent into a JdbcEvent with an eighteen-column INSERT and its values. format
 * checks the event type and passes the event together with the destination config to makeEvent.
 * The config is needed because its include-request and include-response settings decide whether
 * payloads are stored. Timing columns are derived from the four times of the event's
 * ServiceInvokeEvent, and the last three columns come from that invoke event's single
 * ClientDetails. Values are added in the order of the column list from getSQLClause.
 */
package com.zallador.pg.pgmen.events.jdbc;

import com.zallador.pg.PolicyGateway;
import com.zallador.pg.config.ClientDetails;
import com.zallador.pg.pgmen.PgMenException;
import com.zallador.pg.pgmen.axis2.ServiceInvokeEvent;
import com.zallador.pg.pgmen.events.DCEvent;
import com.zallador.pg.pgmen.events.EventType;
import com.zallador.pg.pgmen.events.TransactionEvent;
import com.zallador.pg.pgmen.policy.config.DestinationConfig;
import com.zallador.pg.pgmen.policy.config.DestinationConfigType;
import com.zallador.pg.pgmen.policy.config.PayloadType;

import java.io.Serializable;
import java.sql.Types;

public class JdbcTransactionFormatter extends JdbcBaseFormatter {

    public static final String BEAN_NAME = "JdbcTransactionFormatter";
    
    /**
     * Registers this formatter with the base class for the JDBC destination type and the
     * Transactional event type.
     */
    protected JdbcTransactionFormatter()
    {
    	super(DestinationConfigType.JDBC, EventType.Transactional);
    }

    /**
     * Formats a transaction event to the JdbcEvent format which is suitable for
     * insertion into a database via JDBC
     * 
     * @see com.zallador.pg.pgmen.events.jdbc.JdbcEvent
     */
    @Override
    public Serializable format(DCEvent inEvent, DestinationConfig inCfg)
            throws PgMenException {
        // Returned as null when the event is not a TransactionEvent, after the error is logged
        // with the expected class and the event.
        JdbcEvent jdbcEvent = null;
        
        if (inEvent instanceof TransactionEvent) {
            jdbcEvent = makeEvent((TransactionEvent) inEvent, inCfg);
        } else {
            LOG_RES.logger().error("0205.0613", new Object[]{TransactionEvent.class.getName(), inEvent});
        }

        return jdbcEvent;
    }

    /**
     * Creates the JdbcEvent for the transaction event. 
     * 
     * @param txnEvent
     * @param inCfg
     * @return JdbcEvent
     */
    private JdbcEvent makeEvent(TransactionEvent txnEvent, DestinationConfig inCfg) {
        // The invoke event supplies the fault flags, timing values and client details used further
        // down.
        ServiceInvokeEvent sie = txnEvent.getServiceInvokeEvent();
        JdbcEvent jdbcEvent = new JdbcEvent(EventType.Transactional, getSQLClause());

        //1. SESSION_ID
        jdbcEvent.addColumn(Types.VARCHAR, formatValueForColumn(
                txnEvent.getSessionId(), 128));
        
        //2. SERVICE_NAME
        jdbcEvent.addColumn(Types.VARCHAR, formatValueForColumn(
                txnEvent.getServiceName(), 256));
        
        //3. OPERATION_NAME
        jdbcEvent.addColumn(Types.VARCHAR, formatValueForColumn(
                txnEvent.getOperationName(), 256));
        
        //4. TARGET_NAME
        jdbcEvent.addColumn(Types.VARCHAR, formatValueForColumn(
                PolicyGateway.getInstance().getTargetName(), 64));  
        
        //5. CONSUMER_NAME
        jdbcEvent.addColumn(Types.VARCHAR, formatValueForColumn(
        		formatConsumer(txnEvent.getConsumerId()), 128));
        
        //6. CONSUMER_IP
        jdbcEvent.addColumn(Types.VARCHAR, formatValueForColumn(
        		txnEvent.getConsumerIP(), 32));
        
        //7. STATUS
        jdbcEvent.addColumn(Types.VARCHAR, formatValueForColumn(
        		txnEvent.formattedEventStatus(), 128));
        
        //8. REQUEST
        String payload = ""; // default
        // Either a processing fault or a service fault counts as an error when deciding whether to
        // include payloads.
        boolean isFault = sie.isProcessingFault() || sie.isServiceFault();
        // The request payload is stored for ALWAYS, for ONERROR only when isFault is true, and for
        // ONSUCCESS only when it is false; any other setting leaves the empty string.
        if ( (inCfg.getIncludeRequest() == PayloadType.ALWAYS) ||
             (inCfg.getIncludeRequest() == PayloadType.ONERROR && isFault) || 
             (inCfg.getIncludeRequest() == PayloadType.ONSUCCESS && !isFault )  
           )
        {
        	payload =  txnEvent.getRequestPayload();
        }
        
        // 2005 is the value of java.sql.Types.CLOB. The payload is added as it is, without
        // formatValueForColumn or a length argument.
        jdbcEvent.addColumn(2005, payload);

        //9. RESPONSE
        payload = ""; // default
        // Uses the same selection rule as the request, driven by the include-response setting.
        if ( (inCfg.getIncludeResponse() == PayloadType.ALWAYS) ||
             (inCfg.getIncludeResponse() == PayloadType.ONERROR && isFault) || 
             (inCfg.getIncludeResponse() == PayloadType.ONSUCCESS && !isFault )  
           )
        {
        	payload =  txnEvent.getResponsePayload();
        }
        
        jdbcEvent.addColumn(2005, payload);

        
        //10. TOTAL_DATA_SIZE
        jdbcEvent.addColumn(Types.INTEGER, Integer.valueOf(txnEvent.getTotalDataSize()));

        //11. TOTAL response time               
        long respOut = sie.getResponseOutMillis();
        long respIn = sie.getResponseInMillis();
        long reqOut = sie.getRequestOutMillis();
        long reqIn = sie.getRequestInMillis();
        
        // TOTAL_TIME is response-out minus request-in, so a request in at 1000 and a response out
        // at 1250 store 250.
        jdbcEvent.addColumn(Types.NUMERIC, Long.valueOf((respOut - reqIn)));

        //12. PROVIDER response time
        long provTime = (respIn < 0 ? 0 : respIn - reqOut);
        // PROVIDER_TIME is response-in minus request-out, so 1200 minus 1010 gives 190; a negative
        // response-in time stores 0 instead.
        jdbcEvent.addColumn(Types.NUMERIC, Long.valueOf(provTime));

        //13. EVENT_CREATE_TS       
        long ts = (txnEvent.getTimestamp() == null ? System.currentTimeMillis() 
				: txnEvent.getTimestamp().getTimeInMillis());
        // The current system time is used when the event has no timestamp.
        jdbcEvent.addColumn(Types.TIMESTAMP, new java.sql.Timestamp(ts));

        //14. EVENT_USERNAME
        jdbcEvent.addColumn(Types.VARCHAR, formatValueForColumn(
        		txnEvent.getEventUsername(), 80));

        //15. EVENT_SOURCE
        jdbcEvent.addColumn(Types.VARCHAR, formatValueForColumn(
        		txnEvent.getEventSource(), 80));
        
        //16. CONNECTOR
        //17. PROVIDER
        //18. TENANT_ID
        ClientDetails clientDetails = sie.getClientDetails();
        
        // Reads one ClientDetails from the invoke event: CONNECTOR takes its name, PROVIDER its
        // provider, and the tenant ID comes from getTenantID on it.
        if (clientDetails != null) 
        {
            jdbcEvent.addColumn(Types.VARCHAR, formatValueForColumn(
            		clientDetails.getName(), 256));
            
            jdbcEvent.addColumn(Types.VARCHAR, formatValueForColumn(
            		clientDetails.getProvider(), 256));
            
            jdbcEvent.addColumn(Types.INTEGER, Integer.valueOf(getTenantID(clientDetails)));
        } 
        else 
        {
            jdbcEvent.addColumn(Types.VARCHAR, "");
            jdbcEvent.addColumn(Types.VARCHAR, "");
            // Without client details the tenant ID is a literal 0 rather than a value from
            // getTenantID.
            jdbcEvent.addColumn(Types.INTEGER, Integer.valueOf(0));
        }

        return jdbcEvent;
    }

	/**
	 * Built once on the first call and cached in the inherited sqlClause field. The eighteen
	 * placeholders match the eighteen values added in makeEvent.
	 */
	@Override
	protected String getSQLClause() {
		
		if (sqlClause == null) {

			sqlClause = "INSERT INTO " + getTableName() + 
				" (SESSION_ID, " +
							"SERVICE_NAME, " +
							"OPERATION_NAME, " +
							"TARGET_NAME, " +
							"CONSUMER_NAME, " +
							"CONSUMER_IP, " +
							"STATUS, " +
							"REQUEST, " +
							"RESPONSE, " +
							"TOTAL_DATA_SIZE, " +
							"TOTAL_TIME, " +
							"PROVIDER_TIME, " +
							"EVENT_CREATE_TS, " +
							"EVENT_USERNAME, " +
							"EVENT_SOURCE, " +
							"CONNECTOR, " +
							"PROVIDER, " +
							"TENANT_ID" +
							") VALUES(?, ?, ?, ?, " +
									"?, ?, ?, ?, " +
									"?, ?, ?, ?, " +
									"?, ?, ?, ?, " +
									"?, ?)";
		}
		
		return sqlClause;
	}
}
