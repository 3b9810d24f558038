package com.zallador.pg.pgmen;

public class FactoryConfigHelper
{
	
	/**
	 * Private constructor to prevent direct instantiation.
	 */
	private FactoryConfigHelper()
	{
	}

	/**
	 * Provides a way to inject a publisher for {@link PgMenFactory} to return.
	 * 
	 * @param inPublisher {@link IMetricQueue} instance to store in the factory and return when getPublisher() is called
	 */
	public static void setPublisher (IMetricQueue inPublisher)
	{
		// Overrides the lazy default; passing null makes getPublisher fall back to
		// CollectionManager again.
		PgMenFactory.myPublisher = inPublisher;
	}
}
