/*
 * A mutable bean with no validation. Getters return the stored objects themselves, not copies.
 * After a successful update, ClusteredConsumerManager reads only its name, to look up the stored
 * consumer for the shared cache.
 */
package com.zallador.pg.integration.deployment.model;

import java.util.ArrayList;
import java.util.Collection;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * A request to add or update a consumer application: its identity, the tokens and IP addresses it is recognised by, its certificate, and when it was created and changed. A replacing request belongs to a replacement of all consumer applications.
 */
public class ConsumerApplicationUpdateInput {

	private String name;
	private String key;
	private String description;
	private String version;
	private String certificateString;
	/**
	 * Both dates are null until set.
	 */
	private XMLGregorianCalendar created;
	private XMLGregorianCalendar modified;
	/**
	 * Both collections start as empty ArrayLists, so a request that was never given tokens or
	 * addresses still returns a non-null, empty collection. Order and duplicates are kept as
	 * added.
	 */
	private Collection<String> identificationTokens = new ArrayList<String>();
	private Collection<String> ipAddresses = new ArrayList<String>();
	/**
	 * This is false unless set.
	 */
	private boolean replacing;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getCertificateString() {
		return certificateString;
	}

	public void setCertificateString(String certificateString) {
		this.certificateString = certificateString;
	}

	public XMLGregorianCalendar getCreated() {
		return created;
	}

	public void setCreated(XMLGregorianCalendar created) {
		this.created = created;
	}

	public XMLGregorianCalendar getModified() {
		return modified;
	}

	public void setModified(XMLGregorianCalendar modified) {
		this.modified = modified;
	}

	public Collection<String> getIdentificationTokens() {
		return identificationTokens;
	}

	/**
	 * The caller's collection is kept as given, with no copy, so later changes the caller makes
	 * show through. Null is accepted as well.
	 */
	public void setIdentificationTokens(Collection<String> identificationTokens) {
		this.identificationTokens = identificationTokens;
	}

	public Collection<String> getIpAddresses() {
		return ipAddresses;
	}

	public void setIpAddresses(Collection<String> ipAddresses) {
		this.ipAddresses = ipAddresses;
	}

	public boolean isReplacing() {
		return replacing;
	}

	public void setReplacing(boolean replacing) {
		this.replacing = replacing;
	}
}
