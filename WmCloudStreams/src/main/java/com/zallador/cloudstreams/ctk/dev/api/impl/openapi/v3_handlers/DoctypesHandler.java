/*
 * Builds one document type for a schema and writes it into the provider package. parse runs five
 * steps in a fixed order: pick a unique name, derive its reference, create and register the record
 * node, fill it from the schema, then save it. Each step reads the field that the step before it
 * set. Object and array handlers create nested instances and call processSchema alone; there the
 * record starts null and simply takes the field built by the chosen schema handler. Errors in
 * parse are only logged, so a failed schema leaves no exception for the caller.
 */
package com.zallador.cloudstreams.ctk.dev.api.impl.openapi.v3_handlers;

import com.zallador.cloudstreams.ctk.dev.api.impl.openapi.util.OpenAPIUtils;
import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.wm.app.b2b.server.PackageManager;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSRecord;
import com.wm.util.Values;

import io.swagger.v3.oas.models.media.ArraySchema;
import io.swagger.v3.oas.models.media.ComposedSchema;
import io.swagger.v3.oas.models.media.MapSchema;
import io.swagger.v3.oas.models.media.ObjectSchema;
import io.swagger.v3.oas.models.media.Schema;

/**
 * A handler class to handle a doctype creation for every TypeSchema. In case of ObjectSchema the properties of the object are processed
 * separately. Once we successfully create the document the namespace and the document reference is stored in the DataModel.
 *
 */
public class DoctypesHandler {
    private Schema model;
    private String modelName;
    private NSField modelNSField;
    /**
     * Stays null until createDocumentRef runs; createDocNode and getDocumentRef depend on it.
     */
    private String documentRef;
    private String documentName;
    /**
     * Only stored and returned here; schema processing never reads it.
     */
    private int dimension;
    private DataModel dataModel;

    /**
     * With this constructor the document takes the model's own name as its starting name.
     */
    public DoctypesHandler(String modelName, Schema model, DataModel dataModel) {
        this.model = model;
        this.modelName = modelName;
        this.documentName= modelName;
        this.dataModel = dataModel;
    }

    public DoctypesHandler(String modelName, Schema model,  String documentName, DataModel dataModel){
        this.model = model;
        this.modelName= modelName;
        this.documentName =documentName;
        this.dataModel = dataModel;
    }

    /**
     * getUniqueName works against the names already in the shared map. The chosen name is only
     * recorded there in createDocNode, so this step must run first.
     */
    public void createDocumentName() throws Exception {
        documentName = OpenAPIUtils.getUniqueName(documentName, dataModel.getDocNameToDocRefMap().keySet());
        OpenAPIUtils.handleNamespaceOfDocument(dataModel.getProviderName(), dataModel.getServiceNamespace(), documentName);
    }

    /**
     * Reads documentName, so it must follow createDocumentName, or the reference is built from a
     * name that may not be unique.
     */
    public void createDocumentRef(){
        documentRef = OpenAPIUtils.deriveDocumentName(dataModel.getServiceNamespace(), documentName);
    }

    /**
     * Registering the name right after the node is created makes any later createDocumentName
     * avoid it.
     */
    public void createDocNode() throws Exception {
        modelNSField = (NSRecord) OpenAPIUtils.createDocumentType(documentRef, dataModel.getProviderName());
        addDocToMap(documentName, documentRef);
    }

    /**
     * Wraps the record's values under the "record" key and writes them to node.ndf for the
     * record's namespace name. modelNSField must already be set, which createDocNode ensures.
     */
    public void saveNode() throws Exception {
        Values recVal = new Values();
        Values compiledVal = modelNSField.getValues();
        recVal.put("record", compiledVal);
        PackageManager.getPackage(dataModel.getProviderName()).getStore().addToNode(modelNSField.getNSName(), "node.ndf", recVal);
    }

