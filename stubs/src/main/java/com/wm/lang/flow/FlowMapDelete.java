/* Stand-in for the host integration server's API: a map entry that drops a pipeline field. */
package com.wm.lang.flow;

import com.wm.util.Values;

public class FlowMapDelete extends FlowElement {
    private String field;

    public FlowMapDelete(Values values) {
        super("MAPDELETE", values);
        if (values != null) field = values.getString("field");
    }

    public String getField() { return field; }
    public void setField(String field) { this.field = field; }
}
