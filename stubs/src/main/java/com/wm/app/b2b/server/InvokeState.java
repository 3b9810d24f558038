/* Stand-in for the host integration server's API: the per-thread state of service invocation (user, session, call stack, pipeline). */
package com.wm.app.b2b.server;

import com.wm.data.IData;
import com.wm.lang.ns.NSService;
import java.util.Locale;
import java.util.Map;
import java.util.Stack;
import java.util.concurrent.ConcurrentHashMap;

public class InvokeState {
    private static final ThreadLocal<InvokeState> CURRENT = new ThreadLocal<>();

    private User user;
    private Session session;
    private final Stack<NSService> callStack = new Stack<>();
    private IData pipeline;
    private boolean checkAccess = true;
    private String tenantID;
    private String stageID;
    private Object protocolInfo;
    private final Map<String, Object> privateData = new ConcurrentHashMap<>();

    /** A new state; it becomes the thread's current state when the thread has none. */
    public InvokeState() {
        if (current() == null) CURRENT.set(this);
    }

    /** A new state made the thread's current state. */
    public static InvokeState create() {
        InvokeState s = new InvokeState();
        setCurrentState(s);
        return s;
    }

    static InvokeState current() {
        Thread t = Thread.currentThread();
        if (t instanceof ServerThread && ((ServerThread) t).getInvokeState() != null) return ((ServerThread) t).getInvokeState();
        return CURRENT.get();
    }

    static InvokeState currentOrCreate() {
        InvokeState s = current();
        return s != null ? s : create();
    }

    public static InvokeState getCurrentState() { return current(); }
    public static void setCurrentState(InvokeState state) {
        Thread t = Thread.currentThread();
        if (t instanceof ServerThread) ((ServerThread) t).setInvokeState(state);
        CURRENT.set(state);
    }

    public static User getCurrentUser() { InvokeState s = current(); return s == null ? null : s.user; }
    public static void setCurrentUser(User user) { currentOrCreate().user = user; }
    public static Session getCurrentSession() { InvokeState s = current(); return s == null ? null : s.session; }
    public static void setCurrentSession(Session session) { currentOrCreate().session = session; }

    /** The service running on this thread (the top of the call stack), or null. */
    public static NSService getCurrentService() {
        InvokeState s = current();
        synchronized (s == null ? InvokeState.class : s.callStack) {
            return s == null || s.callStack.isEmpty() ? null : s.callStack.peek();
        }
    }

    public static Locale getCurrentLocale() {
        Session s = getCurrentSession();
        return s != null && s.getLocale() != null ? s.getLocale() : Locale.getDefault();
    }

    /** A copy of the call stack: the running services, the current one on top. */
    @SuppressWarnings("unchecked")
    public Stack<NSService> getCallStack() { synchronized (callStack) { return (Stack<NSService>) callStack.clone(); } }

    /** The full names of the running services, one a line, the current one last. */
    public String getCallStackAsString() {
        StringBuilder sb = new StringBuilder();
        synchronized (callStack) {
            for (NSService svc : callStack) sb.append(svc.getNSName().getFullName()).append('\n');
        }
        return sb.toString();
    }

    void pushService(NSService svc) { synchronized (callStack) { callStack.push(svc); } }
    void popService() { synchronized (callStack) { if (!callStack.isEmpty()) callStack.pop(); } }
    int getCallDepth() { synchronized (callStack) { return callStack.size(); } }

    public User getUser() { return user; }
    public void setUser(User user) { this.user = user; }
    public Session getSession() { return session; }
    public void setSession(Session session) { this.session = session; }
    public IData getPipeline() { return pipeline; }
    public void setPipeline(IData pipeline) { this.pipeline = pipeline; }
    public boolean needAccessCheck() { return checkAccess; }
    public void setCheckAccess(boolean checkAccess) { this.checkAccess = checkAccess; }
    public String getTenantID() { return tenantID; }
    public void setTenantID(String tenantID) { this.tenantID = tenantID; }
    public String getStageID() { return stageID; }
    public void setStageID(String stageID) { this.stageID = stageID; }
    public Object getProtocolInfoIf() { return protocolInfo; }
    public void setProtocolInfoIf(Object info) { this.protocolInfo = info; }
    public Object getPrivateData(String key) { return key == null ? null : privateData.get(key); }
    public void setPrivateData(String key, Object value) {
        if (key == null) return;
        if (value == null) privateData.remove(key); else privateData.put(key, value);
    }

    /** A copy for a new thread: same user, session, tenant and access check, an empty call stack. */
    InvokeState copyForThread() {
        InvokeState s = new InvokeState(false);
        s.user = user; s.session = session; s.checkAccess = checkAccess; s.tenantID = tenantID; s.stageID = stageID;
        return s;
    }

    private InvokeState(boolean unused) { }
    static InvokeState fresh() { return new InvokeState(false); }
}
