/*
 * Rewrites a service's input and output NSSignature records in place after a connector or model
 * change, and reports whether anything changed. update() first, when the delta says the connectors
 * differ, walks both records depth-first, swapping the old connector ID for the new one in schema
 * domains and the old doctype path for the new one in "*doctype" fields. Then, if the model was
 * updated, it re-syncs custom headers, parameters, REST parts and inline connection groups. Last,
 * it applies default values and fixed flags from the interaction mappings. Every edit bumps one
 * shared counter that is never reset, and update() returns true only when it is above zero.
 */
package com.zallador.cloudstreams.update;

import com.zallador.cloudstreams.client.common.CustomConnectionGroup;
import com.zallador.cloudstreams.client.common.CustomField;
import com.zallador.cloudstreams.client.common.CustomHeader;
import com.zallador.cloudstreams.client.common.CustomParameter;
import com.zallador.cloudstreams.client.common.DocumentPart;
import com.zallador.cloudstreams.client.common.FilePart;
import com.zallador.cloudstreams.client.common.InteractionMetadata;
import com.zallador.cloudstreams.client.common.InternalType;
import com.zallador.cloudstreams.client.common.MappingsModel;
import com.zallador.cloudstreams.client.common.Part;
import com.zallador.cloudstreams.client.common.PartContainer;
import com.zallador.cloudstreams.client.common.PartEntry;
import com.zallador.cloudstreams.client.common.RESTServiceNodeModel;
import com.zallador.cloudstreams.client.common.ServiceNodeModel;
import com.zallador.cloudstreams.client.common.TextPart;
import com.zallador.cloudstreams.client.common.util.StringUtil;
import com.zallador.cloudstreams.common.model.DocTypeInfo;
import com.zallador.cloudstreams.exception.DetailedServiceException;
import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.zallador.cloudstreams.ns.CloudstreamServiceNode;
import com.zallador.cloudstreams.update.util.UpdateUtil;
import com.webmethods.sc.logging.log4j2.logger.WmJournalLogger;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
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
import java.util.stream.Collectors;

/**
 * Handling signature updates
 *
 */
final class SignatureUpdater {

    /**
     * Cache of DocTypeInfo keyed by SOAP header NS name, filled lazily by isActiveHeaderIncluded
     * and includeHeader; a failed create is not stored, so it is attempted again on the next
     * lookup.
     */
    private Map<String, DocTypeInfo> soapDocTypeInfos = new HashMap<String, DocTypeInfo>();
    /**
     * Same lazy cache for the document references of "Record" parameters, shared by
     * isActiveParameterIncluded and includeParameter.
     */
    private Map<String, DocTypeInfo> parameterDocTypeInfos = new HashMap<String, DocTypeInfo>();
    private final UpdateDelta delta;
    /**
     * Service subtype; update() compares it case-sensitively to "SOAP", while the header methods
     * compare it case-insensitively to "SOAP" and "REST".
     */
    private final String type;
    private final NSSignature signature;
    /**
     * Name of the record inside the top-level input record that receives request headers,
     * parameters and parts.
     */
    private final String inputSignatureName;
    private final String outputSignatureName;
    /**
     * The four values below are used as plain substrings in indexOf/replace and are read only by
     * the rewrite pass that runs when the connectors differ.
     */
    private final String oldDocTypeNSPath;
    private final String newDocTypeNSPath;
    private final String oldConnectorID;
    private final String newConnectorID;
    private final InteractionMetadata interactionMetadata;
    /**
     * Gates the whole header/parameter/part/connection re-sync; the mapping hints are applied
     * regardless.
     */
    private final boolean modelUpdated;
    private final ServiceNodeModel serviceNodeModel;
    /**
     * Incremented once per edit anywhere in the class; update() only checks whether it is
     * non-zero, so the exact count carries no meaning.
     */
    private final AtomicInteger modificationCounter = new AtomicInteger(0);

