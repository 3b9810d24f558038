/*
 * Output side of an operation signature: the header and body types inherited from
 * OperationSignature, plus an array of fault document type names. Both conversions reuse the
 * parent's handling and add only the faultDocTypes key.
 */
package com.zallador.cloudstreams.ext.model.soap;

import com.zallador.util.IDataMap;
import com.wm.data.IData;
import com.wm.util.ValidationException;
import com.wm.util.ValidationsUtil;

public class Output extends OperationSignature {

    private String[] faultDocTypes;

    @Override
    public void setIData(IData pipeline) throws ValidationException {
        // The parent reads header and body types first; this method then reads faults from the
        // same pipeline.
        super.setIData(pipeline);
        IDataMap map = new IDataMap(pipeline);
        faultDocTypes = (String[]) ValidationsUtil.getObject(map, "faultDocTypes",
            "faultDocTypes", String[].class, this.faultDocTypes);
    }

    @Override
    public IData getIData() {
        // The parent builds a new map holding the header and body keys. This method wraps that map
        // and appends the faults, so all three keys end up in one IData.
        IData idataMap = super.getIData();
        IDataMap map = new IDataMap(idataMap);
        Util.mapPut(map, "faultDocTypes", faultDocTypes);
        return map.getIData();
    }

    public String[] getFaultDocTypes() {
        return faultDocTypes;
    }

    public void setFaultDocTypes(String[] faultDocTypes) {
        this.faultDocTypes = faultDocTypes;
    }
}
