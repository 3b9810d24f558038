/*
 * Static helpers that walk a JAXB-bound connector model (services, connections, groups, listeners,
 * interactions, mappings, lookups) and pull out single elements or derived lists. Interactions sit
 * inside JAXBElement wrappers, so most walks unwrap them with getValue and cast to
 * InteractionType. Name lookups mostly use exact, case-sensitive equals, while the interaction
 * presence and signature checks ignore case. Most single-item finders return null when nothing
 * matches, and list builders return an empty list. Only getCurrentInteractionType loads a model
 * itself, through CloudStreamsProviderManager; every other method works on a model passed in.
 */
package com.zallador.cloudstreams.metadata.handler;

import com.zallador.cloudstreams.metadata.handler.model.CloudStreamsConnectorType;
import com.zallador.cloudstreams.metadata.handler.model.ConnectionType;
import com.zallador.cloudstreams.metadata.handler.model.GroupType;
import com.zallador.cloudstreams.metadata.handler.model.InteractionType;
import com.zallador.cloudstreams.metadata.handler.model.InteractionsType;
import com.zallador.cloudstreams.metadata.handler.model.ListenerType;
import com.zallador.cloudstreams.metadata.handler.model.LookupType;
import com.zallador.cloudstreams.metadata.handler.model.MapType;
import com.zallador.cloudstreams.metadata.handler.model.ParameterType;
import com.zallador.cloudstreams.metadata.handler.model.RESTResourceType;
import com.zallador.cloudstreams.metadata.handler.model.SOAPOperationType;
import com.zallador.cloudstreams.metadata.handler.model.SOAPSignature;
import com.zallador.cloudstreams.metadata.handler.model.ServiceType;
import com.zallador.cloudstreams.metadata.handler.model.SubscriberType;
import com.zallador.cloudstreams.metadata.handler.model.SubscribersType;
import com.zallador.cloudstreams.metadata.handler.model.ValueType;
import com.zallador.cloudstreams.metadata.handler.model.WrapperOperation;
import com.zallador.cloudstreams.metadata.model.CloudstreamsRelation;
import com.zallador.cloudstreams.plm.CloudStreamsProviderManager;
import com.zallador.cloudstreams.plm.exception.CloudStreamsConnectorException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.bind.JAXBElement;

public class CloudstreamModelAccessor {

	/**
	 * Returns the first service whose name equals serviceName exactly, or null if none matches.
	 */
	public static ServiceType getService(CloudStreamsConnectorType connector, String serviceName) {
		ServiceType requiredService = null;

		for (ServiceType service : connector.getServices()) {
			if (service.getName().equals(serviceName)) {
				requiredService = service;
				break;
			}
		}
		return requiredService;
	}

	/**
	 * Gathers the unwrapped interactions of every service with this name, in model order; services
	 * without an interactions element are skipped, so an unknown name gives an empty list.
	 */
	public static List<InteractionType> getServiceOperations(CloudStreamsConnectorType connector,
			String serviceName) {
		List<InteractionType> castedOperations = new ArrayList<InteractionType>();

		for (ServiceType service : connector.getServices()) {
			if (service.getName().equals(serviceName) && (service.getInteractions() != null)) {
				InteractionsType interactionsObj = (InteractionsType) service.getInteractions().getValue();
				for (JAXBElement<?> obj : interactionsObj.getInteraction()) {
					InteractionType operation = (InteractionType) obj.getValue();
					castedOperations.add(operation);
				}
			}
		}
		return castedOperations;
	}

	/**
	 * Null-safe; true only for two or more services, so a single service or a null list gives
	 * false.
	 */
	public static boolean hasMultipleServices(CloudStreamsConnectorType connector) {
		return ((connector.getServices() != null) && (connector.getServices().size() > 1));
	}
	
	public static boolean hasMultipleListeners(CloudStreamsConnectorType connector) {
		return ((connector.getListeners() != null) && (connector.getListeners().size() > 1));
	}

	public static List<String> getServiceNames(CloudStreamsConnectorType connector) {
		List<String> serviceNames = new ArrayList<String>();

		for (ServiceType service : connector.getServices()) {
			serviceNames.add(service.getName());
		}
		return serviceNames;
	}

	/**
	 * Adds the group names of every connection whose type matches, so two connections of the same
	 * type contribute both of their group lists, duplicates included.
	 */
	public static List<String> getGroupNames(CloudStreamsConnectorType connector, String connectionType) {
		List<String> groupNames = new ArrayList<String>();
		Iterator<GroupType> ite ;
		GroupType group = null ;
		
		for (ConnectionType conn : connector.getConnections()) {
			if (conn.getType().equals(connectionType)) {
				ite = conn.getGroups().iterator() ;
				while (ite.hasNext()) {
					group = ite.next();
					groupNames.add(group.getName()) ;
				}
				
			}
		}

		return groupNames;
	}

