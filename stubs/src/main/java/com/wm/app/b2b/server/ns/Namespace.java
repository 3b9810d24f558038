/* Stand-in for the host integration server's API: the server's node registry (nodes by name, node factories by type). */
package com.wm.app.b2b.server.ns;

import com.wm.app.b2b.server.BaseService;
import com.wm.app.b2b.server.Package;
import com.wm.app.b2b.server.PackageManager;
import com.wm.data.IData;
import com.wm.data.ValuesEmulator;
import com.wm.lang.ns.NSException;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSPackage;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSSchema;
import com.wm.lang.ns.NSService;
import com.wm.util.Values;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

public class Namespace extends com.wm.lang.ns.Namespace {
    private static final Namespace CURRENT = new Namespace();
    private final Map<String, NSPluginNodeFactory> factories = new LinkedHashMap<>();

    protected Namespace() {
        setDefault(this);
        putNode(NSSchema.createW3CDatatypes(this));
    }

    public static Namespace current() { return CURRENT; }

    /** The registered service of that name when it is a BaseService, else null. */
    public static BaseService getService(NSName name) {
        NSNode n = CURRENT.getNode(name);
        return n instanceof BaseService ? (BaseService) n : null;
    }

    public void putNode(NSNode node, NSPackage pkg) {
        if (pkg != null) node.setPackage(pkg);
        putNode(node);
    }

    /** The nodes that belong to the package, in the order they were put. */
    public Vector<NSNode> getNodes(NSPackage pkg) {
        Vector<NSNode> out = new Vector<>();
        for (NSNode n : getAllNodes())
            if (pkg != null && n.getPackage() != null && pkg.getName() != null && pkg.getName().equals(n.getPackage().getName())) out.add(n);
        return out;
    }

    // ---- node factories by node type ----

    public void registerFactory(NSPluginNodeFactory f) { synchronized (factories) { factories.put(f.getNSType(), f); } }
    public void unregisterFactory(String type) { synchronized (factories) { factories.remove(type); } }
    public NSPluginNodeFactory getFactory(String type) { synchronized (factories) { return type == null ? null : factories.get(type); } }

    /**
     * Makes a node from its values: the factory registered for node_type (for a service, also for svc_type),
     * else a record, folder or plain service node. The node is not put in the namespace.
     */
    public NSNode createNode(Package pkg, NSName name, Values values) {
        String type = values.getString("node_type");
        // a document type stored as {record: <the record's values>}
        if (type == null && values.get("record") instanceof IData) type = (values = Values.use((IData) values.get("record"))).getString("node_type");
        NSPluginNodeFactory f = getFactory(type);
        if (f == null && "service".equals(type)) f = getFactory(values.getString("svc_type"));
        NSNode n;
        if (f != null) n = f.createFromNodeDef(pkg, name, values);
        else if ("record".equals(type)) n = NSRecord.createRecord(this, values);
        else if ("interface".equals(type)) n = new Interface(name);
        else if ("service".equals(type)) n = new NSService(this, values);
        else throw new NSException("no node factory for node type " + type);
        if (n == null) throw new NSException("node " + name + " could not be made");
        n.setNSName(name);
        if (n.getPackage() == null) n.setPackage(pkg);
        return n;
    }

    /** Makes a node from node_nsName, node_pkg, node_type and the rest of the data, puts it and writes the data to the package's ns folder. */
    public NSNode makeNode(IData data) {
        String nsName = ValuesEmulator.getString(data, "node_nsName");
        String pkgName = ValuesEmulator.getString(data, "node_pkg");
        String err = NSName.validateName(nsName);
        if (err != null) throw new NSException("invalid node name " + nsName + ": " + err);
        Package pkg = pkgName == null ? null : PackageManager.getPackage(pkgName);
        if (pkg == null) throw new NSException("package " + pkgName + " does not exist");
        if (nodeExists(NSName.create(nsName))) throw new NSException("node " + nsName + " already exists");
        NSNode n = createNode(pkg, NSName.create(nsName), Values.use(data));
        try {
            pkg.getStore().updateDescription(n.getNSName(), data);
        } catch (java.io.IOException e) {
            throw new NSException("node " + nsName + " could not be written", e);
        }
        putNode(n, pkg);
        n.register();
        return n;
    }

    /** Removes the node from the namespace and its files from its package's ns folder. */
    @Override public void deleteNode(NSNode node) {
        super.deleteNode(node);
        if (node != null && node.getPackage() instanceof Package) ((Package) node.getPackage()).getStore().deleteDescription(node.getNSName());
    }

    @Override public NSPackage findPackage(String name) {
        try { return PackageManager.getPackage(name); } catch (RuntimeException | LinkageError e) { return null; }
    }
}
