/*
 * Null-or-empty checks for strings, object arrays, byte arrays and collections. Each
 * eitherNullOrEmpty overload returns the negation of its matching neitherNullNorEmpty, so null and
 * zero length both count as empty.
 */
package com.zallador.pg.util;

import java.util.Collection;

import org.apache.commons.lang.StringUtils;

public class CollectionUtils {

    /**
     * Delegates to commons-lang StringUtils, so only null and "" count as empty; a whitespace
     * string such as " " is non-empty.
     */
    public static boolean eitherNullOrEmpty(String inString) {

        return StringUtils.isEmpty(inString);
    }

    public static boolean neitherNullNorEmpty(String inString) {

        return StringUtils.isNotEmpty(inString);
    }

    public static boolean eitherNullOrEmpty(Object[] inArray) {
        return !CollectionUtils.neitherNullNorEmpty(inArray);

    }

    public static boolean neitherNullNorEmpty(Object[] inArray) {
        return (inArray != null && inArray.length > 0);
    }

    public static boolean eitherNullOrEmpty(byte[] inArray) {
        return !CollectionUtils.neitherNullNorEmpty(inArray);
    }

    public static boolean neitherNullNorEmpty(byte[] inBytes) {
        return inBytes != null && inBytes.length > 0;
    }

    public static boolean eitherNullOrEmpty(Collection<?> inCollection) {
        return !CollectionUtils.neitherNullNorEmpty(inCollection);
    }

    public static boolean neitherNullNorEmpty(Collection<?> inCollection) {
        return inCollection != null && inCollection.size() > 0;
    }
}
