/*
 * Builds the metadata for a REST connector. Each REST service in the connector model gets its own
 * document-type info, keyed by service name, and a service configuration. Document types are then
 * generated from that service's XSD schema. initialize wraps every service in lifecycle
 * preLoad/postLoad calls and resolves relative schema locations against the connector directory.
 * generateDocumentTypes creates and hides the doctype package when it is absent, prepares folders,
 * collects the top-level elements of the parsed schemas as roots, and asks the proxy to generate
 * the types. isConfigured is true only when each service either has no schema or already has its
 * document type.
 */
package com.zallador.cloudstreams.metadata.handler.rest;

import com.zallador.cloudstreams.lifecycle.api.LifecycleManager;
import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.zallador.cloudstreams.metadata.MetadataHandlerException;
import com.zallador.cloudstreams.metadata.handler.AbstractConnectorResourceType;
import com.zallador.cloudstreams.metadata.handler.DocumentTypeInfo;
import com.zallador.cloudstreams.metadata.handler.model.CloudStreamsConnectorType;
import com.zallador.cloudstreams.metadata.handler.model.DocumentModelType;
import com.zallador.cloudstreams.metadata.handler.model.RESTServiceType;
import com.zallador.cloudstreams.metadata.handler.model.ServiceType;
import com.zallador.cloudstreams.plm.provider.ConnectorInfo;
import com.zallador.cloudstreams.proxy.ISServiceProxy;
import com.wm.app.b2b.server.PackageManager;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;
import com.wm.lang.ns.NSSchema;
import com.wm.util.QName;

import java.io.File;
import java.net.URI;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;

public class RESTConnectorImpl extends AbstractConnectorResourceType {

	RESTConnectorImpl(ConnectorInfo connectorInfo, CloudStreamsConnectorType connectorModel)
			throws MetadataHandlerException {
		super(connectorInfo, connectorModel);
	}

	@Override
	public void initialize() throws MetadataHandlerException {
		validateConnectionType();
		initConfiguration(new RESTConnectorConfiguration());
		// The map is rebuilt on each initialize call. LinkedHashMap keeps the model's service
		// order, which isConfigured later walks; a repeated service name replaces the earlier
		// entry.
		documentTypeInfoMap = new LinkedHashMap<String, DocumentTypeInfo>();
		Iterator<ServiceType> services = connectorModel.getServices().iterator();
		while(services.hasNext()) {
			ServiceType service = services.next();
			// The lifecycle hooks bracket every service, including non-REST ones, which get
			// preLoad and postLoad and nothing else.
			LifecycleManager handler = LifecycleManager.getInstance(service, connectorInfo.getProviderPackage());
			handler.preLoad();
			if(service instanceof RESTServiceType) {
				RESTServiceType restService = (RESTServiceType) service;
				String serviceName = restService.getName();
				DocumentModelType modelType = restService.getDocumentModel();
				// A REST service without a document model aborts the whole initialize, so
				// initialized stays false.
				if (modelType == null) {
					String msg = ICloudStreamsLogger.CONNECTOR_LOG_RES
							.newMessage("0501.0012", new Object[] { serviceName, connectorInfo.getKey() }).getMessage();
					throw new MetadataHandlerException(msg);
				}
				URI uri = null;
				// A null schema location leaves uri null, which marks the service as schema-less:
				// no types are generated and isConfigured counts it as configured.
				if (restService.getSchemaLocation() != null) {
					uri = URI.create(restService.getSchemaLocation());
					if (uri.isOpaque()) {
						throw new MetadataHandlerException("Invalid URI: " + uri);
					}
					// A relative location such as "schemas/svc.xsd" becomes a file URI under the
					// connector path; absolute URIs are kept as given.
					if (!uri.isAbsolute()) {
						File xsdFile = new File(connectorInfo.getConnectorPath(), restService.getSchemaLocation());
						uri = xsdFile.toURI();
					}

				}
				RESTDocumentTypeInfo documentTypeInfo = new RESTDocumentTypeInfo(serviceName, modelType, uri, connectorInfo.getProviderPackage());
				documentTypeInfoMap.put(serviceName, documentTypeInfo);

				// The doctype package and namespace are registered on the connector info before
				// the types are generated into them.
				connectorInfo.addDoctypePackage(documentTypeInfo.getDoctypesPackage(), documentTypeInfo.getDoctypesNamespace());
				RESTServiceConfiguration svcConfiguration = new RESTServiceConfiguration(service.getName());
				svcConfiguration.bind(service);
				configurationManager.addServiceConfiguration(svcConfiguration);
				// Generation runs inside the loop, so an exception for one service stops all later
				// services and skips postLoad for this one.
				generateDocumentTypes(documentTypeInfo, false); 
			}
			handler.postLoad();
		}
		// Set only after every service has loaded without an exception.
		initialized = true;
	}
	