	public static List<String> getConnectionTypeNames(CloudStreamsConnectorType connector) {
		List<String> connectionTypeNames = new ArrayList<String>();

		for (ConnectionType conn : connector.getConnections()) {
			connectionTypeNames.add(conn.getType());
		}
		return connectionTypeNames;
	}

	/**
	 * Matches start and stop ignoring case, and any other sequence name leaves the result null;
	 * the loop does not break, so the last connection of the given type decides the result.
	 */
	@Deprecated
	public static WrapperOperation getConnectionSequenceOperations(CloudStreamsConnectorType connector, String connectionType,
			String sequenceName) {
		WrapperOperation operations = null;

		for (ConnectionType conn : connector.getConnections()) {
			if (conn.getType().equals(connectionType)) {
				if (sequenceName.equalsIgnoreCase("start")) {
					operations = conn.getStart();
				}else if (sequenceName.equalsIgnoreCase("stop")) {
					operations = conn.getStop();
				}
			}
		}
		return operations;
	}

	/**
	 * First connection whose type equals connectionType exactly, or null.
	 */
	public static ConnectionType getConnection(CloudStreamsConnectorType connector, String connectionType) {
		ConnectionType retConn = null;

		for (ConnectionType conn : connector.getConnections()) {
			if (conn.getType().equals(connectionType)) {
				retConn = conn;
				break;
			}
		}
		return retConn;
	}
	
	/**
	 * A null listener gives null; the loop has no break, so if several connections share the type,
	 * the last one is returned.
	 */
	public static ConnectionType getConnection(ListenerType listener, String connectionType) {
		
		ConnectionType retConn = null;
		if (listener != null) {
			for (ConnectionType connection : listener.getConnections())
			{
				if (connection.getType().equals(connectionType))
				{
					retConn = connection;
				}
			}
		}
			
		return retConn;
	}

	/**
	 * The break leaves only the group loop, so a later connection of the same type holding a group
	 * with that name replaces an earlier match.
	 */
	public static GroupType getGroup(CloudStreamsConnectorType connector, String connectionType,
			String groupName) {

		GroupType retGroup = null;
		for (ConnectionType conn : connector.getConnections()) {
			if (conn.getType().equals(connectionType)) {

				for (GroupType group : conn.getGroups()) {
					if (group.getName().equals(groupName)) {
						retGroup = group;
						break;
					}

				}
			}
		}
		return retGroup;
	}
		
	
	/**
	 * Compares the interaction type, not its name; returns the first match or null.
	 */
	public static InteractionType getOperationFromWrapperOperation(WrapperOperation operation,String operationType) {
		InteractionType castedOperation = null;

		for (JAXBElement<?> obj : operation.getInteraction()) {
			InteractionType retrvOperation = (InteractionType) obj.getValue();
			if (retrvOperation.getType().equals(operationType)) {
				castedOperation = retrvOperation;
				break;
			}
		}
		return castedOperation;
	}

	/**
	 * A null wrapper yields an immutable empty list, so callers must not add to the result in that
	 * case.
	 */
	public static List<InteractionType> getAllOperationsFromWrapperOperation(WrapperOperation operation) {
		if(operation == null) {
			return Collections.emptyList();
		}
		
		List<InteractionType> allOperations = new ArrayList<InteractionType>();

		for (JAXBElement<?> obj : operation.getInteraction()) {
			InteractionType retrvOperation = (InteractionType) obj.getValue();
			allOperations.add(retrvOperation);
		}
		return allOperations;
	}
	
	
	/**
	 * Matches on the source content only, ignoring the mapping context, and returns the target
	 * content of the first hit, or null.
	 */
	public static String getMapFieldValue(InteractionType operation, String sourceField) {
		String fieldValue = null;

		for (MapType map : operation.getMappings()) {
			ValueType sourceVal = map.getSource();
			String sourceContent = sourceVal.contentValue();
			if (sourceContent.equals(sourceField)) {
				fieldValue = map.getTarget().contentValue();
				break;
			}
		}
		return fieldValue;
	}
	
	/**
	 * The LinkedHashMap keeps mapping order; if two mappings in the context share a source, the
	 * later target overwrites the earlier one.
	 */
	public static Map<String, String> getInteractionMapping(InteractionType operation, String context) {
		Map<String, String> map = new LinkedHashMap<>();

		for (MapType mapType : operation.getMappings()) {
			if (mapType.getContext().equals(context)) {
				ValueType sourceVal = mapType.getSource();
				ValueType targetVal = mapType.getTarget();
				map.put(sourceVal.contentValue(), targetVal.contentValue());

			}
		}
		return map;
	}
	
