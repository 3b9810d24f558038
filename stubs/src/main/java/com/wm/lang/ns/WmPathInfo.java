/* Stand-in for the host integration server's API: splits a path "/a;2;0/b;1;0" into its items. */
package com.wm.lang.ns;

import java.util.ArrayList;
import java.util.List;

public class WmPathInfo {
    public static WmPathItem[] parsePath(String path) {
        if (path == null) return null;
        List<WmPathItem> out = new ArrayList<>();
        for (String seg : path.split("/")) if (!seg.isEmpty()) out.add(WmPathItem.parse(seg));
        return out.toArray(new WmPathItem[0]);
    }
}
