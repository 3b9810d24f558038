/*
 * Loads a SOAP connector's services and merges their WSDL details into the connector model. For
 * each SOAP service it builds a SOAPDocumentTypeInfo keyed by service name and registers a
 * SOAPServiceConfiguration. For services whose WSDL location is not a '{' placeholder, it
 * generates document types from the WSDL and, unless the model is inline, writes the WSDL model to
 * a .model file. The stored models are then decoded and merged back, filling each SOAP operation's
 * name, SOAP action and signatures from the matching binding operation. isModelMerged records that
 * merge, so getInteractions merges lazily when initialize skipped it.
 */
package com.zallador.cloudstreams.metadata.handler.wsdl11;

import com.zallador.cloudstreams.lifecycle.api.LifecycleManager;
import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.zallador.cloudstreams.metadata.MetadataHandlerException;
import com.zallador.cloudstreams.metadata.handler.AbstractConnectorResourceType;
import com.zallador.cloudstreams.metadata.handler.DocumentTypeInfo;
import com.zallador.cloudstreams.metadata.handler.model.CloudStreamsConnectorType;
import com.zallador.cloudstreams.metadata.handler.model.DocumentModelType;
import com.zallador.cloudstreams.metadata.handler.model.InteractionType;
import com.zallador.cloudstreams.metadata.handler.model.InteractionsType;
import com.zallador.cloudstreams.metadata.handler.model.SOAPOperationType;
import com.zallador.cloudstreams.metadata.handler.model.SOAPServiceType;
import com.zallador.cloudstreams.metadata.handler.model.SOAPSignature;
import com.zallador.cloudstreams.metadata.handler.model.ServiceType;
import com.zallador.cloudstreams.metadata.model.CloudstreamsInteraction;
import com.zallador.cloudstreams.plm.provider.ConnectorInfo;
import com.zallador.cloudstreams.proxy.ISServiceProxy;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.PackageManager;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.data.ValuesEmulator;
import com.wm.lang.flow.IDataWmPathProcessor;
import com.wm.util.coder.IDataXMLCoder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.bind.JAXBElement;

public class SOAPConnectorImpl extends AbstractConnectorResourceType {
	
	/**
	 * Set true only after decodeModel() finishes every service without throwing; a failed merge
	 * leaves it false, so the next getInteractions call tries again.
	 */
	private boolean isModelMerged;

	SOAPConnectorImpl(ConnectorInfo connectorInfo, CloudStreamsConnectorType model) throws MetadataHandlerException {
		super(connectorInfo, model);

	}

