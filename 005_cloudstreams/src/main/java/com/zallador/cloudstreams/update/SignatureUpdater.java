/*
 * Rewrites a service's input and output NSSignature in place so that it matches an UpdateDelta.
 * When the delta reports different connectors, every field is walked so that the old connector ID
 * is replaced in schema domains and the old document type path is replaced in "*doctype" options
 * and default-value hints. When the model was updated, the header and parameter records are
 * rebuilt from the active custom headers and parameters of the service node model. Last,
 * mapping-model default values and fixed flags are pushed onto the request/response header and
 * body records. update() drives these steps in that order, each change bumps a shared counter
 * whose non-zero value is update()'s result, and document type lookups are cached per instance in
 * two maps.
 */
package com.zallador.cloudstreams.update;

import com.zallador.cloudstreams.client.common.CustomHeader;
import com.zallador.cloudstreams.client.common.CustomParameter;
import com.zallador.cloudstreams.client.common.InteractionMetadata;
import com.zallador.cloudstreams.client.common.MappingsModel;
import com.zallador.cloudstreams.client.common.ServiceNodeModel;
import com.zallador.cloudstreams.client.common.util.StringUtil;
import com.zallador.cloudstreams.exception.DetailedServiceException;
import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.zallador.cloudstreams.ns.CloudstreamServiceNode;
import com.zallador.cloudstreams.update.model.DocTypeInfo;
import com.zallador.cloudstreams.update.util.UpdateUtil;
import com.webmethods.sc.logging.log4j.WmJournalLogger;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.ValuesEmulator;
import com.wm.lang.flow.MapWmPathInfo;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSSchema;
import com.wm.lang.ns.NSSignature;
import com.wm.lang.ns.WmPathItem;
import com.wm.lang.schema.ContentType;
import com.wm.lang.schema.datatype.InterDatatype;
import com.wm.util.Values;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The SignatureUpdater class is responsible for updating the given input and/or
 * output signatures based on required changes such as properly fixed field
 * values, regenerated folder references etc. Before updating, changes that
 * needs to be done are taken from the selected UpdateDelta object.
 */
final class SignatureUpdater {

    /**
     * Cache of header document types keyed by the header's namespace name, filled lazily by
     * isActiveHeaderIncluded and includeHeader so the inclusion check and the rebuild share one
     * DocTypeInfo per header; a failed create puts no entry, so the lookup is tried again on the
     * next call.
     */
    private Map<String, DocTypeInfo> soapDocTypeInfos = new HashMap<String, DocTypeInfo>();
    /**
     * Cache of parameter document types keyed by the parameter's documentRef, filled lazily in the
     * same way by isActiveParameterIncluded and includeParameter, only for parameters whose data
     * type is "Record".
     */
    private Map<String, DocTypeInfo> parameterDocTypeInfos = new HashMap<String, DocTypeInfo>();
    /**
     * Besides supplying the values copied in the constructors, the delta is consulted during
     * update for areConnectorsDifferent, isForce and the locale used for every log and exception
     * message.
     */
    private final UpdateDelta delta;
    /**
     * Compared against "SOAP" and "REST" to choose how headers are checked and added; a value
     * matching neither makes the header check return false and the header add do nothing.
     */
    private final String type;
    /**
     * May be null when built through the second constructor, in which case update returns false
     * without touching anything.
     */
    private final NSSignature signature;
    /**
     * Names of the fields inside the input and output records that hold the headers and parameters
     * records; looked up by exact name.
     */
    private final String inputSignatureName;
    private final String outputSignatureName;
    /**
     * Old and new document type paths are used as plain substring replacements, so every
     * occurrence inside a "*doctype" option or default-value hint is rewritten.
     */
    private final String oldDocTypeNSPath;
    private final String newDocTypeNSPath;
    /**
     * Connector IDs are likewise substring-replaced inside schema domains of records, schemas and
     * datatypes.
     */
    private final String oldConnectorID;
    private final String newConnectorID;
    /**
     * Supplies the mapping models that applyFieldHints reads whenever it reaches a
     * request/response headers or body record.
     */
    private final InteractionMetadata interactionMetadata;
    private final boolean modelUpdated; // when set, custom headers and
                                        // parameters of the service node
                                        // model are included in the signature
    private final ServiceNodeModel serviceNodeModel;
    /**
     * Incremented once per individual change, for example once per record whose schema domain
     * changes or per field added; only whether it is above zero matters to update.
     */
    private final AtomicInteger modificationCounter = new AtomicInteger(0);

