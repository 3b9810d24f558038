/*
 * Abstract base for an operation's input or output shape: an array of header document type names
 * and one body document type name, converted to and from IData. Subclasses such as Output call
 * super.setIData and super.getIData first, then add their own keys to the same record.
 */
package com.zallador.cloudstreams.ext.model.soap;

import com.zallador.util.IDataMap;
import com.wm.data.IData;
import com.wm.util.ValidationException;
import com.wm.util.ValidationsUtil;

public abstract class OperationSignature {

    private String[] headerDocTypes;
    private String bodyDocType;

    /**
     * Both reads pass the current field values as the last argument. The header types are
     * requested as String[].class and cast to String[].
     */
    public void setIData(IData pipeline) throws ValidationException {
        IDataMap map = new IDataMap(pipeline);
        headerDocTypes = (String[]) ValidationsUtil.getObject(map, "headerDocTypes",
            "headerDocTypes", String[].class, this.headerDocTypes);
        bodyDocType = ValidationsUtil.getString(map, "bodyDocType", "bodyDocType",
            this.bodyDocType);
    }

    /**
     * Creates a fresh map on each call; subclasses wrap this result to append their own keys.
     */
    public IData getIData() {
        IDataMap map = new IDataMap();
        Util.mapPut(map, "headerDocTypes", headerDocTypes);
        Util.mapPut(map, "bodyDocType", bodyDocType);
        return map.getIData();
    }

    public String[] getHeaderDocTypes() {
        return headerDocTypes;
    }

    public void setHeaderDocTypes(String[] headerDocTypes) {
        this.headerDocTypes = headerDocTypes;
    }

    public String getBodyDocType() {
        return bodyDocType;
    }

    public void setBodyDocType(String bodyDocType) {
        this.bodyDocType = bodyDocType;
    }

}
