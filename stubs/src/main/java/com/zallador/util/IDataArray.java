/* Stand-in for the host integration server's API: a growing list of records, given back as IData[]. */
package com.zallador.util;

import com.wm.data.IData;
import java.util.ArrayList;
import java.util.List;

public class IDataArray {
    private final List<IData> items = new ArrayList<>();

    public void add(IDataMap map) {
        items.add(map == null ? null : map.getIData());
    }

    public void add(IData data) {
        items.add(data);
    }

    public int size() {
        return items.size();
    }

    public IData[] toIDataArray() {
        return items.toArray(new IData[0]);
    }
}
