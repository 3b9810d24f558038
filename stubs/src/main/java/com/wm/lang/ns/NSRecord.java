/* Stand-in for the host integration server's API: a record (document type or signature part) holding ordered fields. */
package com.wm.lang.ns;

import com.wm.data.IData;
import com.wm.data.ValuesEmulator;
import com.wm.util.QName;
import java.util.ArrayList;
import java.util.List;

public class NSRecord extends NSField {
    public static final NSType TYPE = NSType.create("record");
    protected List<NSField> fields = new ArrayList<>();
    protected String schemaDomain;
    protected QName schemaTypeName;
    protected boolean closed;
    protected boolean expanded = true;

    public NSRecord(Namespace ns) { this(ns, null, 0); }

    public NSRecord(Namespace ns, String name, int dims) {
        super(ns, name, FIELD_RECORD, dims);
        this.nodeType = TYPE;
    }

    /** Builds a record from its data (see getAsData); a "recref" entry becomes a record reference. */
    public static NSRecord createRecord(Namespace ns, IData data) {
        NSRecord r = new NSRecord(ns);
        r.setFromData(data);
        return r;
    }

    /** The list the field operations work on (a reference works on its target's). */
    protected List<NSField> list() { return fields; }

    public NSField[] getFields() { return list().toArray(new NSField[0]); }
    public int getFieldCount() { return list().size(); }
    public NSField getField(int i) { List<NSField> l = list(); return i >= 0 && i < l.size() ? l.get(i) : null; }

    public NSField getFieldByName(String name) {
        for (NSField f : list()) if (f.getName() != null && f.getName().equals(name)) return f;
        return null;
    }

    public int indexOfField(NSField f) {
        List<NSField> l = list();
        for (int i = 0; i < l.size(); i++) if (l.get(i) == f) return i;
        return -1;
    }

    public NSField addField(NSField f) {
        if (f == null) return null;
        f.setParent(this);
        list().add(f);
        return f;
    }

    /** Adds a new field: a record for FIELD_RECORD, else a plain field. */
    public NSField addField(String name, int type, int dims) {
        return addField(type == FIELD_RECORD ? new NSRecord(ns, name, dims) : new NSField(ns, name, type, dims));
    }

    /** Adds a reference to the record named refName (type FIELD_RECORDREF), or a plain field for other types. */
    public NSField addField(String name, int type, int dims, String refName) {
        if (type != FIELD_RECORDREF || refName == null) return addField(name, type, dims);
        return addField(new NSRecordRef(ns, name, NSName.create(refName), dims));
    }

    public void insertFieldAt(NSField f, int index) {
        f.setParent(this);
        List<NSField> l = list();
        l.add(Math.max(0, Math.min(index, l.size())), f);
    }

    public void removeField(int index) { List<NSField> l = list(); if (index >= 0 && index < l.size()) l.remove(index); }
    public void removeField(NSField f) { int i = indexOfField(f); if (i >= 0) list().remove(i); }
    public void removeAllFields() { list().clear(); }

    public String getSchemaDomain() { return schemaDomain; }
    public void setSchemaDomain(String d) { this.schemaDomain = d; }
    public QName getSchemaTypeName() { return schemaTypeName; }
    public void setSchemaTypeName(QName q) { this.schemaTypeName = q; }
    public boolean isClosed() { return closed; }
    public void setClosed(boolean closed) { this.closed = closed; }
    public boolean isExpanded() { return expanded; }
    public void setExpanded(boolean expanded) { this.expanded = expanded; }

    public NSRecord getRootRecord() { NSRecord r = this; while (r.getParentRecord() != null) r = r.getParentRecord(); return r; }

    /** Copies the field list; the fields themselves are shared. */
    @Override public Object clone() {
        NSRecord r = (NSRecord) super.clone();
        r.fields = new ArrayList<>(fields);
        return r;
    }

    /** Copies the record and, recursively, every field in it. */
    @Override public Object deepClone() {
        NSRecord r = (NSRecord) super.clone();
        r.fields = new ArrayList<>();
        for (NSField f : fields) r.addField((NSField) f.deepClone());
        return r;
    }

    @Override public IData getAsData() {
        IData d = super.getAsData();
        IData[] recFields = new IData[fields.size()];
        for (int i = 0; i < recFields.length; i++) recFields[i] = fields.get(i).getAsData();
        ValuesEmulator.put(d, "rec_fields", recFields);
        if (closed) ValuesEmulator.put(d, "rec_closed", "true");
        if (schemaDomain != null) ValuesEmulator.put(d, "schema_domain", schemaDomain);
        if (schemaTypeName != null) {
            ValuesEmulator.put(d, "schema_type_ns", schemaTypeName.getNamespace());
            ValuesEmulator.put(d, "schema_type_name", schemaTypeName.getNCName());
        }
        return d;
    }

    @Override public void setFromData(IData d) {
        if (d == null) return;
        super.setFromData(d);
        type = FIELD_RECORD;
        Object rf = ValuesEmulator.get(d, "rec_fields");
        if (rf instanceof IData[]) {
            fields.clear();
            for (IData fd : (IData[]) rf) if (fd != null) addField(NSField.create(ns, fd));
        }
        closed = "true".equals(ValuesEmulator.getString(d, "rec_closed"));
        String sd = ValuesEmulator.getString(d, "schema_domain");
        if (sd != null) schemaDomain = sd;
        String stn = ValuesEmulator.getString(d, "schema_type_name");
        if (stn != null) schemaTypeName = QName.create(ValuesEmulator.getString(d, "schema_type_ns"), stn);
    }
}
