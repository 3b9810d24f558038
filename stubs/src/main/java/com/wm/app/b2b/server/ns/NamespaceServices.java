/* Stand-in for the host integration server's API: the host's own namespace services (wm.server.ns:*, wm.server.nsimpl:unlockNodes and deleteNodes,
 * wm.server.ns.dependency:getReferenced and copyNodes) that the package's jobs call. */
package com.wm.app.b2b.server.ns;

import com.wm.app.b2b.server.FlowSvcImpl;
import com.wm.app.b2b.server.JavaService;
import com.wm.app.b2b.server.Package;
import com.wm.app.b2b.server.PackageManager;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;
import com.wm.lang.flow.FlowRoot;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSService;
import com.wm.lang.ns.NSSignature;
import java.util.ArrayList;
import java.util.List;

public class NamespaceServices {
    private static final String[] SERVICES = {"wm.server.ns:nodeExists", "wm.server.ns:makeNode", "wm.server.ns:deleteNode",
            "wm.server.ns:copyNode", "wm.server.ns:getNodeList", "wm.server.ns:getACLInfo", "wm.server.nsimpl:unlockNodes", "wm.server.nsimpl:deleteNodes",
            "wm.server.ns.dependency:getReferenced", "wm.server.ns.dependency:copyNodes"};

    /** Registers the services under their host names (at the server's start). */
    public static void register() {
        for (String s : SERVICES) {
            JavaService.registerHostService(s, NamespaceServices.class, NSName.create(s).getNodeName().toString());
        }
    }

    private static String name(IData in, String key) {
        Object v = ValuesEmulator.get(in, key);
        return v == null ? null : v.toString();
    }

    private static NSNode node(IData in, String key) throws ServiceException {
        String n = name(in, key);
        NSNode node = n == null ? null : Namespace.current().getNode(n);
        if (node == null) throw new ServiceException("Node " + n + " does not exist");
        return node;
    }

    /** service (or node_nsName) -> status "true"/"false". */
    public static IData nodeExists(IData in) {
        String n = name(in, "service") != null ? name(in, "service") : name(in, "node_nsName");
        ValuesEmulator.put(in, "status", String.valueOf(n != null && Namespace.current().getNode(n) != null));
        return in;
    }

    /** Makes a node from its values (node_nsName, node_pkg, node_type, ...). */
    public static IData makeNode(IData in) {
        Namespace.current().makeNode(in);
        return in;
    }

    /** node_nsName -> the node (a folder with everything below it) is removed, also from its package's ns folder. */
    public static IData deleteNode(IData in) throws ServiceException {
        NSNode n = node(in, "node_nsName");
        Namespace.current().deleteNode(n);
        return in;
    }

    /** node_nsName (one name or several) -> each node is removed as by deleteNode (its files with it); status "true". */
    public static IData deleteNodes(IData in) throws ServiceException {
        Object names = ValuesEmulator.get(in, "node_nsName");
        for (Object n : names instanceof Object[] ? (Object[]) names : new Object[] {names}) {
            IData one = IDataFactory.create();
            ValuesEmulator.put(one, "node_nsName", n);
            deleteNode(one);
        }
        ValuesEmulator.put(in, "status", "true");
        return in;
    }

    /** source, target, targetpkg, isRecursive: copies a node (for a folder with isRecursive, the nodes below it too), written to the target package's ns folder. */
    public static IData copyNode(IData in) throws ServiceException {
        NSNode src = node(in, "source");
        String target = name(in, "target");
        Package pkg = PackageManager.getPackage(name(in, "targetpkg"));
        if (target == null || pkg == null) throw new ServiceException("copyNode needs target and an existing targetpkg");
        String from = src.getNSName().getFullName();
        List<NSNode> todo = new ArrayList<>();
        todo.add(src);
        if (src.getNSName().isInterface() && Boolean.parseBoolean(name(in, "isRecursive")))
            for (NSNode n : Namespace.current().getAllNodes())
                if (n.getNSName().getFullName().startsWith(from + ".") || n.getNSName().getFullName().startsWith(from + ":")) todo.add(n);
        for (NSNode n : todo) {
            NSNode c = copy(n, NSName.create(target + n.getNSName().getFullName().substring(from.length())), pkg);
            Namespace.current().putNode(c);
            try { pkg.getStore().saveNode(c); } catch (Exception e) { throw new ServiceException("Node " + c.getNSName() + " could not be written", e); }
        }
        return in;
    }

    private static NSNode copy(NSNode n, NSName name, Package pkg) {
        NSNode c;
        if (n instanceof FlowSvcImpl) {
            FlowRoot root = ((FlowSvcImpl) n).getFlowRoot();
            c = new FlowSvcImpl(pkg, name, root == null ? null : (FlowRoot) root.deepClone());
        } else {
            c = (NSNode) n.clone();
            c.setNSName(name);
            c.setPackage(pkg);
        }
        if (n instanceof NSService) {
            NSSignature sig = ((NSService) n).getSignature();
            ((NSService) c).setSignature(new NSSignature((NSRecord) sig.getInput().deepClone(), (NSRecord) sig.getOutput().deepClone()));
        }
        return c;
    }

