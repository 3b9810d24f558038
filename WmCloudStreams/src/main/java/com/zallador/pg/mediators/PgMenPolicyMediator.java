package com.zallador.pg.mediators;

import com.zallador.pg.pgmen.policy.config.ScheduledPolicyInfo;

import java.util.ArrayList;
import java.util.List;

import org.apache.synapse.MessageContext;
import org.apache.synapse.mediators.AbstractMediator;

/**
 * Carries the monitoring policies declared in a service definition to the policy registry. The
 * policies are enforced by the monitoring handlers, so mediation passes through it.
 */
public class PgMenPolicyMediator extends AbstractMediator {

	private final List<ScheduledPolicyInfo> policyInfos = new ArrayList<ScheduledPolicyInfo>();

	public void addPolicyInfo(ScheduledPolicyInfo policyInfo) {
		if (policyInfo != null) {
			policyInfos.add(policyInfo);
		}
	}

	public List<ScheduledPolicyInfo> getPolicyInfos() {
		return policyInfos;
	}

	public boolean mediate(MessageContext synCtx) {
		return true;
	}
}
