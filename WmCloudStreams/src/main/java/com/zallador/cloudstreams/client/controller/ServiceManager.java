/*
 * Builds the input and output signatures of a cloud-streams service node from interaction metadata
 * and user options. A factory picks the SOAP or REST subclass from the node's model, and
 * update(metadata, options) then creates both root records, lets the subclass fill them, and adds
 * the connection fields. An interaction handler or body transformer service may then replace the
 * body records. Referenced document types are expanded into concrete copies by a recursive walk
 * that is bounded by a configured nesting level and can keep references that no XPath mapping
 * touches. The node must be set through setServiceNode before update runs, since update reads it
 * on every path.
 */
package com.zallador.cloudstreams.client.controller;

import com.zallador.cloudstreams.client.common.BusinessObject;
import com.zallador.cloudstreams.client.common.CustomConnectionGroup;
import com.zallador.cloudstreams.client.common.CustomDocType;
import com.zallador.cloudstreams.client.common.CustomField;
import com.zallador.cloudstreams.client.common.CustomHeader;
import com.zallador.cloudstreams.client.common.CustomParameter;
import com.zallador.cloudstreams.client.common.InteractionMetadata;
import com.zallador.cloudstreams.client.common.InteractionModelHandler;
import com.zallador.cloudstreams.client.common.MappingsModel;
import com.zallador.cloudstreams.client.common.Messages;
import com.zallador.cloudstreams.client.common.Part;
import com.zallador.cloudstreams.client.common.PartContainer;
import com.zallador.cloudstreams.client.common.PartEntry;
import com.zallador.cloudstreams.client.common.RESTInteractionMetaData;
import com.zallador.cloudstreams.client.common.RESTServiceNodeModel;
import com.zallador.cloudstreams.client.common.RESTSignatureStyleEnum;
import com.zallador.cloudstreams.client.common.ResourceSignatureInfo;
import com.zallador.cloudstreams.client.common.SOAPServiceNodeModel;
import com.zallador.cloudstreams.client.common.ServiceNodeModel;
import com.zallador.cloudstreams.client.common.util.StringUtil;
import com.zallador.cloudstreams.client.common.util.TransformerUtil;
import com.zallador.cloudstreams.client.custom.HandlersUserOptions;
import com.zallador.cloudstreams.client.custom.InteractionContext;
import com.zallador.cloudstreams.client.custom.RESTUserOptions;
import com.zallador.cloudstreams.client.ns.CloudStreamsServiceNode;
import com.wm.app.b2b.client.Context;
import com.wm.app.b2b.client.Query;
import com.wm.app.b2b.client.ServiceException;
import com.wm.app.b2b.client.ns.ContextWrapper;
import com.wm.app.b2b.client.ns.NSRuntimeException;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.data.ValuesEmulator;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSRecordRef;
import com.wm.lang.ns.NSRecordWmPathProcessor;
import com.wm.lang.ns.NSService;
import com.wm.lang.ns.NSSignature;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;

/**
 * Base class for signature building; subclasses supply the protocol-specific population of roots,
 * headers and saving.
 */
public abstract class ServiceManager {
	
	/**
	 * Not set by the constructor; it is assigned through setServiceNode and read throughout
	 * update.
	 */
	protected CloudStreamsServiceNode serviceNode;
	
	/**
	 * When null, handler services are invoked in-process through Service.doInvoke instead of
	 * through the client connection.
	 */
	protected ContextWrapper context;

	/**
	 * Used for node lookup when the server Namespace class cannot be loaded, and first by
	 * getTransformerServiceNode.
	 */
	protected Query query;

	/**
	 * Replaced on every update; its configuration drives the nesting level, reference handling and
	 * handler choice.
	 */
	protected InteractionMetadata metadata;

	/**
	 * Assigned only in update(metadata, options), so it is null until the first update call.
	 */
	protected UserOptions userOptions;

	/**
	 * serviceNode is not stored here; it reaches this class only through setServiceNode.
	 */
	protected ServiceManager(ContextWrapper context, Query query, InteractionMetadata metadata) {
		this.query = query;
		this.metadata = metadata;
		this.context = context;
	}

	public static final ServiceManager createServiceManager(Context context, CloudStreamsServiceNode serviceNode,
			InteractionMetadata metadata) throws Exception {
		ContextWrapper wrapper = null;
		Query query = null;
		// A null context leaves both the wrapper and the query null, so later lookups and
		// invocations take the in-server paths.
		if (context != null) {
			wrapper = new ContextWrapper(context);
			query = context.getQuery();
		}
		return createServiceManager(wrapper, query, serviceNode, metadata);
	}

	public static final ServiceManager createServiceManager(ContextWrapper context, Query query,
			CloudStreamsServiceNode serviceNode) throws Exception {
		return createServiceManager(context, query, serviceNode, null);
	}

	/**
	 * The subclass is chosen from the model's runtime type; a null node, a null model or any other
	 * model type ends in IllegalArgumentException.
	 */
	public static final ServiceManager createServiceManager(ContextWrapper context, Query query,
			CloudStreamsServiceNode serviceNode, InteractionMetadata metadata)
			throws Exception {
		ServiceManager handle = null;
		if (serviceNode != null) {
			ServiceNodeModel serviceNodeModel = serviceNode
					.getServiceNodeModel();
			if (serviceNodeModel != null) {
				if (serviceNodeModel instanceof SOAPServiceNodeModel) {
					handle = new SOAPServiceManager(context, query, serviceNode, metadata);
				} else if (serviceNodeModel instanceof RESTServiceNodeModel) {
					handle = new RESTServiceManager(context, query, serviceNode, metadata);
				}

			}
		}
		if (handle == null) {
			throw new IllegalArgumentException("serviceNode");
		} else {
			return handle;
		}
	}

	public void setServiceNode(CloudStreamsServiceNode serviceNode) {
		this.serviceNode = serviceNode;
	}

	/**
	 * References are removed unless the configuration allows namespace references in the
	 * signature.
	 */
	protected NSRecord getRecord(NSName name) {
		boolean keepReferenceInSignature = this.isNSReferenceAllowedInSignature();
		return getRecord(name, !keepReferenceInSignature);

	}	

