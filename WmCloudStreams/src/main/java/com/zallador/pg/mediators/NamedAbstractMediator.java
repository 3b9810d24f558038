package com.zallador.pg.mediators;

import com.zallador.pg.exceptions.PolicyViolationException;

import org.apache.synapse.MessageContext;
import org.apache.synapse.core.axis2.Axis2MessageContext;
import org.apache.synapse.mediators.AbstractMediator;

/**
 * A gateway mediator with a name, the name of the policy it enforces. A violation of that policy
 * is reported as a PolicyViolationException naming the policy and the virtual service, which is
 * also recorded as the failure reason of the Axis2 message.
 */
public abstract class NamedAbstractMediator extends AbstractMediator {

	private String name;

	protected NamedAbstractMediator() {
	}

	protected NamedAbstractMediator(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	protected PolicyViolationException getPolicyViolationException(MessageContext synCtx, Class<?> source,
			String msgKey, Object... params) {
		return record(synCtx, new PolicyViolationException(source, msgKey, params));
	}

	protected PolicyViolationException getPolicyViolationException(MessageContext synCtx, Class<?> source,
			String msgKey, Throwable cause, Object... params) {
		return record(synCtx, new PolicyViolationException(source, cause, msgKey, params));
	}

	private PolicyViolationException record(MessageContext synCtx, PolicyViolationException pve) {
		pve.setPolicyName(getName());
		if (synCtx != null) {
			Object svc = synCtx.getProperty("proxy.name");
			if (svc != null) {
				pve.setVsName(svc.toString());
			}
			if (synCtx instanceof Axis2MessageContext) {
				org.apache.axis2.context.MessageContext axis2Ctx = ((Axis2MessageContext) synCtx).getAxis2MessageContext();
				if (axis2Ctx != null) {
					if (pve.getVsName() == null && axis2Ctx.getAxisService() != null) {
						pve.setVsName(axis2Ctx.getAxisService().getName());
					}
					axis2Ctx.setFailureReason(pve);
				}
			}
		}
		return pve;
	}
}
