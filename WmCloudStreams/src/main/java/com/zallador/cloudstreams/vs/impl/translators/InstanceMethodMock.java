package com.zallador.cloudstreams.vs.impl.translators;

/**
 * A mock class for Mediators.
 *
 */
public class InstanceMethodMock {

	/**
	 * Instance, not static, translate method. It always returns null whatever the input.
	 */
	public Object translate(Object value, String... args) throws Exception
	{
      return null;
	}

}
