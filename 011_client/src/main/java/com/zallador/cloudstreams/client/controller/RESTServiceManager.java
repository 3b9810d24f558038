/*
 * Builds the input and output signatures of a REST-style connector service from its interaction
 * metadata and the settings held on the service node, then passes those settings to a server-side
 * handler after a save. update gathers the node model's headers, parameters, processing types and
 * business-object settings into a UserOptions object. populateInput and populateOutput read those
 * options, together with the metadata, to add parameters, headers, status fields and request or
 * response bodies. addBody does the shared work: it resets a body record and adds one field per
 * resource signature, reusing a field from the folder's "_all_" record when its reference matches
 * and building a concrete record otherwise. postSave invokes the handler service only if a
 * node-existence check says that service exists.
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
import com.wm.util.Values;

import java.util.List;

/**
 * This is the sub-class of ServiceManager responsible for code manipulation specific to generic/REST service.
 *
 */
class RESTServiceManager extends ServiceManager {

    /**
     * Creates a manager for the given service node and metadata
     *
     * @param context
     * @param query
     * @param serviceNode
     * @param metadata
     */
    RESTServiceManager(ContextWrapper context, Query query,
                       CloudStreamsServiceNode serviceNode,
                       InteractionMetadata metadata) {
        // The superclass keeps the context, query and metadata; the service node is set afterwards
        // because update, populateInput and postSave all read it.
        super(context, query, metadata);
        setServiceNode(serviceNode);
    }

    /* (non-Javadoc)
     * @see com.zallador.cloudstreams.client.controller.ServiceManager#update()
     */
    @Override
    public void update() {
        // Without metadata or a node there is nothing to derive options from, so the stored
        // options are left untouched.
        if (metadata == null || serviceNode == null) {
            return;
        }

        ServiceNodeModel serviceNodeModel = serviceNode.getServiceNodeModel();
        // A fresh options object is built on every call, so each setting reflects the node model
        // as it is now rather than any earlier options.
        UserOptions options = new UserOptions();
        options.setInputHeaders(serviceNodeModel.getCustomInputHeaders());
        options.setOutputHeaders(serviceNodeModel.getCustomOutputHeaders());
        options.setParameters(serviceNodeModel.getCustomParameters());
        options.setConnectionGroups(serviceNodeModel.getConnectionGroups());

        // Generic pattern specific
        RESTServiceNodeModel restServiceNodeModel = (RESTServiceNodeModel) serviceNodeModel;
        // This cast requires the node model to be a RESTServiceNodeModel; a model of any other
        // type fails here with a ClassCastException.
        CustomProcessingType requestProcessing = restServiceNodeModel.getRequestProcessing();
        CustomProcessingType responseProcessing = restServiceNodeModel.getResponseProcessing();
        // When no request processing is configured, the builder type stays unset, and addBody then
        // takes the non-binary path for the request body.
        if (requestProcessing != null) {
            options.setReqBuilderType(requestProcessing.getParsingType());
        }
        if (responseProcessing != null) {
            options.setResMessageFormatterType(responseProcessing.getSerializationType());
        }

        // Business object specific options
        options.setBusinessObjectNavigation(restServiceNodeModel.getBusinessObjectNavigation());
        options.setBusinessObject(restServiceNodeModel.getBusinessObject());
        options.setMultiInteraction(restServiceNodeModel.getMultiInteraction());
        options.setMultiBusinessObject(restServiceNodeModel.getMultiBusinessObject());
        options.setInteractionStyle(restServiceNodeModel.getInteractionStyle());
        options.setPartContainer(restServiceNodeModel.getPartContainer());

        // Passes the metadata and the new options to the inherited update overload, which is where
        // the options become the userOptions read by the populate methods.
        this.update(metadata, options);
    }

