/* Stand-in for the host integration server's API: helpers over an IDataCursor / IData. */
package com.wm.data;

import java.io.IOException;
import java.lang.reflect.Array;
import java.util.Objects;

public class IDataUtil {
    /** Sets the first entry named key, or appends one. */
    public static void put(IDataCursor c, String key, Object value) {
        if (c == null) return;
        if (c.first(key)) c.setValue(value);
        else {
            c.last();
            c.insertAfter(key, value);
        }
    }

    public static Object get(IDataCursor c, String key) {
        return c != null && c.first(key) ? c.getValue() : null;
    }

    /** The value at the cursor as a string. */
    public static String getString(IDataCursor c) {
        return asString(c == null ? null : c.getValue());
    }

    public static String getString(IDataCursor c, String key) {
        return asString(get(c, key));
    }

    public static String getNonEmptyString(IDataCursor c, String key) {
        String s = getString(c, key);
        return s == null || s.isEmpty() ? null : s;
    }

    public static IData getIData(IDataCursor c, String key) {
        return asIData(get(c, key));
    }

    public static IData[] getIDataArray(IDataCursor c, String key) {
        return asIDataArray(get(c, key));
    }

    public static String[] getStringArray(IDataCursor c, String key) {
        Object v = get(c, key);
        if (v == null || v instanceof String[]) return (String[]) v;
        if (v instanceof Object[]) {
            Object[] a = (Object[]) v;
            String[] s = new String[a.length];
            for (int i = 0; i < a.length; i++) s[i] = a[i] == null ? null : a[i].toString();
            return s;
        }
        return v instanceof String ? new String[] {(String) v} : null;
    }

    public static boolean getBoolean(IDataCursor c, String key) {
        return getBoolean(c, key, false);
    }

    public static boolean getBoolean(IDataCursor c, String key, boolean def) {
        Object v = get(c, key);
        if (v instanceof Boolean) return (Boolean) v;
        return v == null || v.toString().trim().isEmpty() ? def : Boolean.parseBoolean(v.toString().trim());
    }

    public static int getInt(IDataCursor c, String key, int def) {
        Object v = get(c, key);
        if (v instanceof Number) return ((Number) v).intValue();
        try {
            return v == null ? def : Integer.parseInt(v.toString().trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public static long getLong(IDataCursor c, String key, long def) {
        Object v = get(c, key);
        if (v instanceof Number) return ((Number) v).longValue();
        try {
            return v == null ? def : Long.parseLong(v.toString().trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public static void remove(IDataCursor c, String key) {
        if (c != null && c.first(key)) c.delete();
    }

    public static int size(IDataCursor c) {
        if (c == null) return 0;
        IDataCursor k = c.getCursorClone();
        int n = 0;
        for (boolean more = k.first(); more; more = k.next()) n++;
        return n;
    }

    /** Copies every entry of src into dst (setting keys dst already has). */
    public static void copy(IData src, IData dst) {
        if (src == null || dst == null) return;
        IDataCursor s = src.getCursor(), d = dst.getCursor();
        for (boolean more = s.first(); more; more = s.next()) put(d, s.getKey(), s.getValue());
    }

    public static void merge(IData src, IData dst) {
        copy(src, dst);
    }

    public static IData clone(IData src) {
        IData d = IDataFactory.create();
        if (src != null) {
            IDataCursor s = src.getCursor(), c = d.getCursor();
            for (boolean more = s.first(); more; more = s.next()) c.insertAfter(s.getKey(), s.getValue());
        }
        return d;
    }

    /** Copies records and arrays all the way down; other values are shared. */
    public static IData deepClone(IData src) throws IOException {
        return src == null ? null : (IData) deepCopy(src);
    }

    private static Object deepCopy(Object v) {
        if (v instanceof IData) {
            IData d = v instanceof com.wm.util.Values ? new com.wm.util.Values() : IDataFactory.create();
            IDataCursor s = ((IData) v).getCursor(), c = d.getCursor();
            for (boolean more = s.first(); more; more = s.next()) c.insertAfter(s.getKey(), deepCopy(s.getValue()));
            return d;
        }
        if (v instanceof Object[]) {
            Object[] a = (Object[]) v;
            Object[] r = (Object[]) Array.newInstance(a.getClass().getComponentType(), a.length);
            for (int i = 0; i < a.length; i++) r[i] = deepCopy(a[i]);
            return r;
        }
        return v;
    }

    /** Same keys in the same order with equal values, records and arrays compared all the way down. */
    public static boolean equals(IData a, IData b) {
        if (a == b) return true;
        if (a == null || b == null) return false;
        IDataCursor x = a.getCursor(), y = b.getCursor();
        boolean mx = x.first(), my = y.first();
        while (mx && my) {
            if (!Objects.equals(x.getKey(), y.getKey()) || !valueEquals(x.getValue(), y.getValue())) return false;
            mx = x.next();
            my = y.next();
        }
        return mx == my;
    }

    static boolean valueEquals(Object a, Object b) {
        if (a instanceof IData && b instanceof IData) return equals((IData) a, (IData) b);
        if (a instanceof Object[] && b instanceof Object[]) {
            Object[] p = (Object[]) a, q = (Object[]) b;
            if (p.length != q.length) return false;
            for (int i = 0; i < p.length; i++) if (!valueEquals(p[i], q[i])) return false;
            return true;
        }
        return Objects.deepEquals(a, b);
    }

    public static String asString(Object v) {
        if (v == null || v instanceof String) return (String) v;
        return v instanceof Number || v instanceof Boolean || v instanceof Character ? v.toString() : null;
    }

    public static IData asIData(Object v) {
        if (v instanceof com.zallador.util.IDataMap) return ((com.zallador.util.IDataMap) v).getIData();
        if (v instanceof com.wm.util.coder.IDataCodable) return ((com.wm.util.coder.IDataCodable) v).getIData();
        return v instanceof IData ? (IData) v : null;
    }

    public static IData[] asIDataArray(Object v) {
        if (v == null || v instanceof IData[]) return (IData[]) v;
        if (v instanceof Object[]) {
            Object[] a = (Object[]) v;
            IData[] r = new IData[a.length];
            for (int i = 0; i < a.length; i++) r[i] = asIData(a[i]);
            return r;
        }
        if (v instanceof java.util.Collection) return asIDataArray(((java.util.Collection<?>) v).toArray());
        IData d = asIData(v);
        return d == null ? null : new IData[] {d};
    }

    public static String[] keys(IData d) {
        java.util.List<String> l = new java.util.ArrayList<>();
        if (d != null) {
            IDataCursor c = d.getCursor();
            for (boolean more = c.first(); more; more = c.next()) l.add(c.getKey());
        }
        return l.toArray(new String[0]);
    }
}
