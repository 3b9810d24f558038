/*
 * Accepts services whose TARGET_PACKAGE parameter equals the given name exactly; a null name
 * matches nothing.
 */
package com.zallador.cloudstreams.config.filters;

import com.zallador.cloudstreams.Constants;
import com.zallador.pg.config.PGService;

public class PackageNameServiceFilter implements IServiceFilter {

	String pkgName;
	
	public PackageNameServiceFilter(String pkgName) {
		this.pkgName = pkgName;
	}
	
	public boolean accept(PGService service) {
		// equals is called on pkgName, so a missing parameter gives false.
		return pkgName != null && pkgName.equals(service.getParameter(Constants.TARGET_PACKAGE));
	}

}
