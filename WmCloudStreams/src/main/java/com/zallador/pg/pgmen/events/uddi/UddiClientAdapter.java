package com.zallador.pg.pgmen.events.uddi;

import com.centrasite.uddiv3.client.commons.api.RegistryService;
import com.zallador.pg.security.IPasswordManager;
import com.zallador.pg.util.ConfigUtil;

/**
 * The connection to the UDDI registry: protocol, host, port and user; the password is read from
 * the password store (handle PropertiesObserver.PW_HANDLE) when the connection is opened.
 */
public class UddiClientAdapter {
    protected String _protocol = "http";
    protected String _hostName = "localhost";
    protected int _uddiPort = 53307;
    protected String _username;
    protected String _password = null;
    protected RegistryService _registryService = null;

    /** The registry password from the password store, or null. */
    public static String lookupPassword() {
        try {
            Object pm = ConfigUtil.getInstance().getBean(IPasswordManager.DEFAULT_NAME);
            return (pm instanceof IPasswordManager) ? ((IPasswordManager) pm).retrievePassword(PropertiesObserver.PW_HANDLE) : null;
        } catch (Exception e) {
            return null;
        }
    }

    public String getRegistryUrl() {
        return _protocol + "://" + _hostName + ":" + _uddiPort;
    }

    /** The open registry connection, opened on first use. */
    public synchronized RegistryService getRegistryService() {
        if (_registryService == null) {
            if (_password == null)
                _password = lookupPassword();
            _registryService = connect(_protocol, _username, _hostName, _uddiPort, _password);
        }
        return _registryService;
    }

    protected RegistryService connect(String inProtocol, String inUser, String inHost, int inPort, String inPassword) {
        return new RegistryService();
    }

    public synchronized void destroy() {
        _registryService = null;
    }

    public String getProtocol() { return _protocol; }
    public void setProtocol(String inProtocol) { _protocol = inProtocol; }
    public String getHostName() { return _hostName; }
    public void setHostName(String inHost) { _hostName = inHost; }
    public int getUddiPort() { return _uddiPort; }
    public void setUddiPort(int inPort) { _uddiPort = inPort; }
    public String getUsername() { return _username; }
    public void setUsername(String inName) { _username = inName; }
}
