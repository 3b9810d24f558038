/*
 * Holds one policy's name, type and scope, set once by the constructor and read through getters.
 * The setters are protected, so only subclasses or classes in this package can change a value
 * after construction.
 */
package com.zallador.cloudstreams.deployment.collectionkeys.model;

import com.zallador.pg.pgmen.PolicyScope;
import com.zallador.pg.pgmen.PolicyType;

public class AffectedPolicyInfo {
	private String name;
	private PolicyType type;
	private PolicyScope scope;

	public AffectedPolicyInfo(String inSvcName, PolicyType inType, PolicyScope inScope) {
		setName(inSvcName);
		setType(inType);
		setScope(inScope);		
	}

	public String getName() {
		return name;
	}

	protected void setName(String inName) {
		name = inName;
	}

	public PolicyType getType() {
		return type;
	}

	protected void setType(PolicyType inType) {
		this.type = inType;
	}

	public PolicyScope getScope() {
		return scope;
	}

	protected void setScope(PolicyScope inScope) {
		this.scope = inScope;
	}

}
