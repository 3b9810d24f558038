/* Stand-in for the host integration server's API: an object that is stored as IData. */
package com.wm.util.coder;

import com.wm.data.IData;

public interface IDataCodable {
    IData getIData();

    void setIData(IData data);
}
