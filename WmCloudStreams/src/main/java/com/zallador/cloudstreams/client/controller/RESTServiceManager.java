/*
 * Builds and maintains the input and output signatures of a REST connector service node from its
 * RESTInteractionMetaData and node model, and after a save hands the node's details to a handler
 * service if that service exists. update copies the REST node model's settings into a UserOptions
 * and passes it with the metadata to the inherited update. populateInput and populateOutput read
 * settings from the inherited userOptions to add parameters, headers, body records and status
 * fields. Body records come from addBody, which first looks for a field in an _all_ document for
 * the service and otherwise builds a concrete record from the signature's document reference.
 */
package com.zallador.cloudstreams.client.controller;

import com.zallador.cloudstreams.client.common.BusinessObject;
import com.zallador.cloudstreams.client.common.CustomDocType;
import com.zallador.cloudstreams.client.common.CustomHeader;
import com.zallador.cloudstreams.client.common.CustomProcessingType;
import com.zallador.cloudstreams.client.common.InteractionMetadata;
import com.zallador.cloudstreams.client.common.MappingsModel;
import com.zallador.cloudstreams.client.common.RESTInteractionMetaData;
import com.zallador.cloudstreams.client.common.RESTServiceNodeModel;
import com.zallador.cloudstreams.client.common.RESTSignatureStyleEnum;
import com.zallador.cloudstreams.client.common.ResourceSignatureInfo;
import com.zallador.cloudstreams.client.common.ServiceNodeModel;
import com.zallador.cloudstreams.client.ns.CloudStreamsServiceNode;
import com.zallador.util.IDataMap;
import com.wm.app.b2b.client.Query;
import com.wm.app.b2b.client.ServiceException;
import com.wm.app.b2b.client.ns.ContextWrapper;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSRecordRef;
import com.wm.lang.ns.NSRecordUtil;

import java.util.List;

class RESTServiceManager extends ServiceManager {

	/**
	 * The service node is set right after the superclass constructor; a null node makes update and
	 * postSave return early.
	 */
	RESTServiceManager(ContextWrapper context, Query query, CloudStreamsServiceNode serviceNode,
			InteractionMetadata metadata) {
		super(context, query, metadata);
		this.setServiceNode(serviceNode);
	}

	@Override
	public void update() {
		// Without metadata or a service node there is no model to read options from, so nothing is
		// changed.
		if (metadata == null || this.serviceNode == null)
			return;

		ServiceNodeModel serviceNodeModel = this.serviceNode.getServiceNodeModel();
		UserOptions options = new UserOptions();
		options.setInputHeaders(serviceNodeModel.getCustomInputHeaders());
		options.setOutputHeaders(serviceNodeModel.getCustomOutputHeaders());
		options.setParameters(serviceNodeModel.getCustomParameters());

		options.setConnectionGroups(serviceNodeModel.getConnectionGroups());

		// request & response custom processing
		RESTServiceNodeModel restServiceNodeModel = (RESTServiceNodeModel) serviceNodeModel;
		// The request builder and response formatter types stay unset when the node model has no
		// custom processing for that direction. The builder type later reaches addBody, where only
		// the binary media type changes its behaviour.
		CustomProcessingType requestProcessing = restServiceNodeModel.getRequestProcessing();
		CustomProcessingType responseProcessing = restServiceNodeModel.getResponseProcessing();

		if (requestProcessing != null)
			options.setReqBuilderType(requestProcessing.getParsingType());
		if (responseProcessing != null)
			options.setResMessageFormatterType(responseProcessing.getSerializationType());

		options.setBusinessObjectNavigation(restServiceNodeModel.getBusinessObjectNavigation());
		options.setBusinessObject(restServiceNodeModel.getBusinessObject());
		options.setMultiInteraction(restServiceNodeModel.getMultiInteraction());
		options.setMultiBusinessObject(restServiceNodeModel.getMultiBusinessObject());
		options.setInteractionStyle(restServiceNodeModel.getInteractionStyle());
		options.setPartContainer(restServiceNodeModel.getPartContainer());
		// A new options object is built on every call, so its settings always come from the
		// current node model and not from an earlier update.
		update(metadata, options);
	}

