/* Stand-in for the host integration server's API: a mapping path ("/a;2;0/b;1;0") or a variable name, with its items. */
package com.wm.lang.flow;

import com.wm.lang.ns.WmPathInfo;
import com.wm.lang.ns.WmPathItem;

public class MapWmPathInfo {
    private final String path;
    private final WmPathItem[] items;

    protected MapWmPathInfo(String path) {
        this.path = path;
        WmPathItem[] p = WmPathInfo.parsePath(path);
        this.items = p == null ? new WmPathItem[0] : p;
    }

    public static MapWmPathInfo create(String path) { return path == null ? null : new MapWmPathInfo(path); }

    public WmPathItem[] getPathItems() { return items; }

    /** The name of the data the path ends at. */
    public String getDataName() { return items.length == 0 ? path : items[items.length - 1].getName(); }

    public String getPath() { return path; }
    @Override public String toString() { return path; }
}
