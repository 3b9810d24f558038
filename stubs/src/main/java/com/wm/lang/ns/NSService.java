/* Stand-in for the host integration server's API: a service node with its service type, signature and specification. */
package com.wm.lang.ns;

import com.wm.util.Values;

public class NSService extends NSNode {
    public static final NSType TYPE = NSType.create("service");
    protected NSServiceType serviceType;
    protected NSSignature signature;
    protected NSName specification;

    protected NSService() { this.nodeType = TYPE; }

    public NSService(Namespace ns, Values values) {
        this.ns = ns;
        this.nodeType = TYPE;
        if (values != null) setValues(values);
    }

    public NSService(Namespace ns, NSPackage pkg, NSName name, NSServiceType type) {
        super(ns, pkg, name, TYPE);
        this.serviceType = type;
    }

    public NSServiceType getServiceType() { return serviceType; }
    public void setServiceType(NSServiceType type) { this.serviceType = type; }
    public NSName getSpecification() { return specification; }
    public void setSpecification(NSName spec) { this.specification = spec; }

    /** The signature; an empty input and output record until one is set. */
    public NSSignature getSignature() {
        if (signature == null) signature = new NSSignature(new NSRecord(getNamespace()), new NSRecord(getNamespace()));
        return signature;
    }

    public void setSignature(NSSignature sig) { this.signature = sig; }

    /** Adds svc_type, svc_subtype, svc_sig (the NSSignature object) and svc_spec to the node values. */
    @Override public Values getValues() {
        Values v = super.getValues();
        if (serviceType != null) {
            v.put("svc_type", serviceType.getType());
            v.put("svc_subtype", serviceType.getSubtype());
        }
        v.put("svc_sig", getSignature());
        if (specification != null) v.put("svc_spec", specification.getFullName());
        return v;
    }

    @Override public void setValues(Values v) {
        if (v == null) return;
        super.setValues(v);
        String t = v.getString("svc_type");
        if (t != null) serviceType = NSServiceType.create(t, v.getString("svc_subtype"));
        Object sig = v.get("svc_sig");
        if (sig instanceof NSSignature) signature = (NSSignature) sig;
        else if (sig instanceof com.wm.data.IData) {
            com.wm.data.IData s = (com.wm.data.IData) sig;
            Object in = com.wm.data.ValuesEmulator.get(s, "sig_in"), out = com.wm.data.ValuesEmulator.get(s, "sig_out");
            signature = new NSSignature(in instanceof com.wm.data.IData ? NSRecord.createRecord(getNamespace(), (com.wm.data.IData) in) : new NSRecord(getNamespace()),
                    out instanceof com.wm.data.IData ? NSRecord.createRecord(getNamespace(), (com.wm.data.IData) out) : new NSRecord(getNamespace()));
        }
        String spec = v.getString("svc_spec");
        if (spec != null) specification = NSName.create(spec);
    }
}
