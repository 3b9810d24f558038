/* Stand-in for the host integration server's API: the names of datatype facets. */
package com.wm.lang.schema.datatypev2;

public interface Datatype2Keys {
    String KEY_ENUMERATION = "enumeration";
    String KEY_WHITESPACE = "whiteSpace";
    String KEY_PATTERN = "pattern";
}
