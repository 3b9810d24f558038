/*
 * Turns a PerfDataEvent, whose Accumulator holds invocation statistics for a time interval, into a
 * JdbcEvent with a twenty-column INSERT and its values. format checks the event type and delegates
 * to makeEvent, which adds values in the order of the column list from getSQLClause. makeEvent
 * reads two beans through ConfigUtil: this formatter's own bean for the true and false text
 * formats, and the MetricInfoFormatter. The MetricInfoFormatter's include-faults setting chooses
 * between statistics over all invocations and over successful ones only. Client details and the
 * includeCollectionKey flag fill the last four columns, as in the monitor formatter.
 */
package com.zallador.pg.pgmen.events.jdbc;

import com.zallador.pg.PolicyGateway;
import com.zallador.pg.config.ClientDetails;
import com.zallador.pg.pgmen.PgMenException;
import com.zallador.pg.pgmen.collectors.Accumulator;
import com.zallador.pg.pgmen.events.DCEvent;
import com.zallador.pg.pgmen.events.EventType;
import com.zallador.pg.pgmen.events.MetricInfoFormatter;
import com.zallador.pg.pgmen.events.PerfDataEvent;
import com.zallador.pg.pgmen.policy.config.DestinationConfig;
import com.zallador.pg.pgmen.policy.config.DestinationConfigType;
import com.zallador.pg.util.ConfigUtil;

import java.io.Serializable;
import java.sql.Types;
import java.util.Set;

/**
 * Performance metrics data formatter that returns a performance data event in the
 * form of a JdbcEvent.
 * @see com.zallador.pg.pgmen.events.jdbc.JdbcEvent
 */
public class JdbcPerfMetricsFormatter extends JdbcBaseFormatter {

    public static final String BEAN_NAME = "JdbcPerfMetricsFormatter";
    
	/**
	 * False by default, in which case COLLECTION_KEY is formatted from a null value.
	 */
	private boolean includeCollectionKey = false;
	
    /**
     * Registers this formatter with the base class for the JDBC destination type and the
     * PerformanceData event type.
     */
    protected JdbcPerfMetricsFormatter()
    {
    	super(DestinationConfigType.JDBC, EventType.PerformanceData);
    }
    
    /**
     * Formats a performance data event to the JdbcEvent format which is suitable for
     * insertion into a database via JDBC
     * 
     * @see com.zallador.pg.pgmen.events.jdbc.JdbcEvent
     */
    @Override    
    public Serializable format(DCEvent inEvent, DestinationConfig inConfig)
            throws PgMenException {
        // Left null and returned when the event is not a PerfDataEvent, after the expected class
        // and the event are logged.
        JdbcEvent jdbcEvent = null;
        if (inEvent instanceof PerfDataEvent) {
            jdbcEvent = makeEvent((PerfDataEvent) inEvent);
        } else {
            LOG_RES.logger().error("0205.0613", new Object[]{PerfDataEvent.class.getName(), inEvent});
        }

        return jdbcEvent;
    }

