package com.zallador.pg.pgmen.policy;

import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.pgmen.cache.CacheManager;
import com.zallador.pg.pgmen.cache.IntervalNotificationCache;
import com.zallador.pg.pgmen.config.PgMenConfiguration;
import com.zallador.pg.pgmen.processors.AccumulatorManager;
import com.zallador.pg.util.ConfigUtil;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Drives the collection intervals. Every tick (the configured tick interval, in seconds) it counts
 * the interval up, applies the buffered invocations to their accumulators and, on the controlling
 * cluster node, moves every policy action whose frequency is due to its next interval; the
 * interval notification cache then evaluates the interval that ended.
 */
public class IntervalManager {
    protected static final PGLoggingResources LOG_RES =
        new PGLoggingResources(IntervalManager.class, PGLoggingResources.LoggingFacility.MEN_INTERVAL_MGR);
    private static IntervalManager _me = null;

    protected final AtomicInteger _currentInterval = new AtomicInteger(0);
    protected ScheduledExecutorService _timer = null;

    public static synchronized IntervalManager inst() {
        if (_me == null) {
            _me = new IntervalManager();
            _me.start();
        }
        return _me;
    }

    public static synchronized void shutdown() {
        if (_me != null && _me._timer != null)
            _me._timer.shutdownNow();
        _me = null;
    }

    protected void start() {
        int secs = Math.max(1, PgMenConfiguration.inst().getTickInterval());
        _timer = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "PgMenIntervalManager");
            t.setDaemon(true);
            return t;
        });
        _timer.scheduleAtFixedRate(this::tick, secs, secs, TimeUnit.SECONDS);
    }

    /** One tick: next interval, drain the collected invocations, bump the due policy actions. */
    public void tick() {
        int interval = _currentInterval.incrementAndGet();
        try {
            AccumulatorManager.inst().run();
            if (!CacheManager.inst().isControllingNodeInCluster())
                return;
            IntervalNotificationCache cache = CacheManager.inst().getIntervalNotificationCache();
            for (PolicyAction action : cache.getPolicyActions()) {
                if (action != null && interval % Math.max(1, action.getTickIntervalFrequency()) == 0)
                    cache.bumpPolicyAction(action);
            }
        } catch (Throwable t) {
            LOG_RES.logger().error("0204.0001", new Object[]{t.getMessage()}, t);
        }
    }

    public int getCurrentInterval() { return _currentInterval.get(); }

    public int getSieFlushThreshold() { return PgMenConfiguration.inst().getSieFlushThreshold(); }

    /** The sizes of the collection work queue and of the registered policy actions. */
    public Map<String, Integer> getQueueSizes() {
        Map<String, Integer> sizes = new HashMap<String, Integer>();
        Object queue = ConfigUtil.getInstance().containsBean("CollectionWorkQueue")
            ? ConfigUtil.getInstance().getBean("CollectionWorkQueue") : null;
        if (queue instanceof Collection)
            sizes.put("CollectionWorkQueue", ((Collection<?>) queue).size());
        try {
            sizes.put("PolicyActions", CacheManager.inst().getIntervalNotificationCache().getPolicyActions().size());
        } catch (Throwable t) {
            sizes.put("PolicyActions", 0);
        }
        return sizes;
    }
}
