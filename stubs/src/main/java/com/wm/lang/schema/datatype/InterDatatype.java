/* Stand-in for the host integration server's API: a simple type of the first datatype generation, with its schema domain. */
package com.wm.lang.schema.datatype;

import com.wm.lang.schema.SimpleType;

public class InterDatatype extends SimpleType {
    private String schemaDomain;

    public InterDatatype(String targetNamespace, String name) { super(targetNamespace, name); }

    @Override public String getVersion() { return "dtVersion1"; }
    public String getSchemaDomain() { return schemaDomain; }
    public void setSchemaDomain(String d) { this.schemaDomain = d; }
}