	/**
	 * The server namespace is preferred when its class loads, then the client query; if the node
	 * is missing or not a record, a placeholder record holding one "*body" field is returned
	 * instead of null.
	 */
	protected NSRecord getRecord(NSName name, boolean removeDocReference) {
		NSNode nsNode = null;

		//get record from right namespace if we are running in server, otherwise from default namespace
		Class<?> cls = null;  
		// Loading the class by name tells whether this code runs inside the server; absence is
		// expected on the client and ignored.
		try {
			cls=Class.forName("com.wm.app.b2b.server.ns.Namespace"); 
		} catch (ClassNotFoundException e) {
			//Ignore Exception	
		}
		if(cls!= null){
			Namespace serverNS = com.wm.app.b2b.server.ns.Namespace.current();
			nsNode = serverNS.getNode(name);
		}else if (query != null) {
			// A failed lookup leaves nsNode null, which falls through to the placeholder record.
			try {
				nsNode = query.getNode(name);
			} catch (ServiceException e) {
			}
		}
		if (nsNode != null && nsNode instanceof NSRecord) { 			
			NSRecord record = (NSRecord)nsNode;			
			int nestedDocumentLevel = getNestedDocumentLevel();
			// Removing references expands every nested document up to the nesting level; otherwise
			// records that no mapping path reaches may stay as references.
			if(removeDocReference) {
				return constructConcreteRecord(record,nestedDocumentLevel);				
			}else {
				return constructConcreteRecord(record, nestedDocumentLevel, metadata.getXPathMappingModels(null,null), isNSReferenceAllowedInSignature());
			}		
		} else {
			NSRecord ns = new NSRecord(null);
			NSField field = new NSField(null, "*body", 3, 0);
			ns.addField(field);
			return ns;
		}
	}

	/**
	 * Expands each document type at most once along any path.
	 */
	public static NSRecord constructConcreteRecord(NSRecord record) {
		return constructConcreteRecord(record, 1);		 
	}

	/**
	 * No mapping models and allowRef false, so every reference is expanded, bounded only by the
	 * level.
	 */
	public static NSRecord constructConcreteRecord(NSRecord record, int expansionLevel) {
			return constructConcreteRecord(record, new HashMap<NSName, Integer>(), true, expansionLevel, null, false, new Stack<String>());
	}
	
	public static NSRecord constructConcreteRecord(NSRecord record, int expansionLevel, List<MappingsModel> mappingModels, boolean allowRef) {
		return constructConcreteRecord(record, new HashMap<NSName, Integer>(), true, expansionLevel, mappingModels, allowRef, new Stack<String>());
	}

	/**
	 * The frequency map counts how often each named document has been expanded on the current
	 * path. Each child receives a copy, so sibling branches count independently. Example with
	 * level 1: document A holds a field referencing A; expanding A puts A=1 in the map, the child
	 * sees 1 >= 1 and returns null, so that field is dropped. With level 2 the child is expanded
	 * once more and the grandchild is dropped.
	 */
	private static NSRecord constructConcreteRecord(NSRecord record, Map<NSName, Integer> nsNameFrequencyMap,
			boolean cloneContentType,int level, List<MappingsModel> mappingModels, boolean allowRef, Stack<String> pathStack) {
		// The original object is returned uncloned, so it remains a shared reference in the
		// result.
		if (allowRef && recordNotInXPath(record, mappingModels, pathStack)) {
			return record;
		}
		NSRecord clone = null;
		NSName nsname = record.getNSName();
		// An unnamed reference takes its name from its target; an unresolved target yields null
		// and the caller omits the field.
		if (nsname == null && record instanceof NSRecordRef) {
			NSRecord actualRecord = ((NSRecordRef)record).getNSRecord();
			if(actualRecord == null) {
				return null;
			}
			nsname = actualRecord.getNSName();	
		}		
		if (nsname != null) {
			if (nsNameFrequencyMap.containsKey(nsname)) {
				int frequency = getEntryFrequency(nsNameFrequencyMap, nsname);
				if (frequency >= level) {
					return null;
				}
			}
		}
		
		// A reference is replaced by a clone of its target that keeps the reference's own name,
		// XML namespace, dimensions and optional flag, with the package cleared.
		if (record instanceof NSRecordRef) {
			clone = ((NSRecordRef)record).getNSRecord();
			clone = (NSRecord)clone.clone();
			clone.setName(record.getName());
			clone.setXmlNamespace(record.getXmlNamespace());
			clone.setDimensions(record.getDimensions());			
			clone.setPackage(null);
			clone.setOptional(record.isOptional());				
		} else {
			clone = (NSRecord)record.clone();
		}
		// After counting this expansion the name is cleared, so the clone becomes an anonymous
		// concrete record.
		nsname = clone.getNSName();
		if (nsname != null) {
			Integer frequency = nsNameFrequencyMap.get(nsname);
			if (frequency == null) {
				nsNameFrequencyMap.put(nsname, 1);
			} else {
				frequency = frequency + 1;
				nsNameFrequencyMap.put(nsname, frequency);
			}
			clone.setNSName(null);
		}
		
		// A record with no fields needs no rebuilding and is returned as cloned.
		int count = record.getFieldCount();
		if (count == 0) {
			return clone;
		}
		// The clone's fields are rebuilt from the original so that each nested record passes
		// through the recursion.
		clone.removeAllFields();
		for (int i = 0; i < count; i++) {
			NSField field = record.getField(i);
			if (field instanceof NSRecord) {
				// The field name is pushed for XPath matching and popped afterwards, so the stack
				// always mirrors the current depth.
				pathStack.push(field.getName());
				field = constructConcreteRecord((NSRecord)field, new HashMap<NSName, Integer>(nsNameFrequencyMap), cloneContentType, level, mappingModels, allowRef, pathStack);
				pathStack.pop();
				// Null means the nesting limit was reached or a reference was unresolved; the
				// field is left out of the clone.
				if (field == null) {
					
					continue;
				}
			} else if (cloneContentType) {
				field = (NSField)field.clone();
			} else {
				field = (NSField)field.fastClone();
			}
			clone.addField(field);
			
		}
		return clone;
	}

	/**
	 * Returns 0 for a null or empty map; the only caller checks containsKey first.
	 */
	private static int getEntryFrequency(Map<NSName, Integer> nsNameFrequencyMap, NSName nsName) {
		if (nsNameFrequencyMap == null || nsNameFrequencyMap.size() == 0) {
			return 0;
		} else {
			int frequency =  nsNameFrequencyMap.get(nsName);
			return frequency;
		}
	}

