/*
 * Turns one OpenAPI path parameter into resource input data: name, required flag, description, a
 * data type or a reference to a document type, and a fixed URI_CONTEXT style. processParameter
 * must run before getParameterData, which returns whatever has been put into the map so far.
 * Structured schemas become document types through DoctypesHandler against the shared DataModel
 * and also get a formatter description built from the parameter's style, explode and allowReserved
 * settings.
 */
package com.zallador.cloudstreams.ctk.dev.api.impl.openapi.v3_handlers;

import com.zallador.cloudstreams.client.common.FormatterType;
import com.zallador.cloudstreams.ctk.dev.api.impl.openapi.util.OpenAPIUtils;
import com.zallador.util.IDataMap;
import com.wm.data.IData;
import com.wm.data.ValuesEmulator;

import io.swagger.v3.oas.models.media.MediaType;
import io.swagger.v3.oas.models.media.Schema;
import io.swagger.v3.oas.models.parameters.Parameter;
import io.swagger.v3.oas.models.parameters.PathParameter;

import java.util.Map;

/**
 * Handles path parameter and converts it to cloudstreams resource input
 *
 *
 */
public class PathParameterHandler implements IParameterHandler {

    /**
     * Prefix for the names of the document types created for this parameter.
     */
    private final String parentNameIdentifier;
    private PathParameter parameter;
    private IDataMap paramDataMap;
    private DataModel dataModel; 

    public PathParameterHandler(Parameter parameter,DataModel dataModel, String parentNameIdentifier) {

        // The caller must pass a PathParameter instance; any other Parameter type makes this cast
        // throw ClassCastException.
        this.parameter = (PathParameter) parameter;
        this.paramDataMap= new IDataMap();
        this.dataModel = dataModel;
        this.parentNameIdentifier = parentNameIdentifier;
    }


    @Override
    public void processParameter() throws Exception {

        Map<String, String> docNameToRefMap = dataModel.getDocNameToDocRefMap();

        // name and description
        paramDataMap.put("name", parameter.getName());
        paramDataMap.put("isRequired", parameter.getRequired());
        paramDataMap.put("description", parameter.getDescription());

        String documentRef = null;

        // A parameter with content uses the schema of its first media type instead of its own
        // schema.
        Schema paramSchema=parameter.getSchema();;
        if(parameter.getContent() != null){

            Map.Entry<String,MediaType> entry = parameter.getContent().entrySet().iterator().next();
            MediaType mediaType = entry.getValue();
            paramSchema = mediaType.getSchema();
        }
        String paramDocumentName = parameter.getName();
        // check for $ref in path param
        if (paramSchema != null) {
            // A $ref that matches no already-created document leaves documentRef null, so no data
            // type or document reference is recorded.
            if (paramSchema.get$ref() != null) {
                // this method gets service reference for dcoument types
                // which are already created with $ref
                documentRef = OpenAPIUtils.getSimpleRefFromSchemaDocs(paramSchema.get$ref(), docNameToRefMap);

                // if the referenced document exists, create a parameter document referencing it
                if (documentRef != null) {
                    // Takes the part after the first colon; for a reference "a.b:Pet" the name is
                    // "Pet", and a reference without a colon is used whole.
                    String documentName = documentRef.substring(documentRef.indexOf(":") + 1);
                    Schema tempSchema = new Schema();
                    tempSchema.$ref("#/components/schemas/" + documentName);

                    // For parent "pets", document "Pet" and parameter "petId", the wrapper
                    // document type is named "pets_Pet_petId" and refers to the existing schema.
                    DoctypesHandler csDoctype = new DoctypesHandler(parentNameIdentifier + "_" + documentName + "_"
                            + paramDocumentName, tempSchema,dataModel);
                    csDoctype.parse();
                    documentRef = csDoctype.getDoumentRef();
                }
            } else if("array".equals(paramSchema.getType()) ) { 

                DoctypesHandler csDoctype = new DoctypesHandler(parentNameIdentifier + "_" + paramDocumentName, paramSchema,dataModel);
                csDoctype.parse();

                documentRef = csDoctype.getDoumentRef();

            } else if (paramSchema.getProperties() != null || "object".equals(paramSchema.getType())) { // in param doc type

                // An object schema is first built as its own document type, then a second type
                // with the same name refers to it by $ref, and the reference of that second type
                // is the one kept.
                DoctypesHandler csDoctype = new DoctypesHandler(parentNameIdentifier + "_" + paramDocumentName, paramSchema,dataModel);
                csDoctype.parse();
                documentRef = csDoctype.getDoumentRef();

                Schema tempSchema = new Schema();
                tempSchema.$ref("#/components/schemas/" + csDoctype.getDocumentName());
                DoctypesHandler csRefDoctype = new DoctypesHandler(parentNameIdentifier + "_" + paramDocumentName, tempSchema,dataModel);
                csRefDoctype.parse();
                documentRef = csRefDoctype.getDoumentRef();

           

            } else{
                // Simple schemas keep their OpenAPI type name, for example "string" or "integer",
                // as the data type.
                paramDataMap.put("dataType", paramSchema.getType());

            }
           
        }        

        // Every parameter resolved to a document type is marked as a Record and given a formatter
        // to serialize it into the path.
        if (documentRef != null) {
            paramDataMap.put("documentRef", documentRef);

            paramDataMap.put("dataType", "Record");
            paramDataMap.put("formatter", getFormatterServiceData());
        }

        //set param style to URI context
        paramDataMap.put("style", "URI_CONTEXT");

    }


