/* Stand-in for the host integration server's API: a field that refers to a document type (record node) by name. */
package com.wm.lang.ns;

import com.wm.data.IData;
import com.wm.data.ValuesEmulator;
import java.util.ArrayList;
import java.util.List;

public class NSRecordRef extends NSRecord {
    protected NSName targetName;

    public NSRecordRef(Namespace ns, String name, NSName target, int dims) {
        super(ns, name, dims);
        this.type = FIELD_RECORDREF;
        this.targetName = target;
    }

    public NSName getTargetName() { return targetName; }
    public void setTargetName(NSName target) { this.targetName = target; }

    /** The referenced record, looked up in the namespace; null when it is not there. */
    public NSRecord getNSRecord() {
        Namespace space = getNamespace();
        NSNode n = space == null || targetName == null ? null : space.getNode(targetName);
        return n instanceof NSRecord ? (NSRecord) n : null;
    }

    @Override protected List<NSField> list() {
        NSRecord target = getNSRecord();
        return target == null || target == this ? new ArrayList<>() : target.list();
    }

    @Override public Object deepClone() { return clone(); }

    @Override public IData getAsData() {
        IData d = super.getAsData();
        ValuesEmulator.remove(d, "rec_fields");
        ValuesEmulator.put(d, "field_type", "recref");
        if (targetName != null) ValuesEmulator.put(d, "rec_ref", targetName.getFullName());
        return d;
    }

    @Override public void setFromData(IData d) {
        if (d == null) return;
        String ref = ValuesEmulator.getString(d, "rec_ref");
        if (ref != null) targetName = NSName.create(ref);
        super.setFromData(d);
        type = FIELD_RECORDREF;
        fields.clear();
    }
}
