/* Stand-in for the host integration server's API: invoking a registered service by name with a pipeline. */
package com.wm.app.b2b.server;

import com.wm.app.b2b.server.invoke.ServiceCompletionImpl;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSService;
import com.wm.util.Values;
import java.util.Stack;

public class Service {

    public static IData doInvoke(String ifc, String name, IData input) throws Exception {
        return doInvoke(NSName.create(ifc, name), input);
    }

    /** The older form on Values: the output as Values. */
    public static Values doInvoke(String ifc, String name, Values input) throws Exception {
        return Values.use(doInvoke(NSName.create(ifc, name), (IData) input));
    }

    public static Values doInvoke(NSName name, Values input) throws Exception {
        return Values.use(doInvoke(name, (IData) input));
    }

    public static IData doInvoke(String ifc, String name, Session session, IData input) throws Exception {
        return doInvoke(NSName.create(ifc, name), session, input);
    }

    public static IData doInvoke(NSName name, Session session, IData input) throws Exception {
        InvokeState state = InvokeState.currentOrCreate();
        Session prev = state.getSession();
        if (session != null) state.setSession(session);
        try { return doInvoke(name, input); } finally { state.setSession(prev); }
    }

    /**
     * Finds the service in the namespace and runs it on the pipeline, with the service on top of this thread's call stack.
     * An unknown name, or a node that is not a service of this server, throws ServiceException. When the outermost
     * service of the thread ends, the thread's completion listeners are told.
     */
    public static IData doInvoke(NSName name, IData input) throws Exception {
        if (name == null) throw new ServiceException("No service name given");
        NSNode node = Namespace.current().getNode(name);
        if (!(node instanceof BaseService))
            throw new ServiceException(node == null ? "Service " + name.getFullName() + " not found" : name.getFullName() + " is not a service that can be invoked");
        BaseService svc = (BaseService) node;
        InvokeState state = InvokeState.currentOrCreate();
        IData pipeline = input != null ? input : IDataFactory.create();
        boolean outermost = state.getCallDepth() == 0;
        IData prevPipeline = state.getPipeline();
        state.pushService(svc);
        state.setPipeline(pipeline);
        IData out = null;
        Exception failure = null;
        try {
            out = svc.baseInvoke(Values.use(pipeline));
            return out;
        } catch (Exception e) {
            failure = e;
            throw e;
        } finally {
            state.popService();
            state.setPipeline(prevPipeline);
            if (outermost) {
                IData error = null;
                if (failure != null) {
                    error = IDataFactory.create();
                    error.getCursor().insertAfter("error", String.valueOf(failure.getMessage()));
                }
                ServiceCompletionImpl.getInstance().notifyCompletion(out != null ? out : pipeline, error);
            }
        }
    }

    /** Runs the service in a new server thread with a copy of the caller's user and the given session; returns the thread. */
    public static ServerThread doThreadInvoke(NSName name, Session session, IData input) {
        InvokeState parent = InvokeState.getCurrentState();
        ServerThread t = new ServerThread(() -> {
            try {
                doInvoke(name, session, input);
            } catch (Exception e) {
                ServerAPI.logError(e);
            }
        }, "service " + name);
        InvokeState child = parent != null ? parent.copyForThread() : InvokeState.fresh();
        t.setInvokeState(child);
        t.start();
        return t;
    }

    public static ServerThread doThreadInvoke(String ifc, String name, Session session, IData input) {
        return doThreadInvoke(NSName.create(ifc, name), session, input);
    }

    /** The service that called the one now running, or null. */
    public static NSService getCallingService() {
        InvokeState s = InvokeState.getCurrentState();
        if (s == null) return null;
        Stack<NSService> stack = s.getCallStack();
        return stack.size() < 2 ? null : stack.get(stack.size() - 2);
    }
}
