/* Stand-in for the host integration server's API: helpers that build record fields. */
package com.wm.lang.ns;

public class NSRecordUtil {
    /** A record reference to refName for FIELD_RECORDREF with a name, a record for FIELD_RECORD, else a plain field. */
    public static NSField createField(String name, int type, int dims, Namespace ns, String refName) {
        if (type == NSField.FIELD_RECORDREF && refName != null) return new NSRecordRef(ns, name, NSName.create(refName), dims);
        if (type == NSField.FIELD_RECORD || type == NSField.FIELD_RECORDREF) return new NSRecord(ns, name, dims);
        return new NSField(ns, name, type, dims);
    }
}
