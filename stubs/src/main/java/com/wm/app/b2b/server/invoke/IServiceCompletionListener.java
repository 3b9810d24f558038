/* Stand-in for the host integration server's API: told when the top-level service of a thread ends. */
package com.wm.app.b2b.server.invoke;

import com.wm.data.IData;
import com.wm.util.ServerException;

public interface IServiceCompletionListener {
    int getPriorityID();
    void serviceSucceeded(IData pipeline) throws ServerException;
    void serviceFailed(IData pipeline, IData error) throws ServerException;
}
