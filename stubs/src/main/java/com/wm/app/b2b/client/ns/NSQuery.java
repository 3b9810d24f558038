/* Stand-in for the host integration server's API: a client-side namespace that reads nodes from the server. */
package com.wm.app.b2b.client.ns;

import com.wm.app.b2b.client.Context;
import com.wm.app.b2b.client.ServiceException;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.Namespace;

/**
 * Serves cached nodes, fetching missing ones through the context's query and caching them.
 */
public class NSQuery extends Namespace {
    private final Context context;

    public NSQuery(Context context) { this.context = context; }

    public NSNode serverGetNode(NSName name) {
        try {
            NSNode n = context.getQuery().getNode(name);
            if (n != null) super.putNode(n);
            return n;
        } catch (ServiceException e) {
            throw new NSRuntimeException(e);
        }
    }

    @Override public NSNode getNode(NSName name) {
        NSNode n = super.getNode(name);
        return n != null ? n : serverGetNode(name);
    }
}
