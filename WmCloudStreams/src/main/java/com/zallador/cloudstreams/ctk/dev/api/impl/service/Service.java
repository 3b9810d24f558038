/*
 * Manages one service entry in a connector's metadata model and the server namespace folders that
 * go with it. create builds a REST or SOAP service definition from ServiceData, adds it to the
 * model and saves, then makes sure the namespace folders exist in the provider's package. update
 * rebuilds the definition while reusing the stored interactions. delete removes the entry and then
 * prunes folders that no service of any connector still uses. The "deleteNodes" and
 * "retainNamespace" preferences, read once in the constructor, decide whether that pruning happens
 * and where it stops. Model access goes through the inherited modelReader, and providerName,
 * connectorID and project are inherited fields.
 */
package com.zallador.cloudstreams.ctk.dev.api.impl.service;

import com.zallador.cloudstreams.ctk.dev.api.AbstractResource;
import com.zallador.cloudstreams.ctk.dev.api.ResourceData;
import com.zallador.cloudstreams.ctk.dev.api.ResourceException;
import com.zallador.cloudstreams.ctk.dev.api.ResourceResolver;
import com.zallador.cloudstreams.ctk.dev.api.impl.ResourceType;
import com.zallador.cloudstreams.ctk.dev.api.impl.connector.ConnectorData;
import com.zallador.cloudstreams.ctk.dev.api.impl.connector.ConnectorFilter;
import com.zallador.cloudstreams.ctk.dev.api.impl.connector.ConnectorResolver;
import com.zallador.cloudstreams.ctk.dev.api.impl.provider.ProviderResolver;
import com.zallador.cloudstreams.ctk.dev.api.impl.util.ResourceUtil;
import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.zallador.cloudstreams.metadata.MetadataHandlerException;
import com.zallador.cloudstreams.metadata.handler.model.DocumentModelType;
import com.zallador.cloudstreams.metadata.handler.model.InteractionsType;
import com.zallador.cloudstreams.metadata.handler.model.MapType;
import com.zallador.cloudstreams.metadata.handler.model.ObjectFactory;
import com.zallador.cloudstreams.metadata.handler.model.PropertyType;
import com.zallador.cloudstreams.metadata.handler.model.RESTResourcesType;
import com.zallador.cloudstreams.metadata.handler.model.RESTServiceType;
import com.zallador.cloudstreams.metadata.handler.model.SOAPOperationsType;
import com.zallador.cloudstreams.metadata.handler.model.SOAPServiceType;
import com.zallador.cloudstreams.metadata.handler.model.ServiceType;
import com.zallador.cloudstreams.proxy.ISServiceProxy;
import com.zallador.util.IDataMap;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.xml.bind.JAXBElement;

public class Service extends AbstractResource {
	
	/**
	 * When false, delete removes only the model entry and leaves every namespace folder in place.
	 * Set from the "deleteNodes" preference.
	 */
	private boolean deleteNs = true;
	
	/**
	 * Text from the "retainNamespace" preference. A folder whose full name occurs anywhere in it
	 * as a substring stops the upward pruning. It stays null unless "deleteNodes" is "yes".
	 */
	private String nsToRetain;

	/**
	 * Service name used for every model lookup. update swaps it briefly to test whether a new name
	 * is already taken.
	 */
	private String name;

	/**
	 * Instantiates a new service.
	 *
	 * @param resourceResolver the resource resolver
	 * @throws ResourceException the resource exception
	 */
	public Service(ResourceResolver resourceResolver) throws ResourceException {
		super(resourceResolver);
		this.name = resourceResolver.getId();
		// Preferences are read once here, so later preference changes do not affect this instance.
		setPreferences(resourceResolver);
	}

	@Override
	public String getId() {
		return this.name;
	}

	/**
	 * Changes only the name used for lookups and leaves the stored model untouched.
	 */
	protected void initialize(String name) {
		this.name = name;
	}

	public ResourceType getType() {
		return ResourceType.SERVICE;
	}

	/**
	 * The entry is added and saved before its folders are made, so a folder failure still leaves
	 * the new entry saved. Every failure is logged and rethrown as an internal-error
	 * ResourceException.
	 */
	public void create(ResourceData resourceData) throws ResourceException {
		try {
			ICloudStreamsLogger.ctkLogger.debug("0550.0075", new Object[]{resourceData.getName()});
			ServiceType serviceType = createServiceType(resourceData);
			modelReader.addService(serviceType);
			modelReader.save();
			createServiceNamespace(serviceType);
			ICloudStreamsLogger.ctkLogger.debug("0550.0076", new Object[]{resourceData.getName()});
		} catch (ServiceException | MetadataHandlerException | IOException e) {
			ICloudStreamsLogger.ctkLogger.error("0550.0025", resourceData.getName(), e);
			throw ResourceException.createResourceInternalErrorException(getType(), getId(), "create");
		}
	}

