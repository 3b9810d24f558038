package com.zallador.cloudstreams.config.filters;

import com.zallador.pg.config.PGService;

import java.util.ArrayList;

/**
 * Check if a service has a local transport
 *
 */
public class HasLocalTransportFilter implements IServiceFilter {

	public boolean accept(PGService service) {
		ArrayList<String> transports = service.getTransports();
		// Exact, case-sensitive match on "local". A null transport list rejects.
		return transports != null && transports.contains("local");
	}

}
