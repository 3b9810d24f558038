/*
 * Builds one audit record per transaction event. It first gathers the event's values in a map
 * keyed by field name, then walks the record type's field types in order and takes each field's
 * value from that map. The record type is the inherited _auditRecordType, set to the built-in
 * default in onInit or, if still unset, on the first format call. Payloads are added as UTF-8
 * bytes only when the destination's payload setting matches whether the invocation faulted.
 */
package com.zallador.pg.pgmen.events.audit;

import com.zallador.pg.pgmen.PgMenException;
import com.zallador.pg.pgmen.axis2.ServiceInvokeEvent;
import com.zallador.pg.pgmen.events.DCEvent;
import com.zallador.pg.pgmen.events.EventType;
import com.zallador.pg.pgmen.events.TransactionEvent;
import com.zallador.pg.pgmen.policy.config.DestinationConfig;
import com.zallador.pg.pgmen.policy.config.PayloadType;
import com.webmethods.sc.auditing.api.IWmAuditField;
import com.webmethods.sc.auditing.api.IWmAuditFieldType;
import com.webmethods.sc.auditing.api.IWmAuditRecord;
import com.webmethods.sc.auditing.api.IWmAuditRecordType;
import java.io.Serializable;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Turns a transaction event into an audit record of the configured record type (by default the
 * type "PGTransaction" with the fields below); each field takes the event value of its name.
 * Payloads are included as the destination asks.
 */
public class AuditTransactionFormatter extends BaseAuditFormatter {
    public static final String DEFAULT_RECORD_TYPE = "PGTransaction";
    /**
     * Each row gives field name, column name and JDBC type code; the code is kept as text and
     * parsed back by getJdbcType.
     */
    static final String[][] DEFAULT_FIELDS = {
        {"serviceName", "SERVICENAME", "" + Types.VARCHAR}, {"operationName", "OPERATIONNAME", "" + Types.VARCHAR},
        {"collectionKey", "COLLECTIONKEY", "" + Types.VARCHAR}, {"sessionId", "SESSIONID", "" + Types.VARCHAR},
        {"consumer", "CONSUMER", "" + Types.VARCHAR}, {"consumerIP", "CONSUMERIP", "" + Types.VARCHAR},
        {"status", "STATUS", "" + Types.VARCHAR}, {"totalTime", "TOTALTIME", "" + Types.BIGINT},
        {"providerTime", "PROVIDERTIME", "" + Types.BIGINT}, {"requestTime", "REQUESTTIME", "" + Types.TIMESTAMP},
        {"requestPayload", "REQUESTPAYLOAD", "" + Types.BLOB}, {"responsePayload", "RESPONSEPAYLOAD", "" + Types.BLOB}};

    public AuditTransactionFormatter() {
        super(EventType.Transactional);
    }

    @Override
    protected void onInit() throws Exception {
        if (_auditRecordType == null)
            _auditRecordType = defaultRecordType();
    }

    @Override
    public Serializable format(DCEvent inEvent, DestinationConfig inCfg) throws PgMenException {
        // Only TransactionEvent is accepted; any other event is logged and rejected under key
        // 0205.0017, naming this formatter's class and the event's class.
        if (!(inEvent instanceof TransactionEvent)) {
            Object[] params = {getClass().getName(), inEvent.getClass().getName()};
            LOG_RES.logger().error("0205.0017", params);
            throw new PgMenException(BUNDLE_NAME, "0205.0017", params, CLASS_LOADER);
        }
        if (_auditRecordType == null)
            _auditRecordType = defaultRecordType();
        TransactionEvent txn = (TransactionEvent) inEvent;
        ServiceInvokeEvent sie = txn.getServiceInvokeEvent();
        // Either a service fault or a processing fault counts as a fault when payloads are chosen.
        boolean fault = sie.isServiceFault() || sie.isProcessingFault();
        Map<String, Object> values = new LinkedHashMap<String, Object>();
        values.put("serviceName", txn.getServiceName());
        values.put("operationName", txn.getOperationName());
        values.put("collectionKey", txn.getCollectionKey());
        values.put("sessionId", txn.getSessionId());
        values.put("consumer", txn.getConsumerId());
        values.put("consumerIP", txn.getConsumerIP());
        values.put("status", txn.formattedEventStatus());
        values.put("totalTime", sie.getTotalElapsedMillis());
        // Time spent at the provider, from the request going out to the response coming in:
        // request out at 1000 and response in at 1350 give 350.
        values.put("providerTime", sie.getResponseInMillis() - sie.getRequestOutMillis());
        values.put("requestTime", new Timestamp(txn.getTimestamp().getTimeInMillis()));
        // A null destination config gives a null payload setting, which include treats as exclude.
        if (include(inCfg == null ? null : inCfg.getIncludeRequest(), fault) && txn.getRequestPayload() != null)
            values.put("requestPayload", txn.getRequestPayload().getBytes(java.nio.charset.StandardCharsets.UTF_8));
        if (include(inCfg == null ? null : inCfg.getIncludeResponse(), fault) && txn.getResponsePayload() != null)
            values.put("responsePayload", txn.getResponsePayload().getBytes(java.nio.charset.StandardCharsets.UTF_8));
        IWmAuditFieldType[] types = _auditRecordType.getFieldTypes();
        AuditField[] fields = new AuditField[types.length];
        // Only fields of the record type appear, in its order; a field with no map entry gets a
        // null value, and map entries with no field are dropped.
        for (int i = 0; i < types.length; i++)
            fields[i] = new AuditField(types[i].getName(), (Serializable) values.get(types[i].getName()));
        return new AuditRecord(_auditRecordType.getName(), fields);
    }

    private static boolean include(PayloadType inType, boolean inFault) {
        // ALWAYS includes on any outcome, ONERROR only with a fault, and ONSUCCESS only without
        // one; any other value, null included, excludes.
        return inType == PayloadType.ALWAYS || (inType == PayloadType.ONERROR && inFault)
            || (inType == PayloadType.ONSUCCESS && !inFault);
    }

    static IWmAuditRecordType defaultRecordType() {
        IWmAuditFieldType[] types = new IWmAuditFieldType[DEFAULT_FIELDS.length];
        for (int i = 0; i < types.length; i++) {
            final String[] f = DEFAULT_FIELDS[i];
            // Each anonymous field type captures its own row, so the returned types keep their
            // DEFAULT_FIELDS values.
            types[i] = new IWmAuditFieldType() {
                public String getName() { return f[0]; }
                public String getColumnName() { return f[1]; }
                public int getJdbcType() { return Integer.parseInt(f[2]); }
            };
        }
        return new IWmAuditRecordType() {
            public String getName() { return DEFAULT_RECORD_TYPE; }
            public IWmAuditFieldType[] getFieldTypes() { return types; }
        };
    }

    static class AuditField implements IWmAuditField {
        private static final long serialVersionUID = 1L;
        final String _name;
        final Serializable _value;
        AuditField(String inName, Serializable inValue) { _name = inName; _value = inValue; }
        /**
         * Returns the field name, the same name that the record type's field type carries.
         */
        public String getTypeName() { return _name; }
        public Object getValue() { return _value; }
    }

    static class AuditRecord implements IWmAuditRecord {
        private static final long serialVersionUID = 1L;
        final String _type;
        final AuditField[] _fields;
        /**
         * The array is stored and returned as given, without a copy.
         */
        AuditRecord(String inType, AuditField[] inFields) { _type = inType; _fields = inFields; }
        public String getTypeName() { return _type; }
        public IWmAuditField[] getAuditFields() { return _fields; }
    }
}