	public void delete() throws ResourceException {
		try {
			ICloudStreamsLogger.ctkLogger.debug("0550.0077", new Object[]{name});
			ConnectorResolver connectorResolver = new ConnectorResolver(providerName, connectorID, project);
			ServiceFilter serviceFilter = new ServiceFilter(connectorResolver);
			// The matching ServiceData is found before removal because its document model holds
			// the namespace name that deleteNamespace needs. After removeService that name can no
			// longer be looked up.
			List<ResourceData> serviceList = serviceFilter.list();
			ServiceData serviceData = null;
			for(ResourceData data :  serviceList) {
				if(data.getName().equals(name)) {
					serviceData = (ServiceData)data;
					break;
				}
			}
			// The entry is removed and saved before folder cleanup. The cleanup lists services
			// across all connectors again, and any service it still finds keeps its folders.
			modelReader.removeService(name);
			modelReader.save();
			if (deleteNs) {
				deleteNamespace(serviceData);
			}
			ICloudStreamsLogger.ctkLogger.debug("0550.0078", new Object[]{name});
		} catch(ResourceException e) {
			// ResourceExceptions pass through unchanged, and only other failures become an
			// internal-error exception.
			throw e;
		} catch( Exception e) {
			ICloudStreamsLogger.ctkLogger.error("0550.0026", name, e);
			throw ResourceException.createResourceInternalErrorException(getType(), getId(), "delete");
		}
	}

	public ResourceData retrieve() throws ResourceException {
		try {
			ICloudStreamsLogger.ctkLogger.debug("0550.0079", new Object[]{name});
			ServiceType service = modelReader.getServiceByName(name);
			// The lookup result is wrapped as is. exists() treats a null lookup result as a
			// missing service.
			return new ServiceData(service);
		} catch (MetadataHandlerException | IOException e) {
			ICloudStreamsLogger.ctkLogger.error("0550.0027", name, e);
			throw ResourceException.createResourceInternalErrorException(getType(), getId(), "retrieve");
		}
	}

	public void update(ResourceData resourceData) throws ResourceException {
		ICloudStreamsLogger.ctkLogger.debug("0550.0080", new Object[]{resourceData.getName()});
		String resourceDataName = resourceData.getName();
		
		// For a rename, the new name is set temporarily so exists() checks it. If the name is
		// taken, the exception reports the new name. Otherwise the old name is restored so the
		// stored entry is found and replaced. For example, renaming "orders" to "orders2" while
		// "orders2" exists throws already-exists for "orders2".
		if (!resourceDataName.equals(name)) {
			String oldServiceName = name;
			initialize(resourceDataName);
			if (exists()) {
				throw ResourceException.createResourceAlreadyExistsException(getType(), getId());
			} else {
				initialize(oldServiceName);
			}
		}
	
		try {
			// The stored interactions and namespace name are read first. The rebuilt definition
			// reuses those interactions, and the old nsName helps decide whether naming defaults
			// may be derived.
			ServiceType existingService = modelReader.getServiceByName(name);
			JAXBElement<? extends InteractionsType> interactions = existingService.getInteractions();
			DocumentModelType existingDocModel = existingService.getDocumentModel();
			String existingNsName = existingDocModel.getNsName();
			// Remove-then-add replaces the entry under its possibly new name. Nothing is written
			// until save.
			modelReader.removeService(name);
			modelReader.addService(updateServiceType(resourceData, interactions, existingNsName));
			modelReader.save();
			ICloudStreamsLogger.ctkLogger.debug("0550.0081", new Object[]{resourceData.getName()});
		} catch (IOException | MetadataHandlerException e) {
			ICloudStreamsLogger.ctkLogger.error("0550.0028", name, e);
			throw ResourceException.createResourceInternalErrorException(getType(), getId(), "update");
		}
	}


