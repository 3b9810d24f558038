/* Stand-in for the host integration server's API: finds a field in a record by a path of field names. */
package com.wm.lang.ns;

public class NSRecordWmPathProcessor {
    /** Follows the path ("a/b/c", items may carry ";type;dim") through nested records; null when a step is missing. */
    public static NSField get(NSRecord record, String path) {
        WmPathItem[] items = WmPathInfo.parsePath(path);
        if (record == null || items == null || items.length == 0) return null;
        NSField cur = record;
        for (WmPathItem it : items) {
            if (!(cur instanceof NSRecord)) return null;
            NSField next = null;
            for (NSField f : ((NSRecord) cur).getFields())
                if (it.getName().equals(f.getName()) && typeCheck(f, it) && dimCheck(f, it)) { next = f; break; }
            if (next == null) return null;
            cur = next;
        }
        return cur;
    }

    public static NSField getByPathName(NSRecord record, String path) { return get(record, path); }

    /** True when the item names no type or the field's type matches (a reference counts as a record). */
    public static boolean typeCheck(NSField f, WmPathItem item) {
        int t = item.getType();
        if (t == WmPathItem.UNSPECIFIED) return true;
        int ft = f.getType();
        return t == ft || (t == NSField.FIELD_RECORD || t == NSField.FIELD_RECORDREF) && (ft == NSField.FIELD_RECORD || ft == NSField.FIELD_RECORDREF);
    }

    public static boolean dimCheck(NSField f, WmPathItem item) {
        return item.getDim() == WmPathItem.UNSPECIFIED || item.getDim() == f.getDimensions();
    }
}
