/*
 * Its sole constructor takes a String; the static translate returns its input unchanged.
 */
package com.zallador.cloudstreams.vs.impl.translators;

/**
 * A mock class for Mediators.
 *
 */
public class NoDefaultCtorMock {

	public NoDefaultCtorMock(String param)
	{
	}

	public static Object translate(Object value, String... args) throws Exception
	{
      return value;
	}
}
