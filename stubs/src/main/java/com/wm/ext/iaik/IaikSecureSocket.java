/* Stand-in for the host integration server's API: the base of TLS socket factories on the iaik API (JSSE does the TLS work). */
package com.wm.ext.iaik;

import com.wm.util.Values;
import iaik.security.ssl.SSLClientContext;

public class IaikSecureSocket {
    protected static SSLClientContext gClientContext = new SSLClientContext();
    protected static boolean gAutoHandshake = true;
    protected final Values props;

    public IaikSecureSocket(Values props) {
        this.props = props == null ? new Values() : props;
        if (this.props.get("autoHandshake") != null) gAutoHandshake = this.props.getBoolean("autoHandshake");
    }
}
