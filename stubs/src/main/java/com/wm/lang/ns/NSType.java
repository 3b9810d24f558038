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

    @Override public boolean equals(Object o) {
        return o instanceof NSType && Objects.equals(type, ((NSType) o).type) && Objects.equals(subType, ((NSType) o).subType);
    }
    @Override public int hashCode() { return Objects.hash(type, subType); }
    @Override public String toString() { return subType == null ? type : type + "/" + subType; }
}
