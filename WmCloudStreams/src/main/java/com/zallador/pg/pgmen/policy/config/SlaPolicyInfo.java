/*
 * Holds an SLA policy's settings on top of the base policy data: the consumer names it covers,
 * alert settings, rules and a rejection code. Two decision methods tell callers when the policy is
 * evaluated and which event types it takes.
 */
package com.zallador.pg.pgmen.policy.config;

import com.zallador.pg.pgmen.AlertedPolicyInfo;
import com.zallador.pg.pgmen.ConditionalPolicyInfo;
import com.zallador.pg.pgmen.PolicyType;
import com.zallador.pg.pgmen.events.EventType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class SlaPolicyInfo extends PolicyInfo implements Serializable, ConditionalPolicyInfo, AlertedPolicyInfo
{
	private static final long serialVersionUID = 1L;
	/**
	 * Starts as an empty list, so getConsumers returns null only after setConsumers(null).
	 */
	protected List<String> _consumers = new ArrayList<String>();
	protected AlertConfig _alert = null;
	protected PolicyRulesConfig _rules = null;
	protected String _rejectionCode = null;
	
	public SlaPolicyInfo(String name, String serviceName, PolicyType policyType)
	{
		super(name, serviceName, policyType);
	}


	public List<String> getConsumers() {
		return _consumers;
	}


	public void setConsumers(List<String> consumers) {
		this._consumers = consumers;
	}

	@Override
	public AlertConfig getAlertConfig() {
		return _alert;
	}

	@Override
	public void setAlertConfig(AlertConfig alert) {
		this._alert = alert;
	}

	@Override
	public PolicyRulesConfig getRules() {
		return _rules;
	}

	@Override
	public void setRules(PolicyRulesConfig rules) {
		this._rules = rules;
	}
	
	@Override
	public String getRejectionCode() {
		return _rejectionCode;
	}

	@Override
	public void setRejectionCode(String code) {
		this._rejectionCode = code;
	}

	/**
	 * Returns true unless the rules require evaluation at interval end. Rules must be set first,
	 * because getRules() is dereferenced without a null check.
	 */
	@Override
	public boolean evaluatePolicyImmediately() {
		return !getRules().mustEvaluateAtIntervalEnd();
	}


	/**
	 * Only EventType.Monitor gives true; any other type, or null, gives false.
	 */
	@Override
	public boolean isEventTypeSupported(EventType type) {
		return type == EventType.Monitor;
	}
	
}
