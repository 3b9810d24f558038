/*
 * Accepts services that list the local transport and whose style equals the given style; no target
 * package is needed.
 */
package com.zallador.cloudstreams.config.filters;

import com.zallador.cloudstreams.config.VSDStyle;

public class LocalStyleFilter extends CompositeFilter {

	public LocalStyleFilter(VSDStyle inStyle) {
		super(Op.AND, new HasLocalTransportFilter(), new VSDStyleFilter(
				inStyle));
	}

}
