package com.zallador.pg.pgmen;

import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.pgmen.collectors.CollectionManager;
import com.zallador.pg.pgmen.config.ConfigManager;
import com.zallador.pg.pgmen.config.PgMenConfiguration;
import com.zallador.pg.pgmen.policy.IntervalManager;
import com.zallador.pg.pgmen.policy.PolicyActionFactory;

import java.util.Map;

/**
 * This class provides access to several key functions of the monitoring
 * extension. The factory gives access to the following:
 * <ul>
 * <li>{@link IMetricQueue} - Publisher interface that performs the publishing
 * of eventing data.</li>
 * <li>{@link IPolicyActionRegistry} - Registry of policy actions.</li>
 * <li>{@link IMetricReporter} - Reporter giving access to the current metrics.</li>
 * </ul>
 * <p>
 * Additionally, the Factory provides access to the current {@link PgMenConfiguration}.
 * </p>
 */
public class PgMenFactory
{
	// Resources to provide logging meta data
    protected static final PGLoggingResources LOG_RES = new PGLoggingResources(PgMenFactory.class, PGLoggingResources.LoggingFacility.MEN);
    
    /**
     * Set directly by FactoryConfigHelper. Once it is non-null, getPublisher returns it instead of
     * CollectionManager.
     */
    protected static IMetricQueue myPublisher;
	/**
	 * Inner class instantiating the I18N Factory exception for the code.
	 * 
	 */
    private static class I18NFactory
    {
        /**
         * Taken from LOG_RES so that exceptions use the same bundle and loader as the logged
         * messages.
         */
        protected final String BUNDLE_NAME = LOG_RES.bundleName();
        protected final ClassLoader CLASS_LOADER = LOG_RES.loader();
        

		/**
         * Wrap a message key into a PgMenException, and write a log
         * statement to the error logger.
         * 
         * @param msgKey
         *            The key of the message to send.
         * @param substParams
         *            The substitution parameters needed for the error message.
         * @return A new initialized exception containing the message.
         */
        public PgMenException makeError(String msgKey, Object[] substParams)
        {
            // Only logs and returns; the caller must throw the result.
            LOG_RES.logger().error(msgKey, substParams);
            return new PgMenException (BUNDLE_NAME, msgKey, substParams, CLASS_LOADER);
        }

    }
	
	/**
	 * Returns the {@link IMetricQueue} implementation to use for publishing events.
	 * @return {@link IMetricQueue} implementation.
	 */
	public static IMetricQueue getPublisher()
	{
		// Publisher implementation only initialized on first call
		if(myPublisher == null)
		{
			myPublisher = CollectionManager.inst();
		}
		return myPublisher;
	}

	/**
	 * Returns the {@link IMetricReporter} implementation to use for generating metric reports.
	 * @return {@link IMetricReporter} implementation.
	 */
	public static IMetricReporter getReporter()
	{
		// Always the CollectionManager instance, even when a different publisher was injected
		// through FactoryConfigHelper.
		return CollectionManager.inst();
	}
	
	/**
	 * Returns configuration bean to be used by the monitoring extension.
	 * 
	 * @return monitoring extension configuration
	 * @throws PgMenException
	 */
	public static PgMenConfiguration getConfigBean() throws PgMenException
	{
		return ConfigManager.inst().getConfigurationBean();
	}
	
	/**
	 * Returns the {@link IPolicyActionRegistry} concrete instance based on the 
	 * configuration values from {@link PgMenConfiguration}.
	 * 
	 * @return The {@link IPolicyActionRegistry} instance.
	 */
	public static IPolicyActionRegistry getRegistry()
	{
		// Reads the configuration on every call, so a later call sees any configuration changes;
		// nothing is cached.
		PgMenConfiguration beanConfig = getConfigBean();
		return new PolicyActionFactory(beanConfig);
	}
	
	/**
	 * Returns the sizes of report runnable queues for each interval rate.
	 * @return The map containing queue sizes.
	 */
	public static Map<String, Integer> getQueueSizes()
	{
		return IntervalManager.inst().getQueueSizes();
	}
}