    /**
     * Works in two modes. When a record already exists (after createDocNode), an object handler
     * fills that record directly, and any other handler's field is added to it as a child. When no
     * record exists yet, the record simply becomes the handler's field. If no handler is chosen,
     * nothing changes.
     */
    public void processSchema() throws Exception {
        ISchemaHandler schemaHandler = getSchemaHandler();
        if(schemaHandler == null)
            return;
        schemaHandler.processSchema();
        if(modelNSField != null) {
            // ObjectSchemaHandler was given this same record and has already added the properties
            // into it; adding its result as well would nest the record inside itself.
            if(!(schemaHandler instanceof ObjectSchemaHandler)) {
                ((NSRecord) modelNSField).addField(schemaHandler.getNSField());
            }
        } else {
            modelNSField = schemaHandler.getNSField();
        }
    }

    public NSField getModelNSField() {
        return modelNSField;
    }

    /**
     * Returns the same field as getDocumentRef.
     */
    public String getDoumentRef() {
        return documentRef;
    }

    /**
     * The order of the checks decides the handler. Any schema with properties goes to
     * ObjectSchemaHandler, even one declared as an array or composed. A $ref is checked before the
     * composed case, so a composed schema with a $ref is resolved as a reference. Composed and map
     * schemas without either are only logged, and getSchemaHandler returns null for them.
     */
    private ISchemaHandler getSchemaHandler() {
        if (model instanceof ObjectSchema || model.getProperties() != null)
            return new ObjectSchemaHandler(modelName, model, modelNSField, dataModel);
        else if (model instanceof ArraySchema) {
            return new ArraySchemaHandler(modelName, model, dataModel);
        } else if(model.get$ref() != null) {
            return new RefSchemaHandler(modelName, model, dataModel);
        } else if(model instanceof ComposedSchema) {
            // composed schemas are not processed, only logged
            String type = "ComposedSchema";
            ICloudStreamsLogger.ctkLogger.debug("0550.0273", new Object[]{type, modelName});
        } else if(model instanceof MapSchema) {
            // map schemas are not processed, only logged
            String type = "MapSchema";
            ICloudStreamsLogger.ctkLogger.debug("0550.0273", new Object[]{type, modelName});
        } else {
            return new PrimitiveSchemaHandler(modelName, model);
        }
        return null;
    }

    /**
     * On an exception the name may already be in the shared map and the node already created, even
     * though saveNode never ran.
     */
    public void parse() {
        try {
            createDocumentName();
            createDocumentRef();
            createDocNode();
            processSchema();
            saveNode();
        } catch(Exception e) {
            ICloudStreamsLogger.ctkLogger.debug("0550.0278", new Object[]{modelName});
        }
    }

    /**
     * @return the model
     */
    public Schema getModel() {
        return model;
    }

    /**
     * @param model the model to set
     */
    public void setModel(Schema model) {
        this.model = model;
    }

    /**
     * @return the modelName
     */
    public String getModelName() {
        return modelName;
    }

    /**
     * @param modelName the modelName to set
     */
    public void setModelName(String modelName) {
        this.modelName = modelName;
    }

    /**
     * @return the documentRef
     */
    public String getDocumentRef() {
        return documentRef;
    }

    /**
     * @param documentRef the documentRef to set
     */
    public void setDocumentRef(String documentRef) {
        this.documentRef = documentRef;
    }

    /**
     * @return the documentName
     */
    public String getDocumentName() {
        return documentName;
    }

    /**
     * @param documentName the documentName to set
     */
    public void setDocumentName(String documentName) {
        this.documentName = documentName;
    }

    /**
     * @return the dimension
     */
    public int getDimension() {
        return dimension;
    }

    /**
     * @param dimension the dimension to set
     */
    public void setDimension(int dimension) {
        this.dimension = dimension;
    }

    /**
     * @param modelNSField the modelNSField to set
     */
    public void setModelNSField(NSField modelNSField) {
        this.modelNSField = modelNSField;
    }

    /**
     * A name that is already present has its reference replaced.
     */
    protected void addDocToMap(String documentName, String documentRef) {
        this.dataModel.getDocNameToDocRefMap().put(documentName, documentRef);
    }
}
