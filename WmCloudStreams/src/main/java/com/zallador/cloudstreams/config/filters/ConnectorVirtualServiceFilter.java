/*
 * Accepts services that have a target package parameter and list the local transport.
 */
package com.zallador.cloudstreams.config.filters;

public class ConnectorVirtualServiceFilter extends CompositeFilter {

	public ConnectorVirtualServiceFilter() {
		super(Op.AND, new HasTargetPackageFilter(),
				new HasLocalTransportFilter());
	}
	
}
