/* Stand-in for the host integration server's API: finds the nodes that depend on a node (through their getDependencies()). */
package com.wm.lang.ns;

import java.util.ArrayList;
import java.util.List;

public class DependencyManager {
    private static final DependencyManager INSTANCE = new DependencyManager();

    public static DependencyManager current() { return INSTANCE; }

    /** Names of the nodes in the node's namespace whose dependencies name the node; filter and pkg are unused. */
    public String[] getDependentNodes(NSNode node, Object filter, Object pkg) {
        if (node == null || node.getNSName() == null) return new String[0];
        Namespace ns = node.getNamespace() != null ? node.getNamespace() : Namespace.getDefault();
        List<String> out = new ArrayList<>();
        if (ns == null) return new String[0];
        for (NSNode n : ns.getAllNodes()) {
            NSReference[] refs;
            try { refs = n.getDependencies(); } catch (RuntimeException e) { continue; }
            if (refs == null) continue;
            for (NSReference r : refs)
                if (r != null && node.getNSName().equals(r.getReference())) { out.add(n.getNSName().getFullName()); break; }
        }
        return out.toArray(new String[0]);
    }
}
