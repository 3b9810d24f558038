/*
 * Holds a REST request body description and converts it to and from an IData document. setIData
 * reads six string keys and getIData writes the same six keys, so a document produced by getIData
 * can be read back by setIData.
 */
package com.zallador.cloudstreams.ext.model.rest;

import com.zallador.util.IDataMap;
import com.wm.data.IData;
import com.wm.util.ValidationException;
import com.wm.util.ValidationsUtil;

public class Request {

    private String name;

    private String messageFormatterType;

    private String builderType;

    private String documentRef;

    private String excludeRoot;

    private String dimension;

    /**
     * name, messageFormatterType and builderType are read with no default. documentRef,
     * excludeRoot and dimension fall back to the field's current value, which is null on a new
     * object; on a reused object a missing key leaves the earlier value in place.
     */
    public void setIData(IData pipeline) throws ValidationException {

        IDataMap map = new IDataMap(pipeline);

        this.name = ValidationsUtil.getString(map, "name", "name");

        this.messageFormatterType =
                ValidationsUtil.getString(map, "messageFormatterType", "messageFormatterType");

        this.builderType = ValidationsUtil.getString(map, "builderType", "builderType");

        this.documentRef = ValidationsUtil.getString(map, "documentRef", "documentRef", this.documentRef);

        this.excludeRoot = ValidationsUtil.getString(map, "excludeRoot", "excludeRoot", this.excludeRoot);

        this.dimension = ValidationsUtil.getString(map, "dimension", "dimension", this.dimension);

    }

    public IData getIData() {

        // A fresh map is used, so only the six keys below appear in the result, and a null field
        // is still passed to put.
        IDataMap map = new IDataMap();

        map.put("name", this.name);

        map.put("messageFormatterType", this.messageFormatterType);

        map.put("builderType", this.builderType);

        map.put("documentRef", this.documentRef);

        map.put("excludeRoot", this.excludeRoot);

        map.put("dimension", this.dimension);

        return map.getIData();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMessageFormatterType() {
        return messageFormatterType;
    }

    public void setMessageFormatterType(String messageFormatterType) {
        this.messageFormatterType = messageFormatterType;
    }

    public String getBuilderType() {
        return builderType;
    }

    public void setBuilderType(String builderType) {
        this.builderType = builderType;
    }

    public String getDocumentRef() {
        return documentRef;
    }

    public void setDocumentRef(String documentRef) {
        this.documentRef = documentRef;
    }

    public String getExcludeRoot() {
        return excludeRoot;
    }

    public void setExcludeRoot(String excludeRoot) {
        this.excludeRoot = excludeRoot;
    }

    public String getDimension() {
        return dimension;
    }

    public void setDimension(String dimension) {
        this.dimension = dimension;
    }
}
