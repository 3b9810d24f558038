/*
 * Aggregated evaluator for monitoring. It turns each alerted accumulator into a MonitorEvent, adds
 * policy attributes to it and publishes it. It also narrows preEvalChecks so that only
 * MonitorPolicyInfo or SlaPolicyInfo is accepted.
 */
package com.zallador.pg.pgmen.processors;

import com.zallador.pg.pgmen.collectors.Accumulator;
import com.zallador.pg.pgmen.events.EventFactory;
import com.zallador.pg.pgmen.events.EventPublisher;
import com.zallador.pg.pgmen.events.EventType;
import com.zallador.pg.pgmen.events.MonitorEvent;
import com.zallador.pg.pgmen.policy.config.MonitorPolicyInfo;
import com.zallador.pg.pgmen.policy.config.SlaPolicyInfo;
import com.zallador.pg.pgmen.util.PolicyActionKey;
import com.webmethods.sc.LocalizedMessage;

public class AggregatedMonitorProcessor extends AggregatedEvalProcessor {

	public AggregatedMonitorProcessor(PolicyActionKey inActionKey)
			throws IllegalArgumentException {
		super(inActionKey);
		LOG_RES.logger().trace("0206.0026", new Object[] {inActionKey});
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.zallador.pg.pgmen.processors.AggregatedEvalProcessor#processAccumulator
	 * (com.zallador.pg.pgmen.collectors.Accumulator)
	 */
	@Override
	public void processAccumulator(Accumulator acc) {
		LOG_RES.logger().debug("0206.0047", acc);
		// The factory result is cast to MonitorEvent, so creating an event of type Monitor must
		// produce that class.
		MonitorEvent monEvent = (MonitorEvent) EventFactory.inst().createEvent(
				acc, EventType.Monitor);
		// Attributes are added before publish, so the published event already carries the policy
		// and key data.
		monEvent.addPolicyAttributes(_policyInfo, _actionKey);
		EventPublisher.inst().publish(monEvent, _policyInfo);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.zallador.pg.pgmen.processors.AggregatedEvalProcessor#preEvalChecks()
	 */
	@Override
	public boolean preEvalChecks() {
		// super runs first because it fills _policyInfo, which the type check below reads. Its
		// PgMenException propagates before that check.
		boolean rc = super.preEvalChecks();
		// When super returned false because no info was found, _policyInfo is null and this throws
		// IllegalArgumentException instead of returning false.
		if (!infoTypeIsAcceptable()) {
			Object[] params = {"AggregatedMonitorProcessor", _policyInfo};
			LOG_RES.logger().error("0206.0055", params);
			LocalizedMessage msg = LOG_RES.newMessage("0206.0055", params);
			throw new IllegalArgumentException(msg.getMessage());
		}
		return rc;
	}

	/*
	 * private method to see if policy info is of an acceptable type
	 * MonitorPolicyInfo is acceptable SlaPolicyInfo is acceptable
	 * AlertPolicyInfo is NOT acceptable
	 */
	private boolean infoTypeIsAcceptable() {
		// Any other IPolicyInfo type, or null, fails the check.
		return _policyInfo != null
				&& (_policyInfo instanceof MonitorPolicyInfo
						|| _policyInfo instanceof SlaPolicyInfo);
	}

}