	/**
	 * The steps run in order: store metadata and options, ensure a signature exists, apply the
	 * REST style, build and populate the input and output roots, add fixed and connection fields,
	 * clear the native signatures, let handlers rewrite the records, then install both records on
	 * the signature.
	 */
	public void update(InteractionMetadata metadata, UserOptions options) {		
		this.metadata = metadata;

		// Fall back to default options when none are given
		userOptions = (options == null) ? new UserOptions() : options;

		com.wm.lang.ns.Namespace namespace = this.serviceNode.getNamespace();

		NSSignature signature = this.serviceNode.getSignature();
		// A node without a signature gets an empty one attached before it is filled.
		if (signature == null) {
			signature = new NSSignature(null, null);
			this.serviceNode.setSignature(signature);
		}
		// The signature style is applied only to REST models and only when the configured value is
		// not blank.
		if(metadata != null && metadata.getConfiguration() != null) {
			String restSignatureStyle = metadata.getConfiguration().getRestSignatureStyle();
			if(!StringUtil.isNullEmptyOrBlankString(restSignatureStyle)){
				if(this.serviceNode.getServiceNodeModel() instanceof RESTServiceNodeModel) {
					RESTServiceNodeModel serviceNodeModel = (RESTServiceNodeModel) this.serviceNode.getServiceNodeModel();
					serviceNodeModel.setRestSignatureStyle(RESTSignatureStyleEnum.parseStyle(restSignatureStyle));
				}
			}
		}

		// The input root sits inside a fresh top-level record and is filled by the subclass only
		// when metadata is present.
		NSRecord serviceInputRec = new NSRecord(namespace);
		NSRecord inputRoot = (NSRecord)serviceInputRec.addField(this.serviceNode.getInputSignatureName(), NSField.FIELD_RECORD, 0);
		if (metadata != null) {
			this.populateInput(inputRoot);
		}

		NSRecord serviceOutputRec = new NSRecord(namespace);
		NSRecord outputRoot = (NSRecord)serviceOutputRec.addField(this.serviceNode.getOutputSignatureName(), NSField.FIELD_RECORD, 0);
		if (metadata != null) {
			this.populateOutput(outputRoot);
		}
		// $connectionAlias and $connection go on the top-level input record, beside the root
		// rather than inside it.
		addFixedFields(serviceInputRec);
		addConnection(serviceInputRec, "$connection",userOptions.getConnectionGroups());
		
		// Native signatures are cleared here and set again only by the handler or transformer
		// paths, so no value from an earlier update remains.
		this.serviceNode.getServiceNodeModel().setNativeInputSignature(null);
		this.serviceNode.getServiceNodeModel().setNativeOutputSignature(null);
		handleCustomSignature(metadata, serviceInputRec, serviceOutputRec);

		signature.setInput(serviceInputRec);
		signature.setOutput(serviceOutputRec);
	}
	
	/**
	 * True when either an input or an output transformer service is named; the configuration must
	 * be non-null when metadata is.
	 */
	private boolean isBodyTransformerAvailable(InteractionMetadata metadata) {
		boolean bodyTransformerAvailable = false;		
		if (metadata != null) {
			String inputBodyTransformerService = 
					metadata.getConfiguration().getInputBodyTransformer();
			String outputBodyTransformerService = 
					metadata.getConfiguration().getOutputBodyTransformer();			
			if(!StringUtil.isNullEmptyOrBlankString(inputBodyTransformerService)
					|| !StringUtil.isNullEmptyOrBlankString(outputBodyTransformerService)) {
				bodyTransformerAvailable = true;
			}
		}
		return bodyTransformerAvailable;
	}	
	
	/**
	 * A handler counts only when its type string is non-empty.
	 */
	private boolean isInteractionHandlerAvailable(InteractionMetadata metadata) {
		boolean interactionHandlerAvailable = false;
		if (metadata != null) {
			InteractionModelHandler customHandler = metadata.getInteractionModelHandler();
			if(customHandler != null && customHandler.getType() != null && !customHandler.getType().isEmpty()) {				
				interactionHandlerAvailable = true;
			}
		}
		return interactionHandlerAvailable;
	}
	
	/**
	 * The built-in multipart handler runs first when parts exist; afterwards a configured handler
	 * takes precedence over body transformers, and it works on the records left by the multipart
	 * step.
	 */
	private void handleCustomSignature(InteractionMetadata metadata,
			NSRecord serviceInputRec, NSRecord serviceOutputRec) {
		try {
			//Invoking InteractionHandler For MultiPart Headers
			if (isMultiparts(metadata, userOptions.getPartContainer())) {
				InteractionModelHandler multiPartHandler = new InteractionModelHandler();
				// The built-in handler is identified by its Java class name with type "java".
				multiPartHandler.setNSName("com.zallador.cloudstreams.cdk.api.MultipartInteractionHandler");
				multiPartHandler.setType("java");
				updateSignatureUsingInteractionHandler(metadata, serviceInputRec, serviceOutputRec, multiPartHandler);
			}
			if (isInteractionHandlerAvailable(metadata)) {
				updateSignatureUsingInteractionHandler(metadata, serviceInputRec,
						serviceOutputRec, metadata.getInteractionModelHandler());				
			} else if (isBodyTransformerAvailable(metadata)) {
				updateSignatureUsingBodyTransformer(metadata, serviceInputRec,
						serviceOutputRec);				
			}			
		} catch (Exception e) {
			throw e;
		}		
	}

	

	/**
	 * Multipart when the descriptor declares parts or a multipart/form-data formatter, or when the
	 * runtime part container has entries.
	 */
	public static boolean isMultiparts(InteractionMetadata metadata, PartContainer<PartEntry<? extends Part>> parts) {
		return isPartsAddedAtDescriptor(metadata) ||  isPartsDefinedAtRuntime(parts);
	}

