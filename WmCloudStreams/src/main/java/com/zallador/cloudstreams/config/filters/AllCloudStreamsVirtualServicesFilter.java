/*
 * Accepts a service only when its IS_CLOUDSTREAMS_VS parameter is Boolean.TRUE; a missing
 * parameter or the string "true" is rejected.
 */
package com.zallador.cloudstreams.config.filters;

import com.zallador.cloudstreams.Constants;
import com.zallador.pg.config.PGService;

public class AllCloudStreamsVirtualServicesFilter implements IServiceFilter {

	public AllCloudStreamsVirtualServicesFilter()
	{

	}
	
	public boolean accept(PGService service) {
		return Boolean.TRUE.equals(service.getParameter(Constants.IS_CLOUDSTREAMS_VS));
	}

	
}
