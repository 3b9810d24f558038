/* Stand-in for the host integration server's API: a map entry that sets a pipeline field to a fixed value. */
package com.wm.lang.flow;

import com.wm.util.Values;

public class FlowMapSet extends FlowElement {
    private final String field;
    private final Object input;

    public FlowMapSet(Values values) {
        super("MAPSET", values);
        field = values == null ? null : values.getString("field");
        input = values == null ? null : values.get("input");
    }

    /** The field set, as its path ("/name;type;dim"). */
    public String getField() { return field; }
    public Object getInput() { return input; }
}