    /**
     * Creates the JdbcEvent for the performance data event.
     * 
     * @param perfEvent
     * @return JdbcEvent
     */
    private JdbcEvent makeEvent(PerfDataEvent perfEvent) {
        // The true and false text formats are read from the bean registered under BEAN_NAME, not
        // from this instance, so that bean's settings govern the INCLUDE_FAULTS and LIVELY values.
        JdbcPerfMetricsFormatter jdbcFormatter = 
            (JdbcPerfMetricsFormatter) ConfigUtil.getInstance().getBean(BEAN_NAME);
        
        // Its isIncludeFaults setting is read on every call and decides INCLUDE_FAULTS as well as
        // which max, min and average figures are stored.
        MetricInfoFormatter metricsFormatter = 
            (MetricInfoFormatter) ConfigUtil.getInstance().getBean(MetricInfoFormatter.METRICS_FORMATTER_BEAN_NAME); 

        // Values must follow the column list in getSQLClause, which here begins with SERVICE_NAME
        // and OPERATION_NAME rather than TARGET_NAME.
        JdbcEvent jdbcEvent = new JdbcEvent(EventType.PerformanceData, getSQLClause());

        //0. SERVICE_NAME, OPERATION_NAME
        jdbcEvent.addColumn(Types.VARCHAR, formatValueForColumn(
                perfEvent.getServiceName(), 256));
        jdbcEvent.addColumn(Types.VARCHAR, formatValueForColumn(
                perfEvent.getOperationName(), 256));
        
        //1. Target name
        jdbcEvent.addColumn(Types.VARCHAR, formatValueForColumn(
                PolicyGateway.getInstance().getTargetName(), 64));
        
        // 2. INCLUDE_FAULTS (either true or false)
        String includeStr = (metricsFormatter.isIncludeFaults() ? 
                                jdbcFormatter.getTrueFormat() : jdbcFormatter.getFalseFormat());
        // Length argument 1 is passed for the true or false text, here and for LIVELY.
        jdbcEvent.addColumn(Types.VARCHAR, formatValueForColumn(includeStr, 1));

        // 3. INTERVAL_START, INTERVAL_STOP
        jdbcEvent.addColumn(Types.TIMESTAMP, 
                new java.sql.Timestamp(perfEvent.getAccumulator().getTimeInterval().getStart()));
        // Start and stop come from the accumulator's time interval and are passed to
        // java.sql.Timestamp as milliseconds since the epoch.
        jdbcEvent.addColumn(Types.TIMESTAMP, 
                new java.sql.Timestamp(perfEvent.getAccumulator().getTimeInterval().getStop()));
        
		// 4. EVENT_CREATE_TS
        long ts = (perfEvent.getTimestamp() == null ? System.currentTimeMillis() 
				: perfEvent.getTimestamp().getTimeInMillis());
        // Uses the current system time when the event has no timestamp.
        jdbcEvent.addColumn(Types.TIMESTAMP, new java.sql.Timestamp(ts));
        
        // 5. EVENT_SOURCE
        jdbcEvent.addColumn(Types.VARCHAR, formatValueForColumn(
        		perfEvent.getEventSource(), 80));
        
        // This accumulator supplies every statistic column from AVAIL through AVG_RESP.
        Accumulator acc = perfEvent.getAccumulator();

        // 6. AVAIL
        int avail =  acc.getAvailability();
        jdbcEvent.addColumn(Types.INTEGER, Integer.valueOf(avail));
        
        // 7. FAULT_COUNT
        int fail = acc.getFailureCount();
        jdbcEvent.addColumn(Types.INTEGER, Integer.valueOf(fail));

        // 8. SUCCESS_COUNT
        int success = acc.getSuccessCount();
        // TOTAL_COUNT below is computed as successes plus failures rather than read from the
        // accumulator; 7 successes and 3 faults give 10.
        jdbcEvent.addColumn(Types.INTEGER, Integer.valueOf(success));

        // 9. TOTAL_COUNT
        jdbcEvent.addColumn(Types.INTEGER, Integer.valueOf(success+fail));

        // 10. LIVELY VALUE
        boolean isUp = acc.isServiceUpNow() ;
        // LIVELY stores the true or false format according to whether the accumulator reports the
        // service as up now.
        String upStr = (isUp ? jdbcFormatter.getTrueFormat() : jdbcFormatter.getFalseFormat());
        jdbcEvent.addColumn(Types.VARCHAR, formatValueForColumn(upStr, 1));
        
        // 11. MAX_RESP
        float max = (metricsFormatter.isIncludeFaults() ? 
                        acc.getSlowestInvoke() : acc.getSlowestGoodInvoke());
        // The float is cast to int, dropping the fraction toward zero, so a slowest time of 12.9
        // is stored as 12. When faults are excluded, only successful invocations count.
        jdbcEvent.addColumn(Types.INTEGER, Integer.valueOf((int)max));
        
        // 12. MIN_RESP
        float min = (metricsFormatter.isIncludeFaults() ? 
                        acc.getFastestInvoke() : acc.getFastestGoodInvoke());
        jdbcEvent.addColumn(Types.INTEGER, Integer.valueOf((int)min));

        // 13. AVG_RESP   
        float avg = (metricsFormatter.isIncludeFaults() ? 
                            acc.getCombinedAverage() : acc.getAverageSuccess());
        // The average is truncated the same way, so 40.6 becomes 40. It is the combined average
        // when faults are included and the success-only average otherwise.
        jdbcEvent.addColumn(Types.INTEGER, Integer.valueOf((int)avg));
        
        //14. COLLECTION_KEY
        //15. CONNECTOR
        //16. PROVIDER
        //17. TENANT_ID
        Set<ClientDetails> clientDetailsSet = perfEvent.getClientDetails();
        // Null client details are treated as an empty set.
        int sz = (clientDetailsSet == null ? 0 : clientDetailsSet.size());
        
        // All four trailing columns are still added so the value count stays at twenty, with the
        // tenant ID from getTenantID(null).
        if (sz == 0) 
        {
        	jdbcEvent.addColumn(Types.VARCHAR, "");		
            jdbcEvent.addColumn(Types.VARCHAR, "");
            jdbcEvent.addColumn(Types.VARCHAR, "");
            jdbcEvent.addColumn(Types.INTEGER, Integer.valueOf(getTenantID(null)));
        } 
        else 
        {
        	// Remains null unless the includeCollectionKey flag is on.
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
               
            jdbcEvent.addColumn(Types.INTEGER, Integer.valueOf
                                        (getClientDetailsForTenantID(clientDetailsSet)));
        }
        
        return jdbcEvent;
    }

    public boolean isIncludeCollectionKey() {
		return includeCollectionKey;
	}

	public void setIncludeCollectionKey(boolean includeCollectionKey) {
		this.includeCollectionKey = includeCollectionKey;
	}

	/**
	 * Built once and cached in the inherited sqlClause field, so getTableName is consulted only on
	 * the first call. The twenty placeholders match the twenty values from makeEvent.
	 */
	@Override
	protected String getSQLClause() {
		if (sqlClause == null) {

			sqlClause = "INSERT INTO "+ getTableName() +
							" (SERVICE_NAME, " +
							"OPERATION_NAME, " +
							"TARGET_NAME, " +
							"INCLUDE_FAULTS, " +
							"INTERVAL_START, " +
							"INTERVAL_STOP, " +
							"EVENT_CREATE_TS, " +
							"EVENT_SOURCE, " +
							"AVAIL, " +
							"FAULT_COUNT, " +
							"SUCCESS_COUNT, " +
							"TOTAL_COUNT, " +
							"LIVELY, " +
							"MAX_RESP, " +
							"MIN_RESP, " +
							"AVG_RESP, " + 
							"COLLECTION_KEY, " + 
							"CONNECTOR, " +
							"PROVIDER, " +
							"TENANT_ID" +
							") VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, " +
							"?, ?, ?, ?, ?, ?, ?)";
		}
		return sqlClause;
	}

}
