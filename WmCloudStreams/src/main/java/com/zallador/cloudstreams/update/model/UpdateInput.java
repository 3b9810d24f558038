/*
 * Carries the parameters of a cloud service update: the service name, an optional connection alias
 * and virtual service name, and the simulate, force and varSub flags. It is filled either from
 * constructor arguments, where varSub is always false, or from an IData pipeline, and getIData
 * turns it back into a fresh IData.
 */
package com.zallador.cloudstreams.update.model;

import com.zallador.cloudstreams.client.common.util.StringUtil;
import com.zallador.util.IDataMap;
import com.wm.data.IData;

import java.io.Serializable;

public final class UpdateInput implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	private final String cloudServiceName;
	private final String connectionAlias;
	private final String virtualServiceName;
	private final boolean simulate;
	private final boolean force;
	private final boolean varSub;
	
	public UpdateInput(final String cloudServiceName, final String connectionAlias, final String virtualServiceName, final boolean simulate, final boolean force) {
		this.cloudServiceName = cloudServiceName;
		this.connectionAlias = connectionAlias;
		this.virtualServiceName = virtualServiceName;
		this.simulate = simulate;
		this.force = force;
		this.varSub = false;
	}
	
	public UpdateInput(final IData data) {
		
		IDataMap dm = new IDataMap(data);
		
		this.cloudServiceName = dm.getAsString("cloudServiceName");
		this.connectionAlias = dm.getAsString("connectionAlias");
		this.virtualServiceName = dm.getAsString("virtualServiceName");
		
		// Simulate defaults to true: only the text "false", in any case, turns it off, while null,
		// blank or "0" keep it on.
		String sim = dm.getAsString("simulate");
		if(StringUtil.isNullEmptyOrBlankString(sim)) {
			this.simulate = true;
		} else if (sim.equalsIgnoreCase(Boolean.FALSE.toString())) {
			this.simulate = false;
		} else {
			this.simulate = true;
		}
		
		// varSub has the opposite default: it is on only for a non-blank value other than "false",
		// so "yes" gives true and a missing key gives false.
		String varSub = dm.getAsString("varSub");
		if(StringUtil.isNullEmptyOrBlankString(varSub)) {
			this.varSub = false;
		} else if (varSub.equalsIgnoreCase(Boolean.FALSE.toString())) {
			this.varSub = false;
		} else {
			this.varSub = true;
		}
		
		// Null or any text but "true" (ignoring case) gives false.
		this.force = Boolean.valueOf(dm.getAsString("force"));
	}

	public String getCloudServiceName() {
		return cloudServiceName;
	}
	
	public String getConnectionAlias() {
		return connectionAlias;
	}

	public String getVirtualServiceName() {
		return virtualServiceName;
	}
	
	public boolean isSimulate() {
		return simulate;
	}
	
	public boolean isForce() {
		return force;
	}
	
	public boolean isVarSub() {
		return varSub;
	}
	
	/**
	 * Null alias and virtual service name are omitted, and varSub is not written, so an
	 * UpdateInput rebuilt from this IData has varSub false.
	 */
	public IData getIData() {
		IDataMap dm = new IDataMap();
		dm.put("cloudServiceName", this.cloudServiceName);
		if(this.connectionAlias != null) dm.put("connectionAlias", this.connectionAlias);
		if(this.virtualServiceName != null) dm.put("virtualServiceName", this.virtualServiceName);
		dm.put("simulate", Boolean.toString(this.simulate));
		dm.put("force", Boolean.toString(this.force));
		
		return dm.getIData();
	}
}
