/*
 * Accepts services whose parameter, keyed by the VSDStyle class name, holds the given constant; a
 * null style rejects all.
 */
package com.zallador.cloudstreams.config.filters;

import com.zallador.cloudstreams.config.VSDStyle;
import com.zallador.pg.config.PGService;

public class VSDStyleFilter implements IServiceFilter {

	VSDStyle style;
	
	public VSDStyleFilter(VSDStyle style) {
		this.style = style;
	}
	
	public boolean accept(PGService service) {
		// The parameter must hold the enum itself; a String such as "SOAP" is not equal to it.
		return style != null && style.equals(service.getParameter(VSDStyle.class.getName()));
	}

}
