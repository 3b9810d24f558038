/* Stand-in for the host integration server's API: the public cache services pub.cache:get, put, remove, getKeys, getAll
   and pub.cache.atomic:putIfAbsent, over in-memory caches by cache manager and cache name. */
package com.wm.app.b2b.server.cache;

import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CacheServices {
    private static final Map<String, Map<String, Object>> CACHES = new ConcurrentHashMap<>();

    /** The cache named by cacheManagerName and cacheName (made on first use). */
    private static Map<String, Object> cache(IData in) {
        return CACHES.computeIfAbsent(ValuesEmulator.getString(in, "cacheManagerName") + "/" + ValuesEmulator.getString(in, "cacheName"),
                k -> new ConcurrentHashMap<>());
    }

    private static String key(IData in) { return String.valueOf(ValuesEmulator.get(in, "key")); }

    /** key -> value (absent on a miss). */
    public static IData get(IData in) {
        Object v = cache(in).get(key(in));
        if (v != null) ValuesEmulator.put(in, "value", v);
        return in;
    }

    /** key, value: stores the value. */
    public static IData put(IData in) {
        Object v = ValuesEmulator.get(in, "value");
        if (v == null) cache(in).remove(key(in)); else cache(in).put(key(in), v);
        return in;
    }

    /** key, value: stores the value unless the key has one; the kept value is returned as value. */
    public static IData putIfAbsent(IData in) {
        Object v = ValuesEmulator.get(in, "value");
        Object old = v == null ? cache(in).get(key(in)) : cache(in).putIfAbsent(key(in), v);
        ValuesEmulator.put(in, "value", old != null ? old : v);
        return in;
    }

    /** key: removes the entry. */
    public static IData remove(IData in) {
        cache(in).remove(key(in));
        return in;
    }

    /** -> keys: the keys of the cache. */
    public static IData getKeys(IData in) {
        ValuesEmulator.put(in, "keys", cache(in).keySet().toArray(new String[0]));
        return in;
    }

    /** -> elements: each entry as key and value. */
    public static IData getAll(IData in) {
        List<IData> out = new ArrayList<>();
        for (Map.Entry<String, Object> e : cache(in).entrySet())
            out.add(IDataFactory.create(new Object[][] { { "key", e.getKey() }, { "value", e.getValue() } }));
        ValuesEmulator.put(in, "elements", out.toArray(new IData[0]));
        return in;
    }
}
