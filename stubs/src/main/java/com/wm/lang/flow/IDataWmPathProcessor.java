/* Stand-in for the host integration server's API: reads and writes values in a pipeline by a path ("a/b[0]/c", "list[]"). */
package com.wm.lang.flow;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.WmPathInfo;
import com.wm.lang.ns.WmPathItem;

public class IDataWmPathProcessor {
    /** The value at the path, or null when a step is missing; "name[i]" takes an element of an array. */
    public static Object getNode(IData data, String path) {
        WmPathItem[] items = WmPathInfo.parsePath(path);
        if (data == null || items == null) return null;
        if (items.length == 0) return data;
        Object cur = data;
        for (WmPathItem it : items) {
            if (!(cur instanceof IData)) return null;
            IDataCursor c = ((IData) cur).getCursor();
            cur = IDataUtil.get(c, it.getName());
            c.destroy();
            if (it.getIndex() != WmPathItem.UNSPECIFIED) {
                if (!(cur instanceof Object[]) || it.getIndex() >= ((Object[]) cur).length) return null;
                cur = ((Object[]) cur)[it.getIndex()];
            }
        }
        return cur;
    }

    /** Puts value at the path, making the records on the way that are missing. */
    public static void putNode(IData data, Object value, String path) {
        WmPathItem[] items = WmPathInfo.parsePath(path);
        if (data == null || items == null || items.length == 0) return;
        IData cur = data;
        for (int i = 0; i < items.length - 1; i++) {
            WmPathItem it = items[i];
            IDataCursor c = cur.getCursor();
            Object next = IDataUtil.get(c, it.getName());
            if (it.getIndex() != WmPathItem.UNSPECIFIED) {
                Object[] arr = next instanceof IData[] ? (IData[]) next : new IData[0];
                if (it.getIndex() >= arr.length) {
                    IData[] grown = new IData[it.getIndex() + 1];
                    System.arraycopy(arr, 0, grown, 0, arr.length);
                    arr = grown;
                    IDataUtil.put(c, it.getName(), arr);
                }
                if (arr[it.getIndex()] == null) arr[it.getIndex()] = IDataFactory.create();
                next = arr[it.getIndex()];
            } else if (!(next instanceof IData)) {
                next = IDataFactory.create();
                IDataUtil.put(c, it.getName(), next);
            }
            c.destroy();
            cur = (IData) next;
        }
        WmPathItem last = items[items.length - 1];
        IDataCursor c = cur.getCursor();
        if (last.getIndex() != WmPathItem.UNSPECIFIED) {
            Object old = IDataUtil.get(c, last.getName());
            Object[] arr = old instanceof Object[] ? (Object[]) old : (Object[]) java.lang.reflect.Array.newInstance(value == null ? Object.class : value.getClass(), 0);
            if (last.getIndex() >= arr.length) arr = java.util.Arrays.copyOf(arr, last.getIndex() + 1);
            arr[last.getIndex()] = value;
            IDataUtil.put(c, last.getName(), arr);
        } else IDataUtil.put(c, last.getName(), value);
        c.destroy();
    }
}
