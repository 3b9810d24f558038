/*
 * Fills a record with one field per schema property, building each field through a nested
 * DoctypesHandler that picks its handler by schema kind. At the top level DoctypesHandler passes
 * in its own record; for a nested property no record is passed, so one is created here and named
 * after the property.
 */
package com.zallador.cloudstreams.ctk.dev.api.impl.openapi.v3_handlers;

import com.wm.app.b2b.server.ns.Namespace;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSRecordUtil;

import io.swagger.v3.oas.models.media.ComposedSchema;
import io.swagger.v3.oas.models.media.Schema;

import java.util.List;
import java.util.Map;

/**
 * For each parser version, we have the Schema Handler class, which in turn can call the respective handlers. For e.g "ObjectSchema"
 * will have a Schema Handler to process it and ArraySchemaHandler will process the ArraySchema.
 *
 */
public class ObjectSchemaHandler implements ISchemaHandler {
    private Schema model;
    private String modelName;
    private NSField modelNSField;
    private DataModel dataModel;

    public ObjectSchemaHandler(String modelName, Schema model, NSField modelNSField, DataModel dataModel) {
        this.modelName = modelName;
        this.model = model;
        this.modelNSField = modelNSField;
        this.dataModel = dataModel;
    }

    @Override
    public void processSchema() throws Exception {
        // Creates a new record field named after the model when none was given, so a nested object
        // becomes a child record.
        if (modelNSField == null) {
            modelNSField = NSRecordUtil.createField(modelName, 4, 0, Namespace.current(), null);
        }
        // If the field given in is not a record, no properties are added and it is returned
        // unchanged.
        if (modelNSField instanceof NSRecord) {
            NSRecord fRec = (NSRecord) modelNSField;
            Map<String, Schema> properties = model.getProperties();
            List<String> requiredProps = model.getRequired();
            if (properties != null && properties.size() > 0) {
                for (String propertyName : properties.keySet()) {
                    Schema property = properties.get(propertyName);
                    DoctypesHandler csDoctype = new DoctypesHandler(propertyName, property, dataModel);
                    csDoctype.processSchema();
                    NSField propertyNSField = csDoctype.getModelNSField();
                    // The field is null when DoctypesHandler chose no handler, for example for a
                    // map schema; such a property is left out.
                    if (propertyNSField != null) {
                        // A property is optional unless it is named in the required list; with no
                        // required list, every added property is optional.
                        if (requiredProps == null || !requiredProps.contains(propertyName))
                            propertyNSField.setOptional(true);
                        // The fields of a composed property are added straight into this record
                        // instead of as one nested field. The optional flag set above stays on the
                        // wrapper record, not on these fields.
                        if(property instanceof ComposedSchema) {
                            NSField[] fields = ((NSRecord) propertyNSField).getFields();
                            for (NSField f: fields) {
                                fRec.addField(f);
                            }
                        } else
                            fRec.addField(propertyNSField);
                    }
                }
            }
        }
    }

    @Override
    public NSField getNSField() {
        return modelNSField;
    }
}