	@Override
	protected void populateInput(NSRecord inputRoot) {
		List<IData> abstractDefinitions = metadata.getAbstractDefinitions();

		// parameters
		addParameters(inputRoot, "parameters", userOptions.getParameters());

		// header info
		addHeader(inputRoot, userOptions.getInputHeaders(), "requestHeaders",
				metadata.getHeaderMappingModels(MappingsModel.CONTEXT.IN));

		// Body
		RESTInteractionMetaData interactionMetadata = (RESTInteractionMetaData) metadata;
		ResourceSignatureInfo[] inputBodyDocType = interactionMetadata.getInputBodySignatureInfo();

		NSRecord requestBody = null;
		// The request body is built only when the metadata declares at least one input body
		// signature; otherwise requestBody stays null.
		if (inputBodyDocType != null && inputBodyDocType.length > 0) {
			requestBody = addBody(inputRoot, inputBodyDocType, userOptions.getReqBuilderType(), MappingsModel.CONTEXT.IN,
					userOptions.getInputTypes());
		}

		try {
			// Only the first input body signature's document reference is used. If that array is
			// null or empty, indexing it throws inside this try, and the exception is swallowed
			// like any other signature failure.
			SignatureHelper.updateSignature(inputBodyDocType[0].getDocumentRef(), requestBody,
					userOptions.getBusinessObject(), abstractDefinitions, "IN",
					metadata.getXPathMappingModels(MappingsModel.CONTEXT.IN), metadata);
		} catch (Exception e) {
			// failed to create signature
		}
	}

	@Override
	protected void populateOutput(NSRecord outputRoot) {
		List<IData> abstractDefinitions = metadata.getAbstractDefinitions();

		// status and status message
		NSField statusField = outputRoot.getFieldByName("status");
		// status and statusMessage are reused when they already exist, so repeated population does
		// not add duplicate fields.
		if (statusField == null) {
			statusField = outputRoot.addField("status", NSField.FIELD_STRING, 0);
		}
		NSField statusMsgField = outputRoot.getFieldByName("statusMessage");
		if (statusMsgField == null) {
			statusMsgField = outputRoot.addField("statusMessage", NSField.FIELD_STRING, 0);
		}

		// header info
		addHeader(outputRoot, userOptions.getOutputHeaders(), "responseHeaders",
				metadata.getHeaderMappingModels(MappingsModel.CONTEXT.OUT));

		// Body
		ResourceSignatureInfo[] outputBodyDocType = ((RESTInteractionMetaData) metadata).getOutputBodySignatureInfo();
		// Unlike the input side, addBody is called even without output signatures. It then leaves
		// an empty responseBody record and returns null.
		NSRecord responseBody = addBody(outputRoot, outputBodyDocType, userOptions.getResMessageFormatterType(),
				MappingsModel.CONTEXT.OUT, userOptions.getOutputTypes());

		try {
			SignatureHelper.updateSignature(outputBodyDocType[0].getDocumentRef(), responseBody,
					userOptions.getBusinessObject(), abstractDefinitions, "OUT",
					metadata.getXPathMappingModels(MappingsModel.CONTEXT.OUT), metadata);
		} catch (Exception e) {
			// failed to create signature
		}

		// fault info.
		addFault(outputRoot, null, "fault");
	}

	@Override
	protected NSField prepareHeaderField(NSRecord headersRoot, CustomHeader headerModel, String nsName) {
		// Each header becomes a plain string field named nsName. It is optional exactly when the
		// header model is not mandatory.
		NSField headerRecord = headersRoot.addField(nsName, NSField.FIELD_STRING, 0);
		headerRecord.setOptional(!headerModel.isMandatory());
		return headerRecord;
	}

