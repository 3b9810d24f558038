package com.zallador.pg.pgmen.events;

import com.zallador.pg.pgmen.PgMenException;
import com.zallador.pg.pgmen.policy.config.DestinationConfig;
import com.zallador.pg.pgmen.policy.config.DestinationConfigType;
import java.io.Serializable;

/**
 * Turns an event of one type into the content one kind of destination sends.
 */
public interface IEventFormatter {
    Serializable format(DCEvent inEvent, DestinationConfig inCfg) throws PgMenException;
    DestinationConfigType getDestinationConfigType();
    EventType getEventType();
}
