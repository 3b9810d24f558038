/*
 * Holds the responses for one deployment payload in six lists that mirror the request kinds. There
 * are no add methods, so entries reach the lists only through the package-visible fields; the
 * getters then expose each list as a Collection.
 */
package com.zallador.pg.integration.deployment;

import com.zallador.pg.integration.deployment.model.ConsumerApplicationRemoveResponse;
import com.zallador.pg.integration.deployment.model.ConsumerApplicationUpdateResponse;
import com.zallador.pg.integration.deployment.model.RegisteredConsumerNamesRemoveResponse;
import com.zallador.pg.integration.deployment.model.RegisteredConsumerNamesUpdateResponse;
import com.zallador.pg.integration.deployment.model.VirtualServiceDeployResponse;
import com.zallador.pg.integration.deployment.model.VirtualServiceUndeployResponse;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The responses to the requests of one deployment payload, by kind.
 */
public class ConsolidatedResponses {

	/**
	 * Each list is final and starts empty, so no getter returns null.
	 */
	final List<VirtualServiceDeployResponse> serviceDeploys = new ArrayList<VirtualServiceDeployResponse>();
	final List<VirtualServiceUndeployResponse> serviceUndeploys = new ArrayList<VirtualServiceUndeployResponse>();
	final List<ConsumerApplicationUpdateResponse> consumerUpdates = new ArrayList<ConsumerApplicationUpdateResponse>();
	final List<ConsumerApplicationRemoveResponse> consumerRemoves = new ArrayList<ConsumerApplicationRemoveResponse>();
	final List<RegisteredConsumerNamesUpdateResponse> namesUpdates = new ArrayList<RegisteredConsumerNamesUpdateResponse>();
	final List<RegisteredConsumerNamesRemoveResponse> namesRemoves = new ArrayList<RegisteredConsumerNamesRemoveResponse>();

	/**
	 * The live list is returned, not a copy, so changes made through the returned collection alter
	 * this object, and later additions show up in it.
	 */
	public Collection<VirtualServiceDeployResponse> getVirtualServiceDeployResponses() {
		return serviceDeploys;
	}

	public Collection<VirtualServiceUndeployResponse> getVirtualServiceUndeployResponses() {
		return serviceUndeploys;
	}

	public Collection<ConsumerApplicationUpdateResponse> getConsumerApplicationUpdateResponses() {
		return consumerUpdates;
	}

	public Collection<ConsumerApplicationRemoveResponse> getConsumerApplicationRemoveResponses() {
		return consumerRemoves;
	}

	public Collection<RegisteredConsumerNamesUpdateResponse> getRegisteredConsumerNamesUpdateResponses() {
		return namesUpdates;
	}

	public Collection<RegisteredConsumerNamesRemoveResponse> getRegisteredConsumerNamesRemoveResponses() {
		return namesRemoves;
	}
}
