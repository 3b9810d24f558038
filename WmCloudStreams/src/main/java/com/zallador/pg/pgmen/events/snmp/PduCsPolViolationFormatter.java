/*
 * Turns a policy violation event into a map of SNMP variables and reports SLA_ALERT as its alert
 * type, both as overrides of the base PDU formatter. The constructor binds this formatter to the
 * CENTRASITE destination type and the PolicyViolation event type. Session, contract, target, date,
 * consumer and alert variables are always added, and cluster, tick, service and policy variables
 * are added only when an event marker is present. Any other event class is logged and rejected
 * with an exception.
 */
package com.zallador.pg.pgmen.events.snmp;

import com.zallador.pg.PolicyGateway;
import com.zallador.pg.pgmen.PgMenException;
import com.zallador.pg.pgmen.events.DCEvent;
import com.zallador.pg.pgmen.events.EventMarker;
import com.zallador.pg.pgmen.events.EventType;
import com.zallador.pg.pgmen.events.PolicyViolationEvent;
import com.zallador.pg.pgmen.policy.config.DestinationConfig;
import com.zallador.pg.pgmen.policy.config.DestinationConfigType;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * An SNMP PDU formatter for CentraSite policy violation events
 * 
 */
public class PduCsPolViolationFormatter extends BasePduFormatter {

	public PduCsPolViolationFormatter() {
		super(DestinationConfigType.CENTRASITE, EventType.PolicyViolation);
	}

	/**
	 * Converts a policy violation event to an SNMP variables map
	 * 
	 * @param inEvent
	 *            the policy violation event
	 * @param inCfg
	 *            the CentraSite configuration
	 * @return an SNMP variables map for the event
	 */
	@Override
	protected Map<SnmpVariables, Object> toVarsMap(DCEvent inEvent, DestinationConfig inCfg) {
		Map<SnmpVariables, Object> returnMap = new HashMap<SnmpVariables, Object>();
		if (inEvent instanceof PolicyViolationEvent) {
			PolicyViolationEvent polEvent = (PolicyViolationEvent) inEvent;

			//Session id
			returnMap.put(SnmpVariables.RUNTIME_SESSION, polEvent.getSessionId());
			
			//Contract name
			String key = polEvent.getServiceKey();
			// A null service key becomes an empty contract name.
			if (key == null) {
				key = "";
			}
			returnMap.put(SnmpVariables.CONTRACT_NAME, key);

			//Target name
			returnMap.put(SnmpVariables.TARGET_NAME, PolicyGateway.getInstance().getTargetName());
			
			//Timestamp
			Calendar tm = polEvent.getTimestamp();
			// A missing timestamp falls back to the current clock time.
			long eventMillis = tm == null ? System.currentTimeMillis() : tm.getTimeInMillis();
			returnMap.put(SnmpVariables.TRANSACTION_DATE, formattedDateTime(eventMillis));
			
			//Consumer id and IP
			returnMap.put(SnmpVariables.CONSUMER, inEvent.getConsumerId());
			String ipAddr = inEvent.getConsumerIP() == null ? "" : inEvent.getConsumerIP();
			returnMap.put(SnmpVariables.CONSUMER_IP, ipAddr);
			
			//Policy Violation-specific stuff
			String alertStr = polEvent.getAlertType() == null ? "" : polEvent.getAlertType().toString();
			returnMap.put(SnmpVariables.RUNTIME_ALERT_TYPE, alertStr);
			returnMap.put(SnmpVariables.RUNTIME_ALERT_SOURCE, polEvent.getAlertSource());
			returnMap.put(SnmpVariables.RUNTIME_ALERT_DESC, polEvent.getDescription());
			
			//Event marker
			EventMarker marker = inEvent.getEventMarker();
			// Marker variables are added only when a marker exists, so a marker-less event leaves
			// those four keys out.
			if (marker != null) {
				returnMap.put(SnmpVariables.CLUSTER_MEMBER, marker.getClusterMember());
				returnMap.put(SnmpVariables.CYCLE_TICK, marker.getCycleTick());
				returnMap.put(SnmpVariables.SERVICE_NAME, marker.getServiceName());
				returnMap.put(SnmpVariables.RUNTIME_POLICY_NAME, marker.getRuntimePolicyName());
			}
		} else {
			// Parameters for the error are this formatter's class name and the actual event class
			// name.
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
		// Fixed alert type for every PDU this formatter builds.
		return SnmpAlerts.SLA_ALERT;
	}

}