	@Override
	public void initialize() throws MetadataHandlerException {
		validateConnectionType();
		
		boolean isWsdlAUrl = false;

		// Registered before the loop because generateDocumentTypes reads its schema-validation
		// flag and the per-service configurations added below.
		initConfiguration(new SOAPConnectorConfiguration());

		// Rebuilt on each initialize call and keyed by service name, so two services with the same
		// name keep only the later entry.
		documentTypeInfoMap = new LinkedHashMap<String, DocumentTypeInfo>();

		Iterator<ServiceType> services = connectorModel.getServices().iterator();

		while (services.hasNext()) {
			ServiceType service = services.next();
			
			// preLoad and postLoad bracket every service, including non-SOAP ones, which get no
			// document type info.
			LifecycleManager handler = LifecycleManager.getInstance(service, connectorInfo.getProviderPackage());
			handler.preLoad();
			
			if (service instanceof SOAPServiceType) {
				SOAPServiceType soapService = (SOAPServiceType) service;
				String serviceName = soapService.getName();
				DocumentModelType modelType = soapService.getDocumentModel();
				if (modelType == null) {
					String msg = ICloudStreamsLogger.CONNECTOR_LOG_RES.newMessage("0501.0012", new Object[] { serviceName, connectorInfo.getKey() })
							.getMessage(InvokeState.getCurrentLocale());
					throw new MetadataHandlerException(msg);
				}
				String wsdlLocation = soapService.getWsdlLocation();
				URI uri = null;
				// Set again for each service, so after the loop only the last SOAP service's value
				// decides whether the model is merged here.
				isWsdlAUrl = isMatch(wsdlLocation);
				// A placeholder keeps uri null. Otherwise an opaque URI such as 'urn:x' is
				// rejected, and a relative one such as 'wsdl/orders.wsdl' is resolved against the
				// connector directory into a file URI; absolute URIs are used as given, and
				// URI.create throws IllegalArgumentException on invalid syntax.
				if (!isWsdlAUrl) {
					uri = URI.create(wsdlLocation);
					if (uri.isOpaque()) {
						String errMsg = ICloudStreamsLogger.CONNECTOR_LOG_RES.newMessage("0501.0272", new Object[] { uri }).getMessage(InvokeState.getCurrentLocale());
						throw new MetadataHandlerException(errMsg);
					} else if (!uri.isAbsolute()) {
						File wsdlFile = new File(connectorInfo.getConnectorPath(), wsdlLocation);
						uri = wsdlFile.toURI();
					}
				}

				// With a null uri the info has neither a WSDL URI nor a model file.
				SOAPDocumentTypeInfo documentTypeInfo = new SOAPDocumentTypeInfo(serviceName, modelType, uri, connectorInfo.getConnectorPath(),
						connectorInfo.getProviderPackage());
				documentTypeInfoMap.put(serviceName, documentTypeInfo);
				connectorInfo.addDoctypePackage(documentTypeInfo.getDoctypesPackage(), documentTypeInfo.getDoctypesNamespace());

				// Filled from the service model and later looked up by this service name in
				// extractPort and generateDocumentTypes.
				SOAPServiceConfiguration svcConfiguration = new SOAPServiceConfiguration(service.getName());
				svcConfiguration.bind(service);
				configurationManager.addServiceConfiguration(svcConfiguration);
				
			if (!isWsdlAUrl) {
				// Document types left from an earlier load are deleted when the model is not
				// inline and its .model file is missing, because decodeModel needs that file;
				// generation then runs for every non-placeholder service.
				boolean cleanUp = toDeleteDoctypes(documentTypeInfo);
				if (cleanUp) {
					deleteDocumentTypes(documentTypeInfo);
				}

					generateDocumentTypes(documentTypeInfo, false);
				}
			}
			handler.postLoad();
		}

		// Throws for a non-inline service whose model file is missing; the IOException is
		// rewrapped as MetadataHandlerException.
		if (!isWsdlAUrl && !isModelMerged) {
			try {
				decodeModel();
			} catch (java.io.IOException ioe) {
				String msg = ICloudStreamsLogger.CONNECTOR_LOG_RES.newMessage("0501.0255").getMessage();
				throw new MetadataHandlerException(msg, ioe);
			}
		}

		initialized = true;
	}
	
	@Override
	public boolean isConfigured() throws MetadataHandlerException {
		boolean modelGenerated = true;
		
		Iterator<DocumentTypeInfo> ite = documentTypeInfoMap.values().iterator();
		while (ite.hasNext()) {
			SOAPDocumentTypeInfo info = (SOAPDocumentTypeInfo) ite.next();
			modelGenerated &= isGenerated(info);
		}
		return modelGenerated;
	}

	private boolean isGenerated(SOAPDocumentTypeInfo documentTypeInfo) {
		if (documentTypeInfo != null) {
			boolean flag = documentTypeInfo.documentTypeExists();
			return (documentTypeInfo.isUseInlineModel() ? flag : (flag && documentTypeInfo.modelExists()));
		}
		return false;
	}
	
	private boolean isModelGenerated(SOAPDocumentTypeInfo documentTypeInfo) {
		return documentTypeInfo.isUseInlineModel() || documentTypeInfo.modelExists();
	}

	/**
	 * True when document types exist without the model file they need (non-inline model, no .model
	 * file).
	 */
	private boolean toDeleteDoctypes(SOAPDocumentTypeInfo documentTypeInfo) {
		return (!isModelGenerated(documentTypeInfo)) && documentTypeInfo.documentTypeExists();
	}

