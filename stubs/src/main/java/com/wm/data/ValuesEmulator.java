/* Stand-in for the host integration server's API: static key/value helpers over an IData. */
package com.wm.data;

import com.wm.util.Values;

public class ValuesEmulator {
    public static void put(IData d, String key, Object value) {
        if (d != null) IDataUtil.put(d.getCursor(), key, value);
    }

    public static void put(IDataCursor c, String key, Object value) {
        IDataUtil.put(c, key, value);
    }

    public static Object get(IData d, String key) {
        return d == null ? null : IDataUtil.get(d.getCursor(), key);
    }

    public static String getString(IData d, String key) {
        return IDataUtil.asString(get(d, key));
    }

    public static String getNonEmptyString(IData d, String key) {
        String s = getString(d, key);
        return s == null || s.isEmpty() ? null : s;
    }

    public static String[] getStringArray(IData d, String key) {
        return d == null ? null : IDataUtil.getStringArray(d.getCursor(), key);
    }

    public static boolean getBoolean(IData d, String key) {
        return d != null && IDataUtil.getBoolean(d.getCursor(), key, false);
    }

    public static int getInt(IData d, String key) {
        return getInt(d, key, 0);
    }

    public static int getInt(IData d, String key, int def) {
        return d == null ? def : IDataUtil.getInt(d.getCursor(), key, def);
    }

    public static Values getValues(IData d, String key) {
        IData v = IDataUtil.asIData(get(d, key));
        return v == null ? null : Values.use(v);
    }

    public static String[] getKeys(IData d) {
        return IDataUtil.keys(d);
    }

    public static void remove(IData d, String key) {
        if (d != null) IDataUtil.remove(d.getCursor(), key);
    }

    public static int size(IData d) {
        return d == null ? 0 : IDataUtil.size(d.getCursor());
    }
}
