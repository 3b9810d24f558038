/*
 * Delivers audit records to the audit logger mapped to each record's type, but only when that
 * logger is configured and enabled. The lifecycle hooks start and shut down the auditing subsystem
 * only if startAdmin is set; otherwise they just log its state. Each logged record gets a context
 * stack holding one new UUID from a generator bean that is looked up once and cached, with
 * JavaUuidStringGenerator as fallback. Failures while sending are logged and rethrown as
 * PgMenException.
 */
package com.zallador.pg.pgmen.events.audit;

import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.pgmen.PgMenException;
import com.zallador.pg.pgmen.events.EventSender;
import com.zallador.pg.pgmen.events.IEventSender;
import com.zallador.pg.pgmen.policy.config.DestinationConfigType;
import com.zallador.pg.pgmen.util.IUuidStringGenerator;
import com.zallador.pg.pgmen.util.JavaUuidStringGenerator;
import com.zallador.pg.util.ConfigUtil;
import com.webmethods.sc.auditing.api.IWmAuditField;
import com.webmethods.sc.auditing.api.IWmAuditRecord;
import com.webmethods.sc.auditing.api.WmAuditException;
import com.webmethods.sc.auditing.api.WmAuditingComponent;
import com.webmethods.sc.auditing.api.logger.IWmAuditLogger;
import com.wm.app.audit.impl.AuditLoggerDefaultConfig;
import com.wm.app.audit.impl.AuditLoggerRegistrar;
import com.wm.app.b2b.server.audit.config.AuditConfigurator;

import java.io.Serializable;
import java.util.HashMap;
import java.util.UUID;

/**
 * Event sender that passes audit records to the enabled audit loggers.
 */
public class AuditRecordSender extends EventSender implements IEventSender {
    
    final static PGLoggingResources LOG_RES =
        new PGLoggingResources(
            AuditRecordSender.class,
            PGLoggingResources.LoggingFacility.MEN_EVENTS);
    
    /**
     * Cached generator; being transient, a deserialized sender looks it up again on first use.
     */
    private transient IUuidStringGenerator idGen = null;
    
    public AuditRecordSender() {
        super();
        setDestinationConfigType(DestinationConfigType.LOCALAUDIT);

    }


    /**
     * False by default, so the sender leaves starting and stopping the auditing subsystem alone.
     */
    protected boolean _startAdmin = false;

    protected void onDestroy() throws Exception {
        LOG_RES.logger().info("0205.0501");
        boolean isAuditStarted =  WmAuditingComponent.getAdministrator().isAuditingStarted();
        if (isAuditStarted && isStartAdmin()) {
            // Shuts down only what is running, and only when startAdmin is set; the debug line
            // then logs the shutdown call's result rather than a fresh started check.
            isAuditStarted =  WmAuditingComponent.getAdministrator().shutdownAuditing();
        }
        LOG_RES.logger().debug("0205.0502", new Object[]{isAuditStarted});
    }

    
    protected void onInit() throws Exception {
        LOG_RES.logger().info("0205.0500");
        boolean isAuditStarted =  WmAuditingComponent.getAdministrator().isAuditingStarted();
        // Starts auditing only if it is not already running and startAdmin is true.
        if (!isAuditStarted && isStartAdmin()) {
            isAuditStarted =  WmAuditingComponent.getAdministrator().startAuditing();
        }
        LOG_RES.logger().debug("0205.0502", new Object[]{isAuditStarted});
    }

