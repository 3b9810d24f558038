/* Stand-in for the host integration server's API: the older key/value record, itself an IData. */
package com.wm.util;

import com.wm.data.IData;
import com.wm.data.IDataUtil;
import com.wm.data.ISMemDataImpl;

public class Values extends ISMemDataImpl {
    private static final long serialVersionUID = 1L;

    public Values() {
    }

    /**
     * The size argument is ignored in this stub and the record starts empty as with Values(); in
     * the host API it presizes the record.
     */
    public Values(int size) {
    }

    private Values(ISMemDataImpl shared) {
        super(shared);
    }

    /** The IData as Values: the same entries where the IData is in memory, else a copy. */
    public static Values use(IData d) {
        if (d == null) return new Values();
        if (d instanceof Values) return (Values) d;
        if (d instanceof ISMemDataImpl) return new Values((ISMemDataImpl) d);
        Values v = new Values();
        IDataUtil.copy(d, v);
        return v;
    }

    public IData getIData() {
        return this;
    }

    public Object put(String key, Object value) {
        Object old = get(key);
        IDataUtil.put(getCursor(), key, value);
        return old;
    }

    public Object get(String key) {
        return IDataUtil.get(getCursor(), key);
    }

    public Object getValue(String key) {
        return get(key);
    }

    public void setValue(String key, Object value) {
        put(key, value);
    }

    public String getString(String key) {
        return IDataUtil.asString(get(key));
    }

    public boolean getBoolean(String key) {
        return IDataUtil.getBoolean(getCursor(), key, false);
    }

    public Object remove(String key) {
        Object old = get(key);
        IDataUtil.remove(getCursor(), key);
        return old;
    }

    public boolean isEmpty() {
        return size() == 0;
    }
}
