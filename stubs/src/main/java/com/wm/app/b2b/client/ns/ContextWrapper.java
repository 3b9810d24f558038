/* Stand-in for the host integration server's API: invokes services through a client Context, failing with NSRuntimeException. */
package com.wm.app.b2b.client.ns;

import com.wm.app.b2b.client.Context;
import com.wm.app.b2b.client.ServiceException;
import com.wm.data.IData;
import com.wm.lang.ns.NSName;
import com.wm.util.Values;

public class ContextWrapper {
    private final Context context;

    public ContextWrapper(Context context) { this.context = context; }

    public Context getContext() { return context; }

    public Values invoke(NSName service, IData input) {
        try {
            return Values.use(context.invoke(service, input));
        } catch (ServiceException e) {
            throw new NSRuntimeException(e);
        }
    }

    /** ifc and svc name the service; with svc null, ifc is the full name. */
    public Values invoke(String ifc, String svc, IData input) {
        return invoke(svc == null ? NSName.create(ifc) : NSName.create(ifc, svc), input);
    }
}
