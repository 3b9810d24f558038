/*
 * Copies a provider's directory tree from sourceDir to targetDir, narrowed to a chosen set of
 * connectors. The constructor reads its settings from the action attributes and at once splits the
 * existing connectors into kept and skipped IDs, looking up each kept one's service namespaces.
 * While walking, ordinary directories and files are mirrored, the "dev" directory is copied minus
 * skipped connector folders, and "ns" receives only the kept connectors' namespaces.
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
import java.util.Map;

/**
 * Helper class to copy a provider together with the dependencies of its
 * selected connectors, such as connector folders and service namespaces.
 */
public class ExportProviderAction extends CloudStreamsAction { // NOPMD

	CloudStreamsActionAttributes eventAttr;
	String providerName;
	String project;
	String[] inputConnectors;
	List<ResourceData> actualsList;

	List<String> uniqueConnectors;
	List<String> skipConnectors;
	/**
	 * Maps each kept connector ID to its service namespaces; filled in the constructor and read
	 * once the ns directory is reached, so a repeated ID keeps only its last lookup.
	 */
	private Map<String, List<String>> conIDServiceNSMap;

	public static final String ATTR_INPUT_CONNECTORS = "inputConnectors";
	public static final String ATTR_EXISTING_CONNECTORS = "existingConnectors";

	public ExportProviderAction(CloudStreamsActionAttributes dEventAttr)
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
		// Runs here so the lists and map exist before any visit callback; a ResourceException from
		// the namespace lookup escapes the constructor.
		filterInputConnectors();
	}

	/**
	 * A null input array keeps every existing connector; otherwise only listed IDs are kept, so an
	 * empty array skips all. Example: existing a, b, c with input a, c gives kept a, c and skipped
	 * b. Each existing entry must be a ConnectorData.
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
		// SKIP_SUBTREE stops the walk from also copying dev and ns file by file, since the handler
		// has already made its own filtered copy.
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
		// Directories are visited before their contents, so the mirrored parent exists by now; the
		// existence check lets the copy run into a target that already holds the directory.
		Path targetPath = targetDir.resolve(sourceDir.relativize(dir));
		if (!Files.exists(targetPath)) {
			Files.createDirectory(targetPath);
		}
		return FileVisitResult.CONTINUE;
	}

	@Override
	public FileVisitResult action(Path file, BasicFileAttributes attrs)
			throws IOException {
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
		Path tempProvNs = targetDir
				.resolve("ns");
		// Each kept connector's own namespace is copied first, then its service namespaces after
		// AdminUtils.filterNameSpaces narrows them for this connector and provider.
		for (String uniqueConnector : conIDServiceNSMap.keySet()) {
			NIOUtils.copyNamespace(sourceDir
					.resolve("ns"), tempProvNs,
					uniqueConnector);
			List<String> serviceNSList = null;
			serviceNSList = conIDServiceNSMap.get(uniqueConnector);
			serviceNSList = AdminUtils.filterNameSpaces(serviceNSList,
					uniqueConnector, providerName);
			for (String serviceNS : serviceNSList) {
				// doctype entries are copied via their parent namespace
				if (serviceNS.indexOf(".") != -1
						&& serviceNS.indexOf("doctypes") != -1) {
					// Example: "prov.conn.doctypes.Order" becomes "prov.conn.doctypes".
					serviceNS = serviceNS
							.substring(0, serviceNS.lastIndexOf("."));
				}
				NIOUtils.copyNamespace(
						sourceDir.resolve("ns"),
						tempProvNs, serviceNS);
			}
		}

	}

	private void handleDevFolder() throws IOException {
		Path srcConn = sourceDir
				.resolve("dev");
		Path trgtConn = targetDir.resolve("dev");

		SimpleDirCopyAction copyConnAction = new SimpleDirCopyAction(srcConn,
				trgtConn);
		// Each skipped connector's ID is given as a directory name to leave out of the dev copy.
		for (String skipConn : skipConnectors) {
			copyConnAction.skipDirectory(skipConn);
		}

		copyConnAction.trigger();
	}
}
