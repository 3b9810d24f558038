/* Stand-in for the host integration server's API: a simple (text) content type with its facets or constraints. */
package com.wm.lang.schema;

import com.wm.data.IData;
import com.wm.lang.schema.datatypev2.Constraint;
import com.wm.util.QName;

public class SimpleType implements ContentType, java.io.Serializable {
    public static final String XSD_NS = "http://www.w3.org/2001/XMLSchema";
    protected String name;
    protected String targetNamespace;
    protected boolean abstractType;
    protected boolean proxy;
    protected IData facets;
    protected Constraint[] constraints;
    protected String primitive;

    public SimpleType(String targetNamespace, String name) {
        this.targetNamespace = targetNamespace; this.name = name; this.primitive = name;
    }

    public String getName() { return name; }
    public String getTargetNamespace() { return targetNamespace; }
    public boolean isAbstract() { return abstractType; }
    public void setAbstract(boolean a) { this.abstractType = a; }
    public boolean isProxy() { return proxy; }
    public String getVersion() { return "dtVersion2"; }
    public IData getFacets() { return facets; }
    public void setFacets(IData facets) { this.facets = facets; }
    public Constraint[] getConstraints() { return constraints; }
    public void setConstraints(Constraint[] c) { this.constraints = c; }
    public void setPrimitive(String primitive) { this.primitive = primitive; }
    public QName[] getPrimitiveQNames() { return primitive == null ? null : new QName[] { QName.create(XSD_NS, primitive) }; }
    @Override public String toString() { return name; }
}
