/* Stand-in for the host integration server's API: a namespace node (name, package, type, comment, values). */
package com.wm.lang.ns;

import com.wm.data.IData;
import com.wm.util.Values;

public class NSNode implements Cloneable {
    public static final NSType NODE_TYPE_UNKNOWN = NSType.create("unknown");
    protected Namespace ns;
    protected NSPackage pkg;
    protected NSName name;
    protected NSType nodeType;
    protected String comment;

    protected NSNode() { }

    public NSNode(Namespace ns, Values values) {
        this.ns = ns;
        if (values != null) setValues(values);
    }

    public NSNode(Namespace ns, NSPackage pkg, NSName name, NSType type) {
        this.ns = ns; this.pkg = pkg; this.name = name; this.nodeType = type;
    }

    public NSName getNSName() { return name; }
    public void setNSName(NSName name) { this.name = name; }
    public NSPackage getPackage() { return pkg; }
    public void setPackage(NSPackage pkg) { this.pkg = pkg; }
    public Namespace getNamespace() { return ns; }
    public void setNamespace(Namespace ns) { this.ns = ns; }
    public NSType getNodeTypeObj() { return nodeType == null ? NODE_TYPE_UNKNOWN : nodeType; }
    public void setNodeTypeObj(NSType type) { this.nodeType = type; }
    public String getComment() { return comment; }
    public void setComment(String comment) { this.comment = comment; }
    public NSReference[] getDependencies() { return new NSReference[0]; }
    /** The server calls it when the node has entered the namespace (plug-in nodes start their work here). */
    public boolean register() { return true; }
    /** The server calls it when the node has left the namespace. */
    public boolean unregister() { return true; }

    /** The node's values: node_nsName, node_pkg, node_type and node_comment (subclasses add their own). */
    public Values getValues() {
        Values v = new Values();
        if (name != null) v.put("node_nsName", name.getFullName());
        if (pkg != null) v.put("node_pkg", pkg.getName());
        v.put("node_type", getNodeTypeObj().getType());
        if (comment != null) v.put("node_comment", comment);
        return v;
    }

    public void setValues(Values v) {
        if (v == null) return;
        String n = v.getString("node_nsName");
        if (n != null) name = NSName.create(n);
        String p = v.getString("node_pkg");
        if (p != null && (pkg == null || !p.equals(pkg.getName()))) {
            Namespace space = ns != null ? ns : Namespace.getDefault();
            NSPackage found = space == null ? null : space.findPackage(p);
            pkg = found != null ? found : new NSPackage(p);
        }
        String t = v.getString("node_type");
        if (t != null && nodeType == null) nodeType = NSType.create(t);
        String c = v.getString("node_comment");
        if (c != null) comment = c;
    }

    public IData getAsData() { return getValues(); }

    @Override public Object clone() {
        try { return super.clone(); } catch (CloneNotSupportedException e) { throw new IllegalStateException(e); }
    }

    @Override public String toString() { return name == null ? "" : name.getFullName(); }
}
