/* Stand-in for the host integration server's API: a field of a record (string, record, object, record reference) with its dimensions and hints. */
package com.wm.lang.ns;

import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.data.ValuesEmulator;
import com.wm.lang.schema.ContentType;
import com.wm.util.Name;
import com.wm.util.QName;
import com.wm.util.Values;

public class NSField extends NSNode {
    public static final int FIELD_STRING = 1;
    public static final int FIELD_RECORD = 2;
    public static final int FIELD_OBJECT = 3;
    public static final int FIELD_RECORDREF = 4;
    public static final int DIM_SCALAR = 0;
    public static final int DIM_ARRAY = 1;
    public static final int DIM_TABLE = 2;
    public static final NSType TYPE = NSType.create("field");
    static final String[] TYPE_NAMES = {"unknown", "string", "record", "object", "recref"};

    protected String fieldName;
    protected int type = FIELD_STRING;
    protected int dims;
    protected boolean optional;
    protected boolean nillable = true;
    protected String[] stringOptions;
    protected Values hints;
    protected NSRecord parent;
    protected Name xmlNamespace;
    protected ContentType contentType;
    protected int javaWrapperType;

    public NSField(Namespace ns, String name) { this(ns, name, FIELD_STRING, 0); }

    public NSField(Namespace ns, String name, int type, int dims) {
        super(ns, null, null, TYPE);
        this.fieldName = name; this.type = type; this.dims = dims;
    }

    public NSField(Namespace ns, NSType nodeType, String name, int type, int dims) {
        this(ns, name, type, dims);
        if (nodeType != null) this.nodeType = nodeType;
    }

    /** Builds a field (a record for field_type "record", a reference for "recref") from its data. */
    public static NSField create(Namespace ns, IData data) {
        String t = ValuesEmulator.getString(data, "field_type");
        NSField f;
        if ("record".equals(t)) f = new NSRecord(ns);
        else if ("recref".equals(t)) f = new NSRecordRef(ns, null, NSName.create(ValuesEmulator.getString(data, "rec_ref")), 0);
        else f = new NSField(ns, null);
        f.setFromData(data);
        return f;
    }

    public String getName() { return fieldName; }
    public void setName(String name) { this.fieldName = name; }
    public int getType() { return type; }
    public void setType(int type) { this.type = type; }
    public int getDimensions() { return dims; }
    public void setDimensions(int dims) { this.dims = dims; }
    public boolean isOptional() { return optional; }
    public void setOptional(boolean optional) { this.optional = optional; }
    public boolean isNillable() { return nillable; }
    public void setNillable(boolean nillable) { this.nillable = nillable; }
    public String[] getStringOptions() { return stringOptions; }
    public void setStringOptions(String[] options) { this.stringOptions = options; }
    public Values getHints() { return hints; }
    public void setHints(IData hints) { this.hints = hints == null ? null : Values.use(hints); }
    public NSRecord getParentRecord() { return parent; }
    public void setParent(NSRecord parent) { this.parent = parent; }
    public Name getXmlNamespace() { return xmlNamespace; }
    public void setXmlNamespace(Name ns) { this.xmlNamespace = ns; }
    public ContentType getContentType() { return contentType; }
    public void setContentType(ContentType ct) { this.contentType = ct; }
    public int getJavaWrapperType() { return javaWrapperType; }
    public void setJavaWrapperType(int t) { this.javaWrapperType = t; }
    public QName getQName() { return QName.create(xmlNamespace == null ? null : xmlNamespace.toString(), fieldName); }

    @Override public Namespace getNamespace() {
        if (ns != null) return ns;
        return parent != null && parent != this ? parent.getNamespace() : Namespace.getDefault();
    }

    /** The default value lives in the hints under "field_default_value". */
    public Object getDefaultValue() { return hints == null ? null : hints.get("field_default_value"); }
    public void setDefaultValue(String value) { hint("field_default_value", value); }
    public boolean isFixedField() { return hints != null && "true".equals(hints.getString("field_fixed")); }
    public void setFixedField(boolean fixed) { hint("field_fixed", fixed ? "true" : null); }

