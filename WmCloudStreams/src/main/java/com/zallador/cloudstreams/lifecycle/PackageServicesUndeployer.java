/*
 * On package shutdown, undeploys one service for every entry in the package's config/proxies
 * folder through the injected service deployer. Per-entry failures are logged as warnings and the
 * loop goes on.
 */
package com.zallador.cloudstreams.lifecycle;

import com.zallador.cloudstreams.deployment.deployer.IServiceDeployer;
import com.zallador.cloudstreams.deployment.model.Status;
import com.zallador.cloudstreams.logging.ICloudStreamsLogger;

import java.io.File;

public class PackageServicesUndeployer implements IPackageShutdownListener, ICloudStreamsLogger {
	IServiceDeployer serviceDeployer;

	@Override
	public void shutdown(File packageDir) {
		undeployServices(packageDir);
	}

	protected void undeployServices(File packageDir) {

		// A package directory that no longer exists leads to no undeploy calls.
		if (packageDir.exists()) {

			File proxiesDir = new File(packageDir, "config/proxies");
			final String packageName = packageDir.getName();
			Status status = null;

			if (proxiesDir.exists()) {
				final File[] files = proxiesDir.listFiles();
				if (files != null) {
					for (File file : files) {
						status = null;
						// Every entry is tried, files included, with no proxy file check. For
						// example, package MyPkg with folder Orders gives "MyPkg.Orders".
						final String serviceName = packageName + "." + file.getName();
						try {
							status = serviceDeployer.undeployService(serviceName, false);
							// A null status is not logged; only a non-null status reports its
							// state and message.
							if (status != null) {
								coreLogger.info("0101.0051", new Object[] { serviceName, status.getState(),
										status.getMessage(), "undeploy" });
							}
						} catch (Exception e) {
							coreLogger.warn("0101.0052", new Object[] { serviceName, e.getMessage(), packageName });
						}
					}
				}
			}
		}
	}

	public void setServiceDeployer(IServiceDeployer serviceDeployer) {
		this.serviceDeployer = serviceDeployer;
	}
}
