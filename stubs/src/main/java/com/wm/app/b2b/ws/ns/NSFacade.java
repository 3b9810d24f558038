/* Stand-in for the host integration server's API: writes a changed node back into the namespace and its package's ns folder. */
package com.wm.app.b2b.ws.ns;

import com.wm.app.b2b.server.Package;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.lang.ns.NSNode;

public class NSFacade {
    public static void updateNSNode(NSNode node) throws Exception {
        if (node == null) return;
        Namespace.current().putNode(node);
        if (node.getPackage() instanceof Package) ((Package) node.getPackage()).getStore().saveNode(node);
    }
}