    private void hint(String key, Object value) {
        if (value == null) { if (hints != null) hints.remove(key); return; }
        if (hints == null) hints = new Values();
        hints.put(key, value);
    }

    /** The path from the top record, e.g. "/doc;2;0/name;1;0". */
    public String getPath() {
        String own = "/" + fieldName + ";" + type + ";" + dims;
        return parent == null || parent.getParentRecord() == null ? own : parent.getPath() + own;
    }

    @Override public NSName getNSName() {
        return name;
    }

    @Override public Object clone() {
        NSField f = (NSField) super.clone();
        if (hints != null) f.hints = Values.use(IDataUtil.clone(hints));
        return f;
    }

    public Object fastClone() { return clone(); }
    public Object deepClone() { return clone(); }

    /** The field as data: field_name, field_type, field_dim, field_opt, nillable, field_options, field_hints, node_comment. */
    @Override public IData getAsData() {
        IData d = IDataFactory.create();
        if (name != null) ValuesEmulator.put(d, "node_nsName", name.getFullName());
        if (pkg != null) ValuesEmulator.put(d, "node_pkg", pkg.getName());
        if (name != null) ValuesEmulator.put(d, "node_type", getNodeTypeObj().getType());
        ValuesEmulator.put(d, "field_name", fieldName);
        ValuesEmulator.put(d, "field_type", TYPE_NAMES[type >= 0 && type < TYPE_NAMES.length ? type : 0]);
        ValuesEmulator.put(d, "field_dim", String.valueOf(dims));
        ValuesEmulator.put(d, "field_opt", String.valueOf(optional));
        ValuesEmulator.put(d, "nillable", String.valueOf(nillable));
        if (stringOptions != null) ValuesEmulator.put(d, "field_options", stringOptions);
        if (hints != null) ValuesEmulator.put(d, "field_hints", hints);
        if (xmlNamespace != null) ValuesEmulator.put(d, "xmlns", xmlNamespace.toString());
        if (javaWrapperType != 0) ValuesEmulator.put(d, "wrapper_type", String.valueOf(javaWrapperType));
        if (comment != null) ValuesEmulator.put(d, "node_comment", comment);
        return d;
    }

    public void setFromData(IData d) {
        if (d == null) return;
        String n = ValuesEmulator.getString(d, "node_nsName");
        if (n != null) name = NSName.create(n);
        String p = ValuesEmulator.getString(d, "node_pkg");
        if (p != null) { NSPackage found = getNamespace() == null ? null : getNamespace().findPackage(p); pkg = found != null ? found : new NSPackage(p); }
        String fn = ValuesEmulator.getString(d, "field_name");
        if (fn != null) fieldName = fn;
        String t = ValuesEmulator.getString(d, "field_type");
        for (int i = 1; t != null && i < TYPE_NAMES.length; i++) if (TYPE_NAMES[i].equals(t)) type = i;
        dims = parseInt(ValuesEmulator.getString(d, "field_dim"), dims);
        String o = ValuesEmulator.getString(d, "field_opt");
        if (o != null) optional = Boolean.parseBoolean(o);
        String nl = ValuesEmulator.getString(d, "nillable");
        if (nl != null) nillable = Boolean.parseBoolean(nl);
        Object opts = ValuesEmulator.get(d, "field_options");
        if (opts instanceof String[]) stringOptions = (String[]) opts;
        Object h = ValuesEmulator.get(d, "field_hints");
        if (h instanceof IData) hints = Values.use((IData) h);
        String x = ValuesEmulator.getString(d, "xmlns");
        if (x != null) xmlNamespace = Name.create(x);
        javaWrapperType = parseInt(ValuesEmulator.getString(d, "wrapper_type"), javaWrapperType);
        String c = ValuesEmulator.getString(d, "node_comment");
        if (c != null) comment = c;
    }

    static int parseInt(String s, int def) {
        try { return s == null ? def : Integer.parseInt(s.trim()); } catch (NumberFormatException e) { return def; }
    }

    @Override public Values getValues() { return Values.use(getAsData()); }
    @Override public void setValues(Values v) { setFromData(v); }
    @Override public String toString() { return fieldName; }
}
