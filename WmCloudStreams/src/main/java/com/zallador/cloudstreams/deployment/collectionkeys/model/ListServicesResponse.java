/*
 * Adds a set of deployed service infos to the pass/fail response, filled one at a time or from an
 * array, and handed out as a new array on each call.
 */
package com.zallador.cloudstreams.deployment.collectionkeys.model;

import com.zallador.pg.util.CollectionUtils;

import java.util.Collection;
import java.util.HashSet;

public class ListServicesResponse extends GenericResponse {
	
	private Collection<DeployedServiceInfo> serviceInfos = new HashSet<DeployedServiceInfo>();
	
	public ListServicesResponse() {
		this(true, null);
	}
	
	public ListServicesResponse(String inMessage) {
		this(false, inMessage);
	}

	public ListServicesResponse(boolean inStatus, String inMessage) {		
		super(inStatus, inMessage);		
	}
	
	public DeployedServiceInfo[] getServiceInfos() {
		// Sizing the array to the set lets toArray fill and return it, so callers get a separate
		// array.
		return serviceInfos.toArray( new DeployedServiceInfo[serviceInfos.size()]);
	}
	
	public void addServiceInfo(DeployedServiceInfo inInfo) {
		serviceInfos.add(inInfo);
	}
	
	protected void setServiceInfos( DeployedServiceInfo[] inInfos ) {		
		// Entries are only added here, so infos already in the set are kept.
		if( CollectionUtils.neitherNullNorEmpty(inInfos) ) {
			for( DeployedServiceInfo nextInfo : inInfos ) {
				addServiceInfo(nextInfo);
			}
		}
	}
}