    /** node -> referenced/reference: name "package/node" of each node whose full name a value of the node's definition holds (a record reference, a specification, ...). */
    public static IData getReferenced(IData in) throws ServiceException {
        NSNode node = node(in, "node");
        java.util.Set<String> named = new java.util.HashSet<>();
        strings(node.getValues(), named);
        List<IData> refs = new ArrayList<>();
        for (NSNode n : Namespace.current().getAllNodes()) {
            if (n == node || n.getNSName().isInterface() || !named.contains(n.getNSName().getFullName())) continue;
            IData r = IDataFactory.create();
            ValuesEmulator.put(r, "name", (n.getPackage() == null ? null : n.getPackage().getName()) + "/" + n.getNSName().getFullName());
            refs.add(r);
        }
        IData referenced = IDataFactory.create();
        ValuesEmulator.put(referenced, "reference", refs.toArray(new IData[0]));
        ValuesEmulator.put(in, "referenced", referenced);
        return in;
    }

    private static void strings(Object v, java.util.Set<String> out) {
        if (v instanceof String) out.add((String) v);
        else if (v instanceof Object[]) for (Object o : (Object[]) v) strings(o, out);
        else if (v instanceof NSSignature) { strings(((NSSignature) v).getInput().getAsData(), out); strings(((NSSignature) v).getOutput().getAsData(), out); }
        else if (v instanceof IData) {
            com.wm.data.IDataCursor c = ((IData) v).getCursor();
            for (boolean more = c.first(); more; more = c.next()) strings(c.getValue(), out);
        }
    }

    /**
     * nodes (source, target, targetpkg): each node is made again under its target name in the target package (and written to
     * its ns folder); with updateInternalRefs, the names of allOldNewNamePair (source -> target) in the copies' definitions
     * become the new names. isSuccessful, successfulNodes (the targets made), errors (source -> message), warnings.
     */
    public static IData copyNodes(IData in) {
        IData[] nodes = (IData[]) ValuesEmulator.get(in, "nodes");
        java.util.Map<String, String> renames = new java.util.HashMap<>();
        IData[] pairs = (IData[]) ValuesEmulator.get(in, "allOldNewNamePair");
        if (Boolean.parseBoolean(name(in, "updateInternalRefs")) && pairs != null)
            for (IData p : pairs) renames.put(ValuesEmulator.getString(p, "source"), ValuesEmulator.getString(p, "target"));
        List<String> copied = new ArrayList<>();
        IData errors = IDataFactory.create();
        for (IData d : nodes == null ? new IData[0] : nodes) {
            String source = ValuesEmulator.getString(d, "source");
            try {
                IData def = (IData) renamed(node(d, "source").getValues(), renames);
                ValuesEmulator.put(def, "node_nsName", ValuesEmulator.getString(d, "target"));
                ValuesEmulator.put(def, "node_pkg", ValuesEmulator.getString(d, "targetpkg"));
                Namespace.current().makeNode(def);
                copied.add(ValuesEmulator.getString(d, "target"));
            } catch (Exception e) {
                ValuesEmulator.put(errors, source, e.getMessage());
            }
        }
        ValuesEmulator.put(in, "isSuccessful", String.valueOf(copied.size() == (nodes == null ? 0 : nodes.length)));
        ValuesEmulator.put(in, "successfulNodes", copied.toArray(new String[0]));
        ValuesEmulator.put(in, "errors", errors);
        ValuesEmulator.put(in, "warnings", new String[0]);
        return in;
    }

    /** A deep copy of a definition, each string that is an old name replaced by its new name (a signature as its sig_in/sig_out data). */
    private static Object renamed(Object v, java.util.Map<String, String> renames) {
        if (v instanceof String) return renames.getOrDefault(v, (String) v);
        if (v instanceof NSSignature) {
            IData sig = IDataFactory.create();
            ValuesEmulator.put(sig, "sig_in", renamed(((NSSignature) v).getInput().getAsData(), renames));
            ValuesEmulator.put(sig, "sig_out", renamed(((NSSignature) v).getOutput().getAsData(), renames));
            return sig;
        }
        if (v instanceof IData) {
            IData copy = IDataFactory.create();
            com.wm.data.IDataCursor c = ((IData) v).getCursor();
            for (boolean more = c.first(); more; more = c.next()) ValuesEmulator.put(copy, c.getKey(), renamed(c.getValue(), renames));
            return copy;
        }
        if (v instanceof Object[]) {
            Object[] a = ((Object[]) v).clone();
            for (int i = 0; i < a.length; i++) a[i] = renamed(a[i], renames);
            return a;
        }
        return v;
    }

    /** interface, package -> nodeList: the nodes directly in that folder (node_nsName, node_pkg, node_type). */
    public static IData getNodeList(IData in) {
        String ifc = name(in, "interface"), pkg = name(in, "package");
        List<IData> out = new ArrayList<>();
        for (NSNode n : Namespace.current().getAllNodes()) {
            NSName parent = n.getNSName().getInterfaceNSName();
            if (parent == null || !parent.getFullName().equals(ifc)) continue;
            if (pkg != null && (n.getPackage() == null || !pkg.equals(n.getPackage().getName()))) continue;
            IData d = IDataFactory.create();
            ValuesEmulator.put(d, "node_nsName", n.getNSName().getFullName());
            ValuesEmulator.put(d, "node_pkg", n.getPackage() == null ? null : n.getPackage().getName());
            ValuesEmulator.put(d, "node_type", n.getNodeTypeObj().getType());
            out.add(d);
        }
        ValuesEmulator.put(in, "nodeList", out.toArray(new IData[0]));
        return in;
    }

    /** name -> the node's ACLs; this server keeps none, so every node is listable. */
    public static IData getACLInfo(IData in) {
        ValuesEmulator.put(in, "listable", "true");
        return in;
    }

    /** nodes: this server keeps no node locks, so there is nothing to unlock. */
    public static IData unlockNodes(IData in) {
        return in;
    }
}