    /**
     * Takes the signature and its record names from the service node and everything else from the
     * delta; a null node or delta throws NullPointerException, while a null signature is allowed
     * and makes update() return false.
     */
    SignatureUpdater(CloudstreamServiceNode serviceNode, UpdateDelta delta, boolean modelUpdated) {
        if (serviceNode == null) {
            throw new NullPointerException("serviceNode can not be null");
        }
        if (delta == null) {
            throw new NullPointerException("delta can not be null");
        }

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
     * Same state supplied directly; type must be non-null because update() calls equals on it, but
     * signature and the record names may be null.
     */
    SignatureUpdater(String type, NSSignature signature, String inputSignatureName, String outputSignatureName, UpdateDelta delta,
            boolean modelUpdated) {
        if (type == null) {
            throw new NullPointerException("type can not be null");
        }
        if (delta == null) {
            throw new NullPointerException("delta can not be null");
        }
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
     * Steps run in a fixed order: connector rewrite, model includes, then mapping hints, so the
     * rewrite only sees fields that existed before this call and hints can land on fields that the
     * includes just added.
     */
    public boolean update() throws DetailedServiceException {

        if (signature != null) {
            NSRecord inputSignature = this.signature.getInput();
            NSRecord outputSignature = this.signature.getOutput();

            // Both records are walked even when one is null; updateFieldValues ignores null.
            if (this.delta.areConnectorsDifferent()) {
                updateFieldValues(inputSignature);
                updateFieldValues(outputSignature);
            }

            if (inputSignature != null) {
                NSField inputField = inputSignature.getFieldByName(this.inputSignatureName);
                // A missing or non-record field under the input name, or an unchanged model, skips
                // every input include, including the inline connection.
                if ((inputField instanceof NSRecord) && this.modelUpdated) {
                    includeHeaders((NSRecord) inputField, "requestHeaders", this.serviceNodeModel.getCustomInputHeaders()); //$NON-NLS-1$

                    // SOAP keeps its parameters under "$parameters"; any other type uses
                    // "parameters".
                    String parametersRecordName = this.type.equals("SOAP") ? "$parameters" : "parameters";
                    includeParameters((NSRecord) inputField, this.serviceNodeModel.getCustomParameters(), parametersRecordName);

                    if (this.serviceNodeModel instanceof RESTServiceNodeModel) {
                        includeParts((NSRecord) inputField, "parts", ((RESTServiceNodeModel) this.serviceNodeModel).getPartContainer()); //$NON-NLS-1$
                    }

                    // "$connection" is looked up in the top-level input record, not in the named
                    // input field used for headers and parameters.
                    includeInlineConnection(inputSignature, "$connection", this.serviceNodeModel.getConnectionGroups()); //$NON-NLS-1$
                }
            }

            if (outputSignature != null) {
                NSField outputField = outputSignature.getFieldByName(this.outputSignatureName);
                if ((outputField instanceof NSRecord) && this.modelUpdated) {
                    // The output side only re-syncs response headers; parameters, parts and
                    // connections are input-only.
                    includeHeaders((NSRecord) outputField, "responseHeaders", this.serviceNodeModel.getCustomOutputHeaders()); //$NON-NLS-1$
                }
            }

            // These calls start from the top-level records and descend until they reach the
            // request/response header or body records.
            applyFieldHints(inputSignature);
            applyFieldHints(outputSignature);

        } else {
            return false;
        }

        // Because the counter is never reset, a second update() on the same instance also reports
        // the edits from the first call.
        return this.modificationCounter.intValue() > 0;
    }

    /**
     * Depth-first: a record's own schema domain is rewritten only when getFields() is non-null,
     * then each child is visited, and every field, records included, gets its content-type domain
     * and "*doctype" handling after its children. For a record with two string children the order
     * is record domain, child 1, child 2, record content type.
     */
    private void updateFieldValues(NSField field) throws DetailedServiceException {
        if (field != null) {
            if (field instanceof NSRecord) {
                NSRecord record = (NSRecord) field;
                NSField[] recordFields = record.getFields();
                if (recordFields != null) {
                    updateSchemaDomain(record);
                    for (NSField recordField : recordFields) {
                        updateFieldValues(recordField);
                    }
                }
            }

            updateContentTypeSchemaDomain(field);
            updateStarDocTypeFieldReferences(field);
        }
    }

    /**
     * String.replace swaps every occurrence, e.g. domain "x_OLD_y_OLD" with old "OLD" and new
     * "NEW" becomes "x_NEW_y_NEW", yet the counter rises only once per record.
     */
    private void updateSchemaDomain(NSRecord record) {
        String schemaDomain = record.getSchemaDomain();
        if (!StringUtil.isNullEmptyOrBlankString(schemaDomain) && schemaDomain.indexOf(this.oldConnectorID) != -1) {
            schemaDomain = schemaDomain.replace(this.oldConnectorID, this.newConnectorID);
            record.setSchemaDomain(schemaDomain);
            this.modificationCounter.incrementAndGet();
        }
    }

    /**
     * Three content-type kinds carry a schema domain: NSSchema and the InterDatatype classes from
     * the datatype and datatypev2 packages. All three get the same substring swap, and any other
     * content type is left alone.
     */
    private void updateContentTypeSchemaDomain(NSField field) {
        ContentType contentType = field.getContentType();
        if (contentType instanceof NSSchema) {
            NSSchema schema = (NSSchema) contentType;
            String schemaDomain = schema.getSchemaDomain();
            if (!StringUtil.isNullEmptyOrBlankString(schemaDomain) && schemaDomain.indexOf(this.oldConnectorID) != -1) {
                schemaDomain = schemaDomain.replace(this.oldConnectorID, this.newConnectorID);
                schema.setSchemaDomain(schemaDomain);
                this.modificationCounter.incrementAndGet();
            }
        } else if (contentType instanceof InterDatatype) {
            InterDatatype dataType = (InterDatatype) contentType;
            String schemaDomain = dataType.getSchemaDomain();
            if (!StringUtil.isNullEmptyOrBlankString(schemaDomain) && schemaDomain.indexOf(this.oldConnectorID) != -1) {
                schemaDomain = schemaDomain.replace(this.oldConnectorID, this.newConnectorID);
                dataType.setSchemaDomain(schemaDomain);
                this.modificationCounter.incrementAndGet();
            }
        } else if (contentType instanceof com.wm.lang.schema.datatypev2.InterDatatype) {
            com.wm.lang.schema.datatypev2.InterDatatype dataTypeV2 = (com.wm.lang.schema.datatypev2.InterDatatype) contentType;
            String schemaDomain = dataTypeV2.getSchemaDomain();
            if (!StringUtil.isNullEmptyOrBlankString(schemaDomain) && schemaDomain.indexOf(this.oldConnectorID) != -1) {
                schemaDomain = schemaDomain.replace(this.oldConnectorID, this.newConnectorID);
                dataTypeV2.setSchemaDomain(schemaDomain);
                this.modificationCounter.incrementAndGet();
            }
        }
    }

    /**
     * Only fields named exactly "*doctype" are touched; both their string options and their
     * "field_default_value" hint have the old doctype path replaced by the new one.
     */
    private void updateStarDocTypeFieldReferences(NSField field) throws DetailedServiceException {
        String fieldName = field.getName();
        if (!StringUtil.isNullEmptyOrBlankString(fieldName) && fieldName.equals("*doctype")) {

            String[] fieldOptions = field.getStringOptions();
            if (fieldOptions != null && fieldOptions.length > 0) {
                List<String> newFieldOptions = new ArrayList<String>();
                for (String fieldOption : fieldOptions) {
                    boolean isDoctypeRemoved = false;
                    // Without force, a rewritten option that does not resolve in the current
                    // namespace throws DetailedServiceException 0503.0353. Earlier in-place edits
                    // stay applied, because nothing is rolled back.
                    if (!StringUtil.isNullEmptyOrBlankString(fieldOption) && fieldOption.indexOf(this.oldDocTypeNSPath) != -1) {
                        fieldOption = fieldOption.replace(this.oldDocTypeNSPath, this.newDocTypeNSPath);

                        if (!this.delta.isForce()) {
                            NSNode fieldOptionNode = Namespace.current().getNode(fieldOption);
                            if (fieldOptionNode == null) {
                                throw new DetailedServiceException(ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0503.0353",
                                        new String[] { fieldOption, "*doctype", fieldName })
                                        .getMessage(this.delta.getLocale()));
                            }
                        } else if (this.delta.isForce()) {
                            NSNode fieldOptionNode = Namespace.current().getNode(fieldOption);
                            if (fieldOptionNode == null) {
                                isDoctypeRemoved = true;
                            }
                        }

                        this.modificationCounter.incrementAndGet();
                    }
                    if (!isDoctypeRemoved) {
                        newFieldOptions.add(fieldOption);
                    }
                }

                // The option array is written back even when no option matched, keeping the
                // original order minus any dropped entries.
                field.setStringOptions(newFieldOptions.toArray(new String[newFieldOptions.size()]));
            }

            Values nodeHints = field.getHints();
            if (nodeHints != null && !nodeHints.isEmpty()) {
                // The default-value hint gets the same path swap, but force only skips the
                // namespace check here: an unresolved rewritten default is kept rather than
                // dropped, and without force a missing node throws 0503.0354.
                String fieldDefaultValue = ValuesEmulator.getString(nodeHints, "field_default_value");
                if (!StringUtil.isNullEmptyOrBlankString(fieldDefaultValue)
                        && fieldDefaultValue.indexOf(this.oldDocTypeNSPath) != -1) {
                    fieldDefaultValue = fieldDefaultValue.replace(this.oldDocTypeNSPath, this.newDocTypeNSPath);

                    if (!this.delta.isForce()) {
                        NSNode fieldDefaultValueNode = Namespace.current().getNode(fieldDefaultValue);
                        if (fieldDefaultValueNode == null) {
                            throw new DetailedServiceException(ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0503.0354",
                                    new String[] { fieldDefaultValue, "*doctype", fieldName })
                                    .getMessage(this.delta.getLocale()));
                        }
                    }

                    ValuesEmulator.put(nodeHints, "field_default_value", fieldDefaultValue);
                    this.modificationCounter.incrementAndGet();
                }

                // Hints are set back whenever they were non-empty, whether or not the default
                // value changed.
                field.setHints(nodeHints);
            }
        }
    }

