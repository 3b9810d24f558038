/*
 * Runs an options-list lookup for a connection and moves its result into pipeline values.
 * optionsList resolves the connector from a connection alias, picks the lookup service through the
 * interaction or listener metadata service, invokes it on the same pipeline and then raises any
 * fault the lookup left there. updatePipeline and handleException copy records, paging data and an
 * error document between pipelines under shared keys. The other helpers build lookups and mappings
 * from IData and choose the SOAP or REST source type.
 */
package com.zallador.cloudstreams.metadata;

import com.zallador.cloudstreams.client.common.LookupModel;
import com.zallador.cloudstreams.client.common.MappingsModel;
import com.zallador.cloudstreams.client.common.util.StringUtil;
import com.zallador.cloudstreams.exception.DetailedServiceException;
import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.zallador.cloudstreams.metadata.handler.model.CloudStreamsConnectorType;
import com.zallador.cloudstreams.ns.CloudstreamConnectionDataNode;
import com.zallador.cloudstreams.ns.CloudstreamConnectionDataNodeManager;
import com.zallador.cloudstreams.plm.CloudStreamsProvider;
import com.zallador.cloudstreams.plm.CloudStreamsProviderManager;
import com.zallador.cloudstreams.plm.exception.CloudStreamsConnectorException;
import com.zallador.util.IDataMap;
import com.wm.app.b2b.server.Service;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;
import com.wm.lang.ns.NSName;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CloudstreamsCommonMetadataService {

	/**
	 * The pipeline is both input and output: the lookup service runs on it directly, so its
	 * outputs and the connectionType written here come back in the same object.
	 */
	public static IData optionsList(IData pipeline) throws DetailedServiceException {

		String lookupName = ValuesEmulator.getString(pipeline, "lookupName");
		String connectionAlias = ValuesEmulator.getString(pipeline, "connectionAlias");
		String connectionType = ValuesEmulator.getString(pipeline, "connectionType");
		String serviceName = ValuesEmulator.getString(pipeline, "serviceName");
		String interactionName = ValuesEmulator.getString(pipeline, "interactionName");
		String listenerName = ValuesEmulator.getString(pipeline, "listenerName");
		String subscriberName = ValuesEmulator.getString(pipeline, "subscriberName");
		String connectorId = null;

		try {
			// Any connectionType passed in is discarded; the value comes only from the connection
			// node, with "sagcloud" as the default below.
			connectionType = null;

			if (!(connectionAlias == null || connectionAlias.isEmpty())) {
				CloudstreamConnectionDataNode connectionDataNode = CloudstreamConnectionDataNodeManager.getConnectionDataNode(connectionAlias);
				connectorId = connectionDataNode.getConnectorID();
				connectionType = connectionDataNode.getConnectionType();
			} else if (connectorId == null) {
				throw new DetailedServiceException(ICloudStreamsLogger.CONNECTION_LOG_RES.newMessage("0504.0029", new String[] { "connectionAlias" }).getMessage());
			}

			ValuesEmulator.put(pipeline, "connectionType", (connectionType != null) ? connectionType : "sagcloud");

			CloudStreamsProvider provider = CloudStreamsProviderManager.getInstance().getProviderFromConnectorID(connectorId);

			CloudStreamsConnectorType connector = CloudStreamsProviderManager.getInstance().getConnectorModel(provider.getProviderName(), connectorId);

			// A non-null serviceName selects the interaction lookup; otherwise the listener and
			// subscriber names are used.
			NSName lookupRefNS = (serviceName != null) ? CloudstreamInteractionMetadataService.getLookupService(connector, serviceName, interactionName, lookupName)
					: CloudStreamsListenerSubscriberMetadataService.getLookupService(connector, listenerName, subscriberName, lookupName);
			Service.doInvoke(lookupRefNS, pipeline);

			CloudstreamInteractionMetadataService.removeInlineConnection(pipeline);

		} catch (Exception e) {
			DetailedServiceException detailedServiceException = new DetailedServiceException(e.getLocalizedMessage());
			detailedServiceException.setCode("Lookup Invoke Error");
			throw detailedServiceException;
		}

		// A fault of the lookup service is thrown with its own code, outside the catch above.
		checkForErrors(pipeline);

		return pipeline;
	}

	/**
	 * Only the first reason is read; a fault with no reasons or a blank "*body" is ignored and the
	 * call returns normally.
	 */
	private static void checkForErrors(IData pipeline) throws DetailedServiceException {
		IDataMap faultMap = getFaultMap(new IDataMap(pipeline));
		if (faultMap != null) {
			IData[] reasonsArray = faultMap.getAsIDataArray("reasons");
			if (reasonsArray != null && reasonsArray.length > 0) {
				IDataMap reasonMap = new IDataMap(reasonsArray[0]);
				String message = reasonMap.getAsString("*body");
				if (!StringUtil.isNullEmptyOrBlankString(message)) {
					IDataMap codeMap = faultMap.getAsIDataMap("code");
					throw new DetailedServiceException(message, codeMap.getAsString("localName"));
				}
			}

		}

	}

	/**
	 * Descends only into the first IData-valued key in iteration order and returns whatever that
	 * branch yields; e.g. for {a:{x:1}, b:{fault:{...}}} with a visited first, the result is null.
	 * IData arrays are not searched.
	 */
	private static IDataMap getFaultMap(IDataMap pipelineMap) {
		if (pipelineMap.containsKey("fault")) {
			return pipelineMap.getAsIDataMap("fault");
		}
		for (String key : pipelineMap.keySet()) {
			if (pipelineMap.get(key) instanceof IData) {
				return getFaultMap(pipelineMap.getAsIDataMap(key));
			}
		}
		return null;
	}

	@SuppressWarnings("deprecation")
	public static Map<String, LookupModel> getGlobalLookups(IDataMap interactionsMap, MappingsModel.SOURCE sourceType) {
		// Returns null, not an empty map, when there is no "lookups" array; null entries are
		// skipped. A repeated lookup name keeps its first position but takes the later model.
		IData[] lookups = interactionsMap.getAsIDataArray("lookups");
		Map<String, LookupModel> globalLookups = null;
		if (lookups != null) {
			globalLookups = new LinkedHashMap<>();
			for (int i = 0; i < lookups.length; i++) {
				IData lookupData = lookups[i];
				if (lookupData != null) {
					LookupModel lookupModel = new LookupModel(lookupData, sourceType);
					globalLookups.put(lookupModel.getLookupName(), lookupModel);
				}
			}
		}

		return globalLookups;
	}

	@SuppressWarnings("deprecation")
	public static List<MappingsModel> getGlobalMappings(IDataMap interactionsMap, MappingsModel.SOURCE source) {
		// Returns null when there is no "mappings" array; null entries are skipped and duplicates
		// are kept in order.
		IData[] mappings = interactionsMap.getAsIDataArray("mappings");
		List<MappingsModel> globalMappings = null;
		if (mappings != null) {
			globalMappings = new ArrayList<>();
			for (int i = 0; i < mappings.length; i++) {
				IData mapData = mappings[i];

				if (mapData != null) {
					MappingsModel mappingsModel = new MappingsModel(mapData, source);
					globalMappings.add(mappingsModel);
				}

			}
		}

		return globalMappings;
	}

	public static MappingsModel.SOURCE getSourceType(String providerName, String connectorID) throws CloudStreamsConnectorException {
		String connectorType = CloudStreamsProviderManager.getInstance().getConnectorInfo(providerName, connectorID).getConnectorType();
		// Any connector type other than exactly "SOAP", null included, maps to REST.
		return ("SOAP".equals(connectorType) ? MappingsModel.SOURCE.SOAP : MappingsModel.SOURCE.REST);
	}

	public static void updatePipeline(IData pipeline, IData optionsListPipeline) {
		IDataMap optionsListPipelineMap = new IDataMap(optionsListPipeline);

		// records is put even when null, while locator and error are copied only when present;
		// moreRecords is set only when records exist, defaulting to false.
		IData[] records = optionsListPipelineMap.getAsIDataArray("records");
		ValuesEmulator.put(pipeline, "records", records);
		if (records != null) {
			ValuesEmulator.put(pipeline, "moreRecords", optionsListPipelineMap.getAsBoolean("moreRecords", (Boolean) false));
		}

		IData locator = optionsListPipelineMap.getAsIData("locator");
		if (locator != null) {
			ValuesEmulator.put(pipeline, "locator", locator);
		}

		IData error = optionsListPipelineMap.getAsIData("error");
		if (error != null) {
			ValuesEmulator.put(pipeline, "error", error);
		}

	}

	public static void handleException(IData optionsListPipeline, DetailedServiceException e) {
		// The error document uses the "error" key that updatePipeline copies into the caller's
		// pipeline.
		IData error = IDataFactory.create();
		ValuesEmulator.put(error, "code", e.getCode());
		ValuesEmulator.put(error, "message", e.getMessage());
		ValuesEmulator.put(optionsListPipeline, "error", error);
	}
}
