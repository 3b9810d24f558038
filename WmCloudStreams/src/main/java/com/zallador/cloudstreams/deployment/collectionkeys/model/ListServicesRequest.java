package com.zallador.cloudstreams.deployment.collectionkeys.model;

/**
 *
 * Request to list the deployed services of a requested style.
 *
 */
public class ListServicesRequest {	
	/**
	 * setServiceType writes this same field, which getServiceStyle returns.
	 */
	private String requestedStyle;	
	
	public ListServicesRequest( String inStyle ) { 
		this.requestedStyle = inStyle;
	}
	
	public String getServiceStyle() {
		return requestedStyle;
	}
	
	protected void setServiceType(String inStyle) {
		this.requestedStyle = inStyle;
	}
	
}
