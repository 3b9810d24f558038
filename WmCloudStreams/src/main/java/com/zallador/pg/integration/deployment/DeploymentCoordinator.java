package com.zallador.pg.integration.deployment;

import com.zallador.pg.integration.deployment.cluster.ClusterNotifyDeploymentHelper;
import com.zallador.pg.integration.deployment.model.ConsumerApplicationRemoveInput;
import com.zallador.pg.integration.deployment.model.ConsumerApplicationUpdateInput;
import com.zallador.pg.integration.deployment.model.RegisteredConsumerNamesRemoveInput;
import com.zallador.pg.integration.deployment.model.RegisteredConsumerNamesUpdateInput;
import com.zallador.pg.integration.deployment.model.VirtualServiceDeployInput;
import com.zallador.pg.integration.deployment.model.VirtualServiceUndeployInput;

import java.util.Collection;

/**
 * Carries out the requests of a deployment payload, one at a time and in this order: service
 * deployments, consumer application updates, registered consumer name updates, then service
 * undeployments, consumer application removals and registered consumer name removals. Each
 * request goes through the cluster-aware deployment helper, which also shares it with the other
 * cluster members.
 */
public class DeploymentCoordinator {

	private static final DeploymentCoordinator INSTANCE = new DeploymentCoordinator();

	private final ClusterNotifyDeploymentHelper helper;

	protected DeploymentCoordinator() {
		this(new ClusterNotifyDeploymentHelper());
	}

	protected DeploymentCoordinator(ClusterNotifyDeploymentHelper helper) {
		this.helper = helper;
	}

	public static DeploymentCoordinator getInstance() {
		return INSTANCE;
	}

	public synchronized ConsolidatedResponses processRequests(ConsolidatedRequests requests) {
		ConsolidatedResponses responses = new ConsolidatedResponses();
		for (VirtualServiceDeployInput r : requests.serviceDeploys) {
			addIfPresent(responses.serviceDeploys, helper.deploy(r));
		}
		for (ConsumerApplicationUpdateInput r : requests.consumerUpdates) {
			addIfPresent(responses.consumerUpdates, helper.update(r));
		}
		for (RegisteredConsumerNamesUpdateInput r : requests.namesUpdates) {
			addIfPresent(responses.namesUpdates, helper.update(r));
		}
		for (VirtualServiceUndeployInput r : requests.serviceUndeploys) {
			addIfPresent(responses.serviceUndeploys, helper.undeploy(r));
		}
		for (ConsumerApplicationRemoveInput r : requests.consumerRemoves) {
			addIfPresent(responses.consumerRemoves, helper.remove(r));
		}
		for (RegisteredConsumerNamesRemoveInput r : requests.namesRemoves) {
			addIfPresent(responses.namesRemoves, helper.remove(r));
		}
		return responses;
	}

	private static <T> void addIfPresent(Collection<T> target, T response) {
		if (response != null) {
			target.add(response);
		}
	}
}
