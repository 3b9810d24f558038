/* Stand-in for the host integration server's API: an object that is stored as Values. */
package com.wm.util.coder;

import com.wm.data.IData;
import com.wm.util.Values;

public interface ValuesCodable {
    default Values getValues() {
        IData d = this instanceof IDataCodable ? ((IDataCodable) this).getIData() : null;
        return d == null ? null : Values.use(d);
    }

    default void setValues(Values values) {
        if (this instanceof IDataCodable) ((IDataCodable) this).setIData(values);
    }
}
