/*
 * Builds subscriber metadata from a descriptor IData on top of caller-supplied global parameters
 * and headers. The globals are copied first. The constructor then appends the descriptor's
 * parameters and puts its headers by name over the global ones. An "event.clusterMode" property
 * may replace the cluster mode passed in. Mapping and lookup models are built by the superclass
 * constructor before any of this.
 */
package com.zallador.cloudstreams.client.common;

import com.zallador.cloudstreams.client.common.util.StringUtil;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.data.ValuesEmulator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class AbstractSubscriberMetadata extends AbstractMetadata implements SubscriberMetadata {


    protected List<CustomParameter> parameters;
    protected Map<String, CustomHeader> inputHeaders;
    protected ListenerClusterMode eventClusterMode;

    public AbstractSubscriberMetadata(IData input, Map<String, LookupModel> lookupModels, List<MappingsModel> mappingsModels, MappingsModel.SOURCE sourceType, List<CustomParameter> globalParameters, List<CustomHeader> globalHeaders, ListenerClusterMode eventClusterMode) {
        super(input, mappingsModels, lookupModels, sourceType);
        // Copying keeps the appends in initParameters out of the caller's global list.
        this.parameters =  globalParameters==null ? new ArrayList<>() : new ArrayList<>(globalParameters);
        // initGlobalHeader keys each global header by getNsName(), and for duplicate names the
        // later header in the list wins.
        this.inputHeaders =  globalHeaders==null ? new LinkedHashMap<>() : new LinkedHashMap<>(this.initGlobalHeader(globalHeaders));
        this.eventClusterMode = eventClusterMode;
        // Order matters: the parameter list and header map must exist before these calls add to
        // them, and the cluster mode field must already hold the default that the property may
        // override.
        this.initParameters(input);
        this.initInputHeaders(input);
        this.initEventClusterMode(input);
    }

    private void initEventClusterMode(IData input) {

        IData[] properties = IDataUtil.getIDataArray(input.getCursor(),"properties");
        if(properties!=null && properties.length>0){
            for(IData property:properties){
                String name = ValuesEmulator.getString(property,"name");
                // The name must match exactly. The loop goes on past a match, so a later property
                // of the same name with a non-empty value overrides an earlier one, while an empty
                // value stops the search at once.
                if("event.clusterMode".equals(name)){
                    String value = ValuesEmulator.getString(property,"value");
                    if(value == null || value.isEmpty()){
                        // an empty value keeps the mode given to the constructor
                        break;
                    }else{
                        // The value is upper-cased before valueOf, so "x" and "X" both select a
                        // constant named X. A value that names no constant throws
                        // IllegalArgumentException out of the constructor.
                        this.eventClusterMode = ListenerClusterMode.valueOf(value.toUpperCase());
                    }
                }
            }
        }
    }

    private void initInputHeaders(IData input) {
        IDataCursor cursor = input.getCursor();
        IData[] headers = IDataUtil.getIDataArray(cursor, "headers");
        if(headers != null && headers.length > 0){
            for(IData header : headers){
                IDataCursor headerCursor = header.getCursor();
                CustomHeader customHeader = new CustomHeader(IDataUtil.getString(headerCursor, "name"));
                customHeader.setFixed(IDataUtil.getBoolean(headerCursor, "isFixed"));
                customHeader.setDefaultValue(IDataUtil.getString(headerCursor, "value"));
                boolean isRequired = IDataUtil.getBoolean(headerCursor, "isRequired");
                // A required header starts both active and mandatory, and any other header starts
                // inactive and optional.
                customHeader.setActive(isRequired);
                customHeader.setMandatory(isRequired);
                // remember it, overwriting global headers of the same name
                inputHeaders.put(customHeader.getNsName(), customHeader);
            }
        }
        cursor.destroy();
    }

    private Map<String, CustomHeader> initGlobalHeader(List<CustomHeader> globalHeaders) {
        Map<String, CustomHeader> glHeaders = new LinkedHashMap<>();
        if(globalHeaders!=null &&  !globalHeaders.isEmpty()){
            for(CustomHeader customHeader : globalHeaders){
                glHeaders.put(customHeader.getNsName(), customHeader);
            }
        }
        return glHeaders;
    }



    protected void initParameters(IData input) {
        // retrieve the parameters
        IDataCursor cursor = input.getCursor();
        // This local array shadows the parameters field, and the appends below reach the field
        // through this.parameters.
        IData[] parameters = IDataUtil.getIDataArray(cursor, "parameters");

        if(parameters!=null){
            for (IData mapping :parameters) {
                IDataCursor paramcursor = mapping.getCursor();

                String name = IDataUtil.getString(paramcursor, "name");
                String description = IDataUtil.getString(paramcursor, "description");
                String style = IDataUtil.getString(paramcursor, "style");
                // A missing style or data type falls back to REST or String, and encodingScope
                // falls back to path when StringUtil.isEmpty reports it empty.
                if(style==null) style = "REST"; // default style
                String datatype = IDataUtil.getString(paramcursor, "dataType");
                if(datatype==null) datatype = "String";
                String documentRef = IDataUtil.getString(paramcursor,"documentRef");
                String defaultValue = IDataUtil.getString(paramcursor, "defaultValue");
                boolean isFixed = IDataUtil.getBoolean(paramcursor,"isFixed");
                boolean isCustom = IDataUtil.getBoolean(paramcursor, "isCustom");

                String encodingScope = "path"; // default encoding for parameters
                if(!StringUtil.isEmpty(IDataUtil.getString(paramcursor, "encodingScope"))){
                    encodingScope= IDataUtil.getString(paramcursor, "encodingScope");
                }
                // add the parameter
                CustomParameter parameter = new CustomParameter(name, datatype, style, defaultValue, description, isFixed, encodingScope);
                boolean isRequired = IDataUtil.getBoolean(paramcursor, "isRequired");
                parameter.setRequired(isRequired);
                // Required parameters start active and optional ones start inactive.
                parameter.setActive(isRequired);
                parameter.setCustom(isCustom);
                parameter.setDocumentRef(documentRef);

                // Parameters are appended without checking names, so a descriptor parameter named
                // like a global one gives two entries.
                this.parameters.add(parameter);
                paramcursor.destroy();

            }
        }
        cursor.destroy();
    }

    @Override
    public ListenerClusterMode getListenerClusterMode() {
        return this.eventClusterMode;
    }

    public List<CustomParameter> getParameters(){
        // Returns the live list, so changes made by the caller show in this object.
        return parameters;
    }


    @Override
    public Collection<CustomHeader> getInputHeaders() {
        return this.inputHeaders.values();
    }
}
