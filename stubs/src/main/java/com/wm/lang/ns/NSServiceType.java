/* Stand-in for the host integration server's API: a service's type and subtype (e.g. "java"/"default", "spec"). */
package com.wm.lang.ns;

import java.util.Objects;

public class NSServiceType implements java.io.Serializable {
    private final String type;
    private final String subtype;

    protected NSServiceType(String type, String subtype) { this.type = type; this.subtype = subtype; }

    public static NSServiceType create(String type, String subtype) { return new NSServiceType(type, subtype); }

    public String getType() { return type; }
    public String getSubtype() { return subtype; }
    public boolean isSpecService() { return "spec".equalsIgnoreCase(type); }

    @Override public boolean equals(Object o) {
        return o instanceof NSServiceType && Objects.equals(type, ((NSServiceType) o).type) && Objects.equals(subtype, ((NSServiceType) o).subtype);
    }
    @Override public int hashCode() { return Objects.hash(type, subtype); }
    @Override public String toString() { return type + "/" + subtype; }
}