	public boolean exists() throws ResourceException {
		try {
			ICloudStreamsLogger.ctkLogger.debug("0550.0082", new Object[]{name});
			// Returns true when the lookup finds an entry. Read failures become a load-error
			// exception rather than false.
			return modelReader.getServiceByName(name) != null;
		} catch(MetadataHandlerException|IOException e) {
			ICloudStreamsLogger.ctkLogger.error("0550.0029", name, e);
			throw ResourceException.createResourceLoadErrorException(getType(), getId());
		}
	}

	/**
	 * Creates the service type.
	 *
	 * @param resourceData the resource data
	 * @return the service type
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	private ServiceType createServiceType(ResourceData resourceData) throws IOException {
		// The connector type picks the definition kind. Exactly "REST" yields a REST service, and
		// any other value, null included, yields SOAP.
		String connectorType = modelReader.getConnectorInfo().getConnectorType();
		ServiceData serviceData = (ServiceData)resourceData;
		String wsdlLocation = serviceData.getWsdlLocation();
		String schemaLocation = serviceData.getSchemaLocation();
		ServiceType serviceType = null;
		Object serviceObj;

		if ("REST".equals(connectorType)) {
			RESTServiceType serviceTypeREST = new RESTServiceType();
			String endpoint = serviceData.getEndpoint();
			if (endpoint == null || endpoint.isEmpty()) {
				// A missing or empty endpoint becomes the "${cn.providerUrl}" placeholder text.
				endpoint = "${cn.providerUrl}";
			}
			serviceTypeREST.setEndpoint(endpoint);
			if (schemaLocation != null && !schemaLocation.isEmpty()) {
				serviceTypeREST.setSchemaLocation(schemaLocation);
			}
			serviceObj = serviceTypeREST;
		} else {
			SOAPServiceType serviceTypeSOAP = new SOAPServiceType();
			// SOAP takes the WSDL location as given, even when null. The schema location is used
			// only for REST.
			serviceTypeSOAP.setWsdlLocation(wsdlLocation);
			serviceObj = serviceTypeSOAP;
		}
		
		((ServiceType)serviceObj).setName(serviceData.getName());
		String displayName = serviceData.getDisplayName();
		
		if (displayName != null && !displayName.isEmpty()) {
			((ServiceType)serviceObj).setDisplayName(displayName);
		}

		String description = serviceData.getDescription();
		if (description != null && !description.isEmpty()) {
			((ServiceType)serviceObj).setDescription(description);
		}
		
		List<PropertyType> properties = serviceData.getProperties();
		if (properties != null && !properties.isEmpty()) {
			((ServiceType)serviceObj).setProperties(properties);
		}

		DocumentModelType documentModel = serviceData.getDocumentModel();
		// Without a document model, a default one is built from the connector key and stored back
		// into serviceData.
		if (documentModel == null) {
			documentModel = serviceData.createDefaultDocumentModel(modelReader.getConnectorInfo().getKey());
			serviceData.setDocumentModel(documentModel);
		} else {
				// A supplied model always gets package name ".". A non-empty nsName gets
				// ".doctypes" appended, so "acme.orders" becomes "acme.orders.doctypes". An empty
				// one becomes connector key + "." + service name + ".doctypes".
				documentModel.setPackageName(".");
                if(documentModel.getNsName() != null && !documentModel.getNsName().isEmpty()){
                    documentModel.setNsName(documentModel.getNsName()+".doctypes");
                }
                else
				  documentModel.setNsName(modelReader.getConnectorInfo().getKey() + "."+ serviceData.getName() + ".doctypes");
		}
		
		List<MapType> mappings = serviceData.getMappings();
		// Mappings are attached only when non-empty. A fresh definition has no interactions, so
		// REST gets a new resources element and SOAP a new operations element to hold them.
		if (mappings != null && mappings.size() > 0) {
			JAXBElement<? extends InteractionsType> interactions = ((ServiceType)serviceObj).getInteractions();
			if (interactions != null) {
				interactions.getValue().setMappings(mappings);
			}else {
				ObjectFactory factory = new ObjectFactory(); 
				if ("REST".equals(connectorType)) {
					InteractionsType createdResourcesType = factory.createRESTResourcesType();
					createdResourcesType.setMappings(mappings);
					((ServiceType)serviceObj).setInteractions(factory.createResources((RESTResourcesType)createdResourcesType));
				} else {
					InteractionsType createdResourcesType = factory.createSOAPOperationsType();
					createdResourcesType.setMappings(mappings);
					((ServiceType)serviceObj).setInteractions(factory.createOperations((SOAPOperationsType)createdResourcesType));
				}
			}
		}

		((ServiceType)serviceObj).setDocumentModel(documentModel);
		return (ServiceType)serviceObj;
	}
	
	/**
	 * Update service type.
	 *
	 * @param resourceData the resource data
	 * @param interactions the interactions
	 * @param existingNsName the existing nameSpace name
	 * @return the service type
	 * @throws IOException Signals that an I/O exception has occurred.
	 * @throws ResourceException the resource exception
	 * @throws MetadataHandlerException the metadata handler exception
	 */
	private ServiceType updateServiceType(ResourceData resourceData, JAXBElement<? extends InteractionsType> interactions, String existingNsName) throws IOException, ResourceException, MetadataHandlerException {
		String connectorType = modelReader.getConnectorInfo().getConnectorType();
		ServiceData serviceData = (ServiceData) resourceData;
		String wsdlLocation = serviceData.getWsdlLocation();
		String schemaLocation = serviceData.getSchemaLocation();
		ServiceType serviceType = null;
		Object serviceObj;
		
		if ("REST".equals(connectorType)) {
			RESTServiceType serviceTypeREST = new RESTServiceType();
			String endpoint = serviceData.getEndpoint();
			if (endpoint == null || endpoint.isEmpty()) {
				endpoint = "${cn.providerUrl}";
			}
			serviceTypeREST.setEndpoint(endpoint);
			if (schemaLocation != null && !schemaLocation.isEmpty())
				serviceTypeREST.setSchemaLocation(schemaLocation);
			serviceObj = serviceTypeREST;
		} else {
			SOAPServiceType serviceTypeSOAP = new SOAPServiceType();
			serviceTypeSOAP.setWsdlLocation(wsdlLocation);
			serviceObj = serviceTypeSOAP;
		}
		((ServiceType)serviceObj).setName(serviceData.getName());
		String displayName = serviceData.getDisplayName();
		if (displayName != null && !displayName.isEmpty()) {
			((ServiceType)serviceObj).setDisplayName(displayName);
		}
		String description = serviceData.getDescription();
		if (description != null && !description.isEmpty()) {
			((ServiceType)serviceObj).setDescription(description);
		}
		
		List<PropertyType> properties = serviceData.getProperties();
		if (properties != null && !properties.isEmpty()) {
			((ServiceType)serviceObj).setProperties(properties);
		}
	
		DocumentModelType documentModel = serviceData.getDocumentModel();
		// The result, computed from the connector key, the current name and the stored nsName,
		// decides whether a missing document model or nsName may be filled with defaults or must
		// be reported as missing input.
		boolean isNsConvention = ResourceUtil.isNsConvention(modelReader.getConnectorInfo().getKey(), name, existingNsName);
		if (documentModel == null) {
			if (isNsConvention) {
				documentModel = serviceData.createDefaultDocumentModel(modelReader.getConnectorInfo().getKey());
				// Default models for SOAP connectors are marked to use the inline model, which
				// create does not do.
				if ("SOAP".equals(connectorType))
					documentModel.setUseInlineModel(true);
				serviceData.setDocumentModel(documentModel);
			} else {
				throw ResourceException.createMissingRequiredInputException(ResourceType.SERVICE, "documentModel");
			}
		} else {
			String packageName = documentModel.getPackageName();
			String nsName = documentModel.getNsName();

			// Unlike create, an existing package name is kept and only an empty one becomes ".".
			if (packageName == null || packageName.isEmpty()) {
				documentModel.setPackageName(".");
			}
			if (nsName != null && !nsName.isEmpty()) {
				documentModel.setNsName(documentModel.getNsName() + ".doctypes");
			} else {
				if (isNsConvention) {
					documentModel.setNsName(modelReader.getConnectorInfo().getKey() + "."+ serviceData.getName() + ".doctypes");
				} else {
					throw ResourceException.createMissingRequiredInputException(ResourceType.SERVICE, "nsName");
				}
			}
		}

		List<MapType> mappings = serviceData.getMappings();
		// Mappings are always written, so null or empty input mappings replace the stored ones.
		// Stored interactions are reused, and only when there are none is a new REST or SOAP
		// element built.
		if (interactions != null) {
			interactions.getValue().setMappings(mappings);
		} else {
			ObjectFactory factory = new ObjectFactory(); 
			if ("REST".equals(connectorType)) {
				InteractionsType createdResourcesType = factory.createRESTResourcesType();
				createdResourcesType.setMappings(mappings);
				interactions = factory.createResources((RESTResourcesType)createdResourcesType);
				((ServiceType)serviceObj).setInteractions(factory.createResources((RESTResourcesType)createdResourcesType));
			} else {
				InteractionsType createdResourcesType = factory.createSOAPOperationsType();
				createdResourcesType.setMappings(mappings);
				interactions = factory.createOperations((SOAPOperationsType)createdResourcesType);
			}
		}
		((ServiceType)serviceObj).setInteractions(interactions);
		((ServiceType)serviceObj).setDocumentModel(documentModel);
		return (ServiceType)serviceObj;
	}