	@Override
	protected final void generateDocumentTypes(DocumentTypeInfo docTypeInfo) throws Exception {
		SOAPDocumentTypeInfo soapdocTypeInfo = (SOAPDocumentTypeInfo) docTypeInfo;

		String docTypePackage = soapdocTypeInfo.getDoctypesPackage();
		String docTypeNS = soapdocTypeInfo.getDoctypesNamespace();
		boolean validateSchema = configurationManager.getConnectorConfiguration().isSchemaValidate();
		
		if (!soapdocTypeInfo.packageExists()) {
			ISServiceProxy.packageCreate(docTypePackage);
			ISServiceProxy.packageActivate(docTypePackage);

			PackageManager.hidePackage(docTypePackage, true);
		}

		// A false result aborts with a message naming the service, package and namespace.
		if (!initDocTypeFolders(docTypeNS, docTypePackage)) {
			String msg = ICloudStreamsLogger.CONNECTOR_LOG_RES
					.newMessage("0501.0013", new Object[] { soapdocTypeInfo.getServiceName(), docTypePackage, docTypeNS }).getMessage();
			throw new Exception(msg);
		}

		String wsdlURL = soapdocTypeInfo.wsdlUri.toURL().toString();

		ICloudStreamsLogger.connectorLogger.debug("0501.0115", new Object[] { wsdlURL, docTypePackage, docTypeNS });

		// Finds the configuration registered in initialize under the same service name.
		SOAPServiceConfiguration configuration = ((SOAPServiceConfiguration) configurationManager.getConnectorConfiguration().getServiceConfiguration(soapdocTypeInfo.getServiceName()));
		String modelCompliance = configuration.getSoapModelCompliance();
		
		// If the generation call throws, the error is logged and rethrown, so no model is written.
		// The null check below therefore fails only when the proxy returns null.
		IData wsdlDocTypeModel = IDataFactory.create();

		String[] operations = new String[0];

		try {
			wsdlDocTypeModel = ISServiceProxy.generateDocumentTypesFromWSDL(wsdlURL, docTypePackage, docTypeNS, schemaDomainName(soapdocTypeInfo.getServiceName()), String.valueOf(validateSchema), modelCompliance, operations,
					null);
		} catch (Exception e) {
			ICloudStreamsLogger.connectionLogger.error("0502.0229", "Got this exception while generating document types: ", e);
			throw e;
		}

		if (wsdlDocTypeModel == null) {
			String msg = ICloudStreamsLogger.CONNECTOR_LOG_RES.newMessage("0501.0014", new Object[] { soapdocTypeInfo.getServiceName() }).getMessage();
			throw new Exception(msg);
		}

		if (!soapdocTypeInfo.isUseInlineModel()) {
			encodeModel(soapdocTypeInfo, wsdlDocTypeModel);
		}
	}

