/*
 * Builds the same header definition as HeaderParameterHandler, but from a named header object,
 * where the name comes from the map key rather than from the header. processHeader must run before
 * getHeaderData, or the data is empty.
 */
package com.zallador.cloudstreams.ctk.dev.api.impl.openapi.v3_handlers;

import com.zallador.cloudstreams.ctk.dev.api.impl.openapi.util.OpenAPIUtils;
import com.zallador.util.IDataMap;
import com.wm.data.IData;

import io.swagger.v3.oas.models.headers.Header;

public class HeadersHandler {
    private Header header;
    private IDataMap headerMap;
    private String context;
    private String headerKey;

    public HeadersHandler(Header header, String headerKey, String context) {
        this.header = header;
        this.context = context;
        this.headerKey = headerKey;
        this.headerMap = new IDataMap();
    }

    public void processHeader() throws Exception {
        headerMap.put("name", OpenAPIUtils.removeSpecialChars(headerKey) + "Header");
        headerMap.put("displayName", headerKey);
        // The key is used as the description too; the header's own description is not read here.
        headerMap.put("description", headerKey);
        // Stored as the header's required flag without a default, so the flag can be missing from
        // the data.
        headerMap.put("isRequired", header.getRequired());
        headerMap.put("context", context);

        IDataMap sourceMap = new IDataMap();
        sourceMap.put("type", "LITERAL");
        sourceMap.put("content", "");
        headerMap.put("source", sourceMap.getIData());

        IDataMap targetMap = new IDataMap();
        targetMap.put("type", "HEADER");
        targetMap.put("content", headerKey);
        headerMap.put("target", targetMap.getIData());
    }

    public IData getHeaderData() {
        return headerMap.getIData();
    }
}
