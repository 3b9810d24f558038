/*
 * Formats error events as one JDBC insert row. format accepts only ErrorEvent; makeEvent adds 14
 * typed values in exactly the order of the columns in getSQLClause, truncating each text value to
 * its column width. Client details, when present, provide the connector, provider and tenant
 * columns, otherwise empty strings and the gateway tenant are used.
 */
package com.zallador.pg.pgmen.events.jdbc;

import com.zallador.pg.PolicyGateway;
import com.zallador.pg.config.ClientDetails;
import com.zallador.pg.pgmen.PgMenException;
import com.zallador.pg.pgmen.events.DCEvent;
import com.zallador.pg.pgmen.events.ErrorEvent;
import com.zallador.pg.pgmen.events.EventType;
import com.zallador.pg.pgmen.policy.config.DestinationConfig;
import com.zallador.pg.pgmen.policy.config.DestinationConfigType;

import java.io.Serializable;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Set;

public class JdbcErrorFormatter extends JdbcBaseFormatter {
    public static final String BEAN_NAME = "JdbcErrorFormatter";
    protected JdbcErrorFormatter() {
        super(DestinationConfigType.JDBC, EventType.Error);
    }
    @Override
    public Serializable format(DCEvent inEvent, DestinationConfig inCfg)
                                throws PgMenException {
        JdbcEvent jdbcEvent = null;
        // Any other event type is logged as an error and produces a null result instead of
        // throwing.
        if (inEvent instanceof ErrorEvent) {
            jdbcEvent = makeEvent((ErrorEvent)inEvent);
        }
        else {
            LOG_RES.logger().error("0205.0613", new Object[]{ErrorEvent.class.getName(), inEvent});
        }
        return jdbcEvent;
    }
    private JdbcEvent makeEvent(ErrorEvent errEvent) {
        // Columns are bound by position, so the order of the addColumn calls below must match the
        // column list in getSQLClause.
        JdbcEvent jdbcEvent = new JdbcEvent(EventType.Error, getSQLClause());
        jdbcEvent.addColumn(Types.VARCHAR, formatValueForColumn(PolicyGateway.getInstance().getTargetName(), 64));
        // A missing event timestamp is replaced by the current time.
        long ts = (errEvent.getTimestamp() == null) ? System.currentTimeMillis() : errEvent.getTimestamp().getTimeInMillis();
        jdbcEvent.addColumn(Types.TIMESTAMP, new Timestamp(ts));
        jdbcEvent.addColumn(Types.VARCHAR, formatValueForColumn(errEvent.getServiceName(), 256));
        jdbcEvent.addColumn(Types.VARCHAR, formatValueForColumn(errEvent.getOperationName(), 256));
        // An "unknown" consumer is stored as an empty string.
        jdbcEvent.addColumn(Types.VARCHAR, formatValueForColumn(formatConsumer(errEvent.getConsumerId()), 128));
        jdbcEvent.addColumn(Types.VARCHAR, formatValueForColumn(errEvent.getConsumerIP(), 32));
        jdbcEvent.addColumn(Types.VARCHAR, formatValueForColumn(errEvent.getSessionId(), 128));
        jdbcEvent.addColumn(Types.VARCHAR, formatValueForColumn(errEvent.getEventSource(), 80));
        jdbcEvent.addColumn(Types.VARCHAR, formatValueForColumn(errEvent.getErrorSource(), 256));
        jdbcEvent.addColumn(Types.VARCHAR, formatValueForColumn(errEvent.getDescription(), 256));
        jdbcEvent.addColumn(Types.VARCHAR, formatValueForColumn(errEvent.getEventUsername(), 80));
        Set<ClientDetails> clientDetailsSet = errEvent.getClientDetails();
        int sz = clientDetailsSet == null ? 0 : clientDetailsSet.size();
        // With no client details, the last three columns still have to be filled to keep 14 values
        // for 14 placeholders.
        if(sz == 0 ) {
            jdbcEvent.addColumn(Types.VARCHAR, "");
            jdbcEvent.addColumn(Types.VARCHAR, "");
            jdbcEvent.addColumn(Types.INTEGER, Integer.valueOf(getTenantID(null)));
        }
        else {
            jdbcEvent.addColumn(Types.VARCHAR,  formatValueForColumn(formatClientDetailsForConsumer(clientDetailsSet),256));
            jdbcEvent.addColumn(Types.VARCHAR,  formatValueForColumn(formatClientDetailsForProvider(clientDetailsSet),256));
            jdbcEvent.addColumn(Types.INTEGER, Integer.valueOf(getClientDetailsForTenantID(clientDetailsSet)));
            
        }
        return jdbcEvent;
    }
    @Override
    protected String getSQLClause() {
        // Built once and cached, so the table name is read on the first call only; later
        // setTableName calls do not change the SQL.
        if (sqlClause == null )
            sqlClause = "INSERT INTO "+ getTableName() +" (TARGET_NAME, EVENT_CREATE_TS, SERVICE_NAME, OPERATION_NAME, CONSUMER_NAME, CONSUMER_IP,  SESSION_ID, EVENT_SOURCE, ERROR_SOURCE, ERROR_DESC,EVENT_USERNAME, CONNECTOR, PROVIDER, TENANT_ID) VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        return sqlClause;
    }
}