	/**
	 * Only REST metadata is checked, and only its first input body signature; an exception is
	 * printed and leaves the answer false.
	 */
	private static boolean isPartsAddedAtDescriptor(InteractionMetadata metadata) {
		boolean isMultipart = false;
		if (metadata instanceof RESTInteractionMetaData) {
			RESTInteractionMetaData restMetadata = (RESTInteractionMetaData) metadata;
			try {
				ResourceSignatureInfo[] inputBodySignatureInfo = restMetadata.getInputBodySignatureInfo();
				if (inputBodySignatureInfo != null && inputBodySignatureInfo.length > 0) {
					ResourceSignatureInfo sigInfo = inputBodySignatureInfo[0];
					PartContainer<PartEntry<? extends Part>> parts = sigInfo.getPartContainer();
					if((parts != null && parts.size() > 0) ||  ("multipart/form-data").equals(sigInfo.getMessageFormatterType())) {
						isMultipart = true;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}			
		}		
		return isMultipart;
	}

	/**
	 * Null is tested before delegating to isPartsAvailable.
	 */
	private static boolean isPartsDefinedAtRuntime(PartContainer<PartEntry<? extends Part>> parts){
		if(parts == null) {
			return false;
		}
		if (isPartsAvailable(parts)) {
			return true;
		}
		return false;
	}

	private static boolean isPartsAvailable(PartContainer<PartEntry<? extends Part>> partContainer) {
		return partContainer != null && partContainer.getAllEntry() != null && !partContainer.getAllEntry().isEmpty();
	}

	/**
	 * Concrete copies of the current records are stored as native signatures first. A pipeline
	 * then carries the handler, the connector ID and an interaction context. One service reports
	 * which sides the handler changes, and separate services return the new input and output
	 * bodies that prepareInput and prepareOutput install.
	 */
	private void updateSignatureUsingInteractionHandler(InteractionMetadata metadata, NSRecord serviceInputRec, 
			NSRecord serviceOutputRec, InteractionModelHandler customHandler) {		
		this.serviceNode.getServiceNodeModel().setNativeInputSignature(createConcreteRecord(serviceInputRec).getAsData());
		this.serviceNode.getServiceNodeModel().setNativeOutputSignature(createConcreteRecord(serviceOutputRec).getAsData());		
		
		IData customHandlerInput = customHandler.getAsIData();
		IData pipelineInput = IDataFactory.create();				
		IDataCursor cursor = pipelineInput.getCursor();
		IDataUtil.put(cursor, "InteractionHandler", customHandlerInput);
		IDataUtil.put(cursor, "connectorID", this.serviceNode.getServiceNodeModel().getConnectorID());

		HandlersUserOptions customUserOptions = null;
		// REST nodes get RESTUserOptions carrying the request builder and response formatter
		// types; other subtypes get plain handler options.
		if (this.serviceNode.getServiceType().getSubtype().equals("REST")) {
			//add properties if available
			customUserOptions = new RESTUserOptions();
			((RESTUserOptions)customUserOptions).setRequestBuilderType(userOptions.getReqBuilderType());
			((RESTUserOptions)customUserOptions).setResponseMsgFormatterType(userOptions.getResMessageFormatterType());
		}else{
			customUserOptions = new HandlersUserOptions();
		}
		
		// Nested business-object navigation is passed only when the configuration enables it.
		// COMPLEX metadata passes the single business object; DYNAMIC passes either the
		// multi-interaction or the multi-object selection depending on the configuration.
		if(metadata.getConfiguration().isNestedBOList()){
			customUserOptions.setBusinessObjectNavigation(userOptions.getBusinessObjectNavigation());
		}
		if("COMPLEX".equalsIgnoreCase(metadata.getType())){
			customUserOptions.setBusinessObject(userOptions.getBusinessObject());
		}else if("DYNAMIC".equalsIgnoreCase(metadata.getType())){
			if(metadata.getConfiguration().isAllowMultipleInteractions()){
				customUserOptions.setMultiInteraction(userOptions.getMultiInteraction());
			}else{
				customUserOptions.setMultiBusinessObject(userOptions.getMultiBusinessObject());
			}				
		}

	    if(isMultiparts(metadata, userOptions.getPartContainer())) {
	    	customUserOptions.setPartContainer(userOptions.getPartContainer());
	    }
		
		customUserOptions.setInteractionStyle(userOptions.getInteractionStyle());
		customUserOptions.setInputHeaders(userOptions.getInputHeaders());
		customUserOptions.setInputTypes(userOptions.getInputTypes());
		customUserOptions.setOutputHeaders(userOptions.getOutputHeaders());
		customUserOptions.setOutputTypes(userOptions.getOutputTypes());
		customUserOptions.setParameters(userOptions.getParameters());
		customUserOptions.setConnectionGroups(userOptions.getConnectionGroups());
				
		InteractionContext iContext = new InteractionContext(metadata, customUserOptions,
				this.serviceNode.getNSName().toString(),this.serviceNode.getServiceNodeModel().getConnectorID(), null);
		String connectionAlias = this.serviceNode.getServiceNodeModel().getDefaultConnectionName();
		iContext.setConnectionAliasName(connectionAlias);
		iContext.setOptions(customUserOptions);
		IDataUtil.put(cursor, "InteractionContext", iContext.getIData());
		
		
		IData inputPipelineValues = null;
		IData outputPipelineValues = null;
		// This initial value is replaced by whatever the handling-type service returns.
		String processingType = "OutputOnly";
		IData idata = null;
		
		// The client connection is used when present; otherwise the service runs in-process, and a
		// failure there is printed and leaves idata null.
		if (this.context != null) {
			idata = this.context.invoke(NSName.create("wm.cloudstreams.service.handlers:getSignatureHandlingType"), pipelineInput);
		} else {
			try {
				idata = com.wm.app.b2b.server.Service.doInvoke(NSName.create("wm.cloudstreams.service.handlers:getSignatureHandlingType"), pipelineInput);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		processingType = ValuesEmulator.getString(idata, "SignatureHandlingType");
		
		try {
			
			// Values are compared ignoring case; "Both" updates both sides, and any other value
			// leaves both records unchanged.
			if("InputOnly".equalsIgnoreCase(processingType) || "Both".equalsIgnoreCase(processingType)){
				if (this.context != null) {
					inputPipelineValues = this.context.invoke(NSName.create("wm.cloudstreams.service.handlers:getInteractionHandlerInput"), pipelineInput);
				} else {
					inputPipelineValues = com.wm.app.b2b.server.Service.doInvoke(NSName.create("wm.cloudstreams.service.handlers:getInteractionHandlerInput"), pipelineInput);
				} 
				prepareInput(serviceInputRec, inputPipelineValues);
			}
			if("OutputOnly".equalsIgnoreCase(processingType) || "Both".equalsIgnoreCase(processingType)){
				if (this.context != null) {
					outputPipelineValues = this.context.invoke(NSName.create("wm.cloudstreams.service.handlers:getInteractionHandlerOutput"), pipelineInput);
				} else {
					outputPipelineValues = com.wm.app.b2b.server.Service.doInvoke(NSName.create("wm.cloudstreams.service.handlers:getInteractionHandlerOutput"), pipelineInput);
				}	
				prepareOutput(metadata, serviceOutputRec, outputPipelineValues);
			}						
		} catch (Exception e) {
			String actualErrorMessage = null;
			if (e instanceof NSRuntimeException) {
				actualErrorMessage = ((NSRuntimeException) e).se.getLocalizedMessage();
			}
			String errorMessage = Messages.getString("0100.0003");
			errorMessage = MessageFormat.format(errorMessage, this.serviceNode.getNSName().getFullName(), actualErrorMessage);
			throw new RuntimeException(errorMessage);
		}
		// The cursor is destroyed only when no exception was thrown.
		cursor.destroy();
		   		
	}

	/**
	 * Uses the same rule as getRecord: mapping-aware expansion when references are allowed, full
	 * expansion otherwise.
	 */
	private NSRecord createConcreteRecord(NSRecord serviceInputorOutputRec) {
		NSRecord constructedRecordForInputOrOutput = null;
		int nestedDocumentLevel = getNestedDocumentLevel();
		boolean allowNSReferenceInSignature = isNSReferenceAllowedInSignature();
		if(allowNSReferenceInSignature) {
			constructedRecordForInputOrOutput = constructConcreteRecord(serviceInputorOutputRec, nestedDocumentLevel, 
					metadata.getXPathMappingModels(null, null), isNSReferenceAllowedInSignature());
		}else {
			constructedRecordForInputOrOutput = constructConcreteRecord(serviceInputorOutputRec,nestedDocumentLevel);			
		}
		return constructedRecordForInputOrOutput;
	}

	
	/**
	 * The handler's IData is rebuilt as a record, and its fields are moved into the body.
	 */
	private void populateSignatureConcrete(IData inputIdata, NSRecord requestBody) {		
		NSRecord inputBody = new NSRecord(null);
		inputBody.setFromData(inputIdata);
		for(NSField nsField: inputBody.getFields()) {
			requestBody.addField(nsField);		
		}		
	}

	/**
	 * Each entry of "rec_fields" whose field_type is "recref" becomes a reference by name; for
	 * example field_name "item", rec_ref "a.b:Doc" and field_dim "1" give a reference named item
	 * to a.b:Doc with dimension 1. Other entries are rebuilt as records from their data. field_dim
	 * must parse as an integer.
	 */
	private void populateSignatureWithReference(IData inputIdata, NSRecord requestBody) {
		IData[] fieldsAsIData = (IData[])ValuesEmulator.get(inputIdata, "rec_fields");
		List<NSField> newFields = new ArrayList<NSField>();
		String fieldType = null;
		for(IData eachField : fieldsAsIData) {			
			fieldType = (String)ValuesEmulator.get(eachField, "field_type");			
			if("recref".equals(fieldType)) {
				String fieldName = (String)ValuesEmulator.get(eachField, "field_name");
				String recRef = (String)ValuesEmulator.get(eachField, "rec_ref");
				String fieldDim = (String)ValuesEmulator.get(eachField, "field_dim");
				int dim = Integer.parseInt(fieldDim);
				NSRecordRef recordRef = new NSRecordRef(null, fieldName, NSName.create(recRef), dim);
				newFields.add(recordRef);
			} else {
				NSRecord record = new NSRecord(null);
				record.setFromData(eachField);
				newFields.add(record);
			}
		}
		for(NSField nsField : newFields) {
			requestBody.addField(nsField);
		}		
	}

	/**
	 * Input and output transformers are handled independently, and each stores its native
	 * signature before the body is replaced; a ServiceException becomes a RuntimeException with a
	 * localized message.
	 */
	private void updateSignatureUsingBodyTransformer(InteractionMetadata metadata, 
			NSRecord serviceInputRec, NSRecord serviceOutputRec) {		
		String inputBodyTransformerService = 
				metadata.getConfiguration().getInputBodyTransformer();
		String outputBodyTransformerService = 
				metadata.getConfiguration().getOutputBodyTransformer();

		try {
			if(!StringUtil.isNullEmptyOrBlankString(inputBodyTransformerService)) {
				NSService transformerServiceNode = getTransformerServiceNode(inputBodyTransformerService);
				this.serviceNode.getServiceNodeModel().setNativeInputSignature(createConcreteRecord(serviceInputRec).getAsData());
				updateCustomSignatureBody(transformerServiceNode, serviceInputRec, "requestBody");
			}
			if(!StringUtil.isNullEmptyOrBlankString(outputBodyTransformerService)) {
				NSService transformerServiceNode = getTransformerServiceNode(outputBodyTransformerService);
				this.serviceNode.getServiceNodeModel().setNativeOutputSignature(createConcreteRecord(serviceOutputRec).getAsData());
				updateCustomSignatureBody(transformerServiceNode, serviceOutputRec, "responseBody");
			}
		} catch (ServiceException e) {
			String errorMessage = Messages.getString("0100.0003");
			errorMessage = MessageFormat.format(errorMessage, this.serviceNode.getNSName().getFullName(), e.getLocalizedMessage());
			throw new RuntimeException(errorMessage);
		}		
	}

	/**
	 * Lookup uses the client query when available, else the server namespace. The service must
	 * exist, and its signature must have an "Input" field in the input and an "Output" field in
	 * the output; otherwise a localized RuntimeException names both services.
	 */
	private NSService getTransformerServiceNode(
			String transformerServiceName) throws ServiceException {
		NSService transformerServiceNode;
		if (query != null) {
			transformerServiceNode = (NSService)query.getNode(NSName.create(transformerServiceName));
		}else{
			Class<?> cls = null;
			com.wm.app.b2b.server.ns.Namespace serverNS = null;
			try {
				cls=Class.forName("com.wm.app.b2b.server.ns.Namespace");
			} catch (ClassNotFoundException e) {
				//Ignore Exception	
			}
			if(cls!= null){
				serverNS = com.wm.app.b2b.server.ns.Namespace.current();				
			}
			transformerServiceNode = (NSService)serverNS.getNode(NSName.create(transformerServiceName));			
		}
		if(transformerServiceNode == null) {
			String errorMessage = Messages.getString("0100.0002");
			errorMessage = MessageFormat.format(errorMessage, transformerServiceName, this.serviceNode.getNSName().getFullName());
			throw new RuntimeException(errorMessage);
		}else if(NSRecordWmPathProcessor.get(transformerServiceNode.getSignature().getInput(), "Input") == null
				|| NSRecordWmPathProcessor.get(transformerServiceNode.getSignature().getOutput(), "Output") == null){
			String errorMessage = Messages.getString("0100.0004");
			errorMessage = MessageFormat.format(errorMessage, transformerServiceNode.getNSName().getFullName(), this.serviceNode.getNSName().getFullName());
			throw new RuntimeException(errorMessage);
		}
		return transformerServiceNode;
	}

	/**
	 * The transformer's Input or Output field, chosen by bodyName, must be a record. It is made
	 * concrete, its "*businessObject" record is replaced by the selected business object, and its
	 * fields then replace those at <signature name>/<bodyName>. That path must already exist in
	 * the service record.
	 */
	private void updateCustomSignatureBody(NSService transformerServiceNode,
			NSRecord serviceInputOrOutputRec, String bodyName) {

		NSRecord transformerServiceRecord = null;
		if(bodyName.equalsIgnoreCase("requestBody")) {
			transformerServiceRecord = transformerServiceNode.getSignature().getInput();
		} else {
			transformerServiceRecord = transformerServiceNode.getSignature().getOutput();
		}
		NSField transformerSeviceBodyNSField = NSRecordWmPathProcessor.get(transformerServiceRecord, 
				bodyName.equalsIgnoreCase("requestBody")?"Input":"Output");
		if(!(transformerSeviceBodyNSField instanceof NSRecord)) {
			String errorMessage = Messages.getString("0100.0005");
			errorMessage = MessageFormat.format(errorMessage, transformerServiceNode.getNSName().getFullName(), 
					this.serviceNode.getNSName().getFullName());
			throw new RuntimeException(errorMessage);			
		}
		NSRecord transformerSeviceBodyNSRecord = (NSRecord)transformerSeviceBodyNSField;
		transformerSeviceBodyNSRecord = createConcreteRecord(transformerSeviceBodyNSRecord);
		if (userOptions.getBusinessObject() != null) {
			BusinessObject bo = userOptions.getBusinessObject();
			NSRecord replacingRec = bo.getAsNSRecord(this.serviceNode.getNamespace());
			TransformerUtil.searchAndReplaceRecord(transformerSeviceBodyNSRecord, replacingRec, "*businessObject");
		}
		NSRecord requestOrResponseBody = null;
		String signPrefixName = bodyName.equalsIgnoreCase("requestBody")?this.serviceNode.getInputSignatureName() : this.serviceNode.getOutputSignatureName();
		requestOrResponseBody = (NSRecord)NSRecordWmPathProcessor.get(serviceInputOrOutputRec, signPrefixName+"/"+bodyName);
		requestOrResponseBody.removeAllFields();
		for(NSField nsField: transformerSeviceBodyNSRecord.getFields()) {
			requestOrResponseBody.addField(nsField);		
		}
	}

	/**
	 * Passes null input and output document types to the fuller overload.
	 */
	@Deprecated
	public void update(InteractionMetadata metadata, CustomHeader[] inputHeaders, CustomHeader[] outputHeaders, CustomParameter[] parameters, 
			BusinessObject businessObject, String reqBuilderType, String resMessageFormatterType) {
		this.update(metadata, inputHeaders, outputHeaders, null, null, parameters, businessObject, reqBuilderType, resMessageFormatterType);
	}
	/**
	 * Wraps the separate arguments in a UserOptions and delegates to update(metadata, options).
	 */
	@Deprecated
	public void update(InteractionMetadata metadata, CustomHeader[] inputHeaders, CustomHeader[] outputHeaders, CustomDocType[] inputTypes, CustomDocType[] outputTypes,
			CustomParameter[] parameters, BusinessObject businessObject, String reqBuilderType, String resMessageFormatterType) {

		UserOptions options = new UserOptions();
		options.setInputHeaders(inputHeaders);
		options.setOutputHeaders(outputHeaders);
		options.setInputTypes(inputTypes);
		options.setOutputTypes(outputTypes);
		options.setParameters(parameters);
		options.setBusinessObject(businessObject);
		options.setReqBuilderType(reqBuilderType);
		options.setResMessageFormatterType(resMessageFormatterType);
		update(metadata, options);
	}

	public abstract void update();

	public abstract void postSave();

	protected abstract void populateInput(NSRecord inputRoot);

	protected abstract void populateOutput(NSRecord outputRoot);

	/**
	 * Called once for each active header; the returned field then receives hints from
	 * SignatureHelper.
	 */
	protected abstract NSField prepareHeaderField(NSRecord parentNode, CustomHeader headerModel, String nsName);

	/**
	 * An existing root is cleared and reused. A "Record" parameter with a document reference
	 * becomes a clone of the first field of that document; if the document is not found,
	 * getRecord's placeholder makes it a "*body" field. Other active parameters become string
	 * fields. Each field's optional flag follows isRequired, and the field gets its default and
	 * hints.
	 */
	protected void addParameters(NSRecord input,
			String paramFieldName, CustomParameter[] parameters) {
		if (input == null || parameters == null || parameters.length == 0) {
			return;
		}

		//Reuse the existing parameters root after clearing it, or create a new one
		NSRecord parametersRoot = (NSRecord) input.getFieldByName(paramFieldName);
		if (parametersRoot == null) {
			parametersRoot = (NSRecord)input.addField(paramFieldName, NSField.FIELD_RECORD, 0);				
		} else {
			parametersRoot.removeAllFields();
		}

		//Adding the parameters
		for (CustomParameter parameter : parameters) {
			if (parameter.isActive() == true) {
				NSField paramField = null;

				if(parameter.getDataType() !=null && parameter.getDataType().equals("Record") && parameter.getDocumentRef() != null){
					NSRecord allRecord = getRecord(NSName.create(parameter.getDocumentRef()));
					if (allRecord != null) {
						NSField[] fields = allRecord.getFields();
						if (fields != null && fields.length > 0) {
							paramField = parametersRoot.addField((NSField) fields[0].clone());
						}
					}
				}else{
					paramField = parametersRoot.addField(parameter.getName(), NSField.FIELD_STRING, 0);
				}
				if (paramField != null) {
					paramField.setOptional(!parameter.isRequired());
					paramField.setDefaultValue(parameter.getDefaultValue());
					SignatureHelper.applyFieldHints(paramField, parameter, this.metadata);
				}
			}
		}

		//Making the Parameters Root Optional if all children are optional
		boolean rootOptional = true;
		NSField[] fields = parametersRoot.getFields();
		if (fields != null && fields.length > 0) {
			for (NSField field : fields) {
				if (field != null && field.isOptional() == false) {
					rootOptional = false;
					break;					
				}
			}
		}
		parametersRoot.setOptional(rootOptional);	
	}

	/**
	 * Returns null when there is nothing to add, leaving any existing header root untouched;
	 * inactive headers are skipped.
	 */
	protected NSRecord addHeader(NSRecord parentNode, CustomHeader[] inputHeaders, String headerRootName, List<MappingsModel> mappings) {
		if (parentNode == null || inputHeaders == null || inputHeaders.length == 0) {
			return null;
		}

		//Reuse the existing headers root after clearing it, or create a new one
		NSRecord headersRoot = (NSRecord) parentNode.getFieldByName(headerRootName);
		if (headersRoot == null) {
			headersRoot = (NSRecord)parentNode.addField(headerRootName, NSField.FIELD_RECORD, 0);				
		} else {
			headersRoot.removeAllFields();
		}

		for (CustomHeader headerModel : inputHeaders) {
			String nsName =  headerModel.getNsName();
			if (headerModel.isActive() == false) {
				continue;
			}
			NSField headerRecord = prepareHeaderField(headersRoot, headerModel, nsName);
			SignatureHelper.applyFieldHints(headerRecord, headerModel);
		}
		return headersRoot;
	}

	/**
	 * A new fault field is created optional. The SOAPFault template is deep-cloned and its fields
	 * are added as optional. Fields of each resolvable fault document type are then added, also
	 * optional, into the template's "detail" record.
	 */
	protected void addFault(NSRecord parentNode, List<String> faultDocTypes, String faultType) {
		if (parentNode == null) {
			return;
		}

		NSRecord faultField = (NSRecord) parentNode.getFieldByName(faultType);
		if (faultField == null) {
			faultField = (NSRecord)parentNode.addField(faultType, NSField.FIELD_RECORD, 0);				
			faultField.setOptional(true);
		} else {
			faultField.removeAllFields();
		}

		NSRecord faultTemplate = getRecord(NSName.create("wm.cloudstreams.service.soap.docs:SOAPFault"));

		if (faultTemplate != null) {
			NSRecord faultRecord = (NSRecord)faultTemplate.deepClone();
			NSField[] fields = faultRecord.getFields();
			if (fields != null) {
				for (NSField nsField: fields) {
					nsField.setOptional(true);
					faultField.addField(nsField);
				}
			}

			// detail is looked up in the cloned template whose fields were just added to
			// faultField.
			NSRecord detailRecord = (NSRecord)NSRecordWmPathProcessor.get(faultRecord, "detail");
			if (faultDocTypes != null) {
				for (String fault: faultDocTypes) {
					NSRecord faultDocRecord = getRecord(NSName.create(fault));
					if (faultDocRecord != null) {
						NSRecord record = (NSRecord)faultDocRecord.deepClone();
						fields = record.getFields();
						if (fields != null) {
							for (NSField nsField: fields) {
								nsField.setOptional(true);									
								detailRecord.addField(nsField);
							}
						}
					}
				}
			}

		}
	}

	/**
	 * Adds an optional string $connectionAlias only when the field is missing, so repeated calls
	 * do not duplicate it.
	 */
	private void addFixedFields(NSRecord parent) {
		if(parent == null) { 
			return;
		}
		NSField connectionField = parent.getFieldByName("$connectionAlias");
		if (connectionField == null) {
			NSField connectionAliasField = parent.addField("$connectionAlias", NSField.FIELD_STRING, 0);
			connectionAliasField.setOptional(true);
		}
	}

	
	public abstract void createSignature(NSRecord inputRecord,
			NSRecord outputRecord, CustomDocType[] inputTypes,
			CustomDocType[] outputTypes, BusinessObject businessObject);
	
	/**
	 * Only doc types whose type changed are applied. A record at the given path is replaced at the
	 * same position by a deep clone of the user type that keeps the old name, dimensions, XML
	 * namespace and optional flag. Returns true if any field was replaced; non-record paths are
	 * skipped.
	 */
	protected boolean fillSchemaObjectFields(NSRecord record,
			CustomDocType[] customDocTypes) {
		boolean updated = false;
		
		for (CustomDocType customDocType : customDocTypes) {
			if(!customDocType.typeChanged()){
				continue;
			}
			NSField field = NSRecordWmPathProcessor.get(record, customDocType.getPath());
			if (field instanceof NSRecord) {
				NSRecord newRef = (NSRecord) getRecord(NSName.create(customDocType.getUserType())).deepClone();
				
				newRef.setDimensions(field.getDimensions());
				newRef.setName(field.getName());
				newRef.setXmlNamespace(field.getXmlNamespace());
				newRef.setOptional(field.isOptional());
				newRef.setPackage(null);
				NSRecord parentRecord = field.getParentRecord();
				int position = parentRecord.indexOfField(field);
				parentRecord.removeField(position);
				parentRecord.insertFieldAt(newRef, position);
				// A "*doctype" field becomes a fixed field defaulting to the chosen type name.
				NSField docTypefield = newRef.getFieldByName("*doctype");
				if (docTypefield != null) {
					docTypefield.setDefaultValue(customDocType.getUserType());
					docTypefield.setFixedField(true);
				}
				updated = true;
			}
		}

		return updated;
	}
	
	/**
	 * Defaults to 1; only a positive configured value overrides it, so zero or negative values
	 * keep 1.
	 */
	protected int getNestedDocumentLevel() {
		int nestedDocumentLevel = 1;
		if(metadata != null) {
			if(metadata.getConfiguration() != null) {
				if (metadata.getConfiguration().getNestedDocumentLevel() > 0) {
					nestedDocumentLevel = metadata.getConfiguration().getNestedDocumentLevel();					
				}				
			}
		}
		return nestedDocumentLevel;
	}
	
	/**
	 * False whenever metadata or its configuration is absent.
	 */
	protected boolean isNSReferenceAllowedInSignature() {
		boolean allowNSReference = false;
		if(metadata != null && metadata.getConfiguration() != null) {
			allowNSReference = metadata.getConfiguration().isAllowNSReferenceInSignature();				
		}
		return allowNSReference;
	}
	
	/**
	 * True means the record may stay as a reference. That holds with no mappings, a null record or
	 * an empty path. An unnamed record at the top is always expanded. Example: stack [a, b] gives
	 * "a/b", and a mapping named "x/a/b/c" contains it, so the result is false and the record is
	 * expanded.
	 */
	private static boolean recordNotInXPath(NSRecord record, List<MappingsModel> mappingModels, Stack<String> pathStack) {
		if (mappingModels == null || mappingModels.size() == 0) {
			return true;
		}
		if (record == null) {
			return true;
		}
		boolean recordNotInPath = true;
		String recordName = record.getName();
		if (recordName == null && pathStack.isEmpty()) {
			return false;
		}
		//join the path stack into an XPath to compare with the mapping names
		String xPath = buildXPathFromStack(pathStack);
		if (xPath.equals("")) {
			return true;
		}
		
		if (recordName != null) {
			recordNotInPath = mappingModels.stream().map(MappingsModel::getName).noneMatch(n -> n.contains(xPath));	
		} else if (recordName == null) { // records without a name are checked by their field names
			NSField[] fields = record.getFields();
			for (NSField eachField : fields) {
				recordNotInPath = mappingModels.stream().map(MappingsModel::getName).noneMatch(n -> n.contains(eachField.getName()));
			}
		}

		return recordNotInPath;
	}

	/**
	 * The stack iterates from bottom to top, so [a, b, c] becomes "a/b/c" after the trailing slash
	 * is removed.
	 */
	private static String buildXPathFromStack(Stack<String> pathStack) {
		if (pathStack == null || pathStack.isEmpty()) {
			return "";
		}
		Iterator<String> iterator = pathStack.iterator();
		StringBuilder sb = new StringBuilder();
		String currentElement = null;
		while(iterator.hasNext()) {
			currentElement = iterator.next();
			sb.append(currentElement+"/");
		}
		sb = sb.deleteCharAt(sb.length()-1);
		return sb.toString();
	}	
	private void addConnection(NSRecord input,
			String connectionFieldName,CustomConnectionGroup[] connectionGroups) {
		// Nothing is added when there are no groups.
		if (input == null || connectionGroups == null || connectionGroups.length == 0) {
			return;
		}


		//Reuse the existing connection root after clearing it, or create a new one
		NSRecord connectionRoot = (NSRecord) input.getFieldByName("$connection");
		if (connectionRoot == null) {
			connectionRoot = (NSRecord)input.addField("$connection", NSField.FIELD_RECORD, 0);				
		} else {
			connectionRoot.removeAllFields();
		}
		//Adding the connection groups and their dynamic fields
		for (CustomConnectionGroup customConnectionGroup : connectionGroups) {									
			// Groups without dynamic fields get no record.
			List<CustomField> dynamicFields = customConnectionGroup.getDynamicFields();				
			if (dynamicFields.size() == 0) {
				continue;
			}
			NSField nsField = null;
			// Each group becomes a record named by its display name, holding one string field per
			// dynamic field.
			NSRecord record = (NSRecord)connectionRoot.addField(customConnectionGroup.getGroupDisplayName(), NSField.FIELD_RECORD, 0);
			if(record != null) {
				for (CustomField customField : dynamicFields) {				
					nsField = record.addField(customField.getDisplayName(), NSField.FIELD_STRING, 0);
					if(!customField.isRequired()) {
						nsField.setOptional(true);
					}
					// Encrypted fields get a field_password hint and, below, never receive a
					// default value.
					if (customField.isEncrypted()) {
						IData hints = IDataFactory.create();
						IDataUtil.put( hints.getCursor(), "field_password", "true");
						nsField.setHints(hints);
					}
					
					// Explicit allowed values take priority; otherwise a boolean schema type
					// offers "true" and "false".
					if(customField.getAllowedValues()!=null && customField.getAllowedValues().length!=0){
						nsField.setStringOptions(customField.getAllowedValues()); 				    	 		
					}
					else if (customField.getSchemaType().equals("boolean")){	
						nsField.setStringOptions(new String[]{"true","false"});
					}

					if (!customField.isEncrypted()) {
						if (customField.getValue() != null && !customField.getValue().isEmpty()) {
							nsField.setDefaultValue(customField.getValue());
						}	
					}
				}
			}				 			
		}		
		// The whole connection record is optional.
		connectionRoot.setOptional(true);		
	}
	
	/**
	 * Builds a new output root from status, statusMessage, any existing responseHeaders, the
	 * handler's "Output" as responseBody, and a fault field, then makes it the only field of the
	 * output record.
	 */
	protected void prepareOutput(InteractionMetadata metadata, NSRecord serviceOutputRec, IData outputPipeline) {
		IData outputIdata = (IData)ValuesEmulator.get(outputPipeline, "Output");
		NSRecord parentOutput = new NSRecord(null);
		parentOutput.setName(serviceNode.getOutputSignatureName());
		NSField statusField = parentOutput.getFieldByName("status");
		if(statusField == null) {
			parentOutput.addField("status", NSField.FIELD_STRING, 0);	
		}
		NSField statusMsgField = parentOutput.getFieldByName("statusMessage");
		if(statusMsgField == null) {
			parentOutput.addField("statusMessage", NSField.FIELD_STRING, 0);	
		}
		NSRecord responseBody = new NSRecord(null);
		responseBody.setName("responseBody");
		NSField resHeaders = NSRecordWmPathProcessor.get(serviceOutputRec,serviceNode.getOutputSignatureName()+"/responseHeaders" );
		if(resHeaders != null) {
			parentOutput.addField(resHeaders);
		}
		if(isNSReferenceAllowedInSignature()) {
			populateSignatureWithReference(outputIdata, responseBody);
		} else {
			populateSignatureConcrete(outputIdata, responseBody);
		}

		parentOutput.addField(responseBody);
		addFault(parentOutput, metadata.getFaultDocTypes(), "fault");
		serviceOutputRec.removeAllFields();
		serviceOutputRec.addField(parentOutput);
	}
	
	/**
	 * Builds a new input root from any existing requestHeaders and the handler's "Input" as
	 * requestBody. $connectionAlias and $connection are read before the record is cleared so they
	 * can be added back after the new root.
	 */
	protected void prepareInput(NSRecord serviceInputRec, IData inputPipeline){
		IData inputIdata = (IData)ValuesEmulator.get(inputPipeline, "Input");
		NSRecord parentInput = new NSRecord(null);
		parentInput.setName(serviceNode.getInputSignatureName());
		NSField reqHeaders = NSRecordWmPathProcessor.get(serviceInputRec,serviceNode.getInputSignatureName()+"/requestHeaders" );
		if(reqHeaders != null) {
			parentInput.addField(reqHeaders);
		}
		NSRecord requestBody = new NSRecord(null);
		requestBody.setName("requestBody");
		parentInput.addField(requestBody);
		if(isNSReferenceAllowedInSignature()) {
			populateSignatureWithReference(inputIdata, requestBody);
		} else {
			populateSignatureConcrete(inputIdata, requestBody);
		}
		NSField connectionField = serviceInputRec.getFieldByName("$connectionAlias");
		NSRecord dynamicConnection = (NSRecord) serviceInputRec.getFieldByName("$connection");
		serviceInputRec.removeAllFields();
		serviceInputRec.addField(parentInput);
		// In update's path addFixedFields has already run, so $connectionAlias is present here.
		serviceInputRec.addField(connectionField);
		if (dynamicConnection != null) {
			serviceInputRec.addField(dynamicConnection);
		}
	}
}