    /**
     * All-or-nothing re-sync: if the headers record is absent, or any active header is not found
     * in it, the record is cleared and every active header is added again in array order.
     * Otherwise the record is left untouched, including fields of inactive headers. Example: A
     * active and present, B active and missing, so the record is cleared and A then B are added.
     */
    private void includeHeaders(NSRecord parentRecord, String headersRecordName, CustomHeader[] headers) {
        if (parentRecord == null || headers == null || headers.length == 0) {
            return;
        }

        // The check loop stops at the first missing active header, since one miss is enough to
        // trigger the rebuild.
        boolean missingHeaders = false;

        NSRecord headersRecord = (NSRecord) parentRecord.getFieldByName(headersRecordName);
        if (headersRecord != null) {
            for (CustomHeader header : headers) {
                if (header != null && header.isActive()) {
                    if (!isActiveHeaderIncluded(headersRecord, header.getNsName())) {
                        missingHeaders = true;
                        break;
                    }
                }
            }
        } else {
            // Creating the record counts as one modification, on top of one per field that
            // includeHeader adds.
            headersRecord = (NSRecord) parentRecord.addField(headersRecordName, NSField.FIELD_RECORD, 0);
            missingHeaders = true;
            this.modificationCounter.incrementAndGet();
        }

        if (missingHeaders) {
            // Clearing also removes any fields added by hand that are not in the model.
            headersRecord.removeAllFields();
            for (CustomHeader header : headers) {
                if (header != null && header.isActive()) {
                    includeHeader(headersRecord, header);
                }
            }
        }
    }

