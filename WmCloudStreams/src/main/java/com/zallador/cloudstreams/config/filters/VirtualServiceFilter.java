/*
 * Accepts services that have a target package but do not list the local transport, the opposite of
 * ConnectorVirtualServiceFilter's transport check.
 */
package com.zallador.cloudstreams.config.filters;

import com.zallador.pg.config.PGService;

public class VirtualServiceFilter implements IServiceFilter
{
	
	IServiceFilter hasTargetPkg;
	IServiceFilter hasLocalTransport;
	
	public VirtualServiceFilter()
	{
		hasTargetPkg = new HasTargetPackageFilter();
		hasLocalTransport = new HasLocalTransportFilter();
	}
	@Override
	public boolean accept(PGService service)
	{
		// A service with null transports counts as not local, so it passes if it has a target
		// package.
		return hasTargetPkg.accept(service) && !hasLocalTransport.accept(service);
	}

}
