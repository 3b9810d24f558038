/*
 * Two message styles, SOAP and REST. get parses a string leniently, trimming it and ignoring case,
 * and returns null instead of throwing.
 */
package com.zallador.cloudstreams.config;

import com.webmethods.sc.StringUtils;

public enum VSDStyle {

	SOAP, REST;
	
	public static VSDStyle get(String value) {
		VSDStyle style = null;
		
		if (StringUtils.isNotEmpty(value)) {
			
			try {
				style = VSDStyle.valueOf(value.trim()
						.toUpperCase());
			} catch (IllegalArgumentException e) {
			}
		}
		
		return style;
	}
}
