package com.zallador.cloudstreams.config.filters;

import com.zallador.cloudstreams.Constants;
import com.zallador.pg.config.PGService;

/**
 * Accepts services that have a target package parameter
 */
public class HasTargetPackageFilter implements IServiceFilter {

	public boolean accept(PGService service) {
		// Any non-null value counts, including an empty string.
		return service.getParameter(Constants.TARGET_PACKAGE) != null;
	}

}
