/* Stand-in for the host integration server's API: a map step (its copy, set and delete entries). */
package com.wm.lang.flow;

import com.wm.util.Values;
import java.util.ArrayList;
import java.util.List;

public class FlowMap extends FlowElement {
    public FlowMap(Values values) { super("MAP", values); }

    /** The copy entries, or null when there are none. */
    public FlowMapCopy[] getCopyMaps() {
        List<FlowMapCopy> out = new ArrayList<>();
        for (FlowElement e : nodes) if (e instanceof FlowMapCopy) out.add((FlowMapCopy) e);
        return out.isEmpty() ? null : out.toArray(new FlowMapCopy[0]);
    }
}
