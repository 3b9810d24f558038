/* Stand-in for the host integration server's API: reads typed fields of an IDataMap; without a default the field is required. */
package com.wm.util;

import com.wm.data.IData;
import com.wm.data.IDataUtil;
import com.zallador.util.IDataMap;
import java.util.Arrays;

public class ValidationsUtil {
    private static boolean missing(Object v) {
        return v == null || (v instanceof String && ((String) v).isEmpty());
    }

    private static ValidationException required(String name) {
        return new ValidationException("Required field \"" + name + "\" is missing.");
    }

    public static String getString(IDataMap map, String key, String name) throws ValidationException {
        String v = map == null ? null : map.getAsString(key);
        if (missing(v)) throw required(name);
        return v;
    }

    public static String getString(IDataMap map, String key, String name, String def) {
        String v = map == null ? null : map.getAsString(key);
        return missing(v) ? def : v;
    }

    public static Boolean getBoolean(IDataMap map, String key, String name) {
        return getBoolean(map, key, name, false);
    }

    public static Boolean getBoolean(IDataMap map, String key, String name, boolean def) {
        Object v = map == null ? null : map.get(key);
        if (v instanceof Boolean) return (Boolean) v;
        return missing(v) ? def : Boolean.valueOf(v.toString().trim());
    }

    public static IData getIData(IDataMap map, String key, String name, IData def) {
        IData v = map == null ? null : map.getAsIData(key);
        return v == null ? def : v;
    }

    public static Object getObject(IDataMap map, String key, String name, Class<?> type) throws ValidationException {
        Object v = convert(map == null ? null : map.get(key), type, name);
        if (missing(v)) throw required(name);
        return v;
    }

    public static Object getObject(IDataMap map, String key, String name, Class<?> type, Object def) throws ValidationException {
        Object v = convert(map == null ? null : map.get(key), type, name);
        return missing(v) ? def : v;
    }

    private static Object convert(Object v, Class<?> type, String name) throws ValidationException {
        if (v == null || type == null || type.isInstance(v)) return v;
        if (type == IData.class) v = IDataUtil.asIData(v);
        else if (type == IData[].class) v = IDataUtil.asIDataArray(v);
        else if (type == String.class && !(v instanceof IData) && !(v instanceof Object[])) v = v.toString();
        else if (type == String[].class && v instanceof String) v = new String[] {(String) v};
        else if (type == String[].class && v instanceof Object[]) v = Arrays.stream((Object[]) v).map(o -> o == null ? null : o.toString()).toArray(String[]::new);
        if (v == null || !type.isInstance(v)) throw new ValidationException("Field \"" + name + "\" is not of type " + type.getSimpleName() + ".");
        return v;
    }

    public static void validateStringExistsInList(String key, String name, String value, String[] list) throws ValidationException {
        if (value != null && list != null && !Arrays.asList(list).contains(value))
            throw new ValidationException("Field \"" + name + "\" has the value \"" + value + "\", not one of " + Arrays.toString(list) + ".");
    }
}
