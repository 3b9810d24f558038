/*
 * Resolves listener-side metadata for a connector: the metadata of one subscriber under a named
 * listener, and the namespace service behind a lookup declared on a listener's subscriber.
 * getSubscriber loads the connector model and listener, then combines the matching subscriber with
 * the listener-level lookups and mappings built by CloudstreamsCommonMetadataService.
 * getLookupService finds the lookup declaration and hands its reference to validateLookupService,
 * which accepts only a namespace service whose specification is the options-list spec.
 */
package com.zallador.cloudstreams.metadata;

import com.zallador.cloudstreams.client.common.ListenerSubscriberMetaData;
import com.zallador.cloudstreams.client.common.MappingsModel;
import com.zallador.cloudstreams.exception.DetailedServiceException;
import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.zallador.cloudstreams.metadata.handler.CloudstreamModelAccessor;
import com.zallador.cloudstreams.metadata.handler.model.CloudStreamsConnectorType;
import com.zallador.cloudstreams.metadata.handler.model.ListenerType;
import com.zallador.cloudstreams.metadata.handler.model.LookupType;
import com.zallador.cloudstreams.metadata.handler.model.SubscriberType;
import com.zallador.cloudstreams.plm.CloudStreamsProviderManager;
import com.zallador.cloudstreams.plm.exception.CloudStreamsConnectorException;
import com.zallador.util.IDataMap;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSService;

public class CloudStreamsListenerSubscriberMetadataService {

	/**
	 * Returns null, not an exception, when the listener has no subscriber of that name;
	 * subscriberName must be non-null because equals is called on it.
	 */
	public static ListenerSubscriberMetaData getSubscriber(String providerName, String connectorID, String listenerName, String subscriberName)
			throws CloudStreamsConnectorException, DetailedServiceException {

		ListenerSubscriberMetaData subscriberMetadata = null;
		CloudStreamsConnectorType providerInstance = CloudStreamsProviderManager.getInstance().getConnectorModel(providerName, connectorID);

		ListenerType listener = CloudStreamsListenerMetadataService.getListener(providerInstance, listenerName);
		// The listener, not the subscriber, is the source of the lookups and mappings passed to
		// the metadata object.
		IDataMap listenerMap = new IDataMap(listener.toIData());

		// If several subscribers share the name, the first in list order is used.
		SubscriberType subscriber = listener.getSubscribers().getSubscriber().stream()
				.filter(s -> {
					return subscriberName.equals(s.getName());
				})
				.findFirst()
				.orElse(null);

		if (subscriber != null) {
			// The same source type is used to parse both the lookups and the mappings.
			MappingsModel.SOURCE sourceType = CloudstreamsCommonMetadataService.getSourceType(providerName, connectorID);
			subscriberMetadata = new ListenerSubscriberMetaData(subscriber.toIData(), CloudstreamsCommonMetadataService.getGlobalLookups(listenerMap, sourceType),
					CloudstreamsCommonMetadataService.getGlobalMappings(listenerMap, sourceType),
					sourceType, null, null, null);
		}

		return subscriberMetadata;
	}

	public static NSName validateLookupService(String serviceReference) throws DetailedServiceException {

		NSNode node = Namespace.current().getNode(serviceReference);

		// lookup service must exists. Type must be service
		if (node == null || !(node instanceof NSService)) {
			throw new DetailedServiceException(ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0503.0126",
					new String[] { serviceReference }).getMessage());
		}

		// A service without a specification gets a null spec name here and is rejected below with
		// error 0503.0127.
		NSName serviceSpec = ((NSService) node).getSpecification();

		String serviceSpecName = (serviceSpec != null) ? serviceSpec.getFullName() : null;
		if (serviceSpecName != null) {
			if ("wm.cloudstreams.listener.lookup.specs:optionsListSpec".equals(serviceSpecName)) {
				// valid lookup service
				return node.getNSName();
			}
		}

		throw new DetailedServiceException(ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0503.0127",
				new String[] { serviceSpecName, serviceReference, "wm.cloudstreams.listener.lookup.specs:optionsListSpec" }).getMessage());

	}

	/**
	 * An unknown lookup fails with code "Invalid Input"; a found lookup whose reference fails
	 * validation propagates the validateLookupService exception unchanged.
	 */
	static NSName getLookupService(CloudStreamsConnectorType connector, String listenerName, String subscriberName, String lookupName) throws DetailedServiceException {
		LookupType lookupType = CloudstreamModelAccessor.getListenerLookup(connector, listenerName, subscriberName, lookupName);

		if (lookupType == null) {
			DetailedServiceException detailedServiceException = new DetailedServiceException(ICloudStreamsLogger.CONNECTION_LOG_RES
					.newMessage("0503.0552", new String[] { connector.getId(), "listenerName", listenerName, "subscriberName", subscriberName, lookupName })
					.getMessage());
			detailedServiceException.setCode("Invalid Input");
			throw detailedServiceException;
		}
		NSName lookupRefNS = validateLookupService(lookupType.getRef());
		return lookupRefNS;
	}
}
