/* Stand-in for the host integration server's API: one facet constraint of a datatype (e.g. enumeration, length). */
package com.wm.lang.schema.datatypev2;

public class Constraint implements java.io.Serializable {
    private final String name;
    private final int facetType;
    private final String[] value;

    public Constraint(String name, int facetType, String[] value) { this.name = name; this.facetType = facetType; this.value = value; }

    public String getName() { return name; }
    public int getFacetType() { return facetType; }
    public String[] getValue() { return value; }
}
