/*
 * Accepts connector virtual services, meaning a target package plus the local transport, whose
 * style parameter equals the given style.
 */
package com.zallador.cloudstreams.config.filters;

import com.zallador.cloudstreams.config.VSDStyle;

public class ConnectorStyleFilter extends CompositeFilter {

	public ConnectorStyleFilter(VSDStyle inStyle) {
		super(Op.AND, new ConnectorVirtualServiceFilter(), new VSDStyleFilter(
				inStyle));
	}

}