    /**
     * Creates a new SignatureUpdater for selected cloudstreams service node.
     * Properly updates the service node if the signature is not null.<br>
     * <br>
     * <b>Attention:</b> This constructor operates original signature of the
     * given node!
     * 
     * @param serviceNode
     *            src service node to be updated
     * @param delta
     *            the selected update delta object
     * @throws NullPointerException
     *             if specified service node is null, or specified update delta
     *             is null
     */
    SignatureUpdater(CloudstreamServiceNode serviceNode, UpdateDelta delta, boolean modelUpdated) {
        // Both checks run before any delta getter is called, so a null argument raises the
        // documented NullPointerException with its own message.
        if (serviceNode == null)
            throw new NullPointerException("serviceNode can not be null");
        if (delta == null)
            throw new NullPointerException("delta can not be null");
        // The service type's subtype becomes the SOAP/REST selector used by the header and
        // parameter methods.
        this.type = serviceNode.getServiceType().getSubtype();
        this.signature = serviceNode.getSignature();
        this.inputSignatureName = serviceNode.getInputSignatureName();
        this.outputSignatureName = serviceNode.getOutputSignatureName();
        this.delta = delta;
        this.oldDocTypeNSPath = this.delta.getOldDocTypeNSPath();
        this.newDocTypeNSPath = this.delta.getNewDocTypeNSPath();
        this.oldConnectorID = this.delta.getOldConnectorID();
        this.newConnectorID = this.delta.getNewConnectorID();
        this.interactionMetadata = this.delta.getNewInteractionMetadata();
        this.serviceNodeModel = this.delta.getServiceNodeModel();
        this.modelUpdated = modelUpdated;
    }

    /**
     * Creates a new SignatureUpdater for selected cached signatures. Properly
     * updates the given section signature if the signature is not null.<br>
     * <br>
     * <b>Attention:</b> This constructor operates original signature of the
     * given node!
     * 
     * @param type
     *            type of the node to find the suitable nssignature field
     *            (SOAP/REST)
     * @param signature
     *            the input and output signature list of the resource
     * @param delta
     *            the selected update delta object
     * @throws NullPointerException
     *             if specified node type is null, or specified update delta is
     *             null
     */
    SignatureUpdater(String type, NSSignature signature, String inputSignatureName, String outputSignatureName,
            UpdateDelta delta, boolean modelUpdated) {
        // type must be non-null because later steps call equals and equalsIgnoreCase on it;
        // signature is deliberately not checked since update tolerates null.
        if (type == null)
            throw new NullPointerException("type can not be null");
        if (delta == null)
            throw new NullPointerException("delta can not be null");
        this.type = type;
        this.signature = signature;
        this.inputSignatureName = inputSignatureName;
        this.outputSignatureName = outputSignatureName;
        this.delta = delta;
        this.oldDocTypeNSPath = this.delta.getOldDocTypeNSPath();
        this.newDocTypeNSPath = this.delta.getNewDocTypeNSPath();
        this.oldConnectorID = this.delta.getOldConnectorID();
        this.newConnectorID = this.delta.getNewConnectorID();
        this.interactionMetadata = this.delta.getNewInteractionMetadata();
        this.serviceNodeModel = this.delta.getServiceNodeModel();
        this.modelUpdated = modelUpdated;
    }

