/*
 * Groups the collection key details that belong to one service name and is the unit stored in the
 * keys XML file. The details live in a TreeSet ordered by CollectionKeyDetails.compareTo. Every
 * accessor and mutator first makes sure the set exists, then works under a lock on the set itself.
 * Readers get snapshots rather than the live set, and the lookup helpers scan the set linearly.
 */
package com.zallador.cloudstreams.deployment.collectionkeys;

import com.zallador.cloudstreams.logging.ICloudStreamsLogger;

import java.io.Serializable;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.TreeSet;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

@XmlRootElement(name="cloudstreamsCollectionKeys")
@XmlType(name = "CloudstreamsCollectionKeysType")
@XmlAccessorType(XmlAccessType.NONE)
public class CollectionKeys implements Serializable, Comparable<CollectionKeys> {

	private static final long serialVersionUID = 1L;

	@XmlAttribute()
	protected String serviceName;

    @XmlElementWrapper(name="servicesKeys")
    @XmlElement(name="keyDetails")
    protected Collection<CollectionKeyDetails> collectionKeys;
    
	public CollectionKeys() {
		this((String) null);
	}
	
	/**
	 * Deep copy: each detail is rebuilt through its copying constructor, so every copy starts with
	 * the policy-actions flag cleared.
	 */
	CollectionKeys(CollectionKeys inKeys) {
		serviceName = inKeys.getServiceName();
		collectionKeys = new TreeSet<CollectionKeyDetails>();
		for (CollectionKeyDetails nextDetails : inKeys.getCollectionKeys()) {
			collectionKeys.add(new CollectionKeyDetails(nextDetails));
		}
	}

	public CollectionKeys(String inSvcName) {
		serviceName = inSvcName;
		collectionKeys = new TreeSet<CollectionKeyDetails>();
	}
	
    /**
     * Returns a new TreeSet filled under the lock, so callers may iterate or modify it without
     * affecting this object.
     */
    public Collection<CollectionKeyDetails> getCollectionKeys() {
    	ensureKeys();
    	Collection<CollectionKeyDetails> returnKeys = new TreeSet<CollectionKeyDetails>();
    	synchronized(collectionKeys) {
    		returnKeys.addAll(collectionKeys);
    	}
        return returnKeys;
    }
    
    public CollectionKeyDetails[] getCollectionKeysArray() {
    	ensureKeys();
    	synchronized(collectionKeys) {
    		return collectionKeys.toArray(new CollectionKeyDetails[collectionKeys.size()]);
    	}
    }

	public void addCollectionKeyDetails(CollectionKeyDetails inDetails) {
		ensureKeys();
		synchronized(collectionKeys) {
			collectionKeys.add(inDetails);
		}
	}

	public void removeCollectionDetails(CollectionKeyDetails inDetails) {
		ensureKeys();
		synchronized(collectionKeys) {
			collectionKeys.remove(inDetails);
		}
	}

	/**
	 * Removes only the first match in set order. With details ("a","svc") and ("b","svc"),
	 * removing "svc" drops ("a","svc"), returns true and leaves ("b","svc").
	 */
	public boolean removeConnectorName(String inName) {
		ensureKeys();
		boolean rc = false;
		synchronized(collectionKeys) {
			CollectionKeyDetails targetPair = findKeyForConnectorName(inName);
			if(targetPair != null) {
				collectionKeys.remove(targetPair);
				rc = true;
			}
		}
		return rc;
	}
	
	/**
	 * Linear scan that returns the first detail whose service name equals inName, or null if there
	 * is none; the callers that change the set hold its lock around this.
	 */
	private CollectionKeyDetails findKeyForConnectorName(String inName) {
		CollectionKeyDetails returnPair = null;
		for (CollectionKeyDetails nextPair : collectionKeys) {
			if(nextPair.getConnectorServiceName().equals(inName)) {
				returnPair = nextPair;
				break;
			}
		}
		return returnPair;
	}

	public boolean containsConnectorServiceName(String connectorServiceName) {
		return findKeyForConnectorName(connectorServiceName) != null;
	}

	/**
	 * Same first-match rule as removeConnectorName, but matching on the collection key.
	 */
	public boolean removeCollectionKey(String inKey) {
		ensureKeys();
		boolean rc = false;
		synchronized(collectionKeys) {
			CollectionKeyDetails targetPair = findKeyForCollectionKey(inKey);
			if(targetPair != null) {
				collectionKeys.remove(targetPair);
				rc = true;
			}
		}
		return rc;
	}
	
	private CollectionKeyDetails findKeyForCollectionKey(String inName) {
		CollectionKeyDetails returnPair = null;
		for (CollectionKeyDetails nextPair : collectionKeys) {
			if(nextPair.getCollectionKey().equals(inName)) {
				returnPair = nextPair;
				break;
			}
		}
		return returnPair;
	}

	public String getServiceName() {
		return serviceName;
	}

	public void setServiceName(String value) {
		this.serviceName = value;
	}

	/**
	 * Recreates an empty set when the field is null, so the synchronized blocks that follow always
	 * have an object to lock on.
	 */
	private void ensureKeys() {
		if(collectionKeys == null)
			collectionKeys = new TreeSet<CollectionKeyDetails>();		
	}
	
	protected XMLGregorianCalendar todayAsXmlCalendar() {
		return millisToXmlCalendar(System.currentTimeMillis());
	}
	
	/**
	 * Uses the default time zone of a fresh GregorianCalendar; if the DatatypeFactory cannot be
	 * created, the error is logged and null is returned.
	 */
	protected XMLGregorianCalendar millisToXmlCalendar(long inTimeMillis) {
		XMLGregorianCalendar returnCal = null;
		try {
			GregorianCalendar gCal = new GregorianCalendar();
			gCal.setTimeInMillis(inTimeMillis);
			returnCal = DatatypeFactory.newInstance().newXMLGregorianCalendar(gCal);
		} catch(Exception e) {
			Object[] params = {inTimeMillis, e.getClass().getName(), e.getLocalizedMessage() };
			ICloudStreamsLogger.coreLogger.error("0102.0030", params, e);
		}
		return returnCal;
	}

	/**
	 * Orders whole groups by service name alone.
	 */
	@Override
	public int compareTo(CollectionKeys o) {
		return this.serviceName.compareTo(o.serviceName);
	}
}