	/**
	 * Looks for a ready-made body field in a document named _all_ plus the service name, in the
	 * same folder as the signature's document reference. For example, pkg.docs:Order for service
	 * getOrder gives pkg.docs:_all_getOrder. The reference must contain a colon, because it is cut
	 * at the first one. The field is returned only if that node's record reference of the same
	 * name targets the original reference; otherwise null.
	 */
	private NSField lookupRootRecord(ResourceSignatureInfo resourceSignatureInfo) {
		String docURI = resourceSignatureInfo.getDocumentRef();
		String docReference = docURI;
		docURI = docURI.substring(0, docURI.indexOf(":"));
		String restServiceName = this.serviceNode.getServiceNodeModel().getServiceName();
		restServiceName = "_all_" + restServiceName;
		docURI += ":" + restServiceName;
		NSRecord allRecord = null;

		NSName nsName = NSName.create(docURI);
		try {
			// Any failure while fetching, including errors, is treated as the record being absent.
			allRecord = this.getRecord(nsName);
		} catch (Throwable e) {
			// record not available
		}
		NSField desiredISDocType = null;
		if (allRecord != null) {

			String refName = getDesiredRecordReference(nsName, resourceSignatureInfo);
			desiredISDocType = allRecord.getFieldByName(resourceSignatureInfo.getName());
			if (null != refName && refName.equals(docReference))
				return desiredISDocType;
			else
				return null;

		}

		return null;
	}

	/**
	 * Returns the full target name of the record reference field that carries the signature's name
	 * inside the namespace node. It returns null if the node or field is missing or the field is
	 * not a reference.
	 */
	private String getDesiredRecordReference(NSName nsName, ResourceSignatureInfo resourceSignatureInfo) {
		NSRecord dummyConcreteRecord = getDummyConcreteRecord(nsName);
		NSField desiredDocument;
		String name = null;

		if (dummyConcreteRecord != null) {
			desiredDocument = dummyConcreteRecord.getFieldByName(resourceSignatureInfo.getName());
			if (null != desiredDocument && desiredDocument instanceof NSRecordRef) {
				NSName targetName = ((NSRecordRef) desiredDocument).getTargetName();
				name = targetName.getFullName();

			}
		}

		return name;
	}

	private NSRecord getDummyConcreteRecord(NSName name) {
		NSNode nsNode = null;
		Class<?> cls = null;
		try {
			// Whether the server Namespace class loads decides the lookup route: the current
			// server namespace, or otherwise the client query. With neither, the result is null.
			cls = Class.forName("com.wm.app.b2b.server.ns.Namespace");
		} catch (java.lang.ClassNotFoundException e) {
			// it will be null
		}

		if (cls != null) {
			// server side
			Namespace serverNS = com.wm.app.b2b.server.ns.Namespace.current();
			nsNode = serverNS.getNode(name);
		} else if (this.query != null) {
			try {
				nsNode = this.query.getNode(name);
			} catch (ServiceException e) {
				// node is not found
			}
		}

		// A missing node or a node that is not a record gives null.
		if (nsNode instanceof NSRecord) {
			return (NSRecord) nsNode;
		}
		return null;
	}

