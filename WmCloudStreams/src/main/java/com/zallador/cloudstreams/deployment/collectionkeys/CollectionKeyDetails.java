/*
 * Holds one pairing of a collection key with a connector service name, plus the package that owns
 * the service and a flag for whether policy actions are deployed. Equality, hashing and ordering
 * use only the key and the service name. As a result, the sorted sets in CollectionKeys treat two
 * details that differ only in package or flag as the same entry.
 */
package com.zallador.cloudstreams.deployment.collectionkeys;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "")
public final class CollectionKeyDetails implements Serializable, Comparable<CollectionKeyDetails> {

	private static final long serialVersionUID = 1L;
	
	@XmlAttribute()
	String collectionKey;
			
	@XmlAttribute()
	String connectorServiceName;

	/**
	 * This field has no XML annotation; after loading, the manager overwrites it with its own
	 * package name.
	 */
	String connectorServicePackageName;
	
	boolean polActionsDeployed;

	public CollectionKeyDetails(String inCollKey, String inSvcName, String inSvcPkgName) {
		collectionKey = inCollKey;
		connectorServiceName = inSvcName;
		connectorServicePackageName = inSvcPkgName;
		polActionsDeployed = false;
	}
	
	/**
	 * Copies the three strings but resets the deployment flag to false, so a copy never inherits
	 * deployed state.
	 */
	CollectionKeyDetails(CollectionKeyDetails inDetails) {
		collectionKey = inDetails.getCollectionKey();
		connectorServiceName = inDetails.getConnectorServiceName();
		connectorServicePackageName = inDetails.getConnectorServicePackageName();
		polActionsDeployed = false;
	}
	
	/**
	 * Gives JAXB a no-argument constructor for building instances from XML; the fields stay null
	 * until it fills them.
	 */
	@SuppressWarnings("unused")
	private CollectionKeyDetails() {
		;
	}

	public String getCollectionKey() {
		return collectionKey;
	}

	public String getConnectorServiceName() {
		return connectorServiceName;
	}

	public String getConnectorServicePackageName() {
		return connectorServicePackageName;
	}
	
	void setConnectorServicePackageName(String inPackageName) {
		connectorServicePackageName = inPackageName;
	}

	public boolean hasPolicyActionsDeployed() {
		return polActionsDeployed;
	}
	
	void setPolicyActionsDeployedFlag(boolean inFlag) {
		polActionsDeployed = inFlag;
	}
	
	@Override
	public boolean equals(Object inObj) {
		boolean rc = false;
		if(inObj instanceof CollectionKeyDetails) {
			CollectionKeyDetails candidate = (CollectionKeyDetails)inObj;
			rc = candidate.getCollectionKey().equals(collectionKey)	&&
				candidate.getConnectorServiceName().equals(connectorServiceName);
		}
		return rc;
	}
	
	@Override
	public int hashCode() {
		return collectionKey.hashCode() + connectorServiceName.hashCode();
	}

	/**
	 * Orders by collection key, then by service name on a tie: ("a","s2") precedes ("b","s1"), and
	 * ("a","s1") precedes ("a","s2").
	 */
	@Override
	public int compareTo(CollectionKeyDetails o) {
		String otherCollectionKey = o.getCollectionKey();
		if(collectionKey.equals(otherCollectionKey)) {
			return connectorServiceName.compareTo(o.getConnectorServiceName());
		}
		else
			return collectionKey.compareTo(otherCollectionKey);
	}

}
