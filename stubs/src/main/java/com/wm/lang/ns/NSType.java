/* Stand-in for the host integration server's API: the type of a namespace node ("service", "record", plug-in types). */
package com.wm.lang.ns;

import java.util.Objects;

public class NSType implements java.io.Serializable {
    public static final NSType UNKNOWN = new NSType("unknown", null);
    protected final String type;
    protected final String subType;

    protected NSType(String type, String subType) { this.type = type; this.subType = subType; }

    public static NSType create(String type) { return new NSType(type, null); }
    public static NSType create(String type, String subType) { return new NSType(type, subType); }

    public String getType() { return type; }
    public String getSubType() { return subType; }

    /** Two types are equal when their node type names are: the subtype refines a type and does not set it apart. */
    @Override public boolean equals(Object o) {
        return o instanceof NSType && Objects.equals(type, ((NSType) o).type);
    }
    @Override public int hashCode() { return Objects.hashCode(type); }
    @Override public String toString() { return subType == null ? type : type + "/" + subType; }
}
