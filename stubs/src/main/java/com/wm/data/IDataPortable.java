/* Stand-in for the host integration server's API: an object that can give and take its state as IData. */
package com.wm.data;

public interface IDataPortable {
    default IData getAsData() {
        return this instanceof com.wm.util.coder.IDataCodable ? ((com.wm.util.coder.IDataCodable) this).getIData() : null;
    }

    default void setFromData(IData data) {
        if (this instanceof com.wm.util.coder.IDataCodable) ((com.wm.util.coder.IDataCodable) this).setIData(data);
    }
}
