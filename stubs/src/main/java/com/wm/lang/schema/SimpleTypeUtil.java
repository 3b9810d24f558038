/* Stand-in for the host integration server's API: makes the simple type for an XML Schema built-in type name. */
package com.wm.lang.schema;

import com.wm.lang.ns.Namespace;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSSchema;
import com.wm.lang.schema.datatypev2.Datatype;
import com.wm.lang.schema.datatypev2.WmString;

public class SimpleTypeUtil {
    /** The built-in type from the namespace's "pub.schema.w3c:datatypes" schema, or a fresh one of that name. */
    public static SimpleType create(Namespace ns, String name) {
        Namespace space = ns != null ? ns : Namespace.getDefault();
        NSNode n = space == null ? null : space.getNode(NSName.create(NSSchema.W3C_DATATYPES));
        SimpleType st = n instanceof NSSchema ? ((NSSchema) n).getSimpleType(name) : null;
        if (st != null) return st;
        return "string".equals(name) || "normalizedString".equals(name) || "token".equals(name)
                ? new WmString(SimpleType.XSD_NS, name) : new Datatype(SimpleType.XSD_NS, name);
    }
}
