/*
 * Maps a content type string to a PartType label.
 */
package com.zallador.cloudstreams.ctk.dev.api.impl.metadata;

public class PartTypesHandler {
	public static String getPartType(String ipContentType) {
		
		// Matching is exact and case-sensitive, so "application/json; charset=UTF-8" gets the
		// default TEXT. A null argument makes the string switch throw a NullPointerException.
		switch(ipContentType) {
			
		case "text/plain":
			return PartType.TEXT.toString();
			
		case "image/png":
		case "image/jpeg":
		case "application/octet-stream":
		case "text/csv":
			return PartType.FILE.toString();
			
		case "application/json":
		case "application/xml":
			return PartType.DOCUMENT.toString();
			
		default:
			return PartType.TEXT.toString();

		}
		
	}

}