    /* (non-Javadoc)
     * @see com.zallador.cloudstreams.client.controller.ServiceManager#populateInput(com.wm.lang.ns.NSRecord)
     */
    @Override
    protected void populateInput(NSRecord inputRoot) {
        // The abstract definitions are passed on to SignatureHelper so that the request body
        // signature can be updated against them.
        List<IData> abstractDefinitions = metadata.getAbstractDefinitions();

        // Parameters and request headers are added before the body, so they precede it in the
        // input record.
        addParameters(inputRoot, "parameters", userOptions.getParameters());
        addHeader(inputRoot, userOptions.getInputHeaders(),
                "requestHeaders",
                metadata.getHeaderMappingModels(MappingsModel.CONTEXT.IN));

        // generic pattern specific
        RESTInteractionMetaData interactionMetadata = (RESTInteractionMetaData) metadata;
        ResourceSignatureInfo[] inputBodyDocType = interactionMetadata
                .getInputBodySignatureInfo();
        NSRecord requestBody = null;
        // The request body is built only when there is at least one input signature; otherwise
        // requestBody stays null for the signature update below.
        if (inputBodyDocType != null && inputBodyDocType.length > 0) {
            requestBody = addBody(inputRoot, inputBodyDocType,
                    userOptions.getReqBuilderType(),
                    MappingsModel.CONTEXT.IN, userOptions.getInputTypes());
        }

        // Any exception from the signature update is swallowed, so the input record keeps whatever
        // addBody produced.
        try {
            SignatureHelper.updateSignature(inputBodyDocType[0].getDocumentRef(),
                    requestBody, userOptions.getBusinessObject(),
                    abstractDefinitions, "IN",
                    metadata.getXPathMappingModels(MappingsModel.CONTEXT.IN), metadata);
        } catch (Exception incEx) {
        }
    }

    /* (non-Javadoc)
     * @see com.zallador.cloudstreams.client.controller.ServiceManager#populateOutput(com.wm.lang.ns.NSRecord)
     */
    @Override
    protected void populateOutput(NSRecord outputRoot) {
        List<IData> abstractDefinitions = metadata.getAbstractDefinitions();

        // Generic Pattern Specific
        NSField statusField = outputRoot.getFieldByName("status");
        // status is added only when it is missing, so repeated population does not create a
        // duplicate field.
        if (statusField == null) {
            outputRoot.addField("status", NSField.FIELD_STRING, 0);
        }

        // statusMessage is checked the same way, which keeps populateOutput repeatable on an
        // existing output record.
        NSField statusMsgField = outputRoot.getFieldByName("statusMessage");
        if (statusMsgField == null) {
            outputRoot.addField("statusMessage", 1,
                    0);
        }
        addHeader(outputRoot, userOptions.getOutputHeaders(),
                "responseHeaders",
                metadata.getHeaderMappingModels(MappingsModel.CONTEXT.OUT));

        // generic pattern specific
        RESTInteractionMetaData interactionMetadata = (RESTInteractionMetaData) metadata;
        ResourceSignatureInfo[] outputBodyDocType = interactionMetadata
                .getOutputBodySignatureInfo();
        // Unlike the input side, the response body is always passed to addBody; with no output
        // signatures addBody clears or creates the body record and returns null.
        NSRecord responseBody = addBody(outputRoot, outputBodyDocType,
                userOptions.getResMessageFormatterType(),
                MappingsModel.CONTEXT.OUT, userOptions.getOutputTypes());
        // Failures in the response signature update are ignored in the same way as on the input
        // side.
        try {
            SignatureHelper.updateSignature(outputBodyDocType[0].getDocumentRef(),
                    responseBody, userOptions.getBusinessObject(),
                    abstractDefinitions, "OUT",
                    metadata.getXPathMappingModels(MappingsModel.CONTEXT.OUT), metadata);
        } catch (Exception incEx) {
        }

        // The fault field is added last, after headers and body.
        addFault(outputRoot, null, "fault");
    }

    @Override
    protected NSField prepareHeaderField(NSRecord headersRoot, CustomHeader headerModel,
                                         String nsName) {
        // Every header becomes a single string field, optional exactly when the header model is
        // not mandatory.
        NSField headerRecord = (NSField) headersRoot.addField(nsName, NSField.FIELD_STRING, 0);
        headerRecord.setOptional(!headerModel.isMandatory());
        return headerRecord;
    }

