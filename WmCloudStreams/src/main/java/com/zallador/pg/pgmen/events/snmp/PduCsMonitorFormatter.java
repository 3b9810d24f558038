/*
 * Turns a monitor (SLA) event into a map of SNMP variables and reports MONITOR_ALERT as its alert
 * type, both as overrides of the base PDU formatter. The constructor ties this formatter to the
 * CENTRASITE destination type and the Monitor event type. The map combines fields of the event,
 * the gateway-wide target name and, when the event carries one, its event marker. Any event that
 * is not a MonitorEvent is logged and rejected with an exception.
 */
package com.zallador.pg.pgmen.events.snmp;

import com.zallador.pg.PolicyGateway;
import com.zallador.pg.pgmen.PgMenException;
import com.zallador.pg.pgmen.events.DCEvent;
import com.zallador.pg.pgmen.events.EventMarker;
import com.zallador.pg.pgmen.events.EventType;
import com.zallador.pg.pgmen.events.MonitorEvent;
import com.zallador.pg.pgmen.policy.config.DestinationConfig;
import com.zallador.pg.pgmen.policy.config.DestinationConfigType;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * An SNMP PDU formatter for CentraSite SLA alerts
 * 
 */
public class PduCsMonitorFormatter extends BasePduFormatter {

	public PduCsMonitorFormatter() {
		super(DestinationConfigType.CENTRASITE, EventType.Monitor);
	}

	/**
	 * Converts an SLA alert event to an SNMP variables map
	 * 
	 * @param inEvent
	 *            the SLA alert event
	 * @param inCfg
	 *            the CentraSite configuration
	 * @return an SNMP variables map for the event
	 */
	@Override
	protected Map<SnmpVariables, Object> toVarsMap(DCEvent inEvent, DestinationConfig inCfg) {
		// A new HashMap is built on each call, and it accepts the null values stored below for
		// getters that have no empty-string default.
		Map<SnmpVariables, Object> returnMap = new HashMap<SnmpVariables, Object>();
		if (inEvent instanceof MonitorEvent) {
			MonitorEvent monEvent = (MonitorEvent) inEvent;

			//Session id
			String sessid = monEvent.getSessionId();
			// A null session id becomes an empty string, so this variable always holds a string.
			returnMap.put(SnmpVariables.RUNTIME_SESSION, sessid == null ? "" : sessid);
			
			//Contract name
			String key = monEvent.getServiceKey();
			if (key == null) {
				key = "";
			}
			returnMap.put(SnmpVariables.CONTRACT_NAME, key);

			//Target name
			returnMap.put(SnmpVariables.TARGET_NAME, PolicyGateway.getInstance().getTargetName());
			
			//Timestamp
			Calendar tm = monEvent.getTimestamp();
			// When the timestamp is missing, the current clock is used, so the date then shows
			// formatting time rather than when the event happened.
			long eventMillis = tm == null ? System.currentTimeMillis() : tm.getTimeInMillis();
			returnMap.put(SnmpVariables.TRANSACTION_DATE, formattedDateTime(eventMillis));
			
			//Consumer names and IP
			returnMap.put(SnmpVariables.CONSUMER, monEvent.getConsumerNames());
			String ipAddr = monEvent.getConsumerIP() == null ? "" : monEvent.getConsumerIP();
			returnMap.put(SnmpVariables.CONSUMER_IP, ipAddr);
			
			//SLA-specific stuff
			returnMap.put(SnmpVariables.MONITORED_ATTRIBUTE, monEvent.getMonitoredAttribute());
			// The alert type is stored as its toString() text, or as an empty string when absent.
			String alertStr = monEvent.getAlertType() == null ? "" : monEvent.getAlertType().toString();
			returnMap.put(SnmpVariables.RUNTIME_ALERT_TYPE, alertStr);
			returnMap.put(SnmpVariables.RUNTIME_ALERT_SOURCE, monEvent.getAlertSource());
			returnMap.put(SnmpVariables.RUNTIME_ALERT_DESC, monEvent.getDescription());
			String epURL = monEvent.getTargetEPR() == null ? "" : monEvent.getTargetEPR();
			returnMap.put(SnmpVariables.CONTRACT_URL, epURL);
			
			//Event marker
			EventMarker marker = monEvent.getEventMarker();
			// The four marker variables are added only when a marker exists; without one those
			// keys are absent from the map rather than empty.
			if (marker != null) {
				returnMap.put(SnmpVariables.CLUSTER_MEMBER, marker.getClusterMember());
				returnMap.put(SnmpVariables.CYCLE_TICK, marker.getCycleTick());
				returnMap.put(SnmpVariables.SERVICE_NAME, marker.getServiceName());
				returnMap.put(SnmpVariables.RUNTIME_POLICY_NAME, marker.getRuntimePolicyName());
			}
		} else {
			// The message parameters are this formatter's class name and the rejected event's
			// class name; the same message key is logged and then thrown as a PgMenException.
			Object[] params = { getClass().getName(), inEvent.getClass().getName() };
			LOG_RES.logger().error("0205.0017", params);
			throw new PgMenException(BUNDLE_NAME, "0205.0017", params, CLASS_LOADER);
		}
		return returnMap;
	}

	/**
	 * @see com.zallador.pg.pgmen.events.snmp.BasePduFormatter
	 */
	@Override
	protected SnmpAlerts getAlertType() {
		// Fixed alert type for every PDU built by this formatter.
		return SnmpAlerts.MONITOR_ALERT;
	}

}
