/*
 * Processes one service invocation event. It hands the event to the AccumulatorManager, sends
 * faults that carry a reason to BadInvocationProcessor, and then passes the event to each
 * non-aggregate policy of the service. Each such policy must be a log policy, which gets a
 * LogInvocationProcessor that EventPublisher runs asynchronously.
 */
package com.zallador.pg.pgmen.processors;

import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.pgmen.IPolicyInfo;
import com.zallador.pg.pgmen.PgMenException;
import com.zallador.pg.pgmen.axis2.ServiceInvokeEvent;
import com.zallador.pg.pgmen.events.EventPublisher;
import com.zallador.pg.pgmen.policy.PgMenPolicyManager;
import com.zallador.pg.pgmen.policy.config.LogPolicyInfo;

import java.util.Iterator;
import java.util.List;

public class DataCollectionProcessor extends DCProcessor {
	
	/**
	 * The single event this processor works on; the constructor sets it, and exec, checkForErrors
	 * and getSieEvent read it.
	 */
	protected ServiceInvokeEvent _sie = null;

    protected static PGLoggingResources LOG_RES = 
            new PGLoggingResources(DataCollectionProcessor.class, PGLoggingResources.LoggingFacility.MEN_PROCESSORS);
        protected final String BUNDLE_NAME = LOG_RES.bundleName();
        protected final ClassLoader CLASS_LOADER = LOG_RES.loader();
    
	public DataCollectionProcessor(ServiceInvokeEvent sieEvent) {
		_sie = sieEvent;
	}

	@Override
	protected void exec() throws Exception {
		// The event reaches the accumulator before the fault check runs and before its payloads
		// are cleared below.
		AccumulatorManager.inst().add(this._sie);
		checkForErrors();
		String serviceName = _sie.getServiceName();
		String requestPayload = _sie.getRequestPayload();
		String responsePayload = _sie.getResponsePayload();
		// The payloads were already copied into locals, so clearing them on the event loses
		// nothing; every log processor built in this call receives those same strings.
		_sie.setRequestPayload(null);
		_sie.setResponsePayload(null);
		List<IPolicyInfo> policyList = PgMenPolicyManager.inst().getPolicies(serviceName);
		Iterator<IPolicyInfo> iter = policyList.iterator();
		while (iter.hasNext()) {
			IPolicyInfo policy = iter.next();
			if (policy.isAggregatePolicy())
				continue;
			else
				processPolicyEvent(policy, requestPayload, responsePayload);
		}
	}

	private void processPolicyEvent(IPolicyInfo policyInfo, String requestPayload, String responsePayload) throws Exception {
		LOG_RES.logger().debug("0206.0040", policyInfo);
			if (policyInfo instanceof LogPolicyInfo) {
				LogPolicyInfo logInfo = (LogPolicyInfo)policyInfo;
				LogInvocationProcessor logProc = new LogInvocationProcessor(logInfo, _sie, requestPayload, responsePayload);
				EventPublisher.inst().publishAsync(logProc);
				return;
			} else {
				// Any other non-aggregate policy type is logged and thrown as PgMenException
				// 0206.0009, which ends exec, so later policies in the list are not processed for
				// this event.
				LOG_RES.logger().error("0206.0009", new Object[] { policyInfo.getClass().getName() });
				throw new PgMenException(BUNDLE_NAME, "0206.0009",
						new Object[] { policyInfo.getClass().getName() }, CLASS_LOADER);
			}
	}

	/*
	 * Faults that carry a reason are handed to the bad invocation processor;
	 * other faults and regular events are only logged at debug level.
	 */
	private void checkForErrors() throws Exception {
		if (_sie.isProcessingFault() || _sie.isServiceFault()) {
			if (_sie.getFaultReason() != null) {
				BadInvocationProcessor badProc = new BadInvocationProcessor(_sie);
				// run() is called directly, so the bad-invocation handling finishes on this thread
				// before exec moves on to the policies.
				badProc.run();
			} else {
				if (LOG_RES.logger().isDebugEnabled()) {
					Object[] params = {_sie.getServiceName(), _sie.getSessionId()};
					LOG_RES.logger().debug("0206.0011", params);
				}
			}
		} else {
			if (LOG_RES.logger().isDebugEnabled()) {
				Object[] params = {_sie.getServiceName(), _sie.getSessionId()};
				LOG_RES.logger().debug("0206.0010", params);
			}
		}
	}

	public ServiceInvokeEvent getSieEvent() {
		return _sie;
	}

}
