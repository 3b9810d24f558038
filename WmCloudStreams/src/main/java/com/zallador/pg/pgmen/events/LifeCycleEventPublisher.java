package com.zallador.pg.pgmen.events;

import com.zallador.pg.pgmen.config.PgMenConfiguration;
import com.zallador.pg.pgmen.policy.config.DestinationConfig;
import com.zallador.pg.pgmen.policy.config.DestinationConfigType;
import com.zallador.pg.pgmen.policy.config.SnmpConfig;

/**
 * Publishes the gateway's start-up and shut-down events to the SNMP destinations, when life-cycle
 * events are enabled.
 */
public class LifeCycleEventPublisher {
    public static void startingUp() {
        publish(LifeCycleEvent.LifeCycleState.STARTING_UP, "Gateway starting up");
    }

    /** Publishes the shut-down event, then stops the interval timer and the publisher's threads. */
    public static void shuttingDown() {
        publish(LifeCycleEvent.LifeCycleState.SHUTTING_DOWN, "Gateway shutting down");
        com.zallador.pg.pgmen.policy.IntervalManager.shutdown();
        EventPublisher.shutdown();
    }

    static void publish(LifeCycleEvent.LifeCycleState inState, String inDesc) {
        PgMenConfiguration cfg = PgMenConfiguration.inst();
        if (cfg == null || !cfg.isLifeCycleEventPublished())
            return;
        LifeCycleEvent evt = new LifeCycleEvent(inState, inDesc);
        EventPublisher.inst().publish(evt, new SnmpConfig());
        EventPublisher.inst().publish(evt, new DestinationConfig(DestinationConfigType.CENTRASITE));
    }
}
