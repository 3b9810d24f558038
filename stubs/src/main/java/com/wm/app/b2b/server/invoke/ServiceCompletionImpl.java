/* Stand-in for the host integration server's API: the listeners of this thread that hear when its top-level service ends. */
package com.wm.app.b2b.server.invoke;

import com.wm.app.b2b.server.ServerAPI;
import com.wm.data.IData;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class ServiceCompletionImpl {
    private static final ServiceCompletionImpl INSTANCE = new ServiceCompletionImpl();
    private final ThreadLocal<List<IServiceCompletionListener>> listeners = ThreadLocal.withInitial(ArrayList::new);

    public static ServiceCompletionImpl getInstance() { return INSTANCE; }

    public void addListener(IServiceCompletionListener l) { if (l != null && !listeners.get().contains(l)) listeners.get().add(l); }
    public void removeListener(IServiceCompletionListener l) { listeners.get().remove(l); }

    /** Tells this thread's listeners, by priority, that the top-level service ended; error is null on success. */
    public void notifyCompletion(IData pipeline, IData error) {
        List<IServiceCompletionListener> copy = new ArrayList<>(listeners.get());
        copy.sort(Comparator.comparingInt(IServiceCompletionListener::getPriorityID));
        for (IServiceCompletionListener l : copy) {
            try {
                if (error == null) l.serviceSucceeded(pipeline); else l.serviceFailed(pipeline, error);
            } catch (Exception e) {
                ServerAPI.logError(e);
            }
        }
    }
}
