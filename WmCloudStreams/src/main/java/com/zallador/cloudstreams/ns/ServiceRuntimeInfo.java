/*
 * Exposes a service node's runtime values as parameters of type Runtime, with each field tagged by
 * the parameter name it supplies. The user and tenant getters prefer the current invoke state and
 * fall back to the stored fields only when no current user or state exists.
 */
package com.zallador.cloudstreams.ns;

import com.zallador.cloudstreams.client.common.ParameterProvider;
import com.zallador.cloudstreams.client.common.ParameterValue;
import com.zallador.cloudstreams.client.common.ext.ParameterType;
import com.wm.app.b2b.server.InvokeState;

public class ServiceRuntimeInfo extends ParameterProvider {

	@ParameterType(name = "nodeName")
	protected String nodeName;

	@ParameterType(name = "connectionAlias")
	protected String runtimeConnectionAlias;
	
	@ParameterType(name = "user")
	protected String user;

	@ParameterType(name = "tenantID")
	protected String tenantID;

	public ServiceRuntimeInfo() {
		super();
	}

	/**
	 * Sets only the node name, from the node's full namespace name; the alias, user and tenant
	 * stay null until set.
	 */
	public ServiceRuntimeInfo(CloudstreamServiceNode node) {
		super();
		this.nodeName = node.getNSName().getFullName();
	}

	public String getRuntimeConnectionAlias() {
		return runtimeConnectionAlias;
	}

	public void setRuntimeConnectionAlias(String runtimeConnectionAlias) {
		this.runtimeConnectionAlias = runtimeConnectionAlias;
	}

	public String getNodeName() {
		return nodeName;
	}

	public void setNodeName(String nodeName) {
		this.nodeName = nodeName;
	}

	public String getUser() {
		// A stored user is ignored whenever the invoke state has a current user.
		return InvokeState.getCurrentUser() != null ? InvokeState.getCurrentUser().getName() : user;
	}

	public void setUser(String user) {
		this.user = user;
	}
	public String getTenantID() {
		InvokeState state=InvokeState.getCurrentState();
		if(state!=null)
		return state.getTenantID();
		else
		return tenantID;
	}
	public void setTenantID(String tenantID) {
		this.tenantID=tenantID;
	}

	public ParameterValue.Type getParameterType() {
		return ParameterValue.Type.Runtime;
	}
}
