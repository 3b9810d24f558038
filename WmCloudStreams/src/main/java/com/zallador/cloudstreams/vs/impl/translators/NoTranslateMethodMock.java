package com.zallador.cloudstreams.vs.impl.translators;

/**
 * A mock class for Mediators.
 *
 */
public class NoTranslateMethodMock {
}