    /**
     * Derives the folder's "_all_" record name from the signature's document reference. For
     * example, "shop.docs:Order" with service name "orders" becomes "shop.docs:_all_orders". A
     * field there is returned only when the same-named field in that record refers to the original
     * document, so a stale or different reference forces a new field.
     */
    private NSField lookupRootRecord(ResourceSignatureInfo resourceSignatureInfo) {
        // Looks up the field in the "_all_<serviceName>" record of the document's
        // folder; it is reused only if it refers to the same document.
        String docURI = resourceSignatureInfo.getDocumentRef();

        String docReference = docURI;

        // Keeps only the part of the reference before the first colon, which is the folder name.
        docURI = docURI.substring(0, docURI.indexOf(":"));
        String restServiceName = serviceNode.getServiceNodeModel().getServiceName();
        restServiceName = "_all_" + restServiceName;
        docURI = docURI + ":" + restServiceName;
        NSRecord allRecord = null;
        NSName nsName = NSName.create(docURI);
        // A missing or unreadable "_all_" record is treated as absent, and the caller builds the
        // field anew.
        try {
            allRecord = getRecord(nsName);
        } catch (Throwable e) {
            allRecord = null;
        }

        NSField desiredISDocType = null;
        if (allRecord != null) {
            // The reference is read through getDummyConcreteRecord, so the target name comes from
            // the node found in the namespace rather than from allRecord itself.
            String refName = getDesiredRecordReference(nsName, resourceSignatureInfo);
            desiredISDocType = (NSField) allRecord.getFieldByName(resourceSignatureInfo.getName());
            if (null != refName && refName.equals(docReference)) {
                return desiredISDocType;
            }
            return null; // the field has to be constructed anew
        } else {
            return null;
        }

    }

    /**
     * Returns the full target name of the same-named field only when that field is a record
     * reference. It returns null when the record or the field is missing, or when the field is not
     * a reference.
     */
    private String getDesiredRecordReference(NSName nsName, ResourceSignatureInfo resourceSignatureInfo) {
        NSRecord dummyConcreteRecord = getDummyConcreteRecord(nsName);
        String name = null;

        // the record may be absent altogether
        if (dummyConcreteRecord != null) {
            NSField desiredDocument = (NSField) dummyConcreteRecord.getFieldByName(resourceSignatureInfo.getName());
            if (null != desiredDocument && desiredDocument instanceof NSRecordRef) {
                NSName targetName = ((NSRecordRef) desiredDocument).getTargetName();
                name = targetName.getFullName();

            }

        }
        return name;
    }

    /**
     * Retrieves the record with the given name from the server namespace
     * when running inside the server, otherwise through the query.
     * Returns null if the node is absent or not a record.
     *
     * @param name
     * @return the record, or null
     */
    private NSRecord getDummyConcreteRecord(NSName name) {

        // This lookup works both inside the server and outside it.
        NSNode nsNode = null;
        Class cls = null;
        try {
            // If the server namespace class is on the classpath, the server's current namespace is
            // queried directly; otherwise the client query is used, if there is one.
            cls = Class
                    .forName("com.wm.app.b2b.server.ns.Namespace");
        } catch (ClassNotFoundException cnfe) {
        }
        if (cls != null) {
            Namespace serverNS = Namespace.current();
            nsNode = serverNS.getNode(name);
        } else if (query != null) {
            try {
                nsNode = query.getNode(name);
            } catch (ServiceException e) {
            }

        }

        // A node that exists but is not a record gives the same null as a missing node.
        if (nsNode instanceof NSRecord) {
            return (NSRecord) nsNode;
        } else {
            return null;
        }
    }

