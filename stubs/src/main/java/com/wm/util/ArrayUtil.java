/* Stand-in for the host integration server's API: array helpers. */
package com.wm.util;

public class ArrayUtil {
    public static boolean isEmpty(Object[] a) {
        return a == null || a.length == 0;
    }
}
