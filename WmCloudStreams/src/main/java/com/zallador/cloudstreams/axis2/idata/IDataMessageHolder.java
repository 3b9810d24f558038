/*
 * Collects key/value pairs and copies them into a new IData on request.
 */
package com.zallador.cloudstreams.axis2.idata;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Holder for Message object, and its associated properties to be wrapped as a
 * message context property
 * 
 */
public class IDataMessageHolder {

    /**
     * A HashMap, so a repeated key keeps only its last value and the wrapper's key order is not
     * the insertion order.
     */
    Map<String, Object> idataMap = null;

    public IDataMessageHolder() {
        idataMap = new HashMap<String, Object>();
    }

    public void add(String key, Object value) {
        idataMap.put(key, value);
    }

    /**
     * Each call builds a fresh IData from the current entries, so entries added later do not
     * appear in wrappers already returned. The cursor is destroyed in finally even if a put fails.
     */
    public IData getWrapper() {
        IData wrapper = IDataFactory.create();
        IDataCursor cursor = null;

        String key = null;
        Iterator<String> it = null;
        try {
            cursor = wrapper.getCursor();
            it = idataMap.keySet().iterator();
            while (it.hasNext()) {
                key = it.next();
                IDataUtil.put(cursor, key, idataMap.get(key));
            }
        } finally {
            if (cursor != null)
                cursor.destroy();
        }
        return wrapper;
    }

}