	/**
	 * Creates the service node.
	 *
	 * @param serviceType the service type
	 */
	private void createServiceNamespace(ServiceType serviceType) throws ServiceException {
		try {
			// For example, nsName "acme.orders.doctypes" loses its last segment to give
			// "acme.orders". The loop ensures folders "acme" and "acme.orders" exist in the
			// provider package, and then "acme.orders.doctypes" and "acme.orders.services" are
			// ensured. Each folder is created only when folderExistsInPackage reports it missing.
			String nsName = serviceType.getDocumentModel().getNsName();
			// An nsName with no dot makes substring throw, and that failure is wrapped below.
			nsName = nsName.substring(0, nsName.lastIndexOf("."));
			String[] folderSplit = nsName.split(Pattern.quote("."));
			StringBuffer parentNs = new StringBuffer();
			for (String folder : folderSplit) {
				parentNs.append(folder);
				IDataMap nodeDataMap = new IDataMap();
				nodeDataMap.put("node_nsName", parentNs.toString());
				nodeDataMap.put("node_pkg", providerName);
				nodeDataMap.put("node_type", "interface");
				if(!ISServiceProxy.folderExistsInPackage(parentNs.toString(),providerName)) {
					ISServiceProxy.createNode(nodeDataMap.getIData());
				}				
				// After the loop, parentNs ends with a dot, so the two leaf folder names are appended
				// directly.
				parentNs.append(".");
			}
			IDataMap nodeDataMap = new IDataMap();
			StringBuffer docNs = new StringBuffer(parentNs);
			docNs.append("doctypes");
			nodeDataMap.put("node_nsName", docNs.toString());
			nodeDataMap.put("node_pkg", providerName);
			nodeDataMap.put("node_type", "interface");
			if(!ISServiceProxy.folderExistsInPackage(docNs.toString(),providerName)) {
				ISServiceProxy.createNode(nodeDataMap.getIData());
			}	
			nodeDataMap = new IDataMap();
			StringBuffer svcNs = new StringBuffer(parentNs);
			svcNs.append("services");		
			nodeDataMap.put("node_nsName", svcNs.toString());
			nodeDataMap.put("node_pkg", providerName);
			nodeDataMap.put("node_type", "interface");
			if(!ISServiceProxy.folderExistsInPackage(svcNs.toString(),providerName)) {
				ISServiceProxy.createNode(nodeDataMap.getIData());
			}	
		} catch (Exception e) {
			// Every failure is wrapped in ServiceException, which create catches and reports as
			// one internal error.
			throw new ServiceException(e);
		}
	}
	
