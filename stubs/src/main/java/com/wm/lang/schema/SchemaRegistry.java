/* Stand-in for the host integration server's API: finds the schema nodes that declare a target namespace. */
package com.wm.lang.schema;

import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSSchema;
import com.wm.lang.ns.Namespace;
import java.util.ArrayList;
import java.util.List;

public class SchemaRegistry {
    public static NSName[] resolve(String targetNamespace) {
        Namespace ns = Namespace.getDefault();
        if (ns == null) return null;
        List<NSName> out = new ArrayList<>();
        for (NSNode n : ns.getAllNodes())
            if (n instanceof NSSchema && targetNamespace != null && targetNamespace.equals(((NSSchema) n).getTargetNamespace())) out.add(n.getNSName());
        return out.isEmpty() ? null : out.toArray(new NSName[0]);
    }
}
