package com.zallador.cloudstreams.ctk.dev.api.impl.openapi.v3_handlers;

import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSRecord;

import io.swagger.v3.oas.models.media.ArraySchema;
import io.swagger.v3.oas.models.media.ComposedSchema;
import io.swagger.v3.oas.models.media.Schema;

/**
 * For each parser version, we have the Schema Handler class, which in turn can call the respective handlers. For e.g "ObjectSchema"
 * will have a Schema Handler to process it and ArraySchemaHandler will process the ArraySchema.
 *
 */
public class ArraySchemaHandler implements ISchemaHandler {
    /**
     * The array field is built from the items schema, so it stays null until processSchema runs
     * and stays null when the array has no items.
     */
    private ArraySchema model;
    private String modelName;
    private NSField modelNSField;
    DataModel dataModel;
    public ArraySchemaHandler(String modelName, Schema model, DataModel dataModel) {
        this.modelName = modelName;
        this.model = (ArraySchema) model;
        this.dataModel = dataModel;
    }

    @Override
    public void processSchema() throws Exception {

        Schema arrItem = model.getItems();
        if (arrItem != null) {
            // The item is processed under the array's own name, so the resulting field carries the
            // array's name rather than an item name.
            DoctypesHandler csDoctype = new DoctypesHandler(modelName, arrItem, dataModel);
            csDoctype.processSchema();
            modelNSField = csDoctype.getModelNSField();
            if (modelNSField != null) {
                // A composed item yields a record whose record children are replaced by their own
                // fields, one level only; non-record children stay as they are.
                if (arrItem instanceof ComposedSchema && modelNSField instanceof NSRecord) {
                    // flatten nested records of a composed item into the array record
                    NSField[] fields = ((NSRecord) modelNSField).getFields();
                    for (NSField f: fields) {
                        if(f instanceof NSRecord) {
                            NSRecord childRecord = (NSRecord) f;
                            for(NSField t: childRecord.getFields()) {
                                ((NSRecord) modelNSField).addField(t);
                            }
                            ((NSRecord) modelNSField).removeField(f);
                        }
                    }
                }
                // Adds a list dimension to the field; this is the only place the array nature is recorded.
                modelNSField.setDimensions(modelNSField.getDimensions() + 1);
            }
        }
    }

    @Override
    public NSField getNSField() {
        return modelNSField;
    }
}
