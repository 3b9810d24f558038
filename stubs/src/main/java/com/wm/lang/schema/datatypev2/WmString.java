/* Stand-in for the host integration server's API: the string datatype. */
package com.wm.lang.schema.datatypev2;

public class WmString extends Datatype {
    public WmString(String targetNamespace, String name) { super(targetNamespace, name); }
}
