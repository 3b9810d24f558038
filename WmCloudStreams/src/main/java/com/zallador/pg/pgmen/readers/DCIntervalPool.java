/*
 * Wraps a lazily created ScheduledExecutorService that runs tasks at a fixed rate. schedule
 * converts the frequency and initial delay of a Schedule into milliseconds using the schedule's
 * unit, and destroy shuts the executor down. All three methods are synchronized, so creating,
 * scheduling and destroying happen one at a time.
 */
package com.zallador.pg.pgmen.readers;

import com.zallador.pg.pgmen.Schedule;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Runs tasks repeatedly on their schedules.
 */
public class DCIntervalPool {
    protected int _poolSize = 1;
    protected String _poolName = "DCIntervalPool";
    protected ScheduledExecutorService _pool = null;

    public void setPoolSize(int inSize) { _poolSize = inSize; }
    public void setPoolName(String inName) { _poolName = inName; }

    /**
     * init is idempotent, and schedule calls it, so after destroy the next schedule builds a new
     * executor with the current size and name.
     */
    public synchronized void init() {
        if (_pool == null)
            _pool = Executors.newScheduledThreadPool(_poolSize, r -> {
                Thread t = new Thread(r, _poolName);
                t.setDaemon(true);
                return t;
            });
    }

    public synchronized void schedule(Runnable inTask, Schedule inSchedule) {
        init();
        // scheduleAtFixedRate rejects a period of zero or less, so the period is raised to at
        // least 1 ms; a frequency of 5 in seconds gives 5000.
        long period = Math.max(1, toMillis(inSchedule.getFrequency(), inSchedule));
        long delay = toMillis(inSchedule.getInitialDelay(), inSchedule);
        _pool.scheduleAtFixedRate(inTask, delay, period, TimeUnit.MILLISECONDS);
    }

    private static long toMillis(int inValue, Schedule inSchedule) {
        // Any unit other than Milliseconds or Minutes is treated as seconds.
        switch (inSchedule.getUnit()) {
            case Milliseconds: return inValue;
            // Multiplying by a long keeps large values from overflowing int, for example 40000
            // minutes gives 2400000000 ms.
            case Minutes: return inValue * 60000L;
            default: return inValue * 1000L;
        }
    }

    /**
     * After shutdown, periodic tasks stop repeating, and clearing the field lets a later init
     * start fresh.
     */
    public synchronized void destroy() {
        if (_pool != null) {
            _pool.shutdown();
            _pool = null;
        }
    }
}