    protected void onSend(Serializable eventContent) throws Exception {
        
    	try {
    		// A null event fails at getClass with a NullPointerException; both that and the
    		// exception thrown here are caught below and rewrapped under 0205.0504.
    		if (!(eventContent instanceof IWmAuditRecord)) {
                LOG_RES.logger().error("0205.0503", new Object[]{eventContent.getClass().getName()});
                throw new PgMenException(BUNDLE_NAME, "0205.0503", new Object[]{eventContent.getClass().getName()}, CLASS_LOADER);
            }
            IWmAuditRecord auditRecord = (IWmAuditRecord) eventContent;

            String recordType = auditRecord.getTypeName();
            // The record's type name selects the logger name, which in turn selects its
            // configuration.
            String loggerName = AuditLoggerRegistrar.getLoggerName(recordType);
            AuditLoggerDefaultConfig cfg = 
                AuditConfigurator.instance().getAuditLogger(loggerName);


            // A missing configuration only logs at debug level and drops the record; a disabled
            // logger drops it silently.
            if (cfg == null) {
                LOG_RES.logger().debug("0205.0515", new Object[] {loggerName});
            }
            else if(cfg.isEnabled()) {
                IWmAuditLogger logger =  WmAuditingComponent.getLoggerProvider().getAuditLogger(loggerName);
                // One fresh UUID per record becomes the logger's context stack.
                logger.setContextStack(createUuidArray(1));
                // Trace output maps each field's type name to printable text: null becomes an
                // empty string, and byte arrays are replaced by a placeholder. Fields sharing a
                // type name keep only the last value.
                if (LOG_RES.logger().isTraceEnabled()) {
                    IWmAuditField[] fields = auditRecord.getAuditFields();
                    HashMap<String, String> fieldMap = new HashMap<String, String>();
                    for (IWmAuditField field : fields) {
                        String valStr = null; 
                        Object val = field.getValue();
                        if (val == null) {
                            valStr = "";
                        }
                        else if (val instanceof byte[]) {
                            // don't show large binary content
                            valStr = "byte[] not shown";
                        }
                        else {
                            valStr = val.toString();
                        }
                        fieldMap.put(field.getTypeName(), valStr);
                    }
                    LOG_RES.logger().trace("0205.0506", new Object[] {recordType, loggerName, fieldMap});
                }
                logger.logRecord(auditRecord);
            }    
    	}
    	catch (Throwable t) {
            // Audit API errors are logged without a stack trace and everything else with one; both
            // are rethrown.
            if (t instanceof WmAuditException) {
                LOG_RES.logger().error("0205.0504", new Object[]{t.getMessage()});
    	    }
    	    else {
                LOG_RES.logger().error("0205.0504", new Object[]{t.getMessage()}, t);
    	    }
    		throw new PgMenException(BUNDLE_NAME, "0205.0504", new Object[]{t.getMessage()}, t, CLASS_LOADER);
    	}
    }
    
    
    public void setStartAdmin(boolean startAdmin) {
        _startAdmin = startAdmin;
    }

    
    public boolean isStartAdmin() {
        return _startAdmin;
    }
        
    
    /**
     * Returns inCount UUIDs, so 1 gives a one-element array and 0 an empty one. Each generated
     * string must be in standard UUID text form, or UUID.fromString throws.
     */
    public UUID[] createUuidArray (int inCount) {
        UUID [] returnArray = new UUID[inCount];
        IUuidStringGenerator generator = getUuidGenerator();
        String uuidString = null;
        
        for (int ndx = 0; ndx < inCount; ndx++) {
            uuidString = generator.generate();
            returnArray[ndx] = UUID.fromString(uuidString);
        }
        return returnArray;
    }

    private IUuidStringGenerator getUuidGenerator() {
        
        // The bean lookup runs only while no generator is cached; a missing bean is logged and
        // replaced by JavaUuidStringGenerator, so later calls skip the lookup.
        if (idGen == null) {
            String beanName = "UuidGenerator";
            idGen =  (IUuidStringGenerator) 
                ConfigUtil.getInstance().getBean(beanName);

            if (idGen == null) {
                LOG_RES.logger().error("0201.0046", new Object[] {beanName});
                idGen = new JavaUuidStringGenerator();  // set to a default
            }

        }
        assert(idGen != null);
        return idGen;

    }
        
}
