/*
 * Turns a gateway life-cycle event into SNMP variables for a third-party alarm of the life-cycle
 * alert type. It registers for the SNMP destination and the Lifecycle event type. toVarsMap
 * records the target name, event date, state and description, and it logs and throws for any other
 * event class. Unlike the other formatters, it sets no session, consumer or service variables.
 */
package com.zallador.pg.pgmen.events.snmp;

import com.zallador.pg.PolicyGateway;
import com.zallador.pg.pgmen.PgMenException;
import com.zallador.pg.pgmen.events.DCEvent;
import com.zallador.pg.pgmen.events.EventType;
import com.zallador.pg.pgmen.events.LifeCycleEvent;
import com.zallador.pg.pgmen.policy.config.DestinationConfig;
import com.zallador.pg.pgmen.policy.config.DestinationConfigType;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * Specific PDU builder to format PG LifeCycle alerts into alarms to 3rd party consumers.
 * 
 */
public class Pdu3PLifeCycleFormatter extends BasePduFormatter 
{
	
	public Pdu3PLifeCycleFormatter()
	{
		super(DestinationConfigType.SNMP, EventType.Lifecycle);
	}
	   
	@Override
	protected  Map <SnmpVariables, Object> toVarsMap(DCEvent inEvent, DestinationConfig inCfg)
	{
		Map <SnmpVariables, Object> returnMap = new HashMap<SnmpVariables, Object>();
		
		if(inEvent instanceof LifeCycleEvent)
		{
			LifeCycleEvent lcEvent = (LifeCycleEvent)inEvent;
			returnMap.put(SnmpVariables.TARGET_NAME, PolicyGateway.getInstance().getTargetName());
			Calendar tm = lcEvent.getTimestamp();
			// When the event has no timestamp, the current time is used instead.
			long eventMillis = tm == null ? System.currentTimeMillis() : tm.getTimeInMillis();
			returnMap.put(SnmpVariables.TRANSACTION_DATE, formattedDateTime(eventMillis));
			// The life-cycle state must be non-null here because toString is called on it
			// directly, whereas a null description is replaced by an empty string.
			returnMap.put(SnmpVariables.LIFECYCLE_STATUS, lcEvent.getLifeCycleState().toString());
			String desc = (lcEvent.getDescription() == null) ? "" : lcEvent.getDescription();
			returnMap.put(SnmpVariables.LIFECYCLE_ALERT_DESC, desc);
		}
		else
		{
			Object [] params = new Object[]{this.getClass().getName(), inEvent.getClass().getName()};
			LOG_RES.logger().error("0205.0017", params);
			throw new PgMenException(BUNDLE_NAME, "0205.0017", params, CLASS_LOADER);
		}
		
		return returnMap;
	}

	@Override
	protected SnmpAlerts getAlertType() 
	{
		return SnmpAlerts.LIFECYCLE_ALERT;
	}
}