    /**
     * For SOAP, the header's NS name is loaded as a doctype, and the header counts as present only
     * when every named top-level doctype field exists by name in the record; a doctype with no
     * fields counts as present. For REST, a field named after the NS name must exist. A doctype
     * that fails to load is logged at DEBUG and yields false, as does any other type. For other
     * types includeHeaders then clears the record and includeHeader adds nothing back.
     */
    private boolean isActiveHeaderIncluded(NSRecord headersRecord, String nsName) {
        if (headersRecord == null || nsName == null) {
            return false;
        }

        if (this.type.equalsIgnoreCase("SOAP")) {
            DocTypeInfo dtInfo = this.soapDocTypeInfos.get(nsName);
            if (dtInfo == null) {
                try {
                    dtInfo = DocTypeInfo.create(nsName);
                    this.soapDocTypeInfos.put(nsName, dtInfo);
                } catch (Exception e) {
                    ICloudStreamsLogger.cloudServiceLogger.logString(WmJournalLogger.DEBUG,
                            ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0503.0288").getMessage(this.delta.getLocale()), e);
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

                return true;
            }
        } else if (this.type.equalsIgnoreCase("REST")) {
            NSField field = headersRecord.getFieldByName(nsName);
            return field != null;
        }

        return false;
    }

    /**
     * SOAP adds each top-level field of the header's doctype, optional unless the header is
     * mandatory, one count per field. REST adds a single string field named after the NS name.
     * Other types, or a doctype that fails to load, add nothing.
     */
    private void includeHeader(NSRecord headersRecord, CustomHeader header) {
        if (headersRecord == null || header == null) {
            return;
        }

        String nsName = header.getNsName();

        if (this.type.equalsIgnoreCase("SOAP")) {
            DocTypeInfo dtInfo = this.soapDocTypeInfos.get(nsName);
            if (dtInfo == null) {
                try {
                    dtInfo = DocTypeInfo.create(nsName);
                    this.soapDocTypeInfos.put(nsName, dtInfo);
                } catch (Exception e) {
                    ICloudStreamsLogger.cloudServiceLogger.logString(WmJournalLogger.DEBUG,
                            ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0503.0288").getMessage(this.delta.getLocale()), e);
                }
            }

            if (dtInfo != null) {
                NSField[] dtiFields = dtInfo.getFields();
                if (dtiFields != null && dtiFields.length > 0) {
                    for (NSField dtiField : dtiFields) {
                        if (dtiField != null) {
                            dtiField.setOptional(!header.isMandatory());
                            headersRecord.addField(dtiField);
                            this.modificationCounter.incrementAndGet();
                        }
                    }
                }
            }

        } else if (this.type.equalsIgnoreCase("REST")) {
            NSField field = headersRecord.addField(nsName, NSField.FIELD_STRING, 0);
            field.setOptional(!header.isMandatory());
            this.modificationCounter.incrementAndGet();
        }
    }

    /**
     * Same clear-and-rebuild rule as includeHeaders, applied to parameters under the record name
     * chosen by update().
     */
    private void includeParameters(NSRecord parentRecord, CustomParameter[] parameters, String parametersRecordName) {
        if (parentRecord == null || parameters == null || parameters.length == 0) {
            return;
        }

        boolean missingParameters = false;

        NSRecord parametersRecord = (NSRecord) parentRecord.getFieldByName(parametersRecordName);
        if (parametersRecord != null) {
            for (CustomParameter parameter : parameters) {
                if (parameter != null && parameter.isActive()) {
                    if (!isActiveParameterIncluded(parametersRecord, parameter)) {
                        missingParameters = true;
                        break;
                    }
                }
            }
        } else {
            parametersRecord = (NSRecord) parentRecord.addField(parametersRecordName, NSField.FIELD_RECORD, 0);
            missingParameters = true;
            this.modificationCounter.incrementAndGet();
        }

        if (missingParameters) {
            parametersRecord.removeAllFields();

            for (CustomParameter parameter : parameters) {
                if (parameter != null && parameter.isActive()) {
                    includeParameter(parametersRecord, parameter);
                }
            }
        }
    }

    /**
     * A "Record" parameter with a document reference is matched through the first top-level field
     * of that doctype; a doctype with no fields counts as present, and one that fails to load
     * yields false. Every other parameter, including a "Record" without a reference, is matched by
     * its own name.
     */
    private boolean isActiveParameterIncluded(NSRecord parametersRecord, CustomParameter parameter) {
        if (parametersRecord == null || parameter == null) {
            return false;
        }

        String dataType = parameter.getDataType();
        String documentRef = parameter.getDocumentRef();
        if (dataType != null && dataType.equalsIgnoreCase("Record") && documentRef != null) {
            DocTypeInfo dtInfo = this.parameterDocTypeInfos.get(documentRef);
            if (dtInfo == null) {
                try {
                    dtInfo = DocTypeInfo.create(documentRef);
                    this.parameterDocTypeInfos.put(documentRef, dtInfo);
                } catch (Exception e) {
                    ICloudStreamsLogger.cloudServiceLogger.logString(WmJournalLogger.DEBUG,
                            ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0503.0288").getMessage(this.delta.getLocale()), e);

                }
            }

            if (dtInfo != null) {
                NSField[] dtiFields = dtInfo.getFields();
                if (dtiFields != null && dtiFields.length > 0) {
                    // Only the first doctype field is checked, matching includeParameter, which
                    // adds only that first field.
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

                return true;
            }
        } else {
            // Simple parameter: looked up by its name
            NSField field = parametersRecord.getFieldByName(parameter.getName());
            return field != null;
        }

        return false;
    }

    /**
     * Adds either the first field of the referenced doctype or a string field named after the
     * parameter. In both cases the field is optional unless the parameter is required, and it
     * takes the parameter's default value. If the doctype fails to load, nothing is added and
     * nothing is counted.
     */
    private void includeParameter(NSRecord parametersRecord, CustomParameter parameter) {
        if (parametersRecord == null || parameter == null) {
            return;
        }

        NSField parameterField = null;
        String dataType = parameter.getDataType();
        String documentRef = parameter.getDocumentRef();
        if (dataType != null && dataType.equalsIgnoreCase("Record") && documentRef != null) {
            DocTypeInfo dtInfo = this.parameterDocTypeInfos.get(documentRef);
            if (dtInfo == null) {
                try {
                    dtInfo = DocTypeInfo.create(documentRef);
                    this.parameterDocTypeInfos.put(documentRef, dtInfo);
                } catch (Exception e) {
                    ICloudStreamsLogger.cloudServiceLogger.logString(WmJournalLogger.DEBUG,
                            ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0503.0288").getMessage(this.delta.getLocale()), e);
                }
            }

            if (dtInfo != null) {
                NSField[] dtiFields = dtInfo.getFields();
                if (dtiFields != null && dtiFields.length > 0) {
                    NSField dtiField = dtiFields[0];
                    if (dtiField != null) {
                        parameterField = parametersRecord.addField(dtiField);
                        this.modificationCounter.incrementAndGet();
                    }
                }
            }
        } else {
            // Custom simple parameter
            parameterField = parametersRecord.addField(parameter.getName(), NSField.FIELD_STRING, 0);
            this.modificationCounter.incrementAndGet();
        }

        if (parameterField != null) {
            parameterField.setOptional(!parameter.isRequired());
            parameterField.setDefaultValue(parameter.getDefaultValue());
        }
    }

    /**
     * Parts live under requestBody in the named input record. If requestBody or its parts record
     * is missing, missingParts stays false and nothing happens, so only an existing parts record
     * is ever rebuilt.
     */
    private void includeParts(NSRecord parentRecord, String partsRecordName, PartContainer<PartEntry<? extends Part>> partContainer) {
        if (parentRecord == null || partContainer == null || partContainer.size() == 0) {
            return;
        }

        boolean missingParts = false;

        NSRecord requestBodyRecord = (NSRecord) parentRecord.getFieldByName("requestBody");
        if (requestBodyRecord != null) {
            NSRecord partsRecord = (NSRecord) requestBodyRecord.getFieldByName(partsRecordName);

            if (partsRecord != null) {
                List<PartEntry<? extends Part>> allEntry = partContainer.getAllEntry();
                // The labelled block only lets the first missing active part end the scan; it acts
                // like a plain break.
                check: {
                    for (PartEntry<? extends Part> entry : allEntry) {
                        if ((entry != null) && entry.isActive() && !isActivePartIncluded(partsRecord, entry)) {
                            missingParts = true;
                            break check;
                        }
                    }
                }
            }

            if (missingParts) {
                // As with headers, one missing active part clears the parts record, and every
                // active part is rebuilt from the container.
                partsRecord.removeAllFields();
                List<PartEntry<? extends Part>> allEntry = partContainer.getAllEntry();

                for (PartEntry<? extends Part> entry : allEntry) {
                    NSRecord partField = null;
                    if ((entry != null) && entry.isActive()) {
                        // Each active part becomes a record named by its part root, optional
                        // unless the entry is required; inactive entries leave partField null and
                        // are skipped.
                        partField = (NSRecord) partsRecord.addField(entry.getPartRoot(), NSField.FIELD_RECORD, 0);
                        this.modificationCounter.incrementAndGet();
                    }

                    if (partField != null) {
                        partField.setOptional(!entry.isRequired());

                        InternalType internalType = entry.getPart().getInternalType();
                        // The new part record is filled with the fields of the part's own NSRecord
                        // form. TEXT and FILE copy them as they are, and any internal type without
                        // a case leaves the part record empty.
                        switch (internalType) {
                            case TEXT:
                                TextPart textPart = (TextPart) entry.getPart();
                                NSRecord asNSRecord = textPart.getAsNSRecord();
                                NSField[] fields = asNSRecord.getFields();
                                for (NSField nsField : fields) {
                                    partField.addField(nsField);
                                }
                                break;
                            case FILE:
                                FilePart filePart = (FilePart) entry.getPart();
                                NSRecord filePartRecord = filePart.getAsNSRecord();
                                NSField[] filePartRecordfields = filePartRecord.getFields();
                                for (NSField nsField : filePartRecordfields) {
                                    partField.addField(nsField);
                                }
                                break;

                            case DOCUMENT:
                                DocumentPart<Object> docPart = (DocumentPart<Object>) entry.getPart();
                                NSRecord docPartRecord = docPart.getAsNSRecord();
                                NSField[] docPartRecordfields = docPartRecord.getFields();
                                for (NSField nsField : docPartRecordfields) {
                                    // For DOCUMENT parts, a record child named "value" is replaced
                                    // by a fresh record of that name holding the same child
                                    // fields; other children are added directly.
                                    if (nsField.getName().equals("value") && nsField instanceof NSRecord) {
                                        NSRecord nsRec = (NSRecord) nsField;
                                        NSRecord valRec = new NSRecord(null, nsField.getName(), 0);
                                        for (NSField field : nsRec.getFields()) {
                                            valRec.addField(field);
                                        }

                                        partField.addField(valRec);
                                    } else {
                                        partField.addField(nsField);
                                    }
                                }
                                break;
                        }
                    }
                }
            }
        }
    }

    /**
     * A part counts as present when a field named by its part root exists, whatever its type or
     * contents.
     */
    private boolean isActivePartIncluded(NSRecord partsRecord, PartEntry<? extends Part> entry) {
        if (partsRecord == null || entry == null) {
            return false;
        }

        NSField field = partsRecord.getFieldByName(entry.getPartRoot());
        return field != null;
    }

    /**
     * Inline connection groups are merged into an existing "$connection" record only; when that
     * record is absent, nothing is created.
     */
    private void includeInlineConnection(NSRecord parentRecord, String inlineConnRecordName, CustomConnectionGroup[] connectionGroups) {
        if (parentRecord == null || connectionGroups == null || connectionGroups.length == 0) {
            return;
        }

        NSRecord inlineConnRecord = (NSRecord) parentRecord.getFieldByName(inlineConnRecordName);
        if (inlineConnRecord == null) {
            return;
        }

        for (CustomConnectionGroup customConnGroup : connectionGroups) {
            if (customConnGroup != null) {
                includeInlineConnection(inlineConnRecord, customConnGroup);
            }
        }
    }

    /**
     * Groups are matched by display name, so two groups with the same display name end up sharing
     * one record.
     */
    private boolean isInlineConnectionIncluded(NSRecord inlineConnRecord, CustomConnectionGroup customConnGroup) {
        if (inlineConnRecord == null || customConnGroup == null) {
            return false;
        }

        NSField field = inlineConnRecord.getFieldByName(customConnGroup.getGroupDisplayName());
        return field != null;
    }

    /**
     * An existing group record gets every dynamic field re-applied, and missing ones are created
     * because a null field makes applyCustomConnFieldHints add it. An existing group that is not a
     * record is left alone. An absent group is created only when it has dynamic fields.
     */
    private void includeInlineConnection(NSRecord inlineConnRecord, CustomConnectionGroup customConnGroup) {

        NSRecord groupRecord = null;

        boolean isIncluded = isInlineConnectionIncluded(inlineConnRecord, customConnGroup);
        if (isIncluded) {
            NSField field = inlineConnRecord.getFieldByName(customConnGroup.getGroupDisplayName());
            if (field instanceof NSRecord) {
                groupRecord = (NSRecord) field;
                NSField groupField;
                List<CustomField> fields = customConnGroup.getDynamicFields();

                if (fields != null && fields.size() > 0) {
                    for (CustomField customField : fields) {
                        String displayName = customField.getDisplayName();
                        groupField = groupRecord.getFieldByName(displayName);
                        if (groupField != null) {
                            applyCustomConnFieldHints(customField, groupRecord, groupField);
                        } else {
                            // Both branches make the same call; when groupField is null, the
                            // callee creates the field.
                            applyCustomConnFieldHints(customField, groupRecord, groupField);
                        }
                    }
                }
            }
        } else {
            if (customConnGroup.getDynamicFields() != null && customConnGroup.getDynamicFields().size() > 0) {
                groupRecord = (NSRecord) inlineConnRecord.addField(customConnGroup.getGroupDisplayName(), NSField.FIELD_RECORD,
                        0);
                List<CustomField> fields = customConnGroup.getDynamicFields();
                NSField groupField;
                if (fields != null) {
                    for (CustomField customField : fields) {
                        groupField = null;
                        applyCustomConnFieldHints(customField, groupRecord, groupField); // Create new custom field
                    }
                }
            }
        }
        // Counted once per group, even when nothing changed, so any non-null connection group with
        // an existing "$connection" record makes update() return true.
        this.modificationCounter.incrementAndGet();
    }

    /**
     * Creates a string field named by the display name when none is passed. Optional is only ever
     * switched on here, never cleared.
     */
    private void applyCustomConnFieldHints(CustomField customField, NSRecord groupRecord, NSField nsField) {
        if (nsField == null) {
            nsField = groupRecord.addField(customField.getDisplayName(), NSField.FIELD_STRING, 0);
        }

        if (!customField.isRequired()) {
            nsField.setOptional(true);
        }

        // Encrypted fields get a new hints object holding only field_password "true", which
        // replaces any hints the field already had.
        if (customField.isEncrypted()) {
            IData hints = IDataFactory.create();
            IDataUtil.put(hints.getCursor(), "field_password", "true");
            nsField.setHints(hints);
        }

        // Allowed values take precedence. Without them, a "boolean" schema type gets true/false
        // options, and any other type keeps whatever options the field already had.
        if (customField.getAllowedValues() != null && customField.getAllowedValues().length != 0) {
            nsField.setStringOptions(customField.getAllowedValues());
        } else {
            // If the field is of schema boolean type then it should show true and false options
            if (customField.getSchemaType().equals("boolean")) {
                nsField.setStringOptions(new String[] { "true", "false" });
            }
        }

        // Encrypted field never set default value
        if (!customField.isEncrypted()) {
            // An empty or null value leaves the existing default in place instead of clearing it.
            if (customField.getValue() != null && !customField.getValue().isEmpty()) {
                nsField.setDefaultValue(customField.getValue());
            }
        }
    }

    /**
     * Apply field hints for header and body fields
     * 
     * @param field
     *            input/output signature field
     */
    private void applyFieldHints(NSField field) {
        // Descends through nested records until it meets one named requestHeaders or requestBody,
        // which gets the IN mappings, or responseHeaders or responseBody, which gets the OUT
        // mappings. It does not descend further into that record, and non-record fields are
        // ignored. The mappings are re-filtered on every matching record.
        if (field instanceof NSRecord) {
            String fieldName = field.getName();

            if (fieldName != null && (fieldName.equals("requestHeaders") || fieldName.equals("requestBody"))) { //$NON-NLS-1$ //$NON-NLS-2$
                List<MappingsModel> filteredMappingModels = this.interactionMetadata.getMappingModels().stream()
                        .filter(m -> m.getContext() == MappingsModel.CONTEXT.IN).collect(Collectors.toList());
                applyFieldHints(field, filteredMappingModels);
                return;
            } else if (fieldName != null && (fieldName.equals("responseHeaders") || fieldName.equals("responseBody"))) { //$NON-NLS-1$ //$NON-NLS-2$
                List<MappingsModel> filteredMappingModels = this.interactionMetadata.getMappingModels().stream()
                        .filter(m -> m.getContext() == MappingsModel.CONTEXT.OUT).collect(Collectors.toList());
                applyFieldHints(field, filteredMappingModels);
                return;
            }

            // Any other record is treated as a plain container, and each of its children is
            // searched in turn.
            NSRecord record = (NSRecord) field;
            NSField[] recordFields = record.getFields();
            if (recordFields != null) {
                for (NSField recordField : recordFields) {
                    applyFieldHints(recordField);
                }
            }
        }
    }

    /**
     * Apply field hints
     * 
     * @param field
     *            Input/output signature field
     * @param mappings
     *            List of {@link MappingsModel} input/output mapping models
     */
    private void applyFieldHints(NSField field, List<MappingsModel> mappings) {
        if (field == null || mappings == null) {
            return;
        }

        // Each mapping name is parsed as a path relative to the header or body record, and the
        // field found there receives the mapping's default value and fixed flag. Mappings whose
        // path does not resolve are skipped.
        for (MappingsModel model : mappings) {
            if (model != null) {
                if (field instanceof NSRecord) {
                    MapWmPathInfo sourcePathInfo = MapWmPathInfo.create(model.getName());
                    WmPathItem[] newSourcePathItems = sourcePathInfo.getPathItems();
                    NSField targetField = UpdateUtil.getFieldFromPath((NSRecord) field, newSourcePathItems);

                    if (targetField != null) {
                        Values hints = targetField.getHints();
                        boolean fixed = model.isFixed();
                        String value = model.getValue();

                        // A field with no hints gets the mapping's default and fixed flag
                        // unconditionally, counted once.
                        if (hints == null || hints.isEmpty()) {
                            targetField.setDefaultValue(value);
                            setFieldAsFixed(targetField, fixed, true);
                            this.modificationCounter.incrementAndGet();
                        } else {
                            if (!hints.isEmpty()) {
                                Object defaultValue = targetField.getDefaultValue();

                                // With hints present, the default is replaced only when the
                                // current one is a String that differs. A null or non-String
                                // default is left unchanged. Example: default "x", value "y",
                                // fixed true, field not fixed gives two counts, one for the
                                // default and one for the flag.
                                if (defaultValue instanceof String && !((String) defaultValue).equals(value)) {
                                    targetField.setDefaultValue(value);
                                    this.modificationCounter.incrementAndGet();
                                }

                                // The fixed flag, and through setFieldAsFixed its parents, changes
                                // only when it differs from the mapping.
                                if ((fixed && !targetField.isFixedField()) || (!fixed && targetField.isFixedField())) {
                                    setFieldAsFixed(targetField, fixed, true);
                                    this.modificationCounter.incrementAndGet();
                                }
                            }
                        }
                    }
                } else {
                    Values hints = field.getHints();
                    // A non-record field takes the mapping only when its own name equals the
                    // mapping name and it has no hints.
                    if ((hints == null || hints.isEmpty()) && field.getName() != null && field.getName().equals(model.getName())) {
                        field.setDefaultValue(model.getValue());
                        setFieldAsFixed(field, model.isFixed(), true);
                        this.modificationCounter.incrementAndGet();
                    }
                }
            }
        }
    }

    /**
     * Set field as fixed
     * 
     * @param field
     *            Target field
     * @param isFixed
     *            Mark as fixed or not
     * @param recursive
     *            mark the parent records as fixed too once all their children are fixed
     */
    private void setFieldAsFixed(NSField field, boolean isFixed, boolean recursive) {
        if (field == null) {
            return;
        }

        // Sets the flag on the field, then climbs the parent chain: each parent takes the same
        // flag only while all of its children are fixed. The climb stops below any of the four
        // header/body records, which never get the flag. Example: requestBody/a/b where a holds b
        // and c, and c is fixed: fixing b also fixes a, and the climb then stops at requestBody.
        // If c is not fixed, it stops at b.
        NSField currentField = field;

        outer: do {
            String currentFieldName = currentField.getName();

            if (currentFieldName != null && (currentFieldName.equals("requestHeaders")
                    || currentFieldName.equals("requestBody")
                    || currentFieldName.equals("responseHeaders")
                    || currentFieldName.equals("responseBody"))) {
                break outer;
            }

            currentField.setFixedField(isFixed);

            if (!recursive) {
                break;
            }

            // When unfixing, the parent then has an unfixed child, so the climb ends right after
            // the field itself.
            NSRecord parent = currentField.getParentRecord();
            if (!areAllChildFieldsFixed(parent)) {
                break;
            }

            currentField = parent;
        } while (currentField != null);
    }

    /**
     * A null parent returns false and so ends the climb at the top. A parent with no children
     * counts as all fixed, and null children are skipped.
     */
    private boolean areAllChildFieldsFixed(NSRecord parent) {
        if (parent == null) {
            return false;
        }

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
