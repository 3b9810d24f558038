package com.zallador.pg.pgmen.processors;

import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.pgmen.axis2.ServiceInvokeEvent;
import com.zallador.pg.pgmen.cache.CacheManager;
import com.zallador.pg.pgmen.policy.IntervalManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Cache of SIE lists keyed by service name. Lists are drained into the metric
 * accumulators when they exceed the flush threshold or when exec() runs.
 * 
 * This class implements the Singleton design pattern.
 */
public class AccumulatorManager extends DCProcessor {

	/** Dictionary: KEY=ServiceName, VALUE=List of SIE */
	protected Map<String, List<ServiceInvokeEvent>> _eventMap = null;

	/** Helper to handle resource bundle based logging */
	protected static PGLoggingResources LOG_RES = new PGLoggingResources(
			AccumulatorManager.class,
			PGLoggingResources.LoggingFacility.MEN_PROCESSORS);
	/** Easier access to the bundle */
	protected final String BUNDLE_NAME = LOG_RES.bundleName();
	/** Easier access to the classLoader */
	protected final ClassLoader CLASS_LOADER = LOG_RES.loader();

	private static AccumulatorManager _me = null;

	private AccumulatorManager() {
		_eventMap = new HashMap<String, List<ServiceInvokeEvent>>();
	}

	/**
	 * Synchronized so that concurrent first calls create only one instance.
	 */
	public static synchronized AccumulatorManager inst() {
		if (_me == null)
			_me = new AccumulatorManager();
		return _me;
	}

	private void shutdown() {
		_eventMap.clear();
		_me = null;
	}

	// accepts a new ServiceInvokeEvent
	public void add(ServiceInvokeEvent sie) throws Exception {
		int sieListSize = 0;
		List<ServiceInvokeEvent> sieListToDrain = null;
		String macCacheKey = sie.getServiceName();
		// An event with no service name cannot be keyed, so it is logged and dropped.
		if (macCacheKey == null) {
			LOG_RES.logger().warn("0206.0027", new Object[0]);
			return;
		}
		synchronized (this) {
			List<ServiceInvokeEvent> sieList = _eventMap.get(macCacheKey);
			if (sieList == null) {
				sieList = new ArrayList<ServiceInvokeEvent>();
				_eventMap.put(macCacheKey, sieList);
			}
			sieList.add(sie);
			sieListSize = sieList.size();
			// The test is strictly greater: with a threshold of 100 the list drains on its 101st
			// event. The list is removed under the lock but drained outside it, so other threads
			// can start a fresh list for the same service meanwhile.
			if (sieListSize > IntervalManager.inst().getSieFlushThreshold()) {
				sieListToDrain = _eventMap.remove(macCacheKey);
			}
		}
		if (sieListToDrain != null) {
			drain(macCacheKey, sieListToDrain);
		}
	}

	// wrapper: can be overridden
	protected void drain(String macCacheKey, List<ServiceInvokeEvent> sieList)
			throws Exception {
		addEventsToAccumulators(macCacheKey, sieList);
	}

	private void addEventsToAccumulators(String macCacheKey,
			List<ServiceInvokeEvent> sieList) throws Exception {
		if (macCacheKey == null)
			return;
		if (sieList == null)
			return;
		if (sieList.size() == 0)
			return;
		CacheManager.inst().getMetricAccumulatorCache()
				.addEventsToAccumulators(macCacheKey, sieList);
	}

	@Override
	protected void exec() throws Exception {
		List<ServiceInvokeEvent> sieList = null;
		String[] virtualServices = null;
		// Keys are copied under the lock. Each list is then removed on its own and drained outside
		// the lock, so add() is not blocked while draining.
		synchronized (this) {
			int sz = _eventMap.keySet() == null ? 0 : _eventMap.keySet().size();
			virtualServices = new String[sz];
			_eventMap.keySet().toArray(virtualServices);
		}
		if (virtualServices != null) {
			for (String macCacheKey : virtualServices) {
				synchronized (this) {
					// add() may have drained this key since the copy. drain then gets null, which
					// addEventsToAccumulators ignores.
					sieList = _eventMap.remove(macCacheKey);
				}
				drain(macCacheKey, sieList);
			}
		}
	}
}
