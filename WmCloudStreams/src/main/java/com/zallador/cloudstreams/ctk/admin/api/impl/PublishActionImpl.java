/*
 * Publishes a provider by copying its directory tree from sourceDir to targetDir, limited to
 * selected connectors. Construction reads paths, names and connector lists from the attributes and
 * sorts existing connectors into kept and skipped IDs, fetching service namespaces for the kept
 * ones. The walk mirrors ordinary directories and files; "ns" gets only the kept connectors'
 * namespaces, and the connectors under "dev" land directly in a top-level "connectors" directory
 * of the target, with no dev level.
 */
package com.zallador.cloudstreams.ctk.admin.api.impl;

import com.zallador.cloudstreams.ctk.dev.api.ResourceData;
import com.zallador.cloudstreams.ctk.dev.api.ResourceException;
import com.zallador.cloudstreams.ctk.dev.api.impl.connector.ConnectorData;
import com.zallador.cloudstreams.nio.NIOUtils;
import com.zallador.cloudstreams.nio.actions.CloudStreamsAction;
import com.zallador.cloudstreams.nio.actions.CloudStreamsActionAttributes;
import com.zallador.cloudstreams.nio.actions.SimpleDirCopyAction;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class PublishActionImpl extends CloudStreamsAction { // NOPMD

	CloudStreamsActionAttributes eventAttr;
	String providerName;
	String project;
	String[] inputConnectors;
	List<ResourceData> actualsList;

	List<String> uniqueConnectors;
	List<String> skipConnectors;
	/**
	 * Filled once in the constructor and consumed when the ns directory is visited; keys are kept
	 * connector IDs.
	 */
	private HashMap<String, List<String>> conIDServiceNSMap;

	public static final String ATTR_INPUT_CONNECTORS = "inputConnectors";
	public static final String ATTR_EXISTING_CONNECTORS = "existingConnectors";

	public PublishActionImpl(CloudStreamsActionAttributes dEventAttr)
			throws ResourceException {
		this.eventAttr = dEventAttr;
		this.targetDir = (Path) eventAttr.get(AdminConstants.TARGET_DIR);
		this.sourceDir = (Path) eventAttr.get(AdminConstants.SOURCE_DIR);
		this.providerName = (String) eventAttr
				.get(AdminConstants.PROVIDER_NAME);
		this.project = (String) eventAttr.get(AdminConstants.PROJECT);
		this.inputConnectors = (String[]) eventAttr.get(ATTR_INPUT_CONNECTORS);
		actualsList = (List<ResourceData>) eventAttr
				.get(ATTR_EXISTING_CONNECTORS);
		filterInputConnectors();
	}

	/**
	 * With no input array (null) every existing connector is kept; with an array, membership
	 * decides, so an empty array skips them all. Example: existing x, y and input y give kept y,
	 * skipped x. Each existing entry must be a ConnectorData.
	 */
	private void filterInputConnectors() throws ResourceException {
		uniqueConnectors = new ArrayList<String>();
		skipConnectors = new ArrayList<String>();
		List<String> inputConnectorsList = null;
		boolean isEmptyInput = false;
		if (inputConnectors == null) {
			isEmptyInput = true;
		} else {
			inputConnectorsList = Arrays.asList(inputConnectors);
		}

		for (ResourceData res : actualsList) {
			String id = ((ConnectorData) res).getId();
			if (isEmptyInput) {
				uniqueConnectors.add(id);
			} else if (inputConnectorsList.contains(id)) {
				uniqueConnectors.add(id);
			} else {
				skipConnectors.add(id);
			}
		}
		conIDServiceNSMap = new HashMap<String, List<String>>();
		for (String connectorId : uniqueConnectors) {
			List<String> serviceNSlist = AdminUtils.getAllServiceNS(
					providerName, connectorId, project);
			conIDServiceNSMap.put(connectorId, serviceNSlist);
		}
	}

	@Override
	public CloudStreamsActionAttributes getEventAttributes() {
		return eventAttr;
	}

	@Override
	public FileVisitResult preAction(Path dir, BasicFileAttributes attrs)
			throws IOException {
		String dirName = dir.getFileName().toString();
		// After the dev or ns handler runs, SKIP_SUBTREE keeps the walk from copying that tree
		// again unfiltered.
		if ("dev".equals(dirName)) {
			handleDevFolder();
			return FileVisitResult.SKIP_SUBTREE;
		}
		if ("ns".equals(dirName)) {
			handleNsFolder();
			return FileVisitResult.SKIP_SUBTREE;
		}
		if (dirFilters.contains(dirName)) {
			return FileVisitResult.SKIP_SUBTREE;
		}
		// Same relative path under targetDir; parents exist because a directory is visited before
		// its children, and existing directories are reused.
		Path targetPath = targetDir.resolve(sourceDir.relativize(dir));
		if (!Files.exists(targetPath)) {
			Files.createDirectory(targetPath);
		}
		return FileVisitResult.CONTINUE;
	}

	@Override
	public FileVisitResult action(Path file, BasicFileAttributes attrs)
			throws IOException {
		// Names in fileFilters are left out; others are copied with the inherited copyOption.
		if (!fileFilters.contains(file.getFileName().toString())) {
			Files.copy(file, targetDir.resolve(sourceDir.relativize(file)),
					copyOption);
		}

		return FileVisitResult.CONTINUE;
	}

	@Override
	public FileVisitResult postAction(Path path, IOException paramIOException)
			throws IOException {
		return FileVisitResult.CONTINUE;
	}

	private void handleNsFolder() throws IOException { // NOSONAR
		Path tempProvNs = targetDir.resolve("ns");
		for (String uniqueConnector : conIDServiceNSMap.keySet()) {
			NIOUtils.copyNamespace(sourceDir.resolve("ns"), tempProvNs,
					uniqueConnector);
			List<String> serviceNSList = null;
			serviceNSList = conIDServiceNSMap.get(uniqueConnector);
			serviceNSList = AdminUtils.filterNameSpaces(serviceNSList,
					uniqueConnector, providerName);
			// Service namespaces come from AdminUtils.filterNameSpaces, applied per connector
			// after the connector's own namespace has been copied.
			for (String serviceNS : serviceNSList) {
				// doctype entries are copied via their parent namespace
				if (serviceNS.indexOf(".") != -1
						&& serviceNS.indexOf("doctypes") != -1) {
					// Cut at the last dot, so "prov.conn.doctypes.Order" becomes
					// "prov.conn.doctypes".
					serviceNS = serviceNS
							.substring(0, serviceNS.lastIndexOf("."));
				}
				NIOUtils.copyNamespace(sourceDir.resolve("ns"),
						tempProvNs, serviceNS);
			}
		}

	}

	private void handleDevFolder() throws IOException {
		// Unlike a plain mirror, source dev/connectors is copied to target/connectors, skipping
		// directories named after each skipped connector ID.
		Path srcConn = sourceDir.resolve("dev").resolve(
				"connectors");
		Path trgtConn = targetDir.resolve("connectors");

		SimpleDirCopyAction copyConnAction = new SimpleDirCopyAction(srcConn,
				trgtConn);
		for (String skipConn : skipConnectors) {
			copyConnAction.skipDirectory(skipConn);
		}

		copyConnAction.trigger();
	}
}
