/* Stand-in for the host integration server's API: a flow step that invokes a service. */
package com.wm.lang.flow;

import com.wm.lang.ns.NSName;
import com.wm.util.Values;

public class FlowInvoke extends FlowElement {
    private NSName service;

    public FlowInvoke(Values values) {
        super("INVOKE", values);
        if (values != null && values.getString("service") != null) service = NSName.create(values.getString("service"));
    }

    public NSName getService() { return service; }
    public void setService(NSName service) { this.service = service; }
}