    // Builds the request or response body record from the signatures
    private NSRecord addBody(final NSRecord parentNode,
                             final ResourceSignatureInfo[] signatures, String sigType,
                             MappingsModel.CONTEXT context,
                             CustomDocType[] doctypes) {

        // A null parent gives null before anything is created or cleared.
        if (parentNode == null) {
            return null;
        }
        // Create or reset the body field
        String bodyType = context == MappingsModel.CONTEXT.IN ? "requestBody"
                : "responseBody";
        // An existing body record is emptied instead of replaced, so repeated builds do not pile
        // up stale fields while the record itself keeps its place in the parent.
        NSRecord bodyField = (NSRecord) parentNode.getFieldByName(bodyType);

        if (bodyField == null) {
            bodyField = (NSRecord) parentNode.addField(bodyType,
                    2, 0);
        } else {
            bodyField.removeAllFields();
        }

        // This check comes after the reset, so with no signatures the body record is left present
        // but empty and the caller gets null.
        if (signatures == null || signatures.length == 0) {
            return null;
        }

        ResourceSignatureInfo[] info = (ResourceSignatureInfo[]) signatures;
        // A binary signature type replaces all per-signature fields with a single object field
        // named "stream".
        if ("vnd.sag.cloudstreams+binary".equals(sigType)) {
            bodyField.addField("stream", NSField.FIELD_OBJECT, 0);
        } else {

            for (ResourceSignatureInfo resourceSignatureInfo : info) {
                String documentRef = resourceSignatureInfo.getDocumentRef();
                // Signatures that lack a document reference or a name cannot be resolved, so each
                // gets a plain optional field with the signature's dimension.
                if (documentRef == null || documentRef.isEmpty() || resourceSignatureInfo.getName().isEmpty()) {
                    // without a valid signature a plain field is created instead
                    NSField newField = new NSField(null, resourceSignatureInfo.getName(), 3, resourceSignatureInfo.getDimension());
                    newField.setOptional(true);
                    bodyField.addField(newField);
                    continue;
                }
                // Tries to reuse a matching field from the folder's "_all_" record before
                // constructing one.
                NSField newField = lookupRootRecord(resourceSignatureInfo);

                if (newField == null) {
                    // Creates a field that refers to the signature's document in the body's
                    // namespace.
                    NSField nsField = NSRecordUtil.createField(
                            resourceSignatureInfo.getName(),
                            4,
                            resourceSignatureInfo.getDimension(),
                            bodyField.getNamespace(), documentRef);
    
                    NSRecord record = null;
                    // Record fields are turned into concrete records, nested up to the configured
                    // level. The XPath mapping models are passed only when namespace references
                    // are allowed in the signature.
                    if (nsField instanceof NSRecord) {
                        record = (NSRecord) nsField;
                        // fill the NS with data from the concrete definition
                        if (doctypes != null) {
                            fillSchemaObjectFields(record, doctypes);
                        }
    
                        int nestedDocumentLevel = getNestedDocumentLevel();
                        boolean allowRef = isNSReferenceAllowedInSignature();
                        newField = allowRef ? constructConcreteRecord(record,
                                nestedDocumentLevel,
                                this.metadata.getXPathMappingModels(null,
                                        null), allowRef) : constructConcreteRecord(
                                record, nestedDocumentLevel);
                    } else {
    
                        // A field that is not a record is cloned rather than added directly.
                        newField = (NSField) nsField.clone();
                    }
                }
                RESTServiceNodeModel serviceNodeModel = (RESTServiceNodeModel) serviceNode
                        .getServiceNodeModel();
                String restSignatureStyleAsString = serviceNodeModel
                        .getRESTSignatureStyle();
                RESTSignatureStyleEnum restSignatureStyle = RESTSignatureStyleEnum
                        .parseStyle(restSignatureStyleAsString);
                // For request bodies whose signature excludes its root under the no-document-root
                // style, the document's child fields are placed directly in the body instead of
                // the document field itself. They are not marked optional here, and a field that
                // is not a record adds nothing.
                if (context == MappingsModel.CONTEXT.IN
                        && Boolean.parseBoolean(resourceSignatureInfo
                        .getExcludeRoot())
                        && RESTSignatureStyleEnum.NO_DOCUMENT_ROOT == restSignatureStyle) {
                    if (newField instanceof NSRecord) {
                        NSField[] refDcocumentChildFields = ((NSRecord) newField)
                                .getFields();
                        for (NSField nsField : refDcocumentChildFields) {
                            SignatureHelper.applyFieldHints(
                                    nsField,
                                    metadata.getXPathMappingModels(
                                            documentRef,
                                            context));
                            bodyField.addField(nsField);
                        }

                    }
                } else {

                    // In every other case the whole field gets its field hints, is made optional
                    // and is added under the body.
                    SignatureHelper.applyFieldHints(
                            newField,
                            metadata.getXPathMappingModels(
                                    documentRef,
                                    context));
                    newField.setOptional(true);
                    bodyField.addField(newField);
                }

            }
        }

        return bodyField;
    }

