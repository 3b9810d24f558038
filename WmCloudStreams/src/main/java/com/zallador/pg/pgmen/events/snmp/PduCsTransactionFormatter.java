/*
 * Turns a transaction event into a map of SNMP variables and reports TRANSACTION_ALERT as its
 * alert type, both as overrides of the base PDU formatter. The constructor binds this formatter to
 * the CENTRASITE destination type and the Transactional event type. Besides the common session,
 * contract, target, date and consumer variables, it adds request and response payloads chosen by
 * the destination config and by the fault flags of the wrapped service invoke event. It also
 * derives round-trip times from that event's four timestamps. Any other event class is logged and
 * rejected with an exception.
 */
package com.zallador.pg.pgmen.events.snmp;

import com.zallador.pg.PolicyGateway;
import com.zallador.pg.pgmen.PgMenException;
import com.zallador.pg.pgmen.axis2.ServiceInvokeEvent;
import com.zallador.pg.pgmen.events.DCEvent;
import com.zallador.pg.pgmen.events.EventMarker;
import com.zallador.pg.pgmen.events.EventType;
import com.zallador.pg.pgmen.events.TransactionEvent;
import com.zallador.pg.pgmen.policy.config.DestinationConfig;
import com.zallador.pg.pgmen.policy.config.DestinationConfigType;
import com.zallador.pg.pgmen.policy.config.PayloadType;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * An SNMP PDU formatter for CentraSite transaction events
 * 
 */
public class PduCsTransactionFormatter extends BasePduFormatter {

	public PduCsTransactionFormatter() {
		super(DestinationConfigType.CENTRASITE, EventType.Transactional);
	}

	/**
	 * Converts a transaction event to an SNMP variables map
	 * 
	 * @param inEvent
	 *            the transaction event
	 * @param inCfg
	 *            the CentraSite configuration; payloads are only added when it is not null
	 * @return an SNMP variables map for the event
	 */
	@Override
	protected Map<SnmpVariables, Object> toVarsMap(DCEvent inEvent, DestinationConfig inCfg) {
		Map<SnmpVariables, Object> returnMap = new HashMap<SnmpVariables, Object>();
		if (inEvent instanceof TransactionEvent) {
			TransactionEvent xActEvent = (TransactionEvent) inEvent;
			// The fault flags and all four timing stamps come from this object, and the code below
			// uses it without a null check.
			ServiceInvokeEvent sie = xActEvent.getServiceInvokeEvent();
			returnMap.put(SnmpVariables.RUNTIME_SESSION, xActEvent.getSessionId());
			String key = xActEvent.getServiceKey();
			if (key == null) {
				key = "";
			}
			returnMap.put(SnmpVariables.CONTRACT_NAME, key);
			returnMap.put(SnmpVariables.TARGET_NAME, PolicyGateway.getInstance().getTargetName());
			Calendar tm = xActEvent.getTimestamp();
			long eventMillis = tm == null ? System.currentTimeMillis() : tm.getTimeInMillis();
			returnMap.put(SnmpVariables.TRANSACTION_DATE, formattedDateTime(eventMillis));

			// Consumer id and IP 
			returnMap.put(SnmpVariables.CONSUMER, inEvent.getConsumerId());
			// The consumer IP is stored as returned, so it may be null.
			returnMap.put(SnmpVariables.CONSUMER_IP, inEvent.getConsumerIP());
			
			//Event status
			returnMap.put(SnmpVariables.REQUEST_STATUS, xActEvent.formattedEventStatus());
			
			//Payloads
			if (inCfg != null) {
				// The response payload is added for ALWAYS, for ONERROR when either fault flag is
				// set, or for ONSUCCESS when neither is set. For example, ONERROR with a service
				// fault adds it, while ONSUCCESS with that same fault omits it. Any other setting,
				// including null, adds nothing.
				if (inCfg.getIncludeResponse() == PayloadType.ALWAYS
						|| (inCfg.getIncludeResponse() == PayloadType.ONERROR && (sie
								.isProcessingFault() || sie.isServiceFault()))
						|| (inCfg.getIncludeResponse() == PayloadType.ONSUCCESS && !sie
								.isProcessingFault() && !sie.isServiceFault())) {
					String payload = xActEvent.getResponsePayload();
					returnMap.put(SnmpVariables.RESPONSE_PAYLOAD, payload);
				}
				// The request payload follows the same rule, driven by the separate
				// include-request setting.
				if (inCfg.getIncludeRequest() == PayloadType.ALWAYS
						|| (inCfg.getIncludeRequest() == PayloadType.ONERROR && (sie
								.isProcessingFault() || sie.isServiceFault()))
						|| (inCfg.getIncludeRequest() == PayloadType.ONSUCCESS && !sie
								.isProcessingFault() && !sie.isServiceFault())) {
					String payload = xActEvent.getRequestPayload();
					returnMap.put(SnmpVariables.REQUEST_PAYLOAD, payload);
				}
			}
			
			//Various timings
			long respOut = sie.getResponseOutMillis();
			long respIn = sie.getResponseInMillis();
			long reqOut = sie.getRequestOutMillis();
			long reqIn = sie.getRequestInMillis();
			// A negative response-in stamp yields "0". Otherwise the provider time is response-in
			// minus request-out; for example, reqOut 1000 and respIn 1250 give "250".
			String elapsed = respIn < 0 ? "0" : "" + (respIn - reqOut);
			returnMap.put(SnmpVariables.PROVIDER_ROUNDTRIP_TIME, elapsed);
			// The total time runs from the request arriving to the response leaving; for example,
			// reqIn 990 and respOut 1270 give "280".
			returnMap.put(SnmpVariables.TOTAL_ROUNDTRIP_TIME, "" + (respOut - reqIn));
			// A null target endpoint becomes an empty contract URL.
			String epURL = sie.getTargetEPR() == null ? "" : sie.getTargetEPR();
			returnMap.put(SnmpVariables.CONTRACT_URL, epURL);
			
			//Event marker
			EventMarker marker = xActEvent.getEventMarker();
			// Marker variables are added only when a marker is present.
			if (marker != null) {
				returnMap.put(SnmpVariables.CLUSTER_MEMBER, marker.getClusterMember());
				returnMap.put(SnmpVariables.CYCLE_TICK, marker.getCycleTick());
				returnMap.put(SnmpVariables.SERVICE_NAME, marker.getServiceName());
				returnMap.put(SnmpVariables.RUNTIME_POLICY_NAME, marker.getRuntimePolicyName());
			}
		} else {
			// The error parameters name this formatter class and the rejected event class.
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
		return SnmpAlerts.TRANSACTION_ALERT;
	}

}
