/*
 * Holds the name and type of a relationship and converts them to and from an IData document under
 * the keys name and type; the setters change either field directly without a document.
 */
package com.zallador.cloudstreams.ext.model.soap;

import com.zallador.util.IDataMap;
import com.wm.data.IData;
import com.wm.util.ValidationException;
import com.wm.util.ValidationsUtil;

/**
 * The relationship through which a business object or record list is reached from its parent:
 * its name and type.
 */
public class Relationship {

    private String name;
    private String type;

    public void setIData(IData pipeline) throws ValidationException {
        IDataMap map = new IDataMap(pipeline);
        name = ValidationsUtil.getString(map, "name", "name", this.name);
        type = ValidationsUtil.getString(map, "type", "type", this.type);
    }

    /**
     * Util.mapPut leaves out unset fields, so the document carries only name, only type, both, or
     * neither.
     */
    public IData getIData() {
        IDataMap map = new IDataMap();
        Util.mapPut(map, "name", name);
        Util.mapPut(map, "type", type);
        return map.getIData();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
