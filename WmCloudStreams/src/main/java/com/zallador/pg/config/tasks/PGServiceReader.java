package com.zallador.pg.config.tasks;

import com.zallador.pg.config.ProxyLoader;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.util.ConfigUtil;
import com.webmethods.sc.logging.log4j2.logger.WmJournalLogger;

import java.util.Timer;
import java.util.TimerTask;

/**
 * The Class PGServiceReader.
 * <p>
 * Periodically invoke a <code>Proxy</code> loader
 * </p>
 * 
 */
public class PGServiceReader {

	/** Logging resources. */
	protected static final PGLoggingResources LOG_RES = new PGLoggingResources(PGServiceReader.class,
			PGLoggingResources.LoggingFacility.CORE_RUNTIME);
	/** The logger. */
	protected static WmJournalLogger logger = LOG_RES.logger();

	/** The bean name. */
	public static final String BEAN_NAME = "serviceReader";

	/** The startup delay. */
	long startupDelay = 0;
	/** The interval. */
	long interval = 0;
	/** The timer that drives the reader. */
	Timer timer;

	/**
	 * Start the reader.
	 */
	public void start() {
		timer = new Timer();
		// An interval of 0 disables loading: the timer is created but nothing is scheduled. Delay
		// and interval are in milliseconds, and runs use fixed-delay scheduling.
		if (interval != 0) {
			logger.info("0050.0076", new Object[] { getClass().getName(), startupDelay, interval });
			timer.schedule(new ProxyLoaderTask(), startupDelay, interval);
		} else {
			logger.debug("0050.0085");
		}
	}

	/**
	 * Stop the reader.
	 */
	public void stop() {
		if (timer != null) {
			try {
				// The reference is cleared even if cancel throws, so calling stop again does
				// nothing.
				timer.cancel();
			} finally {
				timer = null;
			}
		}
	}

	/**
	 * Shutdown the reader.
	 */
	public void shutdown() {
		// new Timer() starts a non-daemon thread, so the reader must be stopped before the JVM can
		// exit.
		stop();
	}

	/**
	 * Sets the startup delay.
	 *
	 * @param startupDelay
	 *            the new startup delay
	 */
	public void setStartupDelay(long startupDelay) {
		this.startupDelay = startupDelay;
	}

	/**
	 * Sets the interval.
	 *
	 * @param interval
	 *            the new interval
	 */
	public void setInterval(long interval) {
		this.interval = interval;
	}

	/**
	 * The Class ProxyLoaderTask.
	 * <p>
	 * A <code>Runnable</code> task that attempts to load <code>Proxies</code>
	 * </p>
	 */
	class ProxyLoaderTask extends TimerTask {

		/** The proxy loader. */
		private ProxyLoader proxyLoader = (ProxyLoader) ConfigUtil.getInstance().getBean("proxyLoader");

		/**
		 * {@inheritDoc}
		 * 
		 * Uses the {@link ProxyLoader} to load the proxies.
		 */
		@Override
		public void run() {
			// The loader bean is looked up once, when the task is created in start(). If it is
			// missing, every run does nothing.
			if (proxyLoader != null) {
				proxyLoader.loadProxies();
			}
		}

	};
}
