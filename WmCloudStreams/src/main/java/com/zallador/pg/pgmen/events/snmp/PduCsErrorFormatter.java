/*
 * Turns an error event into SNMP variables for the CENTRASITE destination type, sent under the
 * error alert. It matches the third-party error formatter except in two ways: the contract
 * variable carries the service key instead of the service name, and an event marker, when present,
 * adds the cluster member, cycle tick, service name and runtime policy name. Events of any other
 * class are logged and cause an exception.
 */
package com.zallador.pg.pgmen.events.snmp;

import com.zallador.pg.PolicyGateway;
import com.zallador.pg.pgmen.PgMenException;
import com.zallador.pg.pgmen.events.DCEvent;
import com.zallador.pg.pgmen.events.ErrorEvent;
import com.zallador.pg.pgmen.events.EventMarker;
import com.zallador.pg.pgmen.events.EventType;
import com.zallador.pg.pgmen.policy.config.DestinationConfig;
import com.zallador.pg.pgmen.policy.config.DestinationConfigType;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * Specific PDU builder to format error events into SNMP alarms for the CentraSite destination.
 * 
 */
public class PduCsErrorFormatter extends BasePduFormatter 
{   

	public PduCsErrorFormatter()
	{
		super(DestinationConfigType.CENTRASITE, EventType.Error);
	}  

	@Override
	protected  Map <SnmpVariables, Object> toVarsMap(DCEvent inEvent, DestinationConfig inCfg)
	{
		Map <SnmpVariables, Object> returnMap = new HashMap<SnmpVariables, Object>();
		
		if(inEvent instanceof ErrorEvent)
		{
			ErrorEvent polEvent = (ErrorEvent)inEvent;
			returnMap.put(SnmpVariables.RUNTIME_SESSION, polEvent.getSessionId());
			String key = polEvent.getServiceKey();
			// A missing service key is stored as an empty string.
			if(key == null) key = "";
			returnMap.put(SnmpVariables.CONTRACT_NAME, key);
			returnMap.put(SnmpVariables.TARGET_NAME, PolicyGateway.getInstance().getTargetName());
			
			Calendar tm = polEvent.getTimestamp();
			// Falls back to the current time when the event carries no timestamp.
			long eventMillis = tm == null ? System.currentTimeMillis() : tm.getTimeInMillis();
			returnMap.put(SnmpVariables.TRANSACTION_DATE, formattedDateTime(eventMillis));
			returnMap.put(SnmpVariables.CONSUMER, inEvent.getConsumerId());
			// A null consumer IP is replaced by an empty string.
			String ipAddr = (inEvent.getConsumerIP() == null) ? "" : inEvent.getConsumerIP();
			returnMap.put(SnmpVariables.CONSUMER_IP, ipAddr);
			returnMap.put(SnmpVariables.RUNTIME_ERROR_SOURCE, polEvent.getErrorSource());
			returnMap.put(SnmpVariables.RUNTIME_ERROR_DESC, polEvent.getDescription());
			EventMarker marker = inEvent.getEventMarker();
			// Without a marker, the four marker variables are simply absent from the map rather
			// than set to null.
			if(marker != null ) {
				returnMap.put(SnmpVariables.CLUSTER_MEMBER, marker.getClusterMember()); 
				returnMap.put(SnmpVariables.CYCLE_TICK, marker.getCycleTick()); 
				returnMap.put(SnmpVariables.SERVICE_NAME, marker.getServiceName()); 
				returnMap.put(SnmpVariables.RUNTIME_POLICY_NAME, marker.getRuntimePolicyName()); 
			}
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
		return SnmpAlerts.ERROR_ALERT;
	}
}
