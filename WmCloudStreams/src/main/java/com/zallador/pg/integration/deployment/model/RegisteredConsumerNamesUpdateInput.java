package com.zallador.pg.integration.deployment.model;

import java.util.Collection;
import java.util.LinkedHashSet;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * A request to set the consumer applications registered for a service. A replacing request belongs to a replacement of all registrations.
 */
public class RegisteredConsumerNamesUpdateInput {

	private String serviceName;
	private XMLGregorianCalendar modified;
	private Collection<String> consumerNames = new LinkedHashSet<String>();
	private boolean replacing;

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

	public Collection<String> getConsumerNames() {
		return consumerNames;
	}

	public void setConsumerNames(Collection<String> consumerNames) {
		this.consumerNames = consumerNames;
	}

	public boolean isReplacing() {
		return replacing;
	}

	public void setReplacing(boolean replacing) {
		this.replacing = replacing;
	}
}
