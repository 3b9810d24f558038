/* Stand-in for the host integration server's API: keeps the nodes registered for dependency tracking. */
package com.wm.app.b2b.server.ns;

import com.wm.lang.ns.DependencyManager;
import com.wm.lang.ns.NSNode;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class NSDependencyManager {
    private static final NSDependencyManager INSTANCE = new NSDependencyManager();
    private final Map<String, NSNode> registered = new ConcurrentHashMap<>();

    public static NSDependencyManager current() { return INSTANCE; }

    public void register(NSNode node) { if (node != null && node.getNSName() != null) registered.put(node.getNSName().getFullName(), node); }
    public void unregister(NSNode node) { if (node != null && node.getNSName() != null) registered.remove(node.getNSName().getFullName()); }
    public boolean isRegistered(String name) { return registered.containsKey(name); }
    public String[] getDependentNodes(NSNode node) { return DependencyManager.current().getDependentNodes(node, null, null); }
}
