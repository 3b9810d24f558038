package com.zallador.pg.pgmen.events.uddi;

import com.centrasite.uddiv3.client.commons.api.RegistryService;

/**
 * Bean "uddiPublisher": the registry connection whose settings the administration pages change.
 * test opens a separate connection with the given settings and fails when it cannot.
 */
public class UddiPublisher extends UddiClientAdapter {
    public void onInit() {
        getRegistryService();
    }

    /** Forgets the password, so the next connection reads it from the store again. */
    public synchronized void clearInMemoryPassword() {
        _password = null;
    }

    public void test(String inProtocol, String inUser, String inHost, int inPort, String inPassword) throws Exception {
        if (inHost == null || inHost.isEmpty() || inPort <= 0 || inPort > 65535)
            throw new IllegalArgumentException("Invalid registry address " + inHost + ":" + inPort);
        RegistryService rs = connect(inProtocol, inUser, inHost, inPort, inPassword);
        if (rs == null || rs.getAuthToken() == null)
            throw new IllegalStateException("No connection to the registry at " + inProtocol + "://" + inHost + ":" + inPort);
    }
}
