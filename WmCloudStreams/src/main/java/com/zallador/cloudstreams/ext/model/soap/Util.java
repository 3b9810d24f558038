package com.zallador.cloudstreams.ext.model.soap;

import com.zallador.util.IDataMap;

/**
 * Helpers shared by the extension model classes.
 */
public final class Util {

    private Util() {
    }

    /**
     * Puts the value under the key; a null value adds no key, so a document written from a model
     * holds only the fields that are set.
     */
    public static void mapPut(IDataMap map, String key, Object value) {
        if (value != null) {
            map.put(key, value);
        }
    }
}