	/**
	 * Delete namespace.
	 *
	 * @param serviceData the service data
	 * @throws Exception the exception
	 */
	private void deleteNamespace(ServiceData serviceData) throws Exception{
		// The stripping matches create: "acme.orders.doctypes" gives "acme.orders". Its "doctypes"
		// and "services" subfolders are deleted outright, before any usage check.
		String nsName = serviceData.getDocumentModel().getNsName();
		nsName =  nsName.substring(0, nsName.lastIndexOf("."));
		deleteNode(nsName+".doctypes", providerName);
		deleteNode(nsName+".services", providerName);
		//To retrieve the services registered with other connectors.
		Map<String, ResourceData> serviceMap = new HashMap<>();
		// Services of every connector of this provider are gathered, keyed by their document
		// nsName, so folders still used by other connectors survive. Duplicate nsNames overwrite
		// each other in the map without changing the checks.
		ProviderResolver providerResolver = new ProviderResolver(providerName);
		ConnectorFilter connectorFilter = new ConnectorFilter(providerResolver);
		List<ResourceData> connectorList = connectorFilter.list();
		for( ResourceData resourceData: connectorList) {
			ConnectorData cData = (ConnectorData)resourceData;
			ConnectorResolver connectorResolver = new ConnectorResolver(providerName, cData.getId(), project);
			ServiceFilter serviceFilter = new ServiceFilter(connectorResolver);
			List<ResourceData> serviceList = serviceFilter.list();
			for(ResourceData data :  serviceList) {
				serviceMap.put(((ServiceData)data).getDocumentModel().getNsName(), data);
			}
		}	
		// Pruning starts at the service's own folder and walks toward the root.
		recursiveNsDelete(nsName, serviceMap);
	}	

