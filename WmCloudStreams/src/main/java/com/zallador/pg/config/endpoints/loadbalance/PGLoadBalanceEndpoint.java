package com.zallador.pg.config.endpoints.loadbalance;

import com.zallador.pg.config.PGService;
import com.zallador.pg.exceptions.DowntimeException;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.pgmen.axis2.ServiceInvokeEvent;
import com.zallador.pg.util.spring.PGPropertyPlaceholderConfigurer;
import com.webmethods.sc.logging.log4j2.logger.WmJournalLogger;

import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Stack;

import org.apache.axis2.description.AxisService;
import org.apache.synapse.FaultHandler;
import org.apache.synapse.MessageContext;
import org.apache.synapse.SynapseConstants;
import org.apache.synapse.SynapseException;
import org.apache.synapse.core.axis2.Axis2MessageContext;
import org.apache.synapse.endpoints.AddressEndpoint;
import org.apache.synapse.endpoints.Endpoint;
import org.apache.synapse.endpoints.LoadbalanceEndpoint;

/**
 * Custom loadbalance endpoint.
 * <p>
 * Addresses the following:
 * <ul>
 * <li>Downtime exception determines whether we fail-over to the next
 * endpoint</li>
 * <li>Allows access to the failing exception (in ThreadLocal 'currentEx')</li>
 * <li>Resets the invoke event state when retrying the next endpoint</li>
 * </ul>
 */
public class PGLoadBalanceEndpoint extends LoadbalanceEndpoint {

	static WmJournalLogger logger = new PGLoggingResources(PGLoadBalanceEndpoint.class,
			PGLoggingResources.LoggingFacility.CORE_RUNTIME).logger();

	/**
	 * Holds, per thread, the last exception caught in send. resetForSend clears it before a retry,
	 * and populateEvent copies it into the invoke event as the fault reason.
	 */
	static ThreadLocal<Exception> currentEx = new ThreadLocal<Exception>();

	/**
	 * {@inheritDoc}
	 * 
	 * Stores the exception thrown while sending in a ThreadLocal field and
	 * hands it to the next fault handler.
	 */
	@Override
	public void send(MessageContext synCtx) {
		try {
			// isAnyEndpointActive throws a SynapseException when no child is ready, so super.send
			// only runs when at least one child can take the message. Otherwise the catch below
			// routes the downtime fault.
			if (isAnyEndpointActive(synCtx)) {
				super.send(synCtx);
			}
		} catch (Exception e) {
			// When no endpoint is left, tryNextEndpoint skips resetForSend. populateEvent
			// therefore still sees the exception stored by the previous failure.
			currentEx.set(e);
			// Hand the fault to the next fault handler, if any.
			if (!synCtx.getFaultStack().isEmpty()) {
				synCtx.getFaultStack().pop().handleFault(synCtx, e);
			}
		}
	}

	/**
	 * {@inheritDoc}
	 * 
	 * <p>
	 * Determines if we should fail-over to the next endpoint or to
	 * {@code #sendFaultResponse(Endpoint, MessageContext)}
	 * </p>
	 */
	public void onChildEndpointFail(final Endpoint endpoint, final MessageContext synCtx) {

		boolean isFailOverOnDowntimeErrOnly = isFailoverOnDowntimeErrorOnly();
		boolean isDowntimeErr = isDowntimeError(synCtx);

		if (logger.isDebugEnabled()) {
			logger.warn("0050.0084", new Object[] { ((AddressEndpoint) endpoint).getDefinition().getAddress() });
			logger.debug("0050.0102", isFailOverOnDowntimeErrOnly);
			logger.debug("0050.0103", new Object[] { isDowntimeErr,
					synCtx.getProperty(SynapseConstants.ERROR_EXCEPTION).toString() });
		}

		// Failover disabled means fault. Failover enabled with the downtime-only flag and a
		// non-downtime error also means fault. Every other case moves to the next endpoint.
		if (isFailover()) {
			if (isFailOverOnDowntimeErrOnly && !isDowntimeErr) {
				sendFaultResponse(endpoint, synCtx);
			} else {
				tryNextEndpoint(synCtx);
			}
		} else {
			sendFaultResponse(endpoint, synCtx);
		}
	}