	@Override
	protected final void generateDocumentTypes(DocumentTypeInfo docTypeInfo) throws Exception {
		// The cast relies on the map holding only RESTDocumentTypeInfo entries, as initialize
		// builds it.
		RESTDocumentTypeInfo restDocTypeInfo = (RESTDocumentTypeInfo) docTypeInfo;
		if(!restDocTypeInfo.containsSchemaFile()) {
			return;
		}
		String docTypePackage = restDocTypeInfo.getDoctypesPackage();
		String docTypeNS = restDocTypeInfo.getDoctypesNamespace();
		// The package is created, activated and hidden only when it does not already exist; an
		// existing package is reused as is.
		if (!restDocTypeInfo.packageExists()) {
			ISServiceProxy.packageCreate(docTypePackage);
			ISServiceProxy.packageActivate(docTypePackage);
			PackageManager.hidePackage(docTypePackage, true);
		}
		if (!initDocTypeFolders(docTypeNS, docTypePackage)) {
			String msg = ICloudStreamsLogger.CONNECTOR_LOG_RES.newMessage("0501.0013",
					new Object[] { restDocTypeInfo.getServiceName(), docTypePackage, docTypeNS }).getMessage();
			throw new Exception(msg);
		}
		String url = restDocTypeInfo.uriPath.toString();
		ICloudStreamsLogger.connectorLogger.debug("0501.0115", new Object[] { url, docTypePackage, docTypeNS });
		IData[] xsdSource = ISServiceProxy.createXSDSourceArray(url);
		IData[] rootElementList = prepareRootElementList(url);
		// For a service named "orders" the record name is "_all_orders".
		String recordName = "_all_" + restDocTypeInfo.getServiceName();
		IData response = ISServiceProxy.generateDocumentTypesFromXSD(recordName, docTypePackage, docTypeNS, rootElementList, xsdSource,
				schemaDomainName(restDocTypeInfo.getServiceName()));
		String isSuccessful = ValuesEmulator.getString(response, RestConstants.SVC_PARAM_IS_SUCCESSFUL);
		// The flag is compared as a string, ignoring case; null or any value other than "true"
		// counts as failure.
		if (!"true".equalsIgnoreCase(isSuccessful)) {
			String msg = ICloudStreamsLogger.CONNECTOR_LOG_RES.newMessage("0501.0013",
					new Object[] { restDocTypeInfo.getServiceName(), docTypePackage, docTypeNS }).getMessage();
			throw new MetadataHandlerException(msg);
		}
	}

	private IData[] prepareRootElementList(String url) throws Exception {
		IData out = NSSchema.createFromXSD2(Namespace.current(), url, null, true);
		NSSchema[] nsSchemas = (NSSchema[]) ValuesEmulator.get(out, RestConstants.SVC_PARAM_SCHEMAS);
		// A null or empty schema array means the URL yielded no usable schema, so message
		// 0501.0251 is raised instead of returning an empty list.
		if (nsSchemas != null && nsSchemas.length != 0) {
			List<IData> rootElementList = new LinkedList<IData>();
			NSSchema nsSchema = null;
			for (int i = 0; i < nsSchemas.length; i++) {
				nsSchema = nsSchemas[i];
				QName[] qNameArray = nsSchema.getQNamesOfElements();
				// Every global element of every schema becomes a root entry, in order. For
				// example, two schemas with 2 and 3 elements yield 5 entries.
				for (int j = 0; j < qNameArray.length; j++) {
					IData rootElement = IDataFactory.create();
					ValuesEmulator.put(rootElement, "localName", qNameArray[j].getNCName());
					ValuesEmulator.put(rootElement, "namespaceURI", qNameArray[j].getNamespace());
					rootElementList.add(rootElement);
				}
			}
			return rootElementList.toArray(new IData[rootElementList.size()]);
		} else {
			String msg = ICloudStreamsLogger.CONNECTOR_LOG_RES.newMessage("0501.0251", new Object[] { url })
					.getMessage();
			throw new Exception(msg);
		}
	}

	@Override
	public boolean isConfigured() throws MetadataHandlerException {
		// The flag starts true, so an empty map reports configured. The &= operator still checks
		// every entry after a false one.
		boolean flag = true;
		Iterator<DocumentTypeInfo> ite = documentTypeInfoMap.values().iterator();
		while(ite.hasNext()) {
			RESTDocumentTypeInfo info = (RESTDocumentTypeInfo) ite.next();
			flag &= isConfigured(info);
		}
		return flag;
	}
	
	private boolean isConfigured(RESTDocumentTypeInfo documentTypeInfo) {
		// A null entry counts as not configured.
		if(documentTypeInfo != null) {
			if(!documentTypeInfo.containsSchemaFile()) {
				return true;
			}
			return  documentTypeInfo.documentTypeExists();
		}
		return false;
	}
}