	/**
	 * Overwrites any existing model file after logging it at info level. A write failure becomes
	 * an IOException naming the file, while a close failure is only logged as a warning.
	 */
	private void encodeModel(SOAPDocumentTypeInfo documentTypeInfo, IData wsdlDocTypeModel) throws IOException {
		IDataXMLCoder coder = new IDataXMLCoder();
		if (documentTypeInfo.modelExists()) {
			ICloudStreamsLogger.connectorLogger.info("0501.0018", new Object[] { documentTypeInfo.modelFile.getCanonicalPath(), connectorInfo.getKey() });
		}
		FileOutputStream fis = null;

		try {
			fis = new FileOutputStream(documentTypeInfo.modelFile);
			coder.encode(fis, wsdlDocTypeModel);
		} catch (IOException e) {
			String msg = ICloudStreamsLogger.CONNECTOR_LOG_RES.newMessage("0501.0019", new Object[] { documentTypeInfo.modelFile.getCanonicalPath() }).getMessage();
			throw new IOException(msg, e);
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					ICloudStreamsLogger.connectorLogger.warn("0501.0020", new Object[] { documentTypeInfo.modelFile.getCanonicalPath(), e.getMessage() }, e);
				}
			}
		}
	}

	/**
	 * Skips non-SOAP services, placeholder locations and services without document type info, and
	 * only logs inline models. A non-inline model without its file stops the whole merge with an
	 * IOException before isModelMerged is set.
	 */
	private void decodeModel() throws IOException {
		for (ServiceType service : connectorModel.getServices()) {
			if (!(service instanceof SOAPServiceType) || isMatch(((SOAPServiceType) service).getWsdlLocation())) {
				continue;
			}
			String serviceName = service.getName();
			if (serviceName != null && documentTypeInfoMap.containsKey(serviceName)) {
				SOAPDocumentTypeInfo documentTypeInfo = (SOAPDocumentTypeInfo) documentTypeInfoMap.get(serviceName);
				if (documentTypeInfo.isUseInlineModel()) {
					ICloudStreamsLogger.connectorLogger.debug("0501.0021", new String[] { serviceName, connectorInfo.getKey() });
				} else {
					if (!documentTypeInfo.modelExists()) {
						String msg = ICloudStreamsLogger.CONNECTOR_LOG_RES.newMessage("0501.0023", new Object[] { documentTypeInfo.modelFile.getAbsolutePath() }).getMessage();
						throw new IOException(msg);
					}
					decodeModel(service, documentTypeInfo);
				}
			} else {
				ICloudStreamsLogger.connectorLogger.debug("0501.0022", new Object[] { serviceName, connectorInfo.getKey() });
			}
		}
		isModelMerged = true;
	}

	/**
	 * Reads the model file and finds the WSDL service whose NCName equals the connector service
	 * name. It picks one port and merges that port's binding operations into the service's
	 * interactions. Only the first matching WSDL service is used, and no match or no ports changes
	 * nothing. Any exception, including a decode failure, is wrapped in an IOException naming the
	 * model file.
	 */
	private void decodeModel(ServiceType modelServiceType, SOAPDocumentTypeInfo documentTypeInfo) throws IOException {
		String serviceName = modelServiceType.getName();
		IDataXMLCoder coder = new IDataXMLCoder();
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(documentTypeInfo.modelFile);

			IData decodedDocument = coder.decode(fis);

			IDataCursor cursor = decodedDocument.getCursor();
			IData[] wsdlServices = IDataUtil.getIDataArray(cursor, WsdlConstants.WSDL_MODEL_SERVICES);
			if (wsdlServices != null) {
				for (IData idata : wsdlServices) {
					String idataServiceName = (String) IDataWmPathProcessor.getNode(idata, WsdlConstants.WSDL_MODEL_SERVICE_NCNAME);
					if (serviceName.equals(idataServiceName)) {
							IDataCursor serviceCursor = idata.getCursor();
							
							IData[] ports = IDataUtil.getIDataArray(serviceCursor, WsdlConstants.WSDL_MODEL_PORTS);
							
						if (ports != null && ports.length > 0) {
							IData port = extractPort(ports, modelServiceType.getName());
							IData[] bindingOperations = (IData[]) IDataWmPathProcessor.getNode(port, WsdlConstants.WSDL_MODEL_BINDING_OPERATIONS);
							populateSOAPOperations(modelServiceType, bindingOperations);
						}
						
						serviceCursor.destroy();

						break;
					}
				}
			}
			cursor.destroy();
		} catch (Exception e) {
			String msg = ICloudStreamsLogger.CONNECTOR_LOG_RES.newMessage("0501.0024", new Object[] { documentTypeInfo.modelFile.getAbsolutePath() }).getMessage();
			throw new IOException(msg, e);
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					ICloudStreamsLogger.connectorLogger.warn("0501.0020", new Object[] { documentTypeInfo.modelFile.getCanonicalPath(), e.getMessage() }, e);
				}
			}
		}
	}

	/**
	 * Returns the port whose 'name' equals the configured soap.binding.port; when none is
	 * configured or none matches, the first port is used, e.g. ports [A, B] with binding port 'C'
	 * gives A. Callers pass a non-empty array.
	 */
	private IData extractPort(IData[] ports, String serviceName) {
		SOAPServiceConfiguration configuration = (SOAPServiceConfiguration) configurationManager.getConnectorConfiguration().getServiceConfiguration(serviceName);
		String bindingPort = configuration.getSoapBindingPort();
		if (bindingPort != null) {
			for (IData iData : ports) {
				IDataCursor cursor = iData.getCursor();
				String name = IDataUtil.getString(cursor, "name");
				cursor.destroy();
				if (name.equals(bindingPort)) {
					return iData;
				}
			}
		}
		return ports[0];
	}

	/**
	 * With no interactions, it only warns when the WSDL has operations. Otherwise each SOAP
	 * operation is filled from the binding operation of the same name. A name already filled
	 * counts as a duplicate and is removed from the interaction list. An operation not found in
	 * the WSDL is logged but not recorded, so a later one with that name is still tried. E.g.
	 * interactions Get, Get with Get in the WSDL keep the first and remove the second.
	 */
	private void populateSOAPOperations(ServiceType modelServiceType, IData[] bindingOperations) {
		Set<String> operationNames = new HashSet<String>();

		if (modelServiceType.getInteractions() == null) {
			if (bindingOperations != null && bindingOperations.length > 0) {
				ICloudStreamsLogger.connectorLogger.warn("0501.0028", new Object[] { connectorInfo.getKey(), bindingOperations.length });
			}
			return;
		}

		InteractionsType interactionsObj = ((InteractionsType) modelServiceType.getInteractions().getValue());
		Iterator<JAXBElement<? extends InteractionType>> ite = interactionsObj.getInteraction().iterator();
		while (ite.hasNext()) {
			InteractionType interaction = ite.next().getValue();

			if (interaction instanceof SOAPOperationType) {
				SOAPOperationType soapOperation = (SOAPOperationType) interaction;
				if (operationNames.contains(soapOperation.getName())) {
					ICloudStreamsLogger.connectorLogger.warn("0501.0025", new Object[] { soapOperation.getName(), connectorInfo.getKey() });
					ite.remove();
				} else {
					IData wsdlOperationIData = getWSDLOperation(soapOperation.getName(), bindingOperations);
					if (wsdlOperationIData != null) {
						populateSOAPOperation(soapOperation, wsdlOperationIData);
						operationNames.add(soapOperation.getName());
					} else {
						ICloudStreamsLogger.connectorLogger.debug("0501.0026", new Object[] { soapOperation.getName(), connectorInfo.getKey() });
					}
				}
			}
		}
	}

	/**
	 * Linear search by operation name; returns null for a null array or when nothing matches.
	 */
	private IData getWSDLOperation(String operation, IData[] bindingOperations) {
		for (int i = 0; bindingOperations != null && i < bindingOperations.length; i++) {
			String operationName = ValuesEmulator.getString(bindingOperations[i], WsdlConstants.WSDL_MODEL_OPERATION_NAME);
			if (operation.equals(operationName)) {
				return bindingOperations[i];
			}
		}
		return null;
	}

	/**
	 * The name read back equals the one matched in getWSDLOperation. An existing SOAP action is
	 * kept when the WSDL entry has none, while both signatures are always replaced.
	 */
	private void populateSOAPOperation(SOAPOperationType soapOperation, IData wsdlOperationIData) {
		if (wsdlOperationIData == null) {
			return;
		}

		IDataCursor cursor = wsdlOperationIData.getCursor();
		String operationName = IDataUtil.getString(cursor, WsdlConstants.WSDL_MODEL_OPERATION_NAME);
		String soapAction = IDataUtil.getString(cursor, WsdlConstants.WSDL_MODEL_OPERATION_SOAP_ACTION);

		soapOperation.setName(operationName);
		if (soapAction != null) {
			soapOperation.setSoapAction(soapAction);
		}

		soapOperation.setInputSignature(createSOAPSignature(IDataUtil.getIData(cursor, WsdlConstants.WSDL_MODEL_INPUT_SIGNATURE)));
		soapOperation.setOutputSignature(createSOAPSignature(IDataUtil.getIData(cursor, WsdlConstants.WSDL_MODEL_OUTPUT_SIGNATURE)));

		cursor.destroy();
	}

	/**
	 * iData must be non-null because its cursor is taken directly; absent header or fault arrays
	 * leave those lists untouched, and a missing body sets it to null.
	 */
	private SOAPSignature createSOAPSignature(IData iData) {
		SOAPSignature signature = new SOAPSignature();

		IDataCursor cursor = iData.getCursor();
		String[] headers = IDataUtil.getStringArray(cursor, WsdlConstants.WSDL_MODEL_SIGNATURE_HEADERS);
		if (headers != null) {
			signature.getHeaders().addAll(Arrays.asList(headers));
		}
		signature.setBody(IDataUtil.getString(cursor, WsdlConstants.WSDL_MODEL_SIGNATURE_BODY));
		String[] faults = IDataUtil.getStringArray(cursor, WsdlConstants.WSDL_MODEL_SIGNATURE_FAULTS);
		if (faults != null) {
			signature.getFaults().addAll(Arrays.asList(faults));
		}
		cursor.destroy();

		return signature;
	}

	@Override
	public Collection<CloudstreamsInteraction> getInteractions(String serviceName) throws MetadataHandlerException {
		if (!isModelMerged) {
			try {
				decodeModel();
			} catch (java.io.IOException ioe) {
				String msg = ICloudStreamsLogger.CONNECTOR_LOG_RES.newMessage("0501.0255").getMessage();
				throw new MetadataHandlerException(msg, ioe);
			}
		}
		return super.getInteractions(serviceName);
	}
	
	/**
	 * Same merge as the file-based decodeModel, but from a WSDL model already in memory; any
	 * exception is wrapped in an IOException carrying the cause's localized message.
	 */
	public void decodeModel(ServiceType modelServiceType, ConnectorInfo connectorInfo, IData wsdlIData) throws IOException {
		String serviceName = modelServiceType.getName();
		try {
			IDataCursor cursor = wsdlIData.getCursor();
			IData[] wsdlServices = IDataUtil.getIDataArray(cursor, WsdlConstants.WSDL_MODEL_SERVICES);
			if (wsdlServices != null) {
				for (IData idata : wsdlServices) {
					String idataServiceName = (String) IDataWmPathProcessor.getNode(idata, WsdlConstants.WSDL_MODEL_SERVICE_NCNAME);
					if (serviceName.equals(idataServiceName)) {
							IDataCursor serviceCursor = idata.getCursor();
							IData[] ports = IDataUtil.getIDataArray(serviceCursor, WsdlConstants.WSDL_MODEL_PORTS);
						if (ports != null && ports.length > 0) {
							IData port = extractPort(ports, modelServiceType.getName());
							IData[] bindingOperations = (IData[]) IDataWmPathProcessor.getNode(port, WsdlConstants.WSDL_MODEL_BINDING_OPERATIONS);
							populateSOAPOperations(modelServiceType, bindingOperations);
						}
						serviceCursor.destroy();
						break;
					}
				}
			}
			cursor.destroy();
		} catch (Exception e) {
			throw new IOException(e.getLocalizedMessage(), e);
		}
	}
	
	/**
	 * Tells whether the given WSDL location starts with '{', i.e. is a placeholder
	 * rather than a file or URL.
	 */
	public static boolean isMatch(String s) {
		// matches() needs the whole string, so '{' followed by anything is accepted, e.g. '{wsdl}'
		// and '{abc' alike, but 'x{a}' is not.
		String pattern = "\\{(.*?)\\}*";
		
		try {
			// Create a Pattern object
			Pattern patt = Pattern.compile(pattern);
			
			// Now create matcher object.
			Matcher matcher = patt.matcher(s);
			
			return matcher.matches();
		} catch (RuntimeException e) {
			// e.g. a null location
		}
		return false;
	}
}
