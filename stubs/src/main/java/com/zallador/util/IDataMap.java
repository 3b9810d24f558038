/* Stand-in for the host integration server's API: a java.util.Map view over an IData (reads and writes go to the IData). */
package com.zallador.util;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import java.util.*;

public class IDataMap extends AbstractMap<String, Object> {
    private final IData data;

    public IDataMap() {
        this((IData) null);
    }

    public IDataMap(IData data) {
        this.data = data == null ? IDataFactory.create() : data;
    }

    public IDataMap(Map<String, ?> map) {
        this((IData) null);
        if (map != null) putAll(map);
    }

    public IData getIData() {
        return data;
    }

    private static Object unwrap(Object v) {
        if (v instanceof IDataMap) return ((IDataMap) v).getIData();
        if (v instanceof IDataMap[]) {
            IDataMap[] a = (IDataMap[]) v;
            IData[] r = new IData[a.length];
            for (int i = 0; i < a.length; i++) r[i] = a[i] == null ? null : a[i].getIData();
            return r;
        }
        return v;
    }

    public Object put(String key, Object value) {
        IDataCursor c = data.getCursor();
        Object old = IDataUtil.get(c, key);
        IDataUtil.put(c, key, unwrap(value));
        return old;
    }

    public Object get(Object key) {
        return key instanceof String ? IDataUtil.get(data.getCursor(), (String) key) : null;
    }

    public boolean containsKey(Object key) {
        return key instanceof String && data.getCursor().first((String) key);
    }

    public Object remove(Object key) {
        IDataCursor c = data.getCursor();
        if (!(key instanceof String) || !c.first((String) key)) return null;
        Object old = c.getValue();
        c.delete();
        return old;
    }

    public int size() {
        return IDataUtil.size(data.getCursor());
    }

    public void clear() {
        IDataCursor c = data.getCursor();
        while (c.first()) c.delete();
    }

    public Set<Entry<String, Object>> entrySet() {
        return new AbstractSet<Entry<String, Object>>() {
            public int size() {
                return IDataMap.this.size();
            }

            public Iterator<Entry<String, Object>> iterator() {
                IDataCursor c = data.getCursor();
                return new Iterator<Entry<String, Object>>() {
                    public boolean hasNext() {
                        return c.getCursorClone().next();
                    }

                    public Entry<String, Object> next() {
                        if (!c.next()) throw new NoSuchElementException();
                        IDataCursor at = c.getCursorClone();
                        return new SimpleEntry<String, Object>(at.getKey(), at.getValue()) {
                            public Object setValue(Object v) {
                                at.setValue(unwrap(v));
                                return super.setValue(v);
                            }
                        };
                    }

                    public void remove() {
                        c.delete();
                    }
                };
            }
        };
    }

    public String getAsString(String key) {
        Object v = get(key);
        return v == null || v instanceof String ? (String) v : v.toString();
    }

    public String getAsNonEmptyString(String key) {
        String s = getAsString(key);
        return s == null || s.trim().isEmpty() ? null : s;
    }

    public IData getAsIData(String key) {
        return IDataUtil.asIData(get(key));
    }

    public IData[] getAsIDataArray(String key) {
        return IDataUtil.asIDataArray(get(key));
    }

    public IDataMap getAsIDataMap(String key) {
        IData d = getAsIData(key);
        return d == null ? null : new IDataMap(d);
    }

    public String[] getAsStringArray(String key) {
        return IDataUtil.getStringArray(data.getCursor(), key);
    }

    public Boolean getAsBoolean(String key) {
        return getAsBoolean(key, Boolean.FALSE);
    }

    public Boolean getAsBoolean(String key, Boolean def) {
        Object v = get(key);
        if (v instanceof Boolean) return (Boolean) v;
        return v == null || v.toString().trim().isEmpty() ? def : Boolean.valueOf(v.toString().trim());
    }

    public Integer getAsInteger(String key) {
        return getAsInteger(key, null);
    }

    public Integer getAsInteger(String key, Integer def) {
        Object v = get(key);
        if (v instanceof Number) return ((Number) v).intValue();
        try {
            return v == null || v.toString().trim().isEmpty() ? def : Integer.valueOf(v.toString().trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public Long getAsLong(String key) {
        Object v = get(key);
        if (v instanceof Number) return ((Number) v).longValue();
        try {
            return v == null || v.toString().trim().isEmpty() ? null : Long.valueOf(v.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
