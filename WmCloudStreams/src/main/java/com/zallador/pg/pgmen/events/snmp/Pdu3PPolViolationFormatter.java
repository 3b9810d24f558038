/*
 * Turns a policy violation event into SNMP variables for a third-party alarm sent as the SLA alert
 * type. It is registered for the SNMP destination and the PolicyViolation event type. toVarsMap
 * fills the session, service, target, date, consumer and alert fields, and it logs and then throws
 * for any event that is not a PolicyViolationEvent.
 */
package com.zallador.pg.pgmen.events.snmp;

import com.zallador.pg.PolicyGateway;
import com.zallador.pg.pgmen.PgMenException;
import com.zallador.pg.pgmen.events.DCEvent;
import com.zallador.pg.pgmen.events.EventType;
import com.zallador.pg.pgmen.events.PolicyViolationEvent;
import com.zallador.pg.pgmen.policy.config.DestinationConfig;
import com.zallador.pg.pgmen.policy.config.DestinationConfigType;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * Specific PDU builder to format policy violation events into SNMP alarms to 3rd party consumers.
 * 
 */
public class Pdu3PPolViolationFormatter extends BasePduFormatter 
{
	
	public Pdu3PPolViolationFormatter()
	{
		super(DestinationConfigType.SNMP, EventType.PolicyViolation);
	}  

	@Override
	protected  Map <SnmpVariables, Object> toVarsMap(DCEvent inEvent, DestinationConfig inCfg)
	{
		Map <SnmpVariables, Object> returnMap = new HashMap<SnmpVariables, Object>();
		
		if(inEvent instanceof PolicyViolationEvent)
		{
			PolicyViolationEvent polEvent = (PolicyViolationEvent)inEvent;
			returnMap.put(SnmpVariables.RUNTIME_SESSION, polEvent.getSessionId());
			returnMap.put(SnmpVariables.CONTRACT_NAME, polEvent.getServiceName());
			returnMap.put(SnmpVariables.TARGET_NAME, PolicyGateway.getInstance().getTargetName());
			
			Calendar tm = polEvent.getTimestamp();
			// A null timestamp is replaced by the current time.
			long eventMillis = tm == null ? System.currentTimeMillis() : tm.getTimeInMillis();
			returnMap.put(SnmpVariables.TRANSACTION_DATE, formattedDateTime(eventMillis));
			returnMap.put(SnmpVariables.CONSUMER, inEvent.getConsumerId());
			// Consumer fields are read through the base DCEvent, and a null IP is stored as an
			// empty string.
			String ipAddr = (inEvent.getConsumerIP() == null) ? "" : inEvent.getConsumerIP();
			returnMap.put(SnmpVariables.CONSUMER_IP, ipAddr);
			// The alert type is stored as its string form, or as an empty string when the event
			// has none.
			String alertStr = (polEvent.getAlertType() == null) ? "" : polEvent.getAlertType().toString();
			returnMap.put(SnmpVariables.RUNTIME_ALERT_TYPE, alertStr);
			returnMap.put(SnmpVariables.RUNTIME_ALERT_SOURCE, polEvent.getAlertSource());
			returnMap.put(SnmpVariables.RUNTIME_ALERT_DESC, polEvent.getDescription());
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
	protected SnmpAlerts getAlertType() {
		// Violations are reported under the SLA alert rather than a separate violation alert.
		return SnmpAlerts.SLA_ALERT;
	}  
}
