/*
 * Contract for a named, typed connection that checks connector-version compatibility and converts
 * itself to IData.
 */
package com.zallador.cloudstreams.metadata.model;

import com.wm.data.IData;

public interface CloudstreamsConnection {

	public String getName();

	public String getType();

	public boolean isCompatible(String connectorVersion);

	public IData toIData();
}
