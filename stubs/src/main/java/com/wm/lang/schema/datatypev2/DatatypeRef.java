/* Stand-in for the host integration server's API: a datatype that refers to another simple type. */
package com.wm.lang.schema.datatypev2;

import com.wm.lang.schema.SimpleType;

public class DatatypeRef extends Datatype {
    private final SimpleType target;

    public DatatypeRef(String targetNamespace, String name, SimpleType target) { super(targetNamespace, name); this.target = target; }

    public SimpleType getDataTypeRef() { return target; }
}
