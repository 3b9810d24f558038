/* Stand-in for the host integration server's API: a client session; this stand-in runs the services in-process. */
package com.wm.app.b2b.client;

import com.wm.data.IData;
import com.wm.lang.ns.NSName;

public class Context {
    private final Query query = new Query(this);

    public Context() { }

    public Query getQuery() { return query; }

    /** Invokes the service by name in this process (through the server's Service.doInvoke). */
    public IData invoke(NSName service, IData input) throws ServiceException {
        try {
            return com.wm.app.b2b.server.Service.doInvoke(service, input);
        } catch (Exception e) {
            throw new ServiceException(e);
        }
    }

    public IData invoke(String ifc, String svc, IData input) throws ServiceException {
        return invoke(svc == null ? NSName.create(ifc) : NSName.create(ifc, svc), input);
    }
}