	/**
	 * Only REST resources carry parameters, so any other interaction gives null; the loop does not
	 * break, so the last parameter with that name sets the style.
	 */
	public static String getParameterStyle(InteractionType operation, String parameterName) {
		String style = null;
		if (operation instanceof RESTResourceType) {
			List<ParameterType> parameters = ((RESTResourceType) operation).getParameters();
			for (ParameterType parameter : parameters) {
				if (parameter.getName().equals(parameterName)) {
					style = parameter.getStyle();
				}
			}
		}
		return style;
	}

	/**
	 * Same search as getParameterStyle but returns the first matching parameter object itself.
	 */
	public static ParameterType getParameterType(InteractionType operation, String parameterName){
		ParameterType matchingParameter = null;
		if (operation instanceof RESTResourceType) {
			List<ParameterType> parameters = ((RESTResourceType) operation).getParameters();
			for (ParameterType parameter : parameters) {
				if (parameter.getName().equals(parameterName)) {
					matchingParameter = parameter;
					break;
				}
			}
		}
		
		return matchingParameter;
		
	}
	
	/**
	 * Builds an ordered set: the service's global mappings filtered by connection type come first,
	 * then the named operation's local mappings for the given context. The LinkedHashSet drops
	 * entries that are equal to ones already added, and the method returns null only when the
	 * service has no interactions element.
	 */
	public static Set<MapType> getInteractionMappingMetadata(CloudStreamsConnectorType connectorType,
			String serviceName, String operationName, String context, String connectionType) {
		ServiceType serviceType = getService(connectorType, serviceName);
		if (serviceType.getInteractions() == null) {
			return null;
		}
		Set<MapType> allMappings = new LinkedHashSet<MapType>();
        RelationTypeFilter filter = RelationTypeFilter.createMapFilter(connectionType);
        Collection<CloudstreamsRelation> filterMappings = filter.filter(serviceType.getGlobalMappings());		
        for(CloudstreamsRelation cloudstreamsRelation:filterMappings) {
        	// The cast assumes the map filter passes only MapType relations.
        	allMappings.add((MapType) cloudstreamsRelation);
        }
		List<JAXBElement<? extends InteractionType>> soapOperationTypeList = ((InteractionsType) serviceType.getInteractions()
				.getValue()).getInteraction();
		for (JAXBElement<? extends InteractionType> soapOperationType : soapOperationTypeList) {
			if (soapOperationType.getValue().getName().equals(operationName)) {
				for (MapType mapType : soapOperationType.getValue().getMappings()) {
					if (mapType.getContext().equals(context)) {
						allMappings.add(mapType);
					}
				}
				// Stops at the first operation with the name, so later operations sharing it are
				// not merged.
				return allMappings;
			}
		}
		return allMappings;
	}
	
	/**
	 * Per-interaction variant: only local mappings whose context equals the argument, in their
	 * original order.
	 */
	public static Set<MapType> getInteractionMappingMetadata(InteractionType operation, String context) {

		Set<MapType> allMappings = new LinkedHashSet<MapType>();
		for (MapType mapType : operation.getMappings()) {
			if (mapType.getContext().equals(context)) {
				allMappings.add(mapType);

			}
		}
		return allMappings;
	}

