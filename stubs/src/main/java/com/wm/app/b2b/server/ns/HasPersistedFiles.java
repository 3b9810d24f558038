/* Stand-in for the host integration server's API: a node that keeps files of its own beside its node definition. */
package com.wm.app.b2b.server.ns;

import java.util.List;

public interface HasPersistedFiles {
    @SuppressWarnings("rawtypes")
    List getPersistedFiles();
}
