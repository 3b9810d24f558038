/*
 * Extends the shared metadata model with an optional operation Signature, stored under the
 * "signature" key of an IData record. Both conversions call the superclass first, so the
 * superclass handles the base keys and this class adds only its one nested entry.
 */
package com.zallador.cloudstreams.ext.model.soap;

import com.zallador.cloudstreams.ext.model.AbstractMetadata;
import com.zallador.util.IDataMap;
import com.wm.data.IData;
import com.wm.util.ValidationException;
import com.wm.util.ValidationsUtil;

public class Metadata extends AbstractMetadata {

    Signature signature;

    @Override
    public void setIData(IData pipeline) throws ValidationException {
        super.setIData(pipeline);
        IDataMap map = new IDataMap(pipeline);
        IData tempData = (IData) ValidationsUtil.getObject(map, "signature", "signature",
            IData.class);
        // An absent signature leaves any existing Signature field untouched.
        if (tempData != null) {
            signature = new Signature();
            signature.setIData(tempData);
        }
    }

    @Override
    public IData getIData() {
        // Wraps the superclass result so that the signature key sits in the same record as the
        // base fields.
        IDataMap map = new IDataMap(super.getIData());
        if (signature != null) {
            Util.mapPut(map, "signature", signature.getIData());
        } else {
            Util.mapPut(map, "signature", signature);
        }
        return map.getIData();
    }

    public Signature getSignature() {
        return signature;
    }

    public void setSignature(Signature signature) {
        this.signature = signature;
    }

}
