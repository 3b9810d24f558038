package com.zallador.pg.pgmen.events.snmp;

import com.zallador.pg.PolicyGateway;
import com.zallador.pg.pgmen.PgMenException;
import com.zallador.pg.pgmen.events.DCEvent;
import com.zallador.pg.pgmen.events.EventType;
import com.zallador.pg.pgmen.events.MonitorEvent;
import com.zallador.pg.pgmen.policy.config.DestinationConfig;
import com.zallador.pg.pgmen.policy.config.DestinationConfigType;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * Specific PDU builder to format monitor events into SNMP alarms to 3rd party consumers.
 * 
 */
public class Pdu3PMonitorFormatter extends BasePduFormatter 
{
	
	public Pdu3PMonitorFormatter()
	{
		// Handles only MonitorEvent instances for SNMP destinations and reports them as
		// MONITOR_ALERT.
		super(DestinationConfigType.SNMP, EventType.Monitor);
	}
	
	/**
	 * Constructs a {@link Map}, whose {@link SnmpVariables} correspond to the attributes of the associated {@link MonitorEvent} instance.
	 * This method maps the data contained within the {@link MonitorEvent} instance to a series of {@link SnmpVariables}.
	 * 
	 * @param inEvent The {@link DCEvent} instance containing the required data.
	 * @param inCfg The {@link DestinationConfig} instance specifying the desired configuration.
	 * @return A {@link Map} instance, whose keys correspond to the various {@link SnmpVariables} defined for a given {@link Pdu3PMonitorFormatter}.
	 */
	@Override
	protected  Map <SnmpVariables, Object> toVarsMap(DCEvent inEvent, DestinationConfig inCfg)
	{
		Map <SnmpVariables, Object> returnMap = new HashMap<SnmpVariables, Object>();
		
		if(inEvent instanceof MonitorEvent)
		{
			MonitorEvent monEvent = (MonitorEvent)inEvent;
			
			returnMap.put(SnmpVariables.RUNTIME_SESSION, monEvent.getSessionId());
			returnMap.put(SnmpVariables.CONTRACT_NAME, monEvent.getServiceName());
			returnMap.put(SnmpVariables.TARGET_NAME, PolicyGateway.getInstance().getTargetName());
			
			Calendar tm = monEvent.getTimestamp();
			// Falls back to the current time when the event has no timestamp, so TRANSACTION_DATE
			// is always set.
			long eventMillis = tm == null ? System.currentTimeMillis() : tm.getTimeInMillis();
			returnMap.put(SnmpVariables.TRANSACTION_DATE, formattedDateTime(eventMillis));
			// Monitor events report consumer names here, not the single consumer id the other
			// formatters send.
			returnMap.put(SnmpVariables.CONSUMER, monEvent.getConsumerNames());
			String ipAddr = (monEvent.getConsumerIP() == null) ? "" : monEvent.getConsumerIP();
			returnMap.put(SnmpVariables.CONSUMER_IP, ipAddr);
			
			
			returnMap.put(SnmpVariables.MONITORED_ATTRIBUTE, monEvent.getMonitoredAttribute());
			// Null IP, alert type and endpoint become empty strings; attribute, alert source and
			// description pass through, and a null there is bound as an SNMP Null by PduBuilder.
			String alertStr = (monEvent.getAlertType() == null) ? "" : monEvent.getAlertType().toString();
			returnMap.put(SnmpVariables.RUNTIME_ALERT_TYPE, alertStr);
			returnMap.put(SnmpVariables.RUNTIME_ALERT_SOURCE, monEvent.getAlertSource());
			returnMap.put(SnmpVariables.RUNTIME_ALERT_DESC, monEvent.getDescription());
			String epURL = (monEvent.getTargetEPR() == null) ? "" : monEvent.getTargetEPR();
			returnMap.put(SnmpVariables.CONTRACT_URL, epURL);
		}
		else
		{
			// Any other event class is logged and raised as PgMenException naming this formatter
			// and the event class.
			Object [] params = new Object[]{this.getClass().getName(), inEvent.getClass().getName()};
			LOG_RES.logger().error("0205.0017", params);
			throw new PgMenException(BUNDLE_NAME, "0205.0017", params, CLASS_LOADER);
		}
		
		return returnMap;
	}
	
	/**
	 * Returns the {@link SnmpAlerts} associated to this formatter.
	 * 
	 * @return A {@link SnmpAlerts} instance, representing a SNMP trap/alarm.
	 */
	@Override
	protected SnmpAlerts getAlertType() 
	{
		return SnmpAlerts.MONITOR_ALERT;
	}
}
