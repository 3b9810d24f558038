/* Stand-in for the host integration server's API: a registry of namespace nodes by full name, with their folders. */
package com.wm.lang.ns;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Namespace {
    /** The namespace used where a node or field was made without one (the server's namespace). */
    private static volatile Namespace defaultNamespace;
    protected final Map<String, NSNode> nodes = new LinkedHashMap<>();

    protected Namespace() { }

    protected static void setDefault(Namespace ns) { defaultNamespace = ns; }

    public static Namespace getDefault() {
        if (defaultNamespace == null) {
            try { Class.forName("com.wm.app.b2b.server.ns.Namespace"); } catch (ClassNotFoundException e) { /* client side: no server namespace */ }
        }
        return defaultNamespace;
    }

    public NSNode getNode(NSName name) {
        if (name == null) return null;
        synchronized (nodes) { return nodes.get(name.getFullName()); }
    }

    public NSNode getNode(String name) { return name == null ? null : getNode(NSName.create(name)); }

    public boolean nodeExists(NSName name) { return getNode(name) != null; }

    /** Puts the node under its name, replacing any node of that name, and adds its missing parent folders. */
    public void putNode(NSNode node) {
        if (node == null || node.getNSName() == null) throw new NSException("node has no name");
        synchronized (nodes) {
            for (NSName f = node.getNSName().getInterfaceNSName(); f != null && !nodes.containsKey(f.getFullName()); f = f.getInterfaceNSName()) {
                NSInterface folder = new NSInterface(this, node.getPackage(), f);
                nodes.put(f.getFullName(), folder);
            }
            nodes.put(node.getNSName().getFullName(), node);
        }
        if (node.getNamespace() == null) node.setNamespace(this);
    }

    /** Removes the node (and, for a folder, every node below it). */
    public void deleteNode(NSNode node) {
        if (node == null) return;
        deleteNode(node.getNSName());
    }

    public void deleteNode(NSName name) {
        if (name == null) return;
        String full = name.getFullName();
        NSNode removed;
        synchronized (nodes) {
            if ((removed = nodes.remove(full)) == null) throw new NSException("node " + full + " does not exist");
            if (name.isInterface())
                nodes.keySet().removeIf(k -> k.startsWith(full + ".") || k.startsWith(full + ":"));
        }
        removed.unregister();
    }

    public List<NSNode> getAllNodes() {
        synchronized (nodes) { return new ArrayList<>(nodes.values()); }
    }

    /** Hook for finding a package by name when node values are read (the server namespace finds it). */
    public NSPackage findPackage(String name) { return null; }
}
