/*
 * Adds a set of affected policies to the pass/fail response; callers grow it through addPolicy or
 * addPolicies and read the set itself back, so changes made through the getter reach the response.
 */
package com.zallador.cloudstreams.deployment.collectionkeys.model;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class GenericConnServiceResponse extends GenericResponse {
	/**
	 * AffectedPolicyInfo defines no equals or hashCode, so this set only drops an instance that is
	 * added a second time.
	 */
	private Set<AffectedPolicyInfo> affectedPolicies = new HashSet<AffectedPolicyInfo>();

	public GenericConnServiceResponse() {
		this(true, null);
	}

	public GenericConnServiceResponse(String inMessage) {
		this(false, inMessage);
	}

	public GenericConnServiceResponse(boolean inStatus, String inMessage) {
		super(inStatus, inMessage);
	}

	public Collection<AffectedPolicyInfo> getAffectedPolicies() {
		return affectedPolicies;
	}

	public void addPolicy(AffectedPolicyInfo inInfo) {
		affectedPolicies.add(inInfo);
	}

	public void addPolicies(Collection<AffectedPolicyInfo> inInfos) {
		affectedPolicies.addAll(inInfos);
	}

}