    /**
     * Updates the given service node's signature with the update scheme defined
     * in delta class
     * 
     * @return true if the signature was modified
     * @throws DetailedServiceException
     *             if an updated document type reference can not be found
     */
    public boolean update() throws DetailedServiceException {
        // Without a signature there is nothing to rewrite and no modification is reported.
        if (signature != null) {
            NSRecord inputSignature = signature.getInput();
            NSRecord outputSignature = signature.getOutput();
            // The connector rewrite runs before the header and parameter rebuild, so only fields
            // already present are rewritten; fields added below are left as their DocTypeInfo
            // supplies them.
            if (this.delta.areConnectorsDifferent()) {
                this.updateFieldValues(inputSignature);
                this.updateFieldValues(outputSignature);
            }
            if (inputSignature != null) {
                NSField inputField = inputSignature.getFieldByName(inputSignatureName);
                // Headers and parameters are only touched when the named field is a record and the
                // model was flagged as updated; the service node model is read only on this path.
                if (inputField instanceof NSRecord && modelUpdated) {
                    this.includeHeaders((NSRecord) inputField, "requestHeaders",
                            serviceNodeModel.getCustomInputHeaders());
                    // The match here is case-sensitive: exactly "SOAP" gives "$parameters", while
                    // "REST" or any other spelling gives "parameters".
                    String parametersRecordName = type.equals("SOAP") ? "$parameters"
                            : "parameters";
                    this.includeParameters((NSRecord) inputField, serviceNodeModel.getCustomParameters(),
                            parametersRecordName);
                }
            }
            // The output side gets response headers only; custom parameters are never added to the
            // output.
            if (outputSignature != null) {
                NSField outputField = outputSignature.getFieldByName(outputSignatureName);
                if (outputField instanceof NSRecord && modelUpdated) {
                    this.includeHeaders((NSRecord) outputField, "responseHeaders",
                            serviceNodeModel.getCustomOutputHeaders());
                }
            }
            // Hints are applied last so that header fields just added under requestHeaders or
            // responseHeaders also receive their mapped default values and fixed flags.
            this.applyFieldHints(inputSignature);
            this.applyFieldHints(outputSignature);
            // True when any earlier step, including a thrown-away partial step, incremented the
            // counter at least once.
            return this.modificationCounter.intValue() > 0;
        }
        return false;
    }

    /**
     * Depth-first walk: a record's own schema domain is handled only when its fields array is
     * non-null, then every child is visited, and finally the field's content type and "*doctype"
     * references are handled, so the top-level input and output records are processed too.
     */
    private void updateFieldValues(NSField field) throws DetailedServiceException {
        if (field != null) {
            if (field instanceof NSRecord) {
                NSRecord record = (NSRecord) field;
                NSField[] recordFields = record.getFields();
                if (recordFields != null) {
                    this.updateSchemaDomain(record);
                    for (NSField recordField : recordFields) {
                        this.updateFieldValues(recordField);
                    }
                }
            }
            this.updateContentTypeSchemaDomain(field);
            this.updateStarDocTypeFieldReferences(field);
        }
    }

    /**
     * Example: schema domain "conn.old.x" with old ID "conn.old" and new ID "conn.new" becomes
     * "conn.new.x"; all occurrences are replaced but the counter rises once per record.
     */
    private void updateSchemaDomain(NSRecord record) {
        String schemaDomain = record.getSchemaDomain();
        if (!StringUtil.isNullEmptyOrBlankString(schemaDomain)) {
            if (schemaDomain.indexOf(this.oldConnectorID) != -1) {
                schemaDomain = schemaDomain.replace(this.oldConnectorID, this.newConnectorID);
                record.setSchemaDomain(schemaDomain);
                this.modificationCounter.incrementAndGet();
            }
        }
    }

    /**
     * Applies the same replace rule to three kinds of content type; any other content type, or
     * none, is left unchanged.
     */
    private void updateContentTypeSchemaDomain(NSField field) {
        ContentType contentType = field.getContentType();
        if (contentType instanceof NSSchema) {
            NSSchema schema = (NSSchema) contentType;
            String schemaDomain = schema.getSchemaDomain();
            if (!StringUtil.isNullEmptyOrBlankString(schemaDomain)) {
                if (schemaDomain.indexOf(this.oldConnectorID) != -1) {
                    schemaDomain = schemaDomain.replace(this.oldConnectorID, this.newConnectorID);
                    schema.setSchemaDomain(schemaDomain);
                    this.modificationCounter.incrementAndGet();
                }
            }
        } else if (contentType instanceof InterDatatype) {
            InterDatatype dataType = (InterDatatype) contentType;
            String schemaDomain = dataType.getSchemaDomain();
            if (!StringUtil.isNullEmptyOrBlankString(schemaDomain)) {
                if (schemaDomain.indexOf(this.oldConnectorID) != -1) {
                    schemaDomain = schemaDomain.replace(this.oldConnectorID, this.newConnectorID);
                    dataType.setSchemaDomain(schemaDomain);
                    this.modificationCounter.incrementAndGet();
                }
            }
        } else if (contentType instanceof com.wm.lang.schema.datatypev2.InterDatatype) {
            com.wm.lang.schema.datatypev2.InterDatatype dataType = (com.wm.lang.schema.datatypev2.InterDatatype) contentType;
            String schemaDomain = dataType.getSchemaDomain();
            if (!StringUtil.isNullEmptyOrBlankString(schemaDomain)) {
                if (schemaDomain.indexOf(this.oldConnectorID) != -1) {
                    schemaDomain = schemaDomain.replace(this.oldConnectorID, this.newConnectorID);
                    dataType.setSchemaDomain(schemaDomain);
                    this.modificationCounter.incrementAndGet();
                }
            }
        }
    }