    @Override
    public void postSave() {
        // Nothing is sent unless options, context, node and metadata are all present.
        if (userOptions == null || context == null || serviceNode == null
                || metadata == null) {
            return;
        }
        IData inputIData = IDataFactory.create();
        IDataMap input = new IDataMap(inputIData);
        ServiceNodeModel serviceNodeModel = serviceNode.getServiceNodeModel();

        // The connector service is identified by the full namespace name of this node, alongside
        // the model's service, interaction and connection names.
        input.put("cloudConnectorServiceName", serviceNode.getNSName()
                .getFullName());
        input.put("serviceName", serviceNodeModel.getServiceName());
        input.put("interactionName", serviceNodeModel.getInteractionName());
        input.put("virtualServiceName",serviceNodeModel.getVirtualServiceName());
        input.put("connectorID",serviceNodeModel.getConnectorID());
        input.put("defaultConnectionName",serviceNodeModel.getDefaultConnectionName());
        // Business Object specific values
        if (userOptions.getInteractionStyle() != null) {
            input.put("interactionStyle", userOptions.getInteractionStyle()
                    .toString());
        }
        if (userOptions.getBusinessObjectNavigation() != null) {
            input.put("businessObjectNavigation", userOptions
                    .getBusinessObjectNavigation().getIData());
        }
        if (userOptions.getBusinessObject() != null) {
            input.put("businessObject", userOptions.getBusinessObject()
                    .getIData());
        }
        if (userOptions.getMultiBusinessObject() != null) {
            input.put("multiBusinessObject", userOptions
                    .getMultiBusinessObject().getIData());
        }
        if (userOptions.getMultiInteraction() != null) {
            input.put("multiInteraction", userOptions.getMultiInteraction()
                    .getIData());
        }
        if (userOptions.getInputTypes() != null) {
            input.put("inputTypes", userOptions.getInputTypes());
        }
        if (userOptions.getOutputTypes() != null) {
            input.put("outputTypes", userOptions.getOutputTypes());
        }
        if (userOptions.getPartContainer() != null) {
            input.put("partsContainer", userOptions.getPartContainer()
                    .getIData());
        }

        // ----- add metadata to input for persistence
        input.put("metadata", metadata.toIData());
        // Checks whether the handler service exists before calling it; the status is compared to
        // "true" case-insensitively.
        try {
            IData nodeExistsInput = IDataFactory.create();
            ValuesEmulator.put(nodeExistsInput, "service", "pub.cloudstreams.ext.service.restful.handler:handleConnectorInteraction");
            Values nodeExistsOutput = context.invoke(NSName.create("wm.server.ns:nodeExists"), nodeExistsInput);
            String status = ValuesEmulator.getString(nodeExistsOutput, "status");
            if ("true".equalsIgnoreCase(status)) {
                // Sends the assembled input to the handler. Any failure, in the check or in the
                // call, is caught and ignored, so postSave never throws from here.
                context.invoke(NSName.create("pub.cloudstreams.ext.service.restful.handler:handleConnectorInteraction"), input.getIData());
            }
        } catch (Throwable e) {
        }
    }

    /* (non-Javadoc)
     * @see com.zallador.cloudstreams.client.controller.ServiceManager#createSignature(com.wm.lang.ns.NSRecord, com.wm.lang.ns.NSRecord, com.zallador.cloudstreams.client.common.CustomDocType[], com.zallador.cloudstreams.client.common.CustomDocType[], com.zallador.cloudstreams.client.common.BusinessObject)
     */
    @Override
    public void createSignature(NSRecord input, NSRecord output,
                                CustomDocType[] inputTypes, CustomDocType[] outputTypes,
                                BusinessObject businessObject) {
        // Builds only the body parts of the signatures, not the parameters, headers or status
        // fields.
        if (metadata == null) {
            return;
        }

        RESTInteractionMetaData interactionMetadata = (RESTInteractionMetaData) metadata;
        ResourceSignatureInfo[] inputBodyDocType = interactionMetadata
                .getInputBodySignatureInfo();
        // A null signature type never matches the binary type, so bodies are always built from the
        // document signatures here; the request body record is not used further.
        addBody(input, inputBodyDocType, null, MappingsModel.CONTEXT.IN, inputTypes);
        ResourceSignatureInfo[] outputBodyDocType = interactionMetadata
                .getOutputBodySignatureInfo();
        NSRecord responseBody = null;

        responseBody = addBody(output, outputBodyDocType, null,
                MappingsModel.CONTEXT.OUT, outputTypes);
        // Only a response body that was actually built is marked optional.
        if (responseBody != null) {
            responseBody.setOptional(true);
        }
    }

}
