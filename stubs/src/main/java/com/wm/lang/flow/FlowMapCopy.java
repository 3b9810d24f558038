/* Stand-in for the host integration server's API: a map entry that copies one pipeline path to another. */
package com.wm.lang.flow;

import com.wm.util.Values;

public class FlowMapCopy extends FlowElement {
    private String mapFrom;
    private String mapTo;

    public FlowMapCopy(Values values) {
        super("MAPCOPY", values);
        if (values != null) { mapFrom = values.getString("from"); mapTo = values.getString("to"); }
    }

    public String getMapFrom() { return mapFrom; }
    public void setMapFrom(String from) { this.mapFrom = from; }
    public String getMapTo() { return mapTo; }
    public void setMapTo(String to) { this.mapTo = to; }
}