    /**
     * Only fields named exactly "*doctype" are rewritten. Example: with old path "pkg.v1.docs" and
     * new path "pkg.v2.docs", option "pkg.v1.docs:Account" becomes "pkg.v2.docs:Account", which
     * must exist as a namespace node unless the delta is forced.
     */
    private void updateStarDocTypeFieldReferences(NSField field) throws DetailedServiceException {
        String fieldName = field.getName();
        if (!StringUtil.isNullEmptyOrBlankString(fieldName) && fieldName.equals("*doctype")) {
            String[] fieldOptions = field.getStringOptions();
            if (fieldOptions != null && fieldOptions.length > 0) {
                // Rebuilt list keeps the original order, with non-matching options copied
                // unchanged.
                List<String> newFieldOptions = new ArrayList<String>();
                for (String fieldOption : fieldOptions) {
                    if (!StringUtil.isNullEmptyOrBlankString(fieldOption)
                            && fieldOption.indexOf(this.oldDocTypeNSPath) != -1) {
                        fieldOption = fieldOption.replace(this.oldDocTypeNSPath, this.newDocTypeNSPath);
                        // A forced delta skips the existence check, so a rewritten path may point
                        // to a node that is not in the namespace.
                        if (!this.delta.isForce()) {
                            NSNode fieldOptionNode = Namespace.current().getNode(fieldOption);
                            if (fieldOptionNode == null) {
                                // Thrown before setStringOptions runs, so this field keeps its old
                                // options while changes already applied to other fields stay in
                                // place and remain counted.
                                throw new DetailedServiceException(
                                        ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0503.0353",
                                                new String[] { fieldOption, "*doctype", fieldName })
                                                .getMessage(this.delta.getLocale()));
                            }
                        }
                        this.modificationCounter.incrementAndGet();
                    }
                    newFieldOptions.add(fieldOption);
                }
                // Options are written back even when none matched, with the same content as
                // before.
                field.setStringOptions(newFieldOptions.toArray(new String[newFieldOptions.size()]));
            }
            // update the document type reference in the default value hint
            Values nodeHints = field.getHints();
            if (nodeHints != null && !nodeHints.isEmpty()) {
                // The default-value hint goes through the same replace and existence check as the
                // options, with its own message.
                String fieldDefaultValue = ValuesEmulator.getString(nodeHints, "field_default_value");
                if (!StringUtil.isNullEmptyOrBlankString(fieldDefaultValue)) {
                    if (fieldDefaultValue.indexOf(this.oldDocTypeNSPath) != -1) {
                        fieldDefaultValue = fieldDefaultValue.replace(this.oldDocTypeNSPath, this.newDocTypeNSPath);
                        if (!this.delta.isForce()) {
                            NSNode fieldDefaultValueNode = Namespace.current().getNode(fieldDefaultValue);
                            if (fieldDefaultValueNode == null) {
                                throw new DetailedServiceException(
                                        ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0503.0354",
                                                new String[] { fieldDefaultValue,
                                                        "*doctype", fieldName })
                                                .getMessage(this.delta.getLocale()));
                            }
                        }
                        ValuesEmulator.put(nodeHints, "field_default_value", fieldDefaultValue);
                        this.modificationCounter.incrementAndGet();
                    }
                }
                // Hints are written back whether or not the default value changed.
                field.setHints(nodeHints);
            }
        }
    }

    /**
     * Rebuilds the headers record of the given parent record if any active
     * header is missing from it
     * 
     * @param parentRecord
     *            the record holding the headers record
     * @param headersRecordName
     *            the name of the headers record
     * @param headers
     *            the custom headers to include
     */
    private void includeHeaders(NSRecord parentRecord, String headersRecordName, CustomHeader[] headers) {
        // Empty or missing custom headers leave any existing headers record untouched rather than
        // clearing it.
        if (parentRecord == null || headers == null || headers.length == 0)
            return;

        boolean missingHeaders = false;

        NSRecord headersRecord = (NSRecord) parentRecord.getFieldByName(headersRecordName);
        if (headersRecord != null) {
            // Null and inactive headers are ignored; the scan stops at the first active header not
            // found, and extra fields already in the record never trigger a rebuild.
            for (CustomHeader header : headers) {
                if (header == null || !header.isActive())
                    continue;
                if (!this.isActiveHeaderIncluded(headersRecord, header.getNsName())) {
                    missingHeaders = true;
                    break;
                }
            }
        } else {
            // 2 = record field
            headersRecord = (NSRecord) parentRecord.addField(headersRecordName, NSField.FIELD_RECORD, 0);
            missingHeaders = true;
            // Creating the record counts as a change even if every header turns out inactive and
            // the record stays empty.
            this.modificationCounter.incrementAndGet();
        }

        // The rebuild is all or nothing: the record is cleared and every active header is re-added
        // in array order, so fields not produced by a header are dropped.
        if (missingHeaders) {
            headersRecord.removeAllFields();
            for (CustomHeader header : headers) {
                if (header == null || !header.isActive())
                    continue;
                this.includeHeader(headersRecord, header);
            }
        }
    }

    /**
     * Checks whether the given active header is included in the given headers
     * record
     * 
     * @param headersRecord
     *            the headers record to search
     * @param nsName
     *            the namespace name of the header
     * @return true if the header is included
     */
    private boolean isActiveHeaderIncluded(NSRecord headersRecord, String nsName) {
        // For SOAP the header name identifies a document type, and the header counts as included
        // when each named field of that type exists by name in the record; for REST a single field
        // named after the header must exist.
        if (headersRecord != null && nsName != null) {
            if (type.equalsIgnoreCase("SOAP")) {
                DocTypeInfo dtInfo = this.soapDocTypeInfos.get(nsName);
                if (dtInfo == null) {
                    try {
                        dtInfo = DocTypeInfo.create(nsName);
                        this.soapDocTypeInfos.put(nsName, dtInfo);
                    } catch (Exception e) {
                        // Creation failures are logged at debug level and swallowed; dtInfo stays
                        // null, so the method returns false and the caller rebuilds the record.
                        ICloudStreamsLogger.cloudServiceLogger.logString(WmJournalLogger.DEBUG,
                                ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0503.0288")
                                        .getMessage(this.delta.getLocale()),
                                e);
                    }
                }
                if (dtInfo != null) {
                    NSField[] dtiFields = dtInfo.getFields();
                    if (dtiFields != null && dtiFields.length > 0) {
                        for (NSField dtiField : dtiFields) {
                            if (dtiField != null) {
                                String fieldName = dtiField.getName();
                                if (!StringUtil.isNullEmptyOrBlankString(fieldName)) {
                                    NSField field = headersRecord.getFieldByName(fieldName);
                                    if (field == null) {
                                        return false;
                                    }
                                }
                            }
                        }
                    }
                    // Reached when every named field is present, and also when the document type
                    // has no fields at all.
                    return true;
                }
            } else if (type.equalsIgnoreCase("REST")) {
                NSField field = headersRecord.getFieldByName(nsName);
                return field != null;
            }
        }
        return false;
    }

    private void includeHeader(NSRecord headersRecord, CustomHeader header) {
        if (headersRecord != null && header != null) {
            // adding header

            String nsName = header.getNsName();

            // For SOAP every field of the header's document type is added, each counted
            // separately; the optional flag is the inverse of the header's mandatory flag.
            if (type.equalsIgnoreCase("SOAP")) {
                // add the fields of the header's document type, cached in
                // soapDocTypeInfos

                DocTypeInfo dtInfo = this.soapDocTypeInfos.get(nsName);
                if (dtInfo == null) {
                    try {
                        dtInfo = DocTypeInfo.create(nsName);
                        this.soapDocTypeInfos.put(nsName, dtInfo);
                    } catch (Exception e) {
                        ICloudStreamsLogger.cloudServiceLogger.logString(WmJournalLogger.DEBUG,
                                ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0503.0288")
                                        .getMessage(this.delta.getLocale()),
                                e);
                    }
                }
                if (dtInfo != null) {
                    NSField[] dtiFields = dtInfo.getFields();
                    if (dtiFields != null && dtiFields.length > 0) {
                        for (NSField dtiField : dtiFields) {
                            if (dtiField != null) {
                                // The flag is set on the cached field object before it is added,
                                // so a mandatory header yields required fields.
                                dtiField.setOptional(!header.isMandatory());
                                headersRecord.addField(dtiField);
                                this.modificationCounter.incrementAndGet();
                            }
                        }
                    }
                }
            } else if (type.equalsIgnoreCase("REST")) {
                // 1 = string field
                NSField field = headersRecord.addField(nsName, NSField.FIELD_STRING, 0);
                // A REST header becomes one string field named after the header, optional unless
                // the header is mandatory.
                field.setOptional(!header.isMandatory());
                this.modificationCounter.incrementAndGet();
            }
        }
    }

    /**
     * Same check-then-rebuild pattern as includeHeaders, using parameter inclusion rules; an empty
     * or missing parameter array leaves the existing record untouched.
     */
    private void includeParameters(NSRecord parentRecord, CustomParameter[] parameters, String parametersRecordName) {
        if (parentRecord == null || parameters == null || parameters.length == 0)
            return;

        boolean missingParameters = false;

        NSRecord parametersRecord = (NSRecord) parentRecord.getFieldByName(parametersRecordName);
        if (parametersRecord != null) {
            for (CustomParameter parameter : parameters) {
                if (parameter == null || !parameter.isActive())
                    continue;
                if (!this.isActiveParameterIncluded(parametersRecord, parameter)) {
                    missingParameters = true;
                    break;
                }
            }
        } else {
            // 2 = record field
            parametersRecord = (NSRecord) parentRecord.addField(parametersRecordName, NSField.FIELD_RECORD, 0);
            missingParameters = true;
            this.modificationCounter.incrementAndGet();
        }

        if (missingParameters) {
            // Clearing removes every existing field, so the record ends up holding only the active
            // parameters, in array order.
            parametersRecord.removeAllFields();
            for (CustomParameter parameter : parameters) {
                if (parameter == null || !parameter.isActive())
                    continue;
                this.includeParameter(parametersRecord, parameter);
            }
        }
    }

    /**
     * Checks whether the given active parameter is included in the given
     * parameters record
     * 
     * @param parametersRecord
     *            the parameters record to search
     * @param parameter
     *            the parameter to look for
     * @return true if the parameter is included
     */
    private boolean isActiveParameterIncluded(NSRecord parametersRecord, CustomParameter parameter) {
        // A parameter is treated as a document reference only when its data type is "Record" (any
        // case) and it has a documentRef; every other parameter is matched by its own name.
        if (parametersRecord != null && parameter != null) {
            // check dataType
            // enter if non-primitive
            String dataType = parameter.getDataType();
            String documentRef = parameter.getDocumentRef();
            if (dataType == null || !dataType.equalsIgnoreCase("Record") || documentRef == null) {
                NSField field = parametersRecord.getFieldByName(parameter.getName());
                return field != null;
            }

            // non-primitive
            DocTypeInfo dtInfo = this.parameterDocTypeInfos.get(documentRef);
            if (dtInfo == null) {
                try {
                    dtInfo = DocTypeInfo.create(documentRef);
                    this.parameterDocTypeInfos.put(documentRef, dtInfo);
                } catch (Exception e) {
                    ICloudStreamsLogger.cloudServiceLogger.logString(WmJournalLogger.DEBUG,
                            ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0503.0288")
                                    .getMessage(this.delta.getLocale()),
                            e);
                }
            }
            if (dtInfo != null) {
                NSField[] dtiFields = dtInfo.getFields();
                if (dtiFields != null && dtiFields.length > 0) {
                    // Only the first field of the referenced document type is looked up, matching
                    // includeParameter, which adds only that first field.
                    NSField dtiField = dtiFields[0];
                    if (dtiField != null) {
                        String fieldName = dtiField.getName();
                        if (!StringUtil.isNullEmptyOrBlankString(fieldName)) {
                            NSField field = parametersRecord.getFieldByName(fieldName);
                            if (field == null) {
                                return false;
                            }
                        }
                    }
                }
                // True also when the document type has no fields or its first field is null or has
                // a blank name; a document type that cannot be created gives false.
                return true;
            }
        }
        return false;
    }

    /**
     * Includes the given parameter to the internal field(s)
     * 
     * @param parametersRecord
     *            the record the parameter field is added to
     * @param parameter
     *            the parameter to add
     */
    private void includeParameter(NSRecord parametersRecord, CustomParameter parameter) {
        // Adds either the first field of the referenced document type or a string field named
        // after the parameter, then sets optional and default value on whichever field was added.
        if (parametersRecord != null && parameter != null) {
            // add parameter
            NSField parameterField = null;

            String dataType = parameter.getDataType();
            String documentRef = parameter.getDocumentRef();
            if (dataType != null && dataType.equalsIgnoreCase("Record") && documentRef != null) {
                // non-primitive
                DocTypeInfo dtInfo = this.parameterDocTypeInfos.get(documentRef);
                if (dtInfo == null) {
                    try {
                        dtInfo = DocTypeInfo.create(documentRef);
                        this.parameterDocTypeInfos.put(documentRef, dtInfo);
                    } catch (Exception e) {
                        ICloudStreamsLogger.cloudServiceLogger.logString(WmJournalLogger.DEBUG,
                                ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0503.0288")
                                        .getMessage(this.delta.getLocale()),
                                e);
                    }
                }
                if (dtInfo != null) {
                    NSField[] dtiFields = dtInfo.getFields();
                    if (dtiFields != null && dtiFields.length > 0) {
                        NSField dtiField = dtiFields[0];
                        if (dtiField != null) {
                            // The field returned by addField is the one configured below, so the
                            // optional flag and default value land on the field actually placed in
                            // the record.
                            parameterField = parametersRecord.addField(dtiField);
                            this.modificationCounter.incrementAndGet();
                        }
                    }
                }
            } else {
                // primitive type, 1 = string field
                parameterField = parametersRecord.addField(parameter.getName(), NSField.FIELD_STRING, 0);
                this.modificationCounter.incrementAndGet();
            }

            // Stays null when the document type could not be created or had no usable first field,
            // in which case nothing is added or configured. Example: a non-required primitive with
            // default "10" becomes an optional string field defaulting to "10".
            if (parameterField != null) {
                parameterField.setOptional(!parameter.isRequired());
                parameterField.setDefaultValue(parameter.getDefaultValue());
            }
        }
    }

    /**
     * Descends through records looking for ones named requestHeaders, requestBody, responseHeaders
     * or responseBody; non-record fields and null are ignored.
     */
    private void applyFieldHints(NSField field) {
        if (field instanceof NSRecord) {
            String fieldName = field.getName();
            if (fieldName != null
                    && (fieldName.equals("requestHeaders") || fieldName.equals("requestBody")
                            || fieldName.equals("responseHeaders") || fieldName.equals("responseBody"))) {
                // Returning here means records nested inside a matched record are not visited
                // again by this search; the mapping paths reach them instead.
                this.applyFieldHints(field, this.interactionMetadata.getMappingModels());
                return;
            }
            NSRecord record = (NSRecord) field;
            NSField[] recordFields = record.getFields();
            if (recordFields != null) {
                for (NSField recordField : recordFields) {
                    this.applyFieldHints(recordField);
                }
            }
        }
    }

    /**
     * Each mapping model's name is parsed as a path relative to the matched record, and the field
     * it resolves to receives the model's value and fixed flag.
     */
    private void applyFieldHints(NSField field, List<MappingsModel> mappings) {
        if (field != null && mappings != null) {
            for (MappingsModel model : mappings) {
                if (model != null) {
                    if (field instanceof NSRecord) {
                        // in case the path items changed, regenerate the path
                        // items of selected mappings model
                        MapWmPathInfo sourcePathInfo = MapWmPathInfo.create(model.getName());
                        WmPathItem[] newSourcePathItems = sourcePathInfo.getPathItems();
                        NSField targetField = UpdateUtil.getFieldFromPath((NSRecord) field, newSourcePathItems);
                        if (targetField != null) {
                            Values hints = targetField.getHints();
                            boolean fixed = model.isFixed();
                            String value = model.getValue();
                            // A target with no hints is set unconditionally and counted once, even
                            // if its value already matched.
                            if (hints == null || hints.isEmpty()) {
                                targetField.setDefaultValue(value);
                                this.setFieldAsFixed(targetField, fixed, true);
                                this.modificationCounter.incrementAndGet();
                            } else if (!hints.isEmpty()) {
                                // With hints present, each property changes only when it differs.
                                // Example: default "v1", model value "v2", fixed true, field not
                                // fixed gives two changes and two counter increments.
                                Object defaultValue = targetField.getDefaultValue();
                                // A default that is not a String, including null, is left as it is
                                // when hints exist.
                                if (defaultValue instanceof String && !((String) defaultValue).equals(value)) {
                                    targetField.setDefaultValue(value);
                                    this.modificationCounter.incrementAndGet();
                                }
                                // Flags differ in either direction, so this both fixes and
                                // un-fixes the target.
                                if ((fixed && !targetField.isFixedField()) || (!fixed && targetField.isFixedField())) {
                                    this.setFieldAsFixed(targetField, fixed, true);
                                    this.modificationCounter.incrementAndGet();
                                }
                            }
                        }
                    } else {
                        // A non-record field takes the model only when it has no hints and its
                        // name equals the model name exactly.
                        Values hints = field.getHints();
                        if ((hints == null || hints.isEmpty()) && field.getName() != null
                                && field.getName().equals(model.getName())) {
                            field.setDefaultValue(model.getValue());
                            this.setFieldAsFixed(field, model.isFixed(), true);
                            this.modificationCounter.incrementAndGet();
                        }
                    }
                }
            }
        }
    }

    /**
     * 1) Sets the given field's fixed field property, <br>
     * <br>
     * 2) If recursive, sets the parent record's fixed field property to the
     * same value as long as all child fields of the record are fixed-field.
     * <br>
     * <br>
     * * The requestHeaders, requestBody, responseHeaders and responseBody
     * fields are not affected and stop the propagation.
     * 
     * @param field
     *            the field to update
     * @param isFixed
     *            the fixed field value to set
     * @param recursive
     *            whether parent records are updated too
     */
    private void setFieldAsFixed(NSField field, boolean isFixed, boolean recursive) {
        // Climbs from the field towards the root: the flag is set on the current field, then the
        // climb moves to its parent while every child of that parent is fixed. The four
        // request/response header and body records are never flagged and end the climb, and a null
        // name does not stop it. Example: record "account" with "id" already fixed and "name"
        // being fixed becomes fixed, then its own parent is checked.
        if (field == null) {
            return;
        }
        NSField currentField = field;
        do {
            String currentFieldName = currentField.getName();
            if (currentFieldName == null
                    || (!currentFieldName.equals("requestHeaders") && !currentFieldName.equals("requestBody")
                            && !currentFieldName.equals("responseHeaders") && !currentFieldName
                                .equals("responseBody")))
            {
                currentField.setFixedField(isFixed);

                if (!recursive) {
                    break;
                }
                NSRecord parent = currentField.getParentRecord();

                // When isFixed is false the field just set is itself not fixed, so this check
                // fails at once and un-fixing never clears the parents' flags.
                if (!this.areAllChildFieldsFixed(parent)) {
                    break;
                }

                currentField = parent;
            } else {
                break;
            }
        }
        while (currentField != null);
    }

    /**
     * Checks whether all of the child fields of the given parent are fixed
     * 
     * @param parent
     *            the record whose children are checked
     * @return true if the parent is not null and all its child fields are fixed
     */
    private boolean areAllChildFieldsFixed(NSRecord parent) {
        // A null parent returns false, which ends the climb at the top of the tree.
        if (parent == null) {
            return false;
        }
        // A record with no fields array counts as all fixed; null children are skipped.
        NSField[] children = parent.getFields();
        if (children != null) {
            for (NSField child : children) {
                if (child != null && !child.isFixedField()) {
                    return false;
                }
            }
        }
        return true;
    }
}
