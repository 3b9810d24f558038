/* Stand-in for the host integration server's API: writes a changed node back into the namespace. */
package com.wm.app.b2b.ws.ns;

import com.wm.app.b2b.server.ns.Namespace;
import com.wm.lang.ns.NSNode;

public class NSFacade {
    public static void updateNSNode(NSNode node) {
        if (node != null) Namespace.current().putNode(node);
    }
}
