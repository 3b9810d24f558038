/*
 * Carries one interaction parameter between an IData document and eight String fields: setIData
 * reads each key into its field, getIData writes the fields back under the same keys, and the
 * getters expose name, dataType and defaultValue. Because getIData skips null fields, a document
 * written from an instance holds only the keys that are set.
 */
package com.zallador.cloudstreams.ext.model.soap;

import com.zallador.util.IDataMap;
import com.wm.data.IData;
import com.wm.util.ValidationException;
import com.wm.util.ValidationsUtil;

/**
 * One parameter of an interaction, with the keys of a connector descriptor parameter: name,
 * description, isRequired, style, defaultValue, dataType, documentRef and isFixed.
 */
public class Parameters {

    private String name;
    private String description;
    private String isRequired;
    private String style;
    private String defaultValue;
    private String dataType;
    private String documentRef;
    private String isFixed;

    /**
     * Reads the eight keys through ValidationsUtil and passes each field's current value as the
     * last argument, so a call on an instance that is already filled hands that value in for every
     * key.
     */
    public void setIData(IData pipeline) throws ValidationException {
        IDataMap map = new IDataMap(pipeline);
        name = ValidationsUtil.getString(map, "name", "name", this.name);
        description = ValidationsUtil.getString(map, "description", "description", this.description);
        isRequired = ValidationsUtil.getString(map, "isRequired", "isRequired", this.isRequired);
        style = ValidationsUtil.getString(map, "style", "style", this.style);
        defaultValue = ValidationsUtil.getString(map, "defaultValue", "defaultValue", this.defaultValue);
        dataType = ValidationsUtil.getString(map, "dataType", "dataType", this.dataType);
        documentRef = ValidationsUtil.getString(map, "documentRef", "documentRef", this.documentRef);
        isFixed = ValidationsUtil.getString(map, "isFixed", "isFixed", this.isFixed);
    }

    /**
     * Util.mapPut leaves out null fields, so a fresh instance gives an empty document, and the
     * keys written match those that setIData reads.
     */
    public IData getIData() {
        IDataMap map = new IDataMap();
        Util.mapPut(map, "name", name);
        Util.mapPut(map, "description", description);
        Util.mapPut(map, "isRequired", isRequired);
        Util.mapPut(map, "style", style);
        Util.mapPut(map, "defaultValue", defaultValue);
        Util.mapPut(map, "dataType", dataType);
        Util.mapPut(map, "documentRef", documentRef);
        Util.mapPut(map, "isFixed", isFixed);
        return map.getIData();
    }

    public String getName() {
        return name;
    }

    public String getDataType() {
        return dataType;
    }

    public String getDefaultValue() {
        return defaultValue;
    }
}