	/**
	 * Rebuilds the requestBody or responseBody record under parentNode from the body signatures
	 * and returns it, or null when the parent is null or there are no signatures. The body record
	 * is created or emptied before the signature check, so an existing body is cleared even when
	 * null is returned.
	 */
	private NSRecord addBody(NSRecord parentNode, ResourceSignatureInfo[] signatures, String sigType, MappingsModel.CONTEXT context, CustomDocType[] doctypes) {
		if (parentNode == null)
			return null;

		String bodyType = (context == MappingsModel.CONTEXT.IN) ? "requestBody" : "responseBody";
		NSRecord bodyField = (NSRecord) parentNode.getFieldByName(bodyType);
		if (bodyField == null) {
			bodyField = (NSRecord) parentNode.addField(bodyType, NSField.FIELD_RECORD, 0);
		} else {
			bodyField.removeAllFields();
		}

		if (signatures == null || signatures.length == 0)
			return null;

		ResourceSignatureInfo[] info = signatures;
		// The binary media type reduces the body to a single object field named stream and ignores
		// the signatures' documents.
		if ("vnd.sag.cloudstreams+binary".equals(sigType))
			bodyField.addField("stream", NSField.FIELD_OBJECT, 0);
		else {
			// process the operation ref document
			for (ResourceSignatureInfo resourceSignatureInfo : info) {
				String documentRef = resourceSignatureInfo.getDocumentRef();
				// Signatures with both a document reference and a non-empty name get a document
				// field. The others fall through to a plain optional field of that name and
				// dimension.
				if (documentRef != null && !documentRef.isEmpty() && !resourceSignatureInfo.getName().isEmpty()) {

					// A field found in the _all_ document is used as it is. A field is created
					// from the document reference only when none is found.
					NSField newField = lookupRootRecord(resourceSignatureInfo);
					if (newField == null) {
						NSField nsField = NSRecordUtil.createField(resourceSignatureInfo.getName(),
								4, resourceSignatureInfo.getDimension(),
								bodyField.getNamespace(), documentRef);
						NSRecord record = null;
						if (nsField instanceof NSRecord) {
							record = (NSRecord) nsField;
							// Custom doc types, when given, are filled in before the record is
							// made concrete at the configured nesting depth. When references are
							// allowed, the XPath mappings are passed as well.
							if (doctypes != null)
								fillSchemaObjectFields(record, doctypes);

							int nestedDocumentLevel = getNestedDocumentLevel();
							boolean allowRef = isNSReferenceAllowedInSignature();
							newField = (allowRef) ? constructConcreteRecord(record, nestedDocumentLevel, metadata.getXPathMappingModels(null, null), allowRef) :
								constructConcreteRecord(record, nestedDocumentLevel);
						} else
							newField = (NSField) nsField.clone();

					}

					RESTServiceNodeModel serviceNodeModel = (RESTServiceNodeModel) this.serviceNode.getServiceNodeModel();
					String restSignatureStyleAsString = serviceNodeModel.getRESTSignatureStyle();
					RESTSignatureStyleEnum restSignatureStyle = RESTSignatureStyleEnum.parseStyle(restSignatureStyleAsString);

					// For a request body whose signature excludes the root and whose node uses the
					// no-document-root style, the document's child fields go straight under
					// requestBody instead of the document itself. These children get field hints
					// but are not made optional. A field that is not a record adds nothing here.
					if (context==MappingsModel.CONTEXT.IN && Boolean.parseBoolean(resourceSignatureInfo.getExcludeRoot()) && RESTSignatureStyleEnum.NO_DOCUMENT_ROOT == restSignatureStyle) {
						if (newField instanceof NSRecord) {
							NSField[] refDcocumentChildFields = ((NSRecord) newField).getFields();
							for (NSField nsField : refDcocumentChildFields) {
								SignatureHelper.applyFieldHints(nsField, metadata.getXPathMappingModels(documentRef, context), this.metadata);
								bodyField.addField(nsField);
							}
						}
					}
					else {
						// Otherwise the whole document field is added with hints for its reference
						// and direction, and is always optional.
						SignatureHelper.applyFieldHints(newField, metadata.getXPathMappingModels(documentRef, context), this.metadata);
						newField.setOptional(true);
						bodyField.addField(newField);
					}
				}
				else {
					NSField newField = new NSField(null, resourceSignatureInfo.getName(), 3, resourceSignatureInfo.getDimension());
					newField.setOptional(true);
					bodyField.addField(newField);
				}
			}
		}
		// The same body record is returned on both the binary and the document paths.
		return bodyField;
	}

