/*
 * Base for formatters that fix one destination type and one event type when they are built.
 * EventPublisher compares exactly these two values with the destination and the event to decide
 * which formatters run, so subclasses only supply format.
 */
package com.zallador.pg.pgmen.events;

import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.pgmen.PgMenException;
import com.zallador.pg.pgmen.policy.config.DestinationConfig;
import com.zallador.pg.pgmen.policy.config.DestinationConfigType;
import java.io.Serializable;

/**
 * Base of the formatters: each handles one event type for one destination type.
 */
public abstract class BaseEventFormatter implements IEventFormatter {
    protected static final PGLoggingResources LOG_RES =
        new PGLoggingResources(BaseEventFormatter.class, PGLoggingResources.LoggingFacility.MEN_EVENTS);
    /**
     * The message bundle and class loader of the shared logging resources, kept for subclasses
     * that build localised errors.
     */
    protected final String BUNDLE_NAME = LOG_RES.bundleName();
    protected final ClassLoader CLASS_LOADER = LOG_RES.loader();

    protected final DestinationConfigType _destType;
    protected final EventType _eventType;

    public BaseEventFormatter(DestinationConfigType inDestType, EventType inEventType) {
        _destType = inDestType;
        _eventType = inEventType;
    }

    @Override
    public abstract Serializable format(DCEvent inEvent, DestinationConfig inCfg) throws PgMenException;
    @Override
    public DestinationConfigType getDestinationConfigType() { return _destType; }
    @Override
    public EventType getEventType() { return _eventType; }
}
