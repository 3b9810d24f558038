/* Stand-in for the host integration server's API: a datatype of the second generation, with its schema domain. */
package com.wm.lang.schema.datatypev2;

public class InterDatatype extends Datatype {
    private String schemaDomain;

    public InterDatatype(String targetNamespace, String name) { super(targetNamespace, name); }

    public String getSchemaDomain() { return schemaDomain; }
    public void setSchemaDomain(String d) { this.schemaDomain = d; }
}
