/*
 * The names start as an empty LinkedHashSet. Left that way, the request names nothing, and
 * RegisteredConsumerNamesDeployer.remove then deletes the service's whole registration.
 */
package com.zallador.pg.integration.deployment.model;

import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;

/**
 * A request to remove consumer applications from those registered for a service.
 */
public class RegisteredConsumerNamesRemoveInput {

	private String serviceName;
	private Collection<String> consumerNames = new LinkedHashSet<String>();

	public String getServiceName() {
		return serviceName;
	}

	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}

	public Collection<String> getConsumerNames() {
		return consumerNames;
	}

	public void setConsumerNames(Collection<String> consumerNames) {
		this.consumerNames = consumerNames;
	}

	/**
	 * The names are added to whichever collection is current, and a null array is ignored. With
	 * the default set, duplicates collapse and first-added order is kept.
	 */
	public void addConsumerNames(String[] names) {
		if (names != null) {
			consumerNames.addAll(Arrays.asList(names));
		}
	}
}
