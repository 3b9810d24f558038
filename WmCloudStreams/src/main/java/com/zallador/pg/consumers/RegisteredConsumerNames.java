/*
 * Holds one service's registered consumer names for JAXB field binding: serviceName becomes an
 * attribute of the "registeredNames" element, modified a child element, and each name its own
 * "consumerName" element. RegisteredConsumersParser fills one and stamps modified with the current
 * time.
 */
package com.zallador.pg.consumers;

import java.util.LinkedHashSet;
import java.util.Set;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * The names of the consumer applications registered for one service, and when they last
 * changed. Kept as a "registeredNames" element of the registered names file.
 */
@XmlRootElement(name = "registeredNames")
@XmlAccessorType(XmlAccessType.FIELD)
public class RegisteredConsumerNames {

	@XmlAttribute
	private String serviceName;
	@XmlElement
	private XMLGregorianCalendar modified;
	/**
	 * A LinkedHashSet keeps names in first-added order and ignores duplicates.
	 */
	@XmlElement(name = "consumerName")
	private Set<String> consumerNames = new LinkedHashSet<String>();

	public RegisteredConsumerNames() {
	}

	public String getServiceName() {
		return serviceName;
	}

	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}

	public XMLGregorianCalendar getModified() {
		return modified;
	}

	public void setModified(XMLGregorianCalendar modified) {
		this.modified = modified;
	}

	public Set<String> getConsumerNames() {
		return consumerNames;
	}

	public void setConsumerNames(Set<String> consumerNames) {
		// Null becomes an empty set so addConsumerName cannot fail; any other set is held itself,
		// so the caller's later changes show here.
		this.consumerNames = (consumerNames == null) ? new LinkedHashSet<String>() : consumerNames;
	}

	public void addConsumerName(String name) {
		consumerNames.add(name);
	}

	/**
	 * Follows set order: adding "b", "a", "b" gives ["b", "a"].
	 */
	public String[] getConsumerNamesArray() {
		return consumerNames.toArray(new String[consumerNames.size()]);
	}
}
