/*
 * Reads a connection node straight from the running server's namespace by the given namespace
 * name.
 */
package com.zallador.cloudstreams.dynamicvariables.processors.connection;

import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;

public class ConnectionOnlineAsset extends ConnectionAsset {
    
    public ConnectionOnlineAsset(String packageName, String nsName){
        super(packageName, nsName);
        init();
    }

    private void init() {
        NSNode node = Namespace.current().getNode(NSName.create(getNsName()));
        IData connectionData = node.getAsData();
        setConnectionData(connectionData);
    }
}
