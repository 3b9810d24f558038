/* Stand-in for the host integration server's API: a datatype of the second generation (constraints instead of facets). */
package com.wm.lang.schema.datatypev2;

import com.wm.lang.schema.SimpleType;

public class Datatype extends SimpleType {
    public Datatype(String targetNamespace, String name) { super(targetNamespace, name); }
}
