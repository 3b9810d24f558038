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
 * An SNMP PDU formatter for CentraSite lifecycle events
 * 
 */
public class PduCsLifeCycleFormatter extends BasePduFormatter {

	/**
	 * Passes the CentraSite destination type and the lifecycle event type to the base formatter.
	 */
	public PduCsLifeCycleFormatter() {
		super(DestinationConfigType.CENTRASITE, EventType.Lifecycle);
	}

	/**
	 * Converts a lifecycle event to an SNMP variables map
	 * 
	 * @param inEvent
	 *            the lifecycle event
	 * @param inCfg
	 *            the CentraSite configuration
	 * @return an SNMP variables map for the event
	 */
	@Override
	protected Map<SnmpVariables, Object> toVarsMap(DCEvent inEvent, DestinationConfig inCfg) {
		// A new map is built on every call, so each result belongs to its caller alone.
		Map<SnmpVariables, Object> returnMap = new HashMap<SnmpVariables, Object>();
		// Only lifecycle events are accepted. Any other type is logged and then thrown as
		// PgMenException, and a null event reaches getClass in the else branch and throws
		// NullPointerException.
		if (inEvent instanceof LifeCycleEvent) {
			LifeCycleEvent lcEvent = (LifeCycleEvent) inEvent;

			//Target name
			returnMap.put(SnmpVariables.TARGET_NAME, PolicyGateway.getInstance().getTargetName());
			
			//Timestamp
			Calendar tm = lcEvent.getTimestamp();
			// A missing timestamp falls back to the current time, so the transaction date is
			// always set.
			long eventMillis = tm == null ? System.currentTimeMillis() : tm.getTimeInMillis();
			returnMap.put(SnmpVariables.TRANSACTION_DATE, formattedDateTime(eventMillis));
			
			//Lifecycle-specific stuff
			returnMap.put(SnmpVariables.LIFECYCLE_STATUS, lcEvent.getLifeCycleState().toString());
			// A null description is sent as an empty string rather than left out.
			String desc = lcEvent.getDescription() == null ? "" : lcEvent.getDescription();
			returnMap.put(SnmpVariables.LIFECYCLE_ALERT_DESC, desc);
		} else {
			// The formatter class name goes first and the rejected event class name second.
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
		return SnmpAlerts.LIFECYCLE_ALERT;
	}

}