	/**
	 * Collects the node's name, model details, user options and metadata into one IData. It passes
	 * them to the handler service only when wm.server.ns:nodeExists reports that service as
	 * present.
	 */
	@Override
	public void postSave() {
		// nothing to do without user options, service node or metadata
		if (this.userOptions == null || this.serviceNode == null || this.metadata == null)
			return;

		IData inputIData = IDataFactory.create();
		IDataMap input = new IDataMap(inputIData);

		ServiceNodeModel serviceNodeModel = this.serviceNode.getServiceNodeModel();

		input.put("cloudConnectorServiceName", this.serviceNode.getNSName().getFullName());

		// Info from Service Node
		input.put("serviceName", serviceNodeModel.getServiceName());
		input.put("interactionName", serviceNodeModel.getInteractionName());
		input.put("virtualServiceName", serviceNodeModel.getVirtualServiceName());
		input.put("connectorID", serviceNodeModel.getConnectorID());
		input.put("defaultConnectionName", serviceNodeModel.getDefaultConnectionName());

		// The inline connection is copied only when the node's input signature declares a
		// $connection field.
		if (this.serviceNode.getSignature().getInput().getFieldByName("$connection") != null)
			input.put("inlineConnection", this.serviceNode.getSignature().getInput().getFieldByName("$connection").getAsData());

		// User options
		if (this.userOptions.getInteractionStyle() != null)
			input.put("interactionStyle", this.userOptions.getInteractionStyle().toString());
		if (this.userOptions.getBusinessObjectNavigation() != null)
			input.put("businessObjectNavigation", this.userOptions.getBusinessObjectNavigation().getIData());
		if (this.userOptions.getBusinessObject() != null)
			input.put("businessObject", this.userOptions.getBusinessObject().getIData());
		if (this.userOptions.getMultiBusinessObject() != null)
			input.put("multiBusinessObject", this.userOptions.getMultiBusinessObject().getIData());
		if (this.userOptions.getMultiInteraction() != null)
			input.put("multiInteraction", this.userOptions.getMultiInteraction().getIData());
		if (this.userOptions.getInputTypes() != null)
			input.put("inputTypes", this.userOptions.getInputTypes());
		if (this.userOptions.getOutputTypes() != null)
			input.put("outputTypes", this.userOptions.getOutputTypes());

		if (this.userOptions.getPartContainer() != null)
			input.put("partsContainer", this.userOptions.getPartContainer().getIData());

		// Interaction Metadata
		input.put("metadata", this.metadata.toIData());

		// this method can be called at design time and run time
		try {
			// The existence check and the handler call take the same route: the context when one
			// is set, otherwise Service.doInvoke. Any failure in either step is swallowed, so
			// postSave never throws from here.
			IData nodeExistsInput = IDataFactory.create();
			ValuesEmulator.put(nodeExistsInput, "service",
					"pub.cloudstreams.ext.service.restful.handler:handleConnectorInteraction");
			IData nodeExistsOutput = null;

			// Runtime Code
			if (context != null) {
				nodeExistsOutput = context.invoke(NSName.create("wm.server.ns:nodeExists"), nodeExistsInput);
			} else {
				// Design Time Code
				nodeExistsOutput = Service.doInvoke(NSName.create("wm.server.ns:nodeExists"), nodeExistsInput);
			}

			// Only a status equal to true, ignoring case, leads to the handler call.
			String status = ValuesEmulator.getString(nodeExistsOutput, "status");

			// invoke the handler service only if it exists
			if ("true".equalsIgnoreCase(status)) {
				// Runtime Code
				if (context != null) {
					context.invoke(
							NSName.create(
									"pub.cloudstreams.ext.service.restful.handler:handleConnectorInteraction"),
							input.getIData());
				} else {
					// Design Time Code
					Service.doInvoke(
							NSName.create(
									"pub.cloudstreams.ext.service.restful.handler:handleConnectorInteraction"),
							input.getIData());
				}
			}
		} catch (Throwable t) {
			// ignored
		}

	}

	/**
	 * Builds only the request and response bodies, without parameters, headers, status or fault
	 * fields. A null formatter type is passed, so the binary stream form is never chosen here. The
	 * doc types feed fillSchemaObjectFields; businessObject is not used.
	 */
	@Override
	public void createSignature(NSRecord input, NSRecord output, CustomDocType[] inputTypes, CustomDocType[] outputTypes, BusinessObject businessObject) {
		if (this.metadata == null)
			return;

		// Body
		RESTInteractionMetaData interactionMetadata = (RESTInteractionMetaData) this.metadata;
		ResourceSignatureInfo[] inputBodyDocType = interactionMetadata.getInputBodySignatureInfo();
		addBody(input, inputBodyDocType, null, MappingsModel.CONTEXT.IN, inputTypes);
		
		// Body
		ResourceSignatureInfo[] outputBodyDocType = interactionMetadata.getOutputBodySignatureInfo();

		NSRecord responseBody = null;
		responseBody = addBody(output, outputBodyDocType, null, MappingsModel.CONTEXT.OUT, outputTypes);
		// Only the response body is made optional. A null here means the output record was null or
		// there were no output signatures.
		if (responseBody!=null) {
			// make optional
			responseBody.setOptional(true);			
		}
	}

}
