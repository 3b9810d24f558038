/*
 * Turns a transactional event into SNMP variables for a third-party transaction alarm, including
 * timing figures and, when configured, the request and response payloads. It is registered for the
 * SNMP destination and the Transactional event type. toVarsMap reads the basic fields from the
 * TransactionEvent and the fault flags and timestamps from its ServiceInvokeEvent. Other event
 * classes are logged and rejected with an exception.
 */
package com.zallador.pg.pgmen.events.snmp;

import com.zallador.pg.PolicyGateway;
import com.zallador.pg.pgmen.PgMenException;
import com.zallador.pg.pgmen.axis2.ServiceInvokeEvent;
import com.zallador.pg.pgmen.events.DCEvent;
import com.zallador.pg.pgmen.events.EventType;
import com.zallador.pg.pgmen.events.TransactionEvent;
import com.zallador.pg.pgmen.policy.config.DestinationConfig;
import com.zallador.pg.pgmen.policy.config.DestinationConfigType;
import com.zallador.pg.pgmen.policy.config.PayloadType;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * Specific PDU builder to format PG transactional alerts into alarms to 3rd party consumers.
 * 
 */
public class Pdu3PTransactionFormatter extends BasePduFormatter 
{

	public Pdu3PTransactionFormatter()
	{
		super(DestinationConfigType.SNMP, EventType.Transactional);
	}

	@Override
	protected  Map <SnmpVariables, Object> toVarsMap(DCEvent inEvent, DestinationConfig inCfg)
	{
		Map <SnmpVariables, Object> returnMap = new HashMap<SnmpVariables, Object>();
		
		if(inEvent instanceof TransactionEvent)
		{
			TransactionEvent xActEvent = (TransactionEvent)inEvent;
			ServiceInvokeEvent sie = xActEvent.getServiceInvokeEvent();
			
			returnMap.put(SnmpVariables.RUNTIME_SESSION, xActEvent.getSessionId());
			returnMap.put(SnmpVariables.CONTRACT_NAME, xActEvent.getServiceName());
			returnMap.put(SnmpVariables.TARGET_NAME, PolicyGateway.getInstance().getTargetName());

			Calendar tm = xActEvent.getTimestamp();
			long eventMillis = tm == null ? System.currentTimeMillis() : tm.getTimeInMillis();
			returnMap.put(SnmpVariables.TRANSACTION_DATE, formattedDateTime(eventMillis));
			returnMap.put(SnmpVariables.CONSUMER, inEvent.getConsumerId());
			// Unlike the other formatters, the consumer IP is stored without an empty-string
			// default, so a null value reaches the map as it is.
			returnMap.put(SnmpVariables.CONSUMER_IP, inEvent.getConsumerIP());
			returnMap.put(SnmpVariables.REQUEST_STATUS, xActEvent.formattedEventStatus());
			
			// Without a destination config, neither payload is added.
			if(inCfg != null) 
			{ 
				// Each payload setting is checked against the fault state: ALWAYS includes the
				// payload, ONERROR includes it only when a processing or service fault occurred,
				// and ONSUCCESS only when neither did; any other setting leaves it out.
				if(inCfg.getIncludeResponse() == PayloadType.ALWAYS ||
						(inCfg.getIncludeResponse() == PayloadType.ONERROR && (sie.isProcessingFault() || sie.isServiceFault())) 
						|| (inCfg.getIncludeResponse() == PayloadType.ONSUCCESS && 
						(!sie.isProcessingFault() && !sie.isServiceFault()))) 
				{
					String payload = xActEvent.getResponsePayload();
					returnMap.put(SnmpVariables.RESPONSE_PAYLOAD, payload);
				}

				if(inCfg.getIncludeRequest() == PayloadType.ALWAYS ||
						(inCfg.getIncludeRequest() == PayloadType.ONERROR && (sie.isProcessingFault() || sie.isServiceFault())) 
						|| (inCfg.getIncludeRequest() == PayloadType.ONSUCCESS && 
						(!sie.isProcessingFault() && !sie.isServiceFault()))) 
				{
					String payload = xActEvent.getRequestPayload();
					returnMap.put(SnmpVariables.REQUEST_PAYLOAD, payload);
				}
				
			}

			long respOut = sie.getResponseOutMillis(); long respIn = sie.getResponseInMillis(); long reqOut = sie.getRequestOutMillis(); long reqIn = sie.getRequestInMillis();
			// Provider round trip is response-in minus request-out; for example, a request sent at
			// 1000 ms and a response received at 1250 ms gives "250". A negative response-in time
			// is reported as "0".
			String elapsed = respIn < 0 ? "0" : "" + (respIn - reqOut);
			
			returnMap.put(SnmpVariables.PROVIDER_ROUNDTRIP_TIME, "" +  elapsed);
			// Total round trip is response-out minus request-in, with no such check; for example,
			// 900 to 1300 gives "400".
			returnMap.put(SnmpVariables.TOTAL_ROUNDTRIP_TIME, "" + (respOut - reqIn));
			String epURL = (sie.getTargetEPR() == null) ? "" : sie.getTargetEPR();
			returnMap.put(SnmpVariables.CONTRACT_URL, epURL);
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
		return SnmpAlerts.TRANSACTION_ALERT;
	}
}
