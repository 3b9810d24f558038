/*
 * Collects the requests parsed from one deployment payload into six lists, one per kind of
 * operation. Each add method appends to its own list, so order is kept within a kind but not
 * across kinds. The lists are package-visible fields, so classes in this package can read them
 * without getters.
 */
package com.zallador.pg.integration.deployment;

import com.zallador.pg.integration.deployment.model.ConsumerApplicationRemoveInput;
import com.zallador.pg.integration.deployment.model.ConsumerApplicationUpdateInput;
import com.zallador.pg.integration.deployment.model.RegisteredConsumerNamesRemoveInput;
import com.zallador.pg.integration.deployment.model.RegisteredConsumerNamesUpdateInput;
import com.zallador.pg.integration.deployment.model.VirtualServiceDeployInput;
import com.zallador.pg.integration.deployment.model.VirtualServiceUndeployInput;

import java.util.ArrayList;
import java.util.List;

/**
 * All requests of one deployment payload, by kind, in the order they were added.
 */
public class ConsolidatedRequests {

	/**
	 * The lists are final and created empty, so a kind with no requests is an empty list, never
	 * null.
	 */
	final List<VirtualServiceDeployInput> serviceDeploys = new ArrayList<VirtualServiceDeployInput>();
	final List<VirtualServiceUndeployInput> serviceUndeploys = new ArrayList<VirtualServiceUndeployInput>();
	final List<ConsumerApplicationUpdateInput> consumerUpdates = new ArrayList<ConsumerApplicationUpdateInput>();
	final List<ConsumerApplicationRemoveInput> consumerRemoves = new ArrayList<ConsumerApplicationRemoveInput>();
	final List<RegisteredConsumerNamesUpdateInput> namesUpdates = new ArrayList<RegisteredConsumerNamesUpdateInput>();
	final List<RegisteredConsumerNamesRemoveInput> namesRemoves = new ArrayList<RegisteredConsumerNamesRemoveInput>();

	/**
	 * No add method checks for null or duplicates; both are stored as given.
	 */
	public void addVirtualServiceDeployRequest(VirtualServiceDeployInput request) {
		serviceDeploys.add(request);
	}

	public void addVirtualServiceUndeployRequest(VirtualServiceUndeployInput request) {
		serviceUndeploys.add(request);
	}

	public void addConsumerApplicationUpdateRequest(ConsumerApplicationUpdateInput request) {
		consumerUpdates.add(request);
	}

	public void addConsumerApplicationRemoveRequest(ConsumerApplicationRemoveInput request) {
		consumerRemoves.add(request);
	}

	public void addRegisteredConsumerNamesUpdateRequest(RegisteredConsumerNamesUpdateInput request) {
		namesUpdates.add(request);
	}

	public void addRegisteredConsumerNamesRemoveRequest(RegisteredConsumerNamesRemoveInput request) {
		namesRemoves.add(request);
	}
}
