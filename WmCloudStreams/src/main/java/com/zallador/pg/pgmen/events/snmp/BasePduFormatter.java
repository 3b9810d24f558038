package com.zallador.pg.pgmen.events.snmp;

import com.zallador.pg.pgmen.PgMenException;
import com.zallador.pg.pgmen.events.BaseEventFormatter;
import com.zallador.pg.pgmen.events.DCEvent;
import com.zallador.pg.pgmen.events.EventType;
import com.zallador.pg.pgmen.policy.config.DestinationConfig;
import com.zallador.pg.pgmen.policy.config.DestinationConfigType;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

/**
 * Base of the trap formatters: a subclass maps an event to trap variables and names its alert;
 * the result is a PduInformationWrapper.
 */
public abstract class BasePduFormatter extends BaseEventFormatter {
    public static final String DATE_TIME_PATTERN = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";

    public BasePduFormatter(DestinationConfigType inDestType, EventType inEventType) {
        super(inDestType, inEventType);
    }

    protected abstract Map<SnmpVariables, Object> toVarsMap(DCEvent inEvent, DestinationConfig inCfg);

    protected abstract SnmpAlerts getAlertType();

    @Override
    public Serializable format(DCEvent inEvent, DestinationConfig inCfg) throws PgMenException {
        return new PduInformationWrapper(getAlertType(), toVarsMap(inEvent, inCfg));
    }

    /** The time as ISO-8601 local date and time with offset, for example 2024-05-01T12:00:00.000+0200. */
    protected String formattedDateTime(long inMillis) {
        return new SimpleDateFormat(DATE_TIME_PATTERN).format(new Date(inMillis));
    }
}