    @Override
    public IData getParameterData() {

        return paramDataMap.getIData();
    }

    /**
     * Builds the formatter description from the parameter's serialization settings; unset values
     * are passed through String.valueOf, so they become the text "null".
     */
    private IData getFormatterServiceData() {

        String style = String.valueOf(parameter.getStyle());
        String explode = String.valueOf(parameter.getExplode());
        String allowReserved = String.valueOf(parameter.getAllowReserved());

        // Without a style, simple is used, and explode is false unless it was
        // given.
        if(parameter.getStyle()==null ){
            //default is style simple and explode false
            style="simple";
            // If a style is given but explode is not, explode stays "null"; the "false" default
            // applies only when style was missing too.
            if(parameter.getExplode()==null){
                explode="false";
            }
        }
        // The four arguments are added in the order style, explode, allowReserved, rootName.
        FormatterType formatter = new FormatterType();
        formatter.setService("wm.cloudstreams.service.util.formatters:paramFormatter");
        formatter.setType("openAPIParamFormatter");
        FormatterType.Arg rootObjectName = new FormatterType.Arg();

        rootObjectName.setName("rootName");
        rootObjectName.setValue(parameter.getName());

        FormatterType.Arg styleArg = new FormatterType.Arg();
        styleArg.setName("style");
        styleArg.setValue(style);

        FormatterType.Arg explodeArg = new FormatterType.Arg();
        explodeArg.setName("explode");
        explodeArg.setValue(explode);

        FormatterType.Arg allowReservedArg = new FormatterType.Arg();
        allowReservedArg.setName("allowReserved");
        allowReservedArg.setValue(allowReserved);

        formatter.getArg().add(styleArg);
        formatter.getArg().add(explodeArg);
        formatter.getArg().add(allowReservedArg);
        formatter.getArg().add(rootObjectName);

        // the toolkit's resource data (RESTResourceData) reads the formatter's arguments as "args"
        IData formatterData = formatter.toIData();
        // Renames the "arg" key from the FormatterType conversion to "args".
        ValuesEmulator.put(formatterData, "args", ValuesEmulator.get(formatterData, "arg"));
        ValuesEmulator.remove(formatterData, "arg");
        return formatterData;
    }
}
