/*
 * Migrates one package's CloudStreams nodes through the Migrator lifecycle, where prepare and
 * finish do nothing and migrate does all the work. migrate collects the package's nodes with
 * CloudStreamsMigrationUtil.getAllCloudStreamsNodes and hands each REST service, SOAP service,
 * connection and listener node, in that order, to a new per-node migrator. Every migrator appends
 * to the same info, warnings and errors lists and exposes a success flag. The per-type success
 * counts feed a summary message, the reload decision and, with the errors list, the
 * MigrationResult. The counters are instance fields, so two concurrent migrate calls on one
 * instance would overwrite each other's counts.
 */
package com.zallador.cloudstreams.migration;

import com.zallador.cloudstreams.common.model.PackageNodesInfo;
import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.zallador.cloudstreams.ns.CloudStreamsListenerNode;
import com.zallador.cloudstreams.ns.CloudstreamConnectionDataNode;
import com.zallador.cloudstreams.ns.CloudstreamRESTServiceNode;
import com.zallador.cloudstreams.ns.CloudstreamSOAPServiceNode;
import com.wm.app.b2b.server.PackageManager;
import com.wm.lang.ns.NSNode;

import java.util.LinkedList;
import java.util.List;

/**
 * CloudStreams Migrator class to provide public method for Migration logic.
 *
 * migrate, All CloudStreams REST/SOAP service, connection and listener nodes of a particular package are retrieved and migrated, and the package is
 * reloaded if any node was migrated.
 */
public class CloudStreamsMigrator implements Migrator {

	/**
	 * These counters are reset at the start of each migrate call, so they hold only the current
	 * package's counts.
	 */
	private int migratedSOAPServiceNodeCount = 0;
	private int migratedRESTServiceNodeCount = 0;
	private int migratedlistenerNodeCount = 0;
	private int migratedConnectionNodeCount = 0;

	@Override
	public void prepare() throws Exception {
		// nothing to prepare
	}

