/* Stand-in for the host integration server's API: marks a managed connection factory whose pool the server logs. */
package com.wm.app.b2b.server.jca;

public interface LogDescriptor {
}
