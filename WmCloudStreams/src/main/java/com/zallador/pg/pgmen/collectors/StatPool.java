package com.zallador.pg.pgmen.collectors;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

/**
 * A pool of reusable Stat objects, filled with an initial number and holding at most capacity.
 * One pool is registered for the process.
 */
public class StatPool {
    private static volatile StatPool _registered = null;
    protected final BlockingQueue<Stat> _pool;

    public StatPool(int inCapacity, int inInitial) {
        int cap = Math.max(1, inCapacity);
        _pool = new ArrayBlockingQueue<Stat>(cap);
        for (int i = 0; i < Math.min(cap, inInitial); i++)
            _pool.offer(new Stat());
    }

    public static void registerPool(StatPool inPool) { _registered = inPool; }

    public static StatPool getRegisteredPool() {
        if (_registered == null)
            _registered = new StatPool(1000, 0);
        return _registered;
    }

    public Stat getFromPool() {
        Stat s = _pool.poll();
        return s == null ? new Stat() : s;
    }

    public void returnToPool(Stat inStat) {
        if (inStat != null) {
            inStat.reset();
            _pool.offer(inStat);
        }
    }
}