	/**
	 * Recursive ns delete.
	 *
	 * @param folderName the folder name
	 * @param serviceMap the service map
	 * @throws Exception the exception
	 */
	private void recursiveNsDelete(String folderName, Map<String, ResourceData> serviceMap) throws Exception {
		// The walk stops past the top segment (null) or at a folder equal to some service's
		// nsName. A folder found in nsToRetain also ends it, keeping that folder and its
		// ancestors. For example, with nsToRetain "acme", "acme.orders" may be deleted but "acme"
		// stops the walk. An empty nsToRetain retains nothing.
		if (folderName == null || serviceMap.get(folderName) != null) {
			return;
		} 
		else if (nsToRetain == null || !nsToRetain.contains(folderName)) {
			if(isDelete(serviceMap, folderName)) {
				deleteNode(folderName, providerName);
			}			
			// The walk moves to the parent even when this folder was kept, so "acme.orders" leads
			// to "acme" and then to null.
			recursiveNsDelete(getNextNode(folderName), serviceMap);
		}
	}

	/**
	 * Delete node.
	 *
	 * @param folderName the folder name
	 * @param packageName the package name
	 * @throws Exception the exception
	 */
	private void deleteNode(String folderName, String packageName) throws Exception {		
		// Missing folders are skipped. Existing ones are removed from the given package through
		// the server's wm.server.ns deleteNode service.
		if (ISServiceProxy.folderExistsInPackage(folderName,packageName)) {
			IData in = IDataFactory.create();
			IDataUtil.put(in.getCursor(), "node_nsName", folderName);
			IDataUtil.put(in.getCursor(), "node_pkg", packageName);
			com.wm.app.b2b.server.Service.doInvoke("wm.server.ns", "deleteNode", in);
		}
	}

	/**
	 * Checks if is delete.
	 *
	 * @param serviceMap the service map
	 * @param folderName the folder name
	 * @return true, if is delete
	 * @throws Exception the exception
	 */
	private boolean isDelete(Map<String, ResourceData> serviceMap, String folderName) throws Exception {
		// This is a prefix test on whole name segments. "a.b" matches "a.b.doctypes" but not
		// "a.bc.doctypes".
		boolean isDelete = true;
		for (String id : serviceMap.keySet()) {
			if ((id.equals(folderName) || id.startsWith(folderName + ".")) && serviceMap.get(id) != null) {
				isDelete = false;
				break;
			}
		}	
		// A folder whose name equals the connector ID, ignoring case, is also kept whenever the
		// server returns any node list for it, even an empty one.
		if(folderName.equalsIgnoreCase(connectorID)) {
			List<IData> nodeList = ISServiceProxy.getNodeList(connectorID,providerName);
			if (nodeList != null) {
				isDelete = false;
			}
		}
		return isDelete;
	}

	/**
	 * Gets the next node.
	 *
	 * @param folderName the folder name
	 * @return the next node
	 */
	private String getNextNode(String folderName) {
		// Returns the parent folder, so "acme.orders" gives "acme". A single segment has no parent
		// and gives null, which ends recursiveNsDelete.
		if (folderName.indexOf(".") != -1) {
			return folderName.substring(0, folderName.lastIndexOf("."));
		}

		return null;
	}
	
	/**
	 * Sets the preferences.
	 *
	 * @param resourceResolver the resource resolver
	 */
	private void setPreferences(ResourceResolver resourceResolver) {
		// "deleteNodes" defaults to "yes". "no" in any case turns off folder deletion, and "yes"
		// loads "retainNamespace" with "" as its default. Any other value keeps deletion on and
		// leaves nsToRetain null.
		Object value = resourceResolver.getPreference("deleteNodes", "yes");
		if ("no".equalsIgnoreCase(value.toString())) {
			deleteNs = false;
		} else if("yes".equalsIgnoreCase(value.toString())) {
			nsToRetain = (String)resourceResolver.getPreference("retainNamespace", "");
		}		
	}
}
