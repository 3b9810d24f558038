/* Stand-in for the host integration server's API: a complex type declared in a schema. */
package com.wm.lang.schema;

public class ComplexType implements ContentType, java.io.Serializable {
    private final String name;
    private final boolean abstractType;

    public ComplexType(String name, boolean abstractType) { this.name = name; this.abstractType = abstractType; }

    public String getName() { return name; }
    public boolean isAbstract() { return abstractType; }
}