	/**
	 * A null name gives false before the service is walked; names are compared ignoring case.
	 */
	public static boolean isInteractionPresent(CloudStreamsConnectorType connectorInstance, String serviceName, String interactionName) {
		if(interactionName == null){
			return false;
		}
		List<InteractionType> serviceOperations = getServiceOperations(connectorInstance, serviceName);
		for (InteractionType interactionType : serviceOperations) {
			
			if(interactionName.equalsIgnoreCase(interactionType.getName())){
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Returns a map with headers, body and faults arrays for the first SOAP operation matching the
	 * name, using the input signature for context IN and the output signature for OUT, both
	 * ignoring case. For example, interaction getQuote with context out fills the map from the
	 * output signature, while a context of INOUT leaves the signature null and the map empty. A
	 * non-SOAP interaction with the name is skipped and the search goes on.
	 */
	public static HashMap<String, String[]> getInteractionSignature(CloudStreamsConnectorType connectorInstance, String serviceName, String interactionName, String context) {
	
		List<InteractionType> serviceOperations = getServiceOperations(connectorInstance, serviceName);
		SOAPSignature signature = null;
		String[] headers = null;
		String[] body = null;
		String[] faults = null;
		HashMap<String, String[]> signatureInfo = new HashMap<String, String[]>();
		for (InteractionType interactionType : serviceOperations) {

			if (interactionName.equalsIgnoreCase(interactionType.getName())) {
				if (interactionType instanceof SOAPOperationType) {
					if (context.equalsIgnoreCase("IN")) {
						signature = ((SOAPOperationType) interactionType).getInputSignature();
					}

					else if (context.equalsIgnoreCase("OUT")) {
						signature = ((SOAPOperationType) interactionType).getOutputSignature();
					}
					if (null != signature) {
						headers = signature.getHeaders().toArray(new String[0]);
						// The body is a single string, so it is wrapped in a one-element array to
						// match the map's value type.
						body = new String[] {signature.getBody() };
						faults = signature.getFaults().toArray(new String[0]);
						signatureInfo.put("headers", headers);
						signatureInfo.put("body", body);
						signatureInfo.put("faults", faults);
					}
					break;
				}
			}
		}
		return (signatureInfo);
	}

	/**
	 * Loads the connector model from the provider manager and expects the named interaction to
	 * exist in that service, since the result is read with get on the Optional.
	 */
	public static InteractionType getCurrentInteractionType(String providerName, String connectorID, String serviceName, String interactionName)
			throws CloudStreamsConnectorException {
		CloudStreamsConnectorType cloudStreamsConnectorType = null;
		InteractionType interactionType = null;
		try {
			cloudStreamsConnectorType = CloudStreamsProviderManager.getInstance().getConnectorModel(providerName,
					connectorID);
			List<InteractionType> interactionTypes = CloudstreamModelAccessor
					.getServiceOperations(cloudStreamsConnectorType, serviceName);
			interactionType = interactionTypes.stream().filter(n -> n.getName().equals(interactionName)).findAny()
					.get();
			return interactionType;
		} catch (CloudStreamsConnectorException e) {
			throw e;
		}
	}
	
	public static List<String> getListenerNames(CloudStreamsConnectorType connector) {
		List<String> listenerList = new ArrayList<String>();

		for (ListenerType listener : connector.getListeners()) {
			listenerList.add(listener.getName());
		}
		return listenerList;
	}
	
	/**
	 * First listener whose name equals listenerName exactly, or null.
	 */
	public static ListenerType getListener(CloudStreamsConnectorType connector, String listenerName) {
		ListenerType listener = null;

		for (ListenerType connectorListener : connector.getListeners()) {
			if (connectorListener.getName().equals(listenerName)) {
				listener = connectorListener;
				break;
			}
		}
		return listener;
	}
	
	/**
	 * With an interaction name, looks in that interaction's lookups; with null, uses the lookups
	 * declared on the service's interactions element. The service and its interactions are
	 * expected to exist.
	 */
	public static LookupType getServiceLookup(CloudStreamsConnectorType connector, String serviceName,
			String interactionName, String lookupName) {
		ServiceType service = getService(connector, serviceName);
		List<LookupType> lookups = interactionName != null ? getServiceInteractionLookups(
				((InteractionsType) service.getInteractions().getValue()).getInteraction(), interactionName)
				: ((InteractionsType) service.getInteractions().getValue()).getLookups();
		
		return getLookup(lookupName, lookups);
	}
	
	/**
	 * Takes the first interaction with the exact name and returns its lookups.
	 */
	private static List<LookupType> getServiceInteractionLookups(
			List<JAXBElement<? extends InteractionType>> interactions, String interactionName) {

		JAXBElement<? extends InteractionType> interactionType = interactions.stream()
				.filter(i -> i.getValue().getName().equals(interactionName)).findFirst().orElse(null);

		return interactionType.getValue().getLookups();
	}
	
	/**
	 * Exact-name match; returns null when no lookup has that name.
	 */
	private static LookupType getLookup(String lookupName, List<LookupType> lookups) {
		return lookups.stream().filter(l -> l.getName().equals(lookupName)).findAny().orElse(null);
	}

	/**
	 * Mirrors getServiceLookup for listeners: a subscriber name selects that subscriber's lookups,
	 * null selects the lookups on the subscribers element.
	 */
	public static LookupType getListenerLookup(CloudStreamsConnectorType connector, String listenerName,
			String subscriberName, String lookupName) {
		
		ListenerType listener = getListener(connector, listenerName);
		List<LookupType> lookups = subscriberName != null ? getListenerSubscriberLookups(listener.getSubscribers(), subscriberName)
				: listener.getSubscribers().getLookups();

		return getLookup(lookupName, lookups);

	}
	
	/**
	 * The subscriber with this name is expected to exist among the listener's subscribers.
	 */
	private static List<LookupType> getListenerSubscriberLookups(SubscribersType subscribers, String subscriberName) {
		SubscriberType subscriber = subscribers.getSubscriber().stream()
				.filter(s -> s.getName().equals(subscriberName)).findAny().orElse(null);

		return subscriber.getLookups();
	}

}
