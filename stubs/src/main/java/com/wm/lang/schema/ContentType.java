/* Stand-in for the host integration server's API: the content type of a field (a simple type or a schema). */
package com.wm.lang.schema;

public interface ContentType {
    String getName();
}
