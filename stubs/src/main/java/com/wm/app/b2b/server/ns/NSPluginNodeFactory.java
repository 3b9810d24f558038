/* Stand-in for the host integration server's API: makes the nodes of one plug-in node type (registered in Namespace by getNSType()). */
package com.wm.app.b2b.server.ns;

import com.wm.app.b2b.server.Package;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.util.Values;
import java.util.Locale;

public interface NSPluginNodeFactory {
    String getNSType();
    String getDisplayName(Locale locale);
    String getDisplayInfo(Locale locale);
    NSNode createFromNodeDef(Package pkg, NSName name, Values nodeDef);
}
