/*
 * Builds the input signature of a multipart REST interaction from the interaction context.
 * populateInput sends the IN context to a step that first adds a "parameters" record built from
 * the configured custom parameters, then a "parts" record built from the active part entries. Each
 * of these records is attached only when it ends up holding at least one field. The output
 * signature is left as it is supplied.
 */
package com.zallador.cloudstreams.cdk.api.template;

import com.zallador.cloudstreams.cdk.api.InteractionException;
import com.zallador.cloudstreams.cdk.api.SignatureTemplate;
import com.zallador.cloudstreams.client.common.CustomParameter;
import com.zallador.cloudstreams.client.common.InteractionMetadata;
import com.zallador.cloudstreams.client.common.Part;
import com.zallador.cloudstreams.client.common.PartContainer;
import com.zallador.cloudstreams.client.common.PartEntry;
import com.zallador.cloudstreams.client.common.RESTInteractionMetaData;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSRecord;

import java.util.Arrays;
import java.util.List;

public class MultipartSignatureTemplate extends SignatureTemplate {
    
    
	@Override
    public void populateInput(NSRecord record) throws InteractionException {
        populateRecord(record, IN);
    }

    /**
     * No output fields are added, so the caller's record stays unchanged.
     */
    @Override
    public void populateOutput(NSRecord record) throws InteractionException {
    }

    /**
     * Only the IN context is handled; any other context string adds nothing.
     */
    private void populateRecord(NSRecord record, String context) throws InteractionException {
        if (IN.equals(context)) {
            populateForInContext(record);
        }
    }

    private void populateForInContext(NSRecord record) {
        addParameter(record);
        addParts(record);
    }

    private void addParts(NSRecord record) {
        PartContainer<PartEntry<? extends Part>> listParts = interactionContext.getOptions().getPartContainer();

        if (listParts != null) {
            List<PartEntry<? extends Part>> allParts = listParts.getAllEntry();
            if (allParts == null || allParts.isEmpty()) {
                return;
            }
            
            NSRecord partsRoot = new NSRecord(Namespace.current(), "parts", 0);
            for (PartEntry<? extends Part> partEntry : allParts) {
                // Null and inactive entries are skipped; with two entries of which one is
                // inactive, "parts" gets a single child record.
                if (partEntry != null && partEntry.isActive()) {
                    // Each part becomes a child named by its part root, holding the fields of the
                    // part's own record.
                    NSRecord eachPartRoot = new NSRecord(Namespace.current(), partEntry.getPartRoot(), 0);

                    Part part = partEntry.getPart();
                    NSField[] fields = part.getAsNSRecord().getFields();
                    for (int i = 0; i < fields.length; i++) {
                        eachPartRoot.addField(fields[i]);
                    }
                    partsRoot.addField(eachPartRoot);
                }
            }
            
            if (partsRoot.getFields().length > 0) {
                record.addField(partsRoot);
            }
        }
    }

    private void addParameter(NSRecord record) {
        InteractionMetadata metadata = interactionContext.getMetadata();
        // Parameters apply only to REST interaction metadata; other metadata, or none, adds
        // nothing.
        if (metadata == null || !(metadata instanceof RESTInteractionMetaData)) {
            return;
        }

        CustomParameter[] paramArray = interactionContext.getOptions().getParameters();
        List<CustomParameter> parameters = Arrays.asList(paramArray);

        if (parameters == null || parameters.size() == 0) {
            return;
        }

        NSRecord parametersRoot = new NSRecord(Namespace.current(), "parameters", 0);

        // A parameter is kept if it is required or active, so a required but inactive one still
        // appears; of those kept, only data type exactly "String" becomes a field.
        parameters.stream().filter(parameter -> parameter.isRequired() || parameter.isActive()).forEach(parameter -> {
            String dataType = parameter.getDataType();

            if (dataType != null && dataType.equals("String")) {
                String name = parameter.getName();

                NSField simpleParam = new NSField(Namespace.current(), name);
                simpleParam.setFixedField(parameter.isFixed());
                simpleParam.setDefaultValue(parameter.getDefaultValue());
                // An active parameter that is not required becomes an optional field carrying its
                // default value.
                simpleParam.setOptional(!parameter.isRequired());
                parametersRoot.addField(simpleParam);
            }
        });

        if (parametersRoot.getFields().length > 0) {
            record.addField(parametersRoot);
        }
    }
    
}
