/* Stand-in for the host integration server's API: a dependency of one node on another node, by name. */
package com.wm.lang.ns;

public class NSReference {
    private final NSName reference;
    private final String type;

    public NSReference(NSName reference, String type) { this.reference = reference; this.type = type; }

    public NSName getReference() { return reference; }
    public String getType() { return type; }
    /** The path given with the reference, else the referenced name. */
    public String getPath() { return type != null ? type : reference == null ? null : reference.getFullName(); }
    @Override public String toString() { return String.valueOf(reference); }
}
