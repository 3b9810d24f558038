/* Stand-in for the host integration server's API: a union of member datatypes. */
package com.wm.lang.schema.datatypev2;

public class WmUnion extends Datatype {
    private final Datatype[] memberTypes;

    public WmUnion(String targetNamespace, String name, Datatype[] memberTypes) { super(targetNamespace, name); this.memberTypes = memberTypes; }

    public Datatype[] getMemberTypes() { return memberTypes == null ? new Datatype[0] : memberTypes; }
}
