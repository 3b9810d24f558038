/*
 * Owns a ThreadPoolExecutor built lazily over a work queue the caller supplies, with named daemon
 * threads. Size and name setters take effect only at the next init, because init does nothing
 * while an executor exists. getPool creates the executor on demand, and destroy shuts it down so a
 * later call can create another.
 */
package com.zallador.pg.pgmen.readers;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A named pool of daemon threads that runs the processors put on its work queue.
 */
public class DCPool {
    /**
     * The caller's queue becomes the executor's work queue; with a bounded queue, threads above
     * the core count start only when the queue refuses a task.
     */
    protected final BlockingQueue<Runnable> _queue;
    protected String _poolName = "DCPool";
    protected int _corePoolSize = 2;
    protected int _maxPoolSize = 2;
    protected ThreadPoolExecutor _pool = null;

    public DCPool(BlockingQueue<Runnable> inQueue) {
        _queue = inQueue;
    }

    public void setPoolName(String inName) { _poolName = inName; }
    public String getPoolName() { return _poolName; }
    public void setCorePoolSize(int inSize) { _corePoolSize = inSize; }
    public void setMaxPoolSize(int inSize) { _maxPoolSize = inSize; }

    public synchronized void init() {
        if (_pool != null)
            return;
        AtomicInteger count = new AtomicInteger();
        // ThreadPoolExecutor throws if the maximum is below the core size, so the maximum is
        // raised to the core size. Threads above the core size exit after 60 idle seconds. Threads
        // are numbered per executor, for example DCPool-1 and DCPool-2.
        _pool = new ThreadPoolExecutor(_corePoolSize, Math.max(_corePoolSize, _maxPoolSize), 60, TimeUnit.SECONDS, _queue, r -> {
            Thread t = new Thread(r, _poolName + "-" + count.incrementAndGet());
            t.setDaemon(true);
            return t;
        });
    }

    public synchronized ExecutorService getPool() {
        if (_pool == null)
            init();
        return _pool;
    }

    public synchronized void destroy() {
        if (_pool != null) {
            _pool.shutdown();
            _pool = null;
        }
    }
}
