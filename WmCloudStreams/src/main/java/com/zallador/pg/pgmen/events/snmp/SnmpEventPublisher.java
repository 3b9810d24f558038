package com.zallador.pg.pgmen.events.snmp;

import com.zallador.pg.pgmen.events.DCEvent;
import com.zallador.pg.pgmen.events.EventPublisher;
import com.zallador.pg.pgmen.policy.config.DestinationConfig;
import com.zallador.pg.pgmen.policy.config.DestinationConfigType;
import com.zallador.pg.pgmen.policy.config.SnmpConfig;

/**
 * Publishes an event that no policy carries (an error or a policy violation) as traps to the
 * registry and third-party SNMP destinations that are active.
 */
public class SnmpEventPublisher {
    protected final DCEvent _event;

    public SnmpEventPublisher(DCEvent inEvent) {
        _event = inEvent;
    }

    public void publishIfAppropriate() {
        if (_event == null)
            return;
        EventPublisher.inst().publish(_event, new DestinationConfig(DestinationConfigType.CENTRASITE));
        EventPublisher.inst().publish(_event, new SnmpConfig());
    }
}
