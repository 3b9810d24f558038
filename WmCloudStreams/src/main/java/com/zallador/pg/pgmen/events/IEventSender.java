package com.zallador.pg.pgmen.events;

import com.zallador.pg.pgmen.PgMenException;
import com.zallador.pg.pgmen.policy.config.DestinationConfigType;
import java.io.Serializable;

/**
 * A destination that formatted events are sent to.
 */
public interface IEventSender {
    void send(Serializable inContent) throws PgMenException;
    boolean isActive();
    DestinationConfigType getDestinationConfigType();
}
