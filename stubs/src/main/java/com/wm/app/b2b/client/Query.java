/* Stand-in for the host integration server's API: reads namespace nodes for a client session. */
package com.wm.app.b2b.client;

import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;

public class Query {
    private final Context context;

    public Query(Context context) { this.context = context; }

    public Context getContext() { return context; }

    public NSNode getNode(NSName name) throws ServiceException {
        if (name == null) throw new ServiceException("no node name given");
        return com.wm.app.b2b.server.ns.Namespace.current().getNode(name);
    }
}
