package com.zallador.pg.pgmen.events.audit;

import com.zallador.pg.pgmen.events.BaseEventFormatter;
import com.zallador.pg.pgmen.events.EventType;
import com.zallador.pg.pgmen.policy.config.DestinationConfigType;
import com.webmethods.sc.auditing.api.IWmAuditRecordType;

/**
 * Base of the formatters that turn events into audit records of one record type. It also names
 * where the records are stored: the JDBC URI (ending with the pool alias) and the table.
 */
public abstract class BaseAuditFormatter extends BaseEventFormatter {
    protected String _jdbcUri;
    protected String _tableOrFilename;
    protected IWmAuditRecordType _auditRecordType;

    public BaseAuditFormatter(EventType inEventType) {
        super(DestinationConfigType.LOCALAUDIT, inEventType);
    }

    public void init() throws Exception { onInit(); }
    public void destroy() throws Exception { onDestroy(); }

    protected void onInit() throws Exception {
    }

    protected void onDestroy() throws Exception {
    }

    public String getJdbcUri() { return _jdbcUri; }
    public void setJdbcUri(String inUri) { _jdbcUri = inUri; }
    public String getTableOrFilename() { return _tableOrFilename; }
    public void setTableOrFilename(String inName) { _tableOrFilename = inName; }
    public IWmAuditRecordType getAuditRecordType() { return _auditRecordType; }
    public void setAuditRecordType(IWmAuditRecordType inType) { _auditRecordType = inType; }
}