	@Override
	public MigrationResult migrate(String packageName) throws Exception {

		boolean success = false;
		String message = null;
		List<String> info = new LinkedList<String>();
		List<String> warnings = new LinkedList<String>();
		List<String> errors = new LinkedList<String>();
		migratedSOAPServiceNodeCount = migratedRESTServiceNodeCount = migratedlistenerNodeCount = migratedConnectionNodeCount = 0;
		try {

			// Validation of the provided parameter
			if (packageName == null || packageName.trim().length() == 0 || PackageManager.getPackage(packageName) == null) {
				// The validation failure is thrown rather than returned so the outer catch turns
				// it into an error entry and a failed result, like any other exception.
				String s = ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0503.0245").getMessage();
				throw new Exception(s);
			}

			// Get all nodes information under the package
			PackageNodesInfo pkgNodeinfo = CloudStreamsMigrationUtil.getAllCloudStreamsNodes(packageName);

			ICloudStreamsLogger.cloudServiceLogger.info("0503.0258", new Object[] { pkgNodeinfo.getServiceNodeCount(), pkgNodeinfo.getSoapServiceNodeCount(),
					pkgNodeinfo.getRestServiceNodeCount(), pkgNodeinfo.getConnectionNodeCount(), pkgNodeinfo.getListenerNodeCount() });

			// Migrating the rest services
			List<CloudstreamRESTServiceNode> restServiceNodes = pkgNodeinfo.getRESTServiceNodes();
			// A fresh ServiceMigrator per node keeps each node's success flag separate, while the
			// shared lists let messages from all nodes accumulate into one result.
			for (NSNode serviceNode : restServiceNodes) {
				ServiceMigrator svcMigrator = new ServiceMigrator();
				svcMigrator.migrateService(serviceNode.getNSName().getFullName(), packageName, info, warnings, errors);
				if (svcMigrator.success) {
					migratedRESTServiceNodeCount++;
				}
			}
			// Migrating the SOAP services
			List<CloudstreamSOAPServiceNode> soapServiceNodes = pkgNodeinfo.getSOAPServiceNodes();
			for (NSNode serviceNode : soapServiceNodes) {
				ServiceMigrator svcMigrator = new ServiceMigrator();
				svcMigrator.migrateService(serviceNode.getNSName().getFullName(), packageName, info, warnings, errors);
				if (svcMigrator.success) {
					migratedSOAPServiceNodeCount++;
				}
			}

			List<CloudstreamConnectionDataNode> connectionNodes = pkgNodeinfo.getConnectionNodes();
			for (CloudstreamConnectionDataNode connectionNode : connectionNodes) {
				// Unlike the service and listener migrators, ConnectionMigrator also receives the
				// node object itself, not only its full name.
				ConnectionMigrator connectionMigrator = new ConnectionMigrator(connectionNode);
				connectionMigrator.migrateConnectionNodes(connectionNode.getNSName().getFullName(), packageName, info, warnings, errors);
				if (connectionMigrator.success) {
					migratedConnectionNodeCount++;
				}
			}

			List<CloudStreamsListenerNode> listenerNodes = pkgNodeinfo.getListenerNodes();
			for (NSNode listenerNode : listenerNodes) {
				ListenerMigrator listenerMigrator = new ListenerMigrator();
				listenerMigrator.migrateListeners(listenerNode.getNSName().getFullName(), packageName, info, warnings, errors);
				if (listenerMigrator.success) {
					migratedlistenerNodeCount++;
				}
			}

			ICloudStreamsLogger.cloudServiceLogger.info("0503.0261",
					new Object[] { (migratedSOAPServiceNodeCount + migratedRESTServiceNodeCount), migratedSOAPServiceNodeCount, migratedRESTServiceNodeCount,
							migratedConnectionNodeCount, migratedlistenerNodeCount });

			// Totals come from the gathered node info and the migrated counts from the loops
			// above, so the summary shows how many of each type were found versus migrated.
			String nodeSummary = CloudStreamsMigrationUtil.nodesSummary(pkgNodeinfo.getSoapServiceNodeCount(), pkgNodeinfo.getRestServiceNodeCount(),
					pkgNodeinfo.getConnectionNodeCount(), pkgNodeinfo.getListenerNodeCount(), migratedSOAPServiceNodeCount, migratedRESTServiceNodeCount,
					migratedConnectionNodeCount, migratedlistenerNodeCount);
			// Success depends only on the errors list: one error from any node fails the whole
			// result even if other nodes migrated. For example, with 3 REST nodes and one error,
			// success is false but migratedRESTServiceNodeCount can be 2 and the package is still
			// reloaded below. Warnings alone keep success true and only change the message.
			if (!errors.isEmpty()) {
				message = ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0503.0248", new Object[] { nodeSummary }).getMessage();
			} else {
				success = true;
				if (warnings.isEmpty()) {
					message = ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0503.0246", new Object[] { nodeSummary }).getMessage();
				} else {

					message = ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0503.0247", new Object[] { nodeSummary }).getMessage();
				}

			}

			// If any node was migrated, reload the package.
			try {
				// A reload that returns false or throws only logs a warning; the success flag and
				// message computed above stay as they are.
				if (migratedConnectionNodeCount > 0 || migratedSOAPServiceNodeCount > 0 || migratedRESTServiceNodeCount > 0 || migratedlistenerNodeCount > 0) {
					ICloudStreamsLogger.cloudServiceLogger.debug("0503.0291", new String[] { packageName });
					if (!PackageManager.loadPackage(packageName, true)) {
						ICloudStreamsLogger.cloudServiceLogger.warn("0503.0292", new String[] { packageName });
					}
				}
			} catch (Exception exc) {
				// Just log this error.. don't throw or return failure for this
				ICloudStreamsLogger.cloudServiceLogger.warn("0503.0293", new String[] { packageName, exc.getMessage() }, exc);
			}

		} catch (Exception ex) {
			// Reached on a validation failure or any exception during gathering or migration;
			// success stays false and the reload step is skipped. The summary argument is empty,
			// so partial counts from loops that already ran are not reported.
			message = ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0503.0248", new Object[] { "" }).getMessage();
			String s = ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0503.0249", new Object[] { ex.getLocalizedMessage() }).getMessage();
			errors.add(s);
		}
		// Empty lists become null rather than empty arrays, so readers of MigrationResult must
		// handle null info, warnings and errors.
		return new MigrationResult(packageName, success, message, (info.size() > 0) ? info.toArray(new String[info.size()]) : null,
				(warnings.size() > 0) ? warnings.toArray(new String[warnings.size()]) : null, (errors.size() > 0) ? errors.toArray(new String[errors.size()]) : null);
	}

	@Override
	public void finish() throws Exception {
		// nothing to finish
	}

	/**
	 * One migrator serves every listed version; it brings nodes up to the newest one.
	 */
	@Override
	public String getVersion() {
		return MigratorVersion.VERSION_1015.version();
	}
}
