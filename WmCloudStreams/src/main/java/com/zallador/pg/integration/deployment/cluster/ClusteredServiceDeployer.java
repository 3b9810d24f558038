/*
 * Each override runs the local VirtualServiceDeployer step first. It touches the shared virtual
 * services cache only when the response carries STATUS_PASS_CODE, and a null or failed response
 * leaves the cache alone.
 */
package com.zallador.pg.integration.deployment.cluster;

import com.zallador.pg.integration.deployment.DeployedVsInfo;
import com.zallador.pg.integration.deployment.VirtualServiceDeployer;
import com.zallador.pg.integration.deployment.model.VirtualServiceDeployInput;
import com.zallador.pg.integration.deployment.model.VirtualServiceDeployResponse;
import com.zallador.pg.integration.deployment.model.VirtualServiceUndeployInput;
import com.zallador.pg.integration.deployment.model.VirtualServiceUndeployResponse;
import com.zallador.pg.pgmen.cache.CacheManager;
import com.zallador.pg.pgmen.cache.VirtualServicesCache;

/**
 * Deploys and undeploys virtual services on this cluster member and records the change in the
 * virtual services cache the members share, so the other members follow it.
 */
public class ClusteredServiceDeployer extends VirtualServiceDeployer {

	@Override
	public VirtualServiceDeployResponse deploy(VirtualServiceDeployInput inRequest) {
		VirtualServiceDeployResponse response = super.deploy(inRequest);
		if (response != null && STATUS_PASS_CODE.equals(response.getStatusCode())) {
			VirtualServicesCache cache = CacheManager.inst().getVirtualServicesCache();
			if (cache != null) {
				// The entry is keyed by the request's name and built from the whole request.
				// Another member can redeploy from it, as VirtualServiceDeploymentProcessor does
				// through exerciseDeployer.
				cache.add(inRequest.getName(), new DeployedVsInfo(inRequest));
			}
		}
		return response;
	}

	@Override
	public VirtualServiceUndeployResponse undeploy(VirtualServiceUndeployInput inRequest) {
		VirtualServiceUndeployResponse response = super.undeploy(inRequest);
		if (response != null && STATUS_PASS_CODE.equals(response.getStatusCode())) {
			VirtualServicesCache cache = CacheManager.inst().getVirtualServicesCache();
			if (cache != null) {
				// The name on the response is used rather than the request's, because an undeploy
				// request may identify the service by key and leave its name unset.
				cache.remove(response.getName());
			}
		}
		return response;
	}
}
