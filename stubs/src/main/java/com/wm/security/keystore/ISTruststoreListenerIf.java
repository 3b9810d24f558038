/* Stand-in for the host integration server's API: told when a truststore is reloaded. */
package com.wm.security.keystore;

import com.wm.util.ServerException;

public interface ISTruststoreListenerIf {
    void keyStoreRefreshed(String keyStoreAlias) throws ServerException;
    void trustStoreRefreshed(String trustStoreAlias) throws ServerException;
}
