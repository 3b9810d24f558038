/*
 * Turns an error event into SNMP variables for a third-party alarm sent under the error alert. The
 * constructor registers the formatter for the SNMP destination type and the Error event type.
 * toVarsMap copies the event's session, service, consumer and error fields into variables, and
 * getAlertType supplies the alert that goes with them. An event that is not an ErrorEvent is
 * logged and rejected with an exception instead of producing a partial map.
 */
package com.zallador.pg.pgmen.events.snmp;

import com.zallador.pg.PolicyGateway;
import com.zallador.pg.pgmen.PgMenException;
import com.zallador.pg.pgmen.events.DCEvent;
import com.zallador.pg.pgmen.events.ErrorEvent;
import com.zallador.pg.pgmen.events.EventType;
import com.zallador.pg.pgmen.policy.config.DestinationConfig;
import com.zallador.pg.pgmen.policy.config.DestinationConfigType;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * Specific PDU builder to format error events into SNMP alarms to 3rd party consumers.
 * 
 */
public class Pdu3PErrorFormatter extends BasePduFormatter 
{
	public Pdu3PErrorFormatter()
	{
		super(DestinationConfigType.SNMP, EventType.Error);
	}  

	@Override
	protected  Map <SnmpVariables, Object> toVarsMap(DCEvent inEvent, DestinationConfig inCfg)
	{
		Map <SnmpVariables, Object> returnMap = new HashMap<SnmpVariables, Object>();
		
		if(inEvent instanceof ErrorEvent)
		{
			ErrorEvent polEvent = (ErrorEvent)inEvent;
			returnMap.put(SnmpVariables.RUNTIME_SESSION, polEvent.getSessionId());
			returnMap.put(SnmpVariables.CONTRACT_NAME, polEvent.getServiceName());
			returnMap.put(SnmpVariables.TARGET_NAME, PolicyGateway.getInstance().getTargetName());
			Calendar tm = polEvent.getTimestamp();
			// A missing event timestamp falls back to the current clock, so the date variable is
			// always set.
			long eventMillis = tm == null ? System.currentTimeMillis() : tm.getTimeInMillis();
			returnMap.put(SnmpVariables.TRANSACTION_DATE, formattedDateTime(eventMillis));
			returnMap.put(SnmpVariables.CONSUMER, inEvent.getConsumerId());
			// A null consumer IP becomes an empty string, while the session, service, source and
			// description values go into the map exactly as returned.
			String ipAddr = (inEvent.getConsumerIP() == null) ? "" : inEvent.getConsumerIP();
			returnMap.put(SnmpVariables.CONSUMER_IP, ipAddr);
			returnMap.put(SnmpVariables.RUNTIME_ERROR_SOURCE, polEvent.getErrorSource());
			returnMap.put(SnmpVariables.RUNTIME_ERROR_DESC, polEvent.getDescription());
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
