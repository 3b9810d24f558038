/* Stand-in for the host integration server's API: a connection event that says whether the error is fatal to the connection. */
package com.wm.app.b2b.server.jca;

import javax.resource.spi.ConnectionEvent;
import javax.resource.spi.ManagedConnection;

public class WmConnectionEvent extends ConnectionEvent {
    private static final long serialVersionUID = 1L;
    private final boolean fatal;

    public WmConnectionEvent(ManagedConnection source, int eid, Exception exception, boolean fatal) {
        super(source, eid, exception);
        this.fatal = fatal;
    }

    public boolean isFatal() { return fatal; }
}
