package com.zallador.pg.pgmen.events.jdbc;

import com.zallador.pg.pgmen.events.DCEvent;
import com.zallador.pg.pgmen.events.EventPublisher;
import com.zallador.pg.pgmen.policy.config.JdbcConfig;

/**
 * Stores an event that no policy carries (an error or a policy violation) in the database, when
 * the database destination is active.
 */
public class JdbcEventPublisher {
    public static void publishIfAppropriate(DCEvent inEvent) {
        if (inEvent != null)
            EventPublisher.inst().publish(inEvent, new JdbcConfig());
    }
}
