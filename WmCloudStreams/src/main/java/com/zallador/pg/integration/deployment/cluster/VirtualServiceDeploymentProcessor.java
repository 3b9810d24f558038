package com.zallador.pg.integration.deployment.cluster;

import com.zallador.pg.integration.deployment.DeployedVsInfo;

/**
 * A deployment change another cluster member made, applied on this member: deploys the virtual
 * service described by the cache entry, or undeploys it.
 */
public class VirtualServiceDeploymentProcessor implements Runnable {

	private final BaseClusterDeploymentHelper helper;
	private final DeployedVsInfo info;
	private final boolean deploy;

	public VirtualServiceDeploymentProcessor(BaseClusterDeploymentHelper helper, DeployedVsInfo info, boolean deploy) {
		this.helper = helper;
		this.info = info;
		this.deploy = deploy;
	}

	public void run() {
		if (deploy) {
			helper.exerciseDeployer(info, helper.createDeployer(false));
		} else {
			helper.undeployService(info.getServiceName());
		}
	}

	public DeployedVsInfo getInfo() {
		return info;
	}

	public boolean isDeploy() {
		return deploy;
	}
}