	/**
	 * Try next endpoint.
	 *
	 * @param synCtx
	 *            the current message context
	 */
	protected void tryNextEndpoint(MessageContext synCtx) {
		// State is reset only when another child is ready. send is still called when none is, so
		// that isAnyEndpointActive throws again and the downtime fault is routed through the catch
		// in send.
		try {
			if (isAnyEndpointActive(synCtx)) {
				resetForSend();
			}
		} catch (SynapseException e) {
			// No child is ready; send below routes the downtime fault.
		}
		send(synCtx);
	}

	/**
	 * Send fault response.
	 *
	 * @param endpoint
	 *            the endpoint
	 * @param synCtx
	 *            the current message context
	 */
	protected void sendFaultResponse(Endpoint endpoint, MessageContext synCtx) {
		// Puts the failed endpoint back into the active state, so a fault that is not failed over
		// does not keep it out of later load balancing.
		endpoint.getContext().switchOn();

		// Failover has failed or is disabled so pick the fault sequence.
		Stack<FaultHandler> faultStack = synCtx.getFaultStack();
		if (!faultStack.isEmpty()) {
			// The top entry is popped even if it is not a FaultHandler. Only FaultHandler entries
			// are invoked.
			Object o = faultStack.pop();
			if (o instanceof FaultHandler) {
				((FaultHandler) o).handleFault(synCtx);
			}
		}
	}

	/**
	 * Determine whether the last endpoint threw a downtime exception.
	 *
	 * @param synCtx
	 *            the current message context
	 * @return true, if the last endpoint threw a downtime exception
	 */
	protected boolean isDowntimeError(MessageContext synCtx) {
		return (synCtx != null && synCtx.getProperty(SynapseConstants.ERROR_EXCEPTION) instanceof DowntimeException);
	}

	/**
	 * Gets the PG default behaviour/configuration.
	 *
	 * @return true, if there is a failover on downtime errors only
	 */
	protected boolean isFailoverOnDowntimeErrorOnly() {
		// A missing property parses to false, so by default every error fails over.
		return Boolean.parseBoolean(getConfigProps().getProperty("pg.lb.failoverOnDowntimeErrorOnly"));
	}

	/**
	 * Getter for the PG config properties.
	 *
	 * @return the configuration properties
	 */
	protected Properties getConfigProps() {
		return PGPropertyPlaceholderConfigurer.getAllProperties();
	}

	/**
	 * Test for active endpoints.
	 * 
	 * @param synCtx
	 *            the current message context
	 * 
	 * @return true, if there is at least one active endpoint
	 * @throws SynapseException
	 *             no active endpoints
	 */
	protected boolean isAnyEndpointActive(MessageContext synCtx) throws SynapseException {
		boolean anyEndpointActive = false;

		List<Endpoint> endpoints = getChildren();
		if (endpoints != null) {
			for (Endpoint ep : endpoints) {
				// The assignment keeps the readiness of the first ready child and stops there. A
				// null or empty child list leaves the flag false.
				if (anyEndpointActive = ep.readyToSend()) {
					break;
				}
			}
		}

		if (!anyEndpointActive) {
			// The invoke event is marked as faulted before the exception is thrown, because the
			// throw skips any later bookkeeping.
			populateEvent();
			org.apache.axis2.context.MessageContext axis2MsgCtx = ((Axis2MessageContext) synCtx)
					.getAxis2MessageContext();
			AxisService as = axis2MsgCtx.getAxisService();
			// Uses an empty name when the message has no AxisService.
			String serviceName = (as == null) ? "" : as.getName();
			logger.trace("0050.0090", new Object[] { serviceName });

			DowntimeException de = new DowntimeException(getClass(), "0050.0090", serviceName);
			// The same DowntimeException goes both onto the Axis2 context and into the thrown
			// SynapseException, so isDowntimeError can recognise it downstream.
			axis2MsgCtx.setFailureReason(de);
			throw new SynapseException(de);
		}

		return anyEndpointActive;
	}

	/**
	 * Clean/reset any previous state before routing a new message.
	 */
	protected void resetForSend() {
		currentEx.set(null);
		ServiceInvokeEvent invokeEvent = PGService.getCurrentServiceInvokeEvent();
		if (invokeEvent != null) {
			invokeEvent.softReset();
		}
	}

	/**
	 * Populate service invoke event.
	 */
	protected void populateEvent() {
		ServiceInvokeEvent invokeEvent = PGService.getCurrentServiceInvokeEvent();
		if (invokeEvent != null) {
			invokeEvent.setProcessingFault(true);
			invokeEvent.setFaultReason(currentEx.get());
			invokeEvent.setFaultCode("0000");
		}
	}
}
