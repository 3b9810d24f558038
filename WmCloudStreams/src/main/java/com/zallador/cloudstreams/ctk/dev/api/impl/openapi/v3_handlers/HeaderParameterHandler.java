/*
 * Turns one header parameter into a header definition: a sanitised field name with a "Header"
 * suffix, the raw name for display, and source and target entries. processParameter must run
 * before getParameterData; otherwise the data holds no entries.
 */
package com.zallador.cloudstreams.ctk.dev.api.impl.openapi.v3_handlers;

import com.zallador.cloudstreams.ctk.dev.api.impl.openapi.util.OpenAPIUtils;
import com.zallador.util.IDataMap;
import com.wm.data.IData;

import io.swagger.v3.oas.models.parameters.HeaderParameter;
import io.swagger.v3.oas.models.parameters.Parameter;

/**
 * Builds the header definition data for a header parameter, with a literal source and the header as target.
 *
 */
public class HeaderParameterHandler implements IParameterHandler {
    private HeaderParameter parameter;
    private IDataMap headerMap;
    private String context;

    public HeaderParameterHandler(Parameter parameter, String context) {
        this.parameter = (HeaderParameter) parameter;
        this.context = context;
        this.headerMap = new IDataMap();
    }

    @Override
    public void processParameter() throws Exception {
        // Special characters are stripped only from the field name. The display name and the
        // target content keep the raw name, which is the header actually sent.
        headerMap.put("name", OpenAPIUtils.removeSpecialChars(parameter.getName()) + "Header");
        headerMap.put("displayName", parameter.getName());
        headerMap.put("description", parameter.getDescription());
        headerMap.put("isRequired", parameter.getRequired());
        headerMap.put("context", context);

        IDataMap sourceMap = new IDataMap();
        // The source is a literal with empty content, so no value is supplied here.
        sourceMap.put("type", "LITERAL");
        sourceMap.put("content", "");
        headerMap.put("source", sourceMap.getIData());

        IDataMap targetMap = new IDataMap();
        targetMap.put("type", "HEADER");
        targetMap.put("content", parameter.getName());
        headerMap.put("target", targetMap.getIData());
    }

    @Override
    public IData getParameterData() {
        return headerMap.getIData();
    }
}
