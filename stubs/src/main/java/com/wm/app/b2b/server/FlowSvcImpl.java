/* Stand-in for the host integration server's API: a flow service (its steps are kept, not run, by the stand-in). */
package com.wm.app.b2b.server;

import com.wm.lang.flow.FlowRoot;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSServiceType;
import com.wm.util.Values;

public class FlowSvcImpl extends BaseService {
    private FlowRoot flowRoot;

    public FlowSvcImpl(Package pkg, NSName name, FlowRoot root) {
        super(pkg, name, NSServiceType.create("flow", "default"));
        this.flowRoot = root;
    }

    public FlowRoot getFlowRoot() { return flowRoot; }
    public void setFlowRoot(FlowRoot root) { this.flowRoot = root; }

    @Override public Values baseInvoke(Values pipeline) throws Exception {
        throw new ServiceException("Flow service " + getNSName() + " cannot run in this server");
    }
}
