/*
 * Works out how an existing REST connector differs from a newly parsed spec, and carries out the
 * steps that swap the new connector in. getResourcesAffected compares per-service maps of resource
 * id to IData, built by getResourceMapForAllServicesInAConnector for the existing side and by
 * getResourceDataMapForTempConnector for the new spec. It sorts resource ids into newly added,
 * modified and removed lists. Around that, the class checks that the provider and connector exist,
 * compares endpoint URLs, copies the old connector directory to a timestamped temporary backup,
 * and renames the "<id>_temp" connector to "<id>" before updating it. Most work is delegated to
 * CTKServicesProxy calls.
 */
package com.zallador.cloudstreams.ctk.dev.api.impl.util;

import com.zallador.cloudstreams.ctk.dev.api.CTKServicesProxy;
import com.zallador.cloudstreams.ctk.dev.api.ResourceException;
import com.zallador.cloudstreams.ctk.dev.api.impl.connector.ConnectorUtil;
import com.zallador.cloudstreams.ctk.dev.api.impl.interaction.RESTResourceData;
import com.zallador.cloudstreams.ctk.dev.api.impl.interaction.diff.rest.RESTResourceDataComparator;
import com.zallador.cloudstreams.ctk.dev.api.impl.openapi.OpenAPIVersion2Handler;
import com.zallador.cloudstreams.ctk.dev.api.impl.openapi.v3_handlers.OpenAPIVersion3Handler;
import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.zallador.cloudstreams.nio.actions.SimpleDirCopyAction;
import com.zallador.util.IDataMap;
import com.webmethods.sc.LocalizedMessage;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.data.ValuesEmulator;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class ConnectorUpdateUtil {

	/**
	 * Precondition: resourcesAffected must already hold lists under "newlyAdded", "modified" and
	 * "removed", or the addAll calls below throw a NullPointerException. Results are appended to
	 * those lists and never cleared.
	 */
	public static void getResourcesAffected(HashMap<String, List<String>> resourcesAffected,
			Map<String, Map<String, IData>> existingResourceMapForAllServicesInConnector,
			Map<String, Map<String, IData>> newResourceMapForAllServicesInConnector) throws ResourceException {

		/*
		 * String : ServiceName
		 * 
		 * Map<String, IData> : Map<ResourceId,IData>
		 */

		// existing connector -> resource map
		// key : Service Name
		// value : Map<key,value>
		// Key : ResourceId
		// value : resource details

		for (Map.Entry<String, Map<String, IData>> entry : newResourceMapForAllServicesInConnector.entrySet()) {

			Map<String, IData> resourceMapForAServiceInNewConnector = entry.getValue();
			// Resources of every existing service are pooled into one map keyed by resource id, so
			// an id is matched regardless of which existing service held it.
			Map<String, IData> resourceMapForAServiceInExistingConnector = new HashMap<String, IData>();
			existingResourceMapForAllServicesInConnector
					.forEach((serviceName, valueMap) -> resourceMapForAServiceInExistingConnector.putAll(valueMap));

			Set<String> existingResources = resourceMapForAServiceInExistingConnector.keySet();
			Set<String> newResources = resourceMapForAServiceInNewConnector.keySet();

			// The true bucket holds ids present on both sides and the false bucket holds ids only
			// in the existing connector. For example, existing {a, b} and new {b, c} give overlap
			// [b] and removed [a].
			Map<Boolean, List<String>> partitionedIds = existingResources.stream()
					.collect(Collectors.partitioningBy(newResources::contains));

			List<String> overlappingIds = partitionedIds.get(true);
			List<String> missingIds = partitionedIds.get(false);

			// Partition Id's for newly added resources
			Map<Boolean, List<String>> partitionedIdForNewlyAdded = newResources.stream()
					.collect(Collectors.partitioningBy(existingResources::contains));
			// Ids only in the new spec; with the example above this is [c].
			List<String> newlyAdded = partitionedIdForNewlyAdded.get(false);

			// Diff existing and new resources and find out modified resources
			List<String> finalModifiedResources = new ArrayList<String>();
			for (String modifiedResource : overlappingIds) {
				IData resourceMapIData = resourceMapForAServiceInNewConnector.get(modifiedResource);
				// On the new side the resource details sit under "resourceInfo", while the
				// existing IData is passed to RESTResourceData directly.
				IData newResourceIData = IDataUtil.getIData(resourceMapIData.getCursor(), "resourceInfo");
				RESTResourceData newResourceData = new RESTResourceData(newResourceIData);

				RESTResourceData oldResourceData = new RESTResourceData(
						resourceMapForAServiceInExistingConnector.get(modifiedResource));
				RESTResourceDataComparator comparator = new RESTResourceDataComparator();
				int diffResult = comparator.compare(newResourceData, oldResourceData);
				// Any non-zero comparator result counts as a modification; equal resources are
				// left out of every list.
				if (diffResult != 0) {
					finalModifiedResources.add(modifiedResource);
				}

			}

			// resourcesAffected map contains : newlyAdded, modified, and removed
			resourcesAffected.get("newlyAdded").addAll(newlyAdded);
			resourcesAffected.get("modified").addAll(finalModifiedResources);
			resourcesAffected.get("removed").addAll(missingIds);

		}

	}

	/**
	 * Builds a map of service name to that service's resource map, listing services first and then
	 * the REST resources of each one.
	 */
	public static HashMap<String, Map<String, IData>> getResourceMapForAllServicesInAConnector(String providerName,
			String connectorId, String projectName) throws Exception {

		// key : Service Name
		// value : Map of resources

		// Key : ResourceId
		// value : resource details
		HashMap<String, Map<String, IData>> resourceMapForAllServices = new HashMap<String, Map<String, IData>>();

		IData[] existingConnectorServices = CTKServicesProxy.listServices(providerName, connectorId, projectName);
		int numExistingServices = existingConnectorServices.length;

		for (int i = 0; i < numExistingServices; i++) {
			String serviceName = ValuesEmulator.getString(existingConnectorServices[i], "name");
			HashMap<String, IData> resourceMapForService = getResourceMapForAServiceInAConnector(providerName,
					connectorId, serviceName, projectName);
			resourceMapForAllServices.put(serviceName, resourceMapForService);
		}

		return resourceMapForAllServices;

	}

	static HashMap<String, IData> getResourceMapForAServiceInAConnector(String providerName, String connectorId,
			String serviceName, String projectName) throws Exception {
		HashMap<String, IData> resourceMapForService = new HashMap<String, IData>();

		// Resources in old connector
		IData[] existingRESTResources = CTKServicesProxy.listRESTResoources(providerName, connectorId, serviceName,
				projectName);
		// A null resource list leaves an empty map for that service rather than failing.
		if (existingRESTResources != null) {
			for (int j = 0; j < existingRESTResources.length; j++) {
				String resourceName = ValuesEmulator.getString(existingRESTResources[j], "name");
				// Resources are keyed by their "name" value, so a later resource with the same
				// name replaces the earlier one.
				resourceMapForService.put(resourceName, existingRESTResources[j]);
			}
		}

		return resourceMapForService;
	}

	/**
	 * Writes "isEndPointUpdated" to the caller's cursor, plus "newEndPoint" when the URL changed.
	 */
	public static void updateEndpointChanges(IDataCursor cursor, String existingConnectorId, String tempConnectorId,
			String providerName, String projectName) throws Exception {

		String oldEndPointURL = null;
		String newEndPointURL = null;
		IData[] oldConnectionInfos = CTKServicesProxy.listConnections(providerName, existingConnectorId, projectName);
		IData[] newConnectionInfos = CTKServicesProxy.listConnections(providerName, tempConnectorId, projectName);

		int numExistingConnections = oldConnectionInfos.length;
		for (int oldIndex = 0; oldIndex < numExistingConnections; oldIndex++) {
			IData oldConnectionInfo = oldConnectionInfos[oldIndex];
			IDataCursor oldConnectionInfoCursor = oldConnectionInfo.getCursor();

			// Only the first connection is read: the defaultValue of the first field in its first
			// group is taken as the endpoint URL, and the break leaves the loop after one pass.
			IData[] groups = IDataUtil.getIDataArray(oldConnectionInfoCursor, "groups");
			IData[] fields = IDataUtil.getIDataArray(groups[0].getCursor(), "fields");
			oldEndPointURL = IDataUtil.getString(fields[0].getCursor(), "defaultValue");
			break;
		}

		int numNewConnections = newConnectionInfos.length;
		for (int newIndex = 0; newIndex < numNewConnections; newIndex++) {
			IData newConnectionInfo = newConnectionInfos[newIndex];
			IDataCursor newConnectionInfoCursor = newConnectionInfo.getCursor();

			IData[] groups = IDataUtil.getIDataArray(newConnectionInfoCursor, "groups");
			IData[] fields = IDataUtil.getIDataArray(groups[0].getCursor(), "fields");
			newEndPointURL = IDataUtil.getString(fields[0].getCursor(), "defaultValue");
			break;
		}

		// "true" only when both URLs were found and differ. An empty connection list leaves its
		// URL null, so the result is "false".
		if (newEndPointURL != null && oldEndPointURL != null && !(newEndPointURL.equals(oldEndPointURL))) {
			IDataUtil.put(cursor, "isEndPointUpdated", "true");
			IDataUtil.put(cursor, "newEndPoint", newEndPointURL);
		} else {
			IDataUtil.put(cursor, "isEndPointUpdated", "false");
		}

	}

	/**
	 * Returns the backup directory path, which mirrors the connector's own path below the
	 * temporary root.
	 */
	public static String backupExistingConnector(String oldProject, String oldConnectorId, String provider)
			throws Exception {
		// Copy the old connector into a temporary directory, maintaining the same structure
		// and back it up.

		Path tmpDirPath = Files.createTempDirectory(null);
		long currentTimeMillis = System.currentTimeMillis();

		// For example, project "p1", connector "c1" and time 1700 give <tmp>/1700/p1/c1. Without a
		// project the path is <tmp>/1700/c1.
		Path tempPath = Paths.get(tmpDirPath.toString(), Long.toString(currentTimeMillis));
		if (oldProject != null) {
			tmpDirPath = Paths.get(tempPath.toString(), oldProject, oldConnectorId);
		} else {
			tmpDirPath = Paths.get(tempPath.toString(), oldConnectorId);
		}

		Path tmpDirConnectorPath = Files.createDirectories(tmpDirPath);

		Path oldConnectorPath = ConnectorUtil.getConnectorDir(provider, oldProject, oldConnectorId);
		SimpleDirCopyAction copyAction = new SimpleDirCopyAction(oldConnectorPath, tmpDirConnectorPath);

		// The copy runs after the target directories exist, so the connector contents land inside
		// the last path segment.
		copyAction.trigger();

		return tmpDirConnectorPath.toString();

	}

	// Validate input : ProviderName, ExistingConnectorId
	public static void validateProviderConnector(String providerName, String existingConnectorId, String projectName)
			throws Exception {

		// The provider is checked first, so a missing provider is reported with message 0550.0108
		// before the connector lookup runs.
		if (!(CTKServicesProxy.providerExists(providerName))) {

			LocalizedMessage msg = ICloudStreamsLogger.CTK_LOG_RES.newMessage("0550.0108", new Object[] { providerName });
			throw new ServiceException(msg.getMessage());

		}

		if (!(CTKServicesProxy.connectorExists(providerName, existingConnectorId, projectName))) {

			LocalizedMessage msg = ICloudStreamsLogger.CTK_LOG_RES.newMessage("0550.0155",
					new Object[] { existingConnectorId });
			throw new ServiceException(msg.getMessage());
		}
	}

	/**
	 * Step 1 renames "<id>_temp" to "<id>"; for example "orders_temp" becomes "orders". Step 2's
	 * update context names "<id>".
	 */
	public static void refactorTempConnector(String existingConnectorId, String providerName, IData connectorInfo,
			String projectName) throws Exception {

		// 1. Refactor tempConnector folder to newConnector folder
		IDataMap refactorInputMap = new IDataMap();
		IDataMap refactorContextMap = new IDataMap();

		refactorContextMap.put("providerName", providerName);
		// The rename runs in the context of the temporary connector, since that is its id before
		// step 1.
		refactorContextMap.put("connectorId", existingConnectorId + "_temp");
		refactorContextMap.put("project", projectName);

		refactorInputMap.put("context", refactorContextMap.getIData());
		refactorInputMap.put("component", "CONNECTOR");
		refactorInputMap.put("action", "RENAME");
		refactorInputMap.put("oldValue", existingConnectorId + "_temp");
		refactorInputMap.put("newValue", existingConnectorId);

		CTKServicesProxy.refactor(refactorInputMap.getIData());

		// 2. Update tempConnector
		IDataMap inputMap = new IDataMap();
		IDataMap contextMap = new IDataMap();
		contextMap.put("providerName", providerName);
		contextMap.put("connectorId", existingConnectorId);
		contextMap.put("project", projectName);

		inputMap.put("context", contextMap.getIData());

		inputMap.put("connectorInfo", connectorInfo);
		CTKServicesProxy.updateConnector(inputMap.getIData());

	}

	/**
	 * Returns the resource map for the spec given in the pipeline, choosing the OpenAPI handler
	 * from its "version" value.
	 */
	public static Map<String, Map<String, IData>> getResourceDataMapForTempConnector(IData pipeline) throws Exception {

		// Parse the new OpenAPI spec and get the resources in the new spec

		OpenAPIVersion2Handler openAPIVersion2Handler = null;
		OpenAPIVersion3Handler openAPIVersion3Handler = null;
		IDataCursor cursor = pipeline.getCursor();

		String version = IDataUtil.getString(cursor, "version");
		// A missing or empty version is treated as "2.0".
		if(version == null || version.isEmpty()) {
			version = "2.0";
		}
		
		if (version.equals("2.0") || version.equals("2")) {
			
			openAPIVersion2Handler = new OpenAPIVersion2Handler();
			openAPIVersion2Handler.setPersistResources(false);
			// init runs outside the try, so exceptions it throws reach the caller unwrapped.
			openAPIVersion2Handler.init(pipeline);
			try {
				openAPIVersion2Handler.parse();
				return openAPIVersion2Handler.getResourceDataMap();
			} catch (Exception e) {
				// Only the message is kept; the original exception is not attached as the cause.
				throw new ServiceException(e.getMessage());
			}
		} else if (version.equals("3.0") || version.equals("3")) {
			openAPIVersion3Handler = new OpenAPIVersion3Handler();
			openAPIVersion3Handler.setPersistResources(false);
			openAPIVersion3Handler.init(pipeline);
			try {
				openAPIVersion3Handler.parse();
				return openAPIVersion3Handler.getResourceDataMap();
			} catch (Exception e) {
				throw new ServiceException(e.getMessage());
			}
		} else {
			// Specification version not supported !
			LocalizedMessage msg = ICloudStreamsLogger.CTK_LOG_RES.newMessage("0550.0274", new Object[] {version });
			throw new ServiceException(msg.getMessage());

		}

	}

	public static boolean connectorExists(String providerName, String connectorId, String projectName)
			throws Exception {
		// A null project selects the two-argument proxy lookup, which takes no project.
		if (projectName != null) {
			return CTKServicesProxy.connectorExists(providerName, connectorId, projectName);
		} else {
			return CTKServicesProxy.connectorExists(providerName, connectorId);
		}
	}

}
