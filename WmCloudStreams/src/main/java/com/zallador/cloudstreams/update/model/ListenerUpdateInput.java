/*
 * Holds the parameters of a listener update request: the listener node name, an optional
 * connection alias, and the simulate and force flags. It is built either from constructor
 * arguments or from an IData pipeline, and getIData writes it back into a new IData.
 */
package com.zallador.cloudstreams.update.model;

import com.zallador.cloudstreams.client.common.util.StringUtil;
import com.zallador.util.IDataMap;
import com.wm.data.IData;

import java.io.Serializable;

public final class ListenerUpdateInput implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	private final String listenerNodeName;
	private final String connectionAlias;
	private final boolean simulate;
	private final boolean force;
	
	public ListenerUpdateInput(final String cloudServiceName, final String connectionAlias, final boolean simulate, final boolean force) {
		this.listenerNodeName = cloudServiceName;
		this.connectionAlias = connectionAlias;
		this.simulate = simulate;
		this.force = force;
	}
	
	public ListenerUpdateInput(final IData data) {
		
		IDataMap dm = new IDataMap(data);
		
		this.listenerNodeName = dm.getAsString("listenerNodeName");
		this.connectionAlias = dm.getAsString("connectionAlias");
		
		// Simulate stays on for a missing or blank value and for any text other than "false" in
		// any case, so "no" gives true.
		String sim = dm.getAsString("simulate");
		if(StringUtil.isNullEmptyOrBlankString(sim)) {
			this.simulate = true;
		} else if (sim.equalsIgnoreCase(Boolean.FALSE.toString())) {
			this.simulate = false;
		} else {
			this.simulate = true;
		}
		
		// Boolean.valueOf is true only for "true" ignoring case, so a missing value gives false.
		this.force = Boolean.valueOf(dm.getAsString("force"));
	}

	public String getListenerNodeName() {
		return listenerNodeName;
	}
	
	public String getConnectionAlias() {
		return connectionAlias;
	}
	
	public boolean isSimulate() {
		return simulate;
	}
	
	public boolean isForce() {
		return force;
	}
	
	public IData getIData() {
		IDataMap dm = new IDataMap();
		dm.put("listenerNodeName", this.listenerNodeName);
		// A null alias is left out of the IData rather than written as null.
		if(this.connectionAlias != null) dm.put("connectionAlias", this.connectionAlias);
		dm.put("simulate", Boolean.toString(this.simulate));
		dm.put("force", Boolean.toString(this.force));
		
		return dm.getIData();
	}
}
