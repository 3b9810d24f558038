/* Stand-in for the host integration server's API: a service that runs in the server (a namespace node that can be invoked). */
package com.wm.app.b2b.server;

import com.wm.app.b2b.server.ns.Namespace;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSServiceType;
import com.wm.util.Values;

public abstract class BaseService extends com.wm.lang.ns.NSService {
    private boolean cacheEnabled, prefetchEnabled, stateless = true;
    private String label;

    public BaseService(Package pkg, NSName name, NSServiceType type) {
        super(Namespace.current(), pkg, name, type);
    }

    /** Runs the service on the pipeline and returns the output pipeline. */
    public abstract Values baseInvoke(Values pipeline) throws Exception;

    public String getPackageName() { return getPackage() == null ? null : getPackage().getName(); }

    public void setPackageName(String name) {
        Package p = PackageManager.getPackage(name);
        setPackage(p != null ? p : new Package(name));
    }

    /** The node's values as stored in its node.ndf (the same as getValues here). */
    public Values getNodeValues() { return getValues(); }
    public void setNodeValues(Values v) { setValues(v); }

    /** Puts the node in the namespace. */
    public boolean register() { Namespace.current().putNode(this); return true; }

    /** Removes the node from the namespace. */
    public boolean unregister() {
        if (getNSName() == null || !Namespace.current().nodeExists(getNSName())) return false;
        Namespace.current().deleteNode(getNSName());
        return true;
    }

    public void initAcl() { }
    public void enableCache() { cacheEnabled = true; }
    public boolean isCacheEnabled() { return cacheEnabled; }
    public void enablePrefetch() { prefetchEnabled = true; }
    public boolean isPrefetchEnabled() { return prefetchEnabled; }
    public void setStateless(boolean stateless) { this.stateless = stateless; }
    public boolean isStateless() { return stateless; }
    public String getLabel() { return label; }

    /** The label and the comment are node values (node_label, node_comment); setting one rewrites the node's node.ndf once it has one, as the host saves an edited node. */
    public void setLabel(String label) { this.label = label; save(); }
    @Override public void setComment(String comment) { super.setComment(comment); save(); }

    private void save() {
        if (!(getPackage() instanceof Package) || getNSName() == null || !((Package) getPackage()).getStore().descriptionExists(getNSName())) return;
        try {
            ((Package) getPackage()).getStore().updateDescription(getNSName(), getAsData());
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    @Override public Values getValues() {
        Values v = super.getValues();
        if (label != null) v.put("node_label", label);
        return v;
    }

    @Override public void setValues(Values v) {
        super.setValues(v);
        if (v != null && v.getString("node_label") != null) label = v.getString("node_label");
    }
}
