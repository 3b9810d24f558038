/* Stand-in for the host integration server's API: a pool of JCA managed connections for one connection factory. */
package com.wm.app.b2b.server.jca;

import com.wm.app.b2b.server.ServerAPI;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;
import javax.resource.ResourceException;
import javax.resource.spi.ConnectionEvent;
import javax.resource.spi.ConnectionEventListener;
import javax.resource.spi.ConnectionManager;
import javax.resource.spi.ConnectionRequestInfo;
import javax.resource.spi.ManagedConnection;
import javax.resource.spi.ManagedConnectionFactory;

public class WmConnectionManager implements ConnectionManager {
    private static final long serialVersionUID = 1L;
    /** States: 0 pending, 1 enabled, 2 shutting down, 3 disabled, 4 enabled with an error. */
    public static final int PENDING = 0, ENABLED = 1, SHUTTING_DOWN = 2, DISABLED = 3, ENABLED_WITH_ERROR = 4;

    private final Set<ManagedConnection> free = new LinkedHashSet<>();
    private final Set<ManagedConnection> busy = new HashSet<>();
    private final Set<ManagedConnection> discardOnClose = new HashSet<>();
    private ConnectionManagerProperties props = new ConnectionManagerProperties(null);
    private int state = PENDING;
    private long hits, misses, lastErrorTime;

    private final ConnectionEventListener listener = new ConnectionEventListener() {
        public void connectionClosed(ConnectionEvent e) { release((ManagedConnection) e.getSource(), false); }
        public void connectionErrorOccurred(ConnectionEvent e) { release((ManagedConnection) e.getSource(), true); }
        public void localTransactionStarted(ConnectionEvent e) { }
        public void localTransactionCommitted(ConnectionEvent e) { }
        public void localTransactionRolledback(ConnectionEvent e) { }
    };

    /** A new, empty pool. */
    public static WmConnectionManager getInstance(boolean unused) { return new WmConnectionManager(); }

    public synchronized void setConfiguration(ConnectionManagerProperties props, ManagedConnectionFactory mcf, Object unused1, Object unused2) {
        this.props = props != null ? props : new ConnectionManagerProperties(null);
        state = ENABLED;
    }

    /** A free matching connection of the pool, or a new one; waits up to blockingTimeout when the pool is full. */
    @Override
    public Object allocateConnection(ManagedConnectionFactory mcf, ConnectionRequestInfo cri) throws ResourceException {
        ManagedConnection mc;
        synchronized (this) {
            if (state == SHUTTING_DOWN || state == DISABLED) throw new ResourceException("The connection pool is shut down");
            long deadline = System.currentTimeMillis() + props.getBlockingTimeout();
            mc = null;
            while (props.isPoolable() && !free.isEmpty() || busy.size() >= props.getMaximumPoolSize()) {
                if (!free.isEmpty()) {
                    mc = mcf.matchManagedConnections(new HashSet<>(free), null, cri);
                    if (mc != null) { free.remove(mc); hits++; break; }
                    if (busy.size() + free.size() >= props.getMaximumPoolSize()) destroy(free.iterator().next(), true);
                    break;
                }
                long wait = deadline - System.currentTimeMillis();
                if (wait <= 0) throw new ResourceException("No connection free in the pool within " + props.getBlockingTimeout() + " ms");
                try { wait(wait); } catch (InterruptedException e) { Thread.currentThread().interrupt(); throw new ResourceException("Interrupted waiting for a connection"); }
            }
            if (mc == null) misses++;
        }
        if (mc == null) {
            try {
                mc = mcf.createManagedConnection(null, cri);
            } catch (ResourceException | RuntimeException e) {
                synchronized (this) { state = ENABLED_WITH_ERROR; lastErrorTime = System.currentTimeMillis(); }
                throw e;
            }
        }
        synchronized (this) { busy.add(mc); if (state == ENABLED_WITH_ERROR) state = ENABLED; }
        mc.addConnectionEventListener(listener);
        return mc.getConnection(null, cri);
    }

    private void release(ManagedConnection mc, boolean error) {
        boolean keep;
        synchronized (this) {
            if (!busy.remove(mc)) return;
            keep = !error && props.isPoolable() && (state == ENABLED || state == ENABLED_WITH_ERROR) && !discardOnClose.remove(mc);
            if (error) { state = ENABLED_WITH_ERROR; lastErrorTime = System.currentTimeMillis(); }
            notifyAll();
        }
        try {
            if (keep) { mc.cleanup(); synchronized (this) { free.add(mc); notifyAll(); } }
            else mc.destroy();
        } catch (ResourceException e) {
            ServerAPI.logError(e);
        }
    }

    private void destroy(ManagedConnection mc, boolean fromFree) {
        if (fromFree) free.remove(mc);
        try { mc.destroy(); } catch (ResourceException e) { ServerAPI.logError(e); }
    }

    /** Drops the free connections; those in use are dropped when they are closed. */
    public synchronized void reset(ManagedConnectionFactory mcf) {
        for (ManagedConnection mc : new HashSet<>(free)) destroy(mc, true);
        discardOnClose.addAll(busy);
    }

    public synchronized void shutdown(boolean unused) {
        state = SHUTTING_DOWN;
        reset(null);
        state = DISABLED;
        notifyAll();
    }

    public synchronized int getState() { return state; }
    public synchronized int getTotalConnections() { return free.size() + busy.size(); }
    public synchronized int getBusyConnections() { return busy.size(); }
    public synchronized int getFreeConnections() { return free.size(); }
    public synchronized long getHits() { return hits; }
    public synchronized long getMisses() { return misses; }
    public synchronized long getLastErrorTime() { return lastErrorTime; }
}
