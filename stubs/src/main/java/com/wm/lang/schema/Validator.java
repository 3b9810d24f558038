/* Stand-in for the host integration server's API: checks a pipeline against a record definition. */
package com.wm.lang.schema;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.Namespace;
import com.wm.util.Values;
import java.util.ArrayList;
import java.util.List;

public class Validator {
    private final IData data;
    private final NSField def;
    private Namespace ns;
    private boolean ignoreContent;
    private int maxErrors = -1;

    protected Validator(IData data, NSField def) { this.data = data; this.def = def; }

    public static Validator create(IData data, NSField def) { return def == null ? null : new Validator(data, def); }

    public void setNamespace(Namespace ns) { this.ns = ns; }
    public void setIgnoreContent(boolean ignore) { this.ignoreContent = ignore; }
    public void setMaximumErrors(int max) { this.maxErrors = max; }

    /** Returns isValid ("true"/"false") and errors (Values with pathName, errorCode, errorMessage). */
    public IData validate() {
        List<Values> errors = new ArrayList<>();
        if (def instanceof NSRecord) checkRecord((NSRecord) def, data, "", errors);
        else if (data != null && def.getName() != null) checkValue(def, ValuesEmulator.get(data, def.getName()), "/" + def.getName(), errors);
        IData out = IDataFactory.create();
        ValuesEmulator.put(out, "isValid", String.valueOf(errors.isEmpty()));
        ValuesEmulator.put(out, "errors", errors.toArray(new Values[0]));
        return out;
    }

    private boolean full(List<Values> errors) { return maxErrors >= 0 && errors.size() >= maxErrors; }

    private void checkRecord(NSRecord rec, IData d, String path, List<Values> errors) {
        if (d == null) return;
        for (NSField f : rec.getFields()) {
            if (full(errors)) return;
            String p = path + "/" + f.getName();
            IDataCursor c = d.getCursor();
            boolean present = c.first(f.getName());
            Object v = present ? c.getValue() : null;
            c.destroy();
            // an absent field is missing; a field present with null is a null value (allowed where the field is nillable)
            if (!present) {
                if (!f.isOptional()) error(errors, p, "VV-001", "Missing Object");
                continue;
            }
            checkValue(f, v, p, errors);
        }
    }

    private void checkValue(NSField f, Object v, String p, List<Values> errors) {
        if (v == null) { if (!f.isNillable()) error(errors, p, "VV-004", "Null value not allowed"); return; }
        boolean rec = f.getType() == NSField.FIELD_RECORD || f.getType() == NSField.FIELD_RECORDREF;
        int dims = f.getDimensions();
        if (dims > 0) {
            if (!(v instanceof Object[])) { error(errors, p, "VV-002", "Wrong Type: expected a list"); return; }
            for (Object e : (Object[]) v) {
                if (dims == 1) checkScalar(f, rec, e, p, errors);
                else if (e instanceof Object[]) for (Object ee : (Object[]) e) checkScalar(f, rec, ee, p, errors);
            }
        } else checkScalar(f, rec, v, p, errors);
    }

    private void checkScalar(NSField f, boolean rec, Object v, String p, List<Values> errors) {
        if (v == null) return;
        if (rec) {
            if (!(v instanceof IData)) error(errors, p, "VV-002", "Wrong Type: expected a document");
            else if (f instanceof NSRecord) checkRecord((NSRecord) f, (IData) v, p, errors);
        } else if (f.getType() == NSField.FIELD_STRING) {
            if (!(v instanceof String)) { error(errors, p, "VV-002", "Wrong Type: expected a String"); return; }
            String[] opts = f.getStringOptions();
            if (!ignoreContent && opts != null && opts.length > 0 && !java.util.Arrays.asList(opts).contains(v))
                error(errors, p, "VV-003", "Value not among the allowed values");
        }
    }

    private void error(List<Values> errors, String path, String code, String msg) {
        if (full(errors)) return;
        Values e = new Values();
        e.put("pathName", path);
        e.put("errorCode", code);
        e.put("errorMessage", msg);
        errors.add(e);
    }
}
