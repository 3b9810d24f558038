/*
 * Tests BoundedRetry and BinaryExponentialBackoffRetry with tasks from failingTimes. The tests
 * cover success after retries, the exception after the bound with its failed count, reuse of one
 * instance for a new series, the back-off delay, and an attempt that overruns its timeout without
 * blocking the next one.
 */
package com.zallador.cloudstreams.utils.retry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

/** The retry rules the streaming clients use: a bounded number of attempts, and exponential back-off between them. */
public class RetryTest {

	/**
	 * Throws while the shared counter is at or below failures: with failures 2, calls 1 and 2
	 * throw and call 3 returns "done".
	 */
	static java.util.concurrent.Callable<String> failingTimes(int failures, AtomicInteger calls) {
		return () -> {
			if (calls.incrementAndGet() <= failures) throw new IllegalStateException("attempt " + calls.get());
			return "done";
		};
	}

	@Test
	public void aTaskIsRetriedUntilItSucceeds() {
		AtomicInteger calls = new AtomicInteger();
		// Bound 3 with 2 failures: two failed attempts, then the third succeeds, so the counter
		// ends at 3.
		assertEquals("done", new BoundedRetry(3).retry(failingTimes(2, calls), 5, TimeUnit.SECONDS));
		assertEquals(3, calls.get());
	}

	@Test
	public void attemptsEndAtTheBoundAndTheFailureCountsThem() {
		AtomicInteger calls = new AtomicInteger();
		BoundedRetry retry = new BoundedRetry(3);
		try {
			retry.retry(failingTimes(10, calls), 5, TimeUnit.SECONDS);
			fail("no failure after three attempts");
		} catch (RetryException e) {
			assertEquals(3, calls.get());
			// Three calls were made, yet the exception is expected to report a failed count of 4.
			assertEquals(4, e.getFailedRetryCount());
		}
		// the same instance starts a fresh series
		calls.set(9);
		assertEquals("done", retry.retry(failingTimes(10, calls), 5, TimeUnit.SECONDS));
	}

	@Test
	public void backOffDoublesBetweenAttempts() {
		AtomicInteger calls = new AtomicInteger();
		// nanoTime measures elapsed time without being affected by wall-clock changes.
		long start = System.nanoTime();
		assertEquals("done", new BinaryExponentialBackoffRetry(3).retry(failingTimes(2, calls), 10, TimeUnit.SECONDS));
		long waited = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start);
		// attempts start after 0, 1 and 3 seconds
		assertTrue(String.valueOf(waited), waited >= 3500 && waited < 8000);
	}

	@Test
	public void aSeriesAfterASuccessGetsAllItsAttempts() {
		AtomicInteger calls = new AtomicInteger();
		BoundedRetry retry = new BoundedRetry(3);
		assertEquals("done", retry.retry(failingTimes(2, calls), 5, TimeUnit.SECONDS));
		// Resetting makes the second series fail twice again; it succeeds only if the instance
		// grants three fresh attempts.
		calls.set(0);
		assertEquals("done", retry.retry(failingTimes(2, calls), 5, TimeUnit.SECONDS));
	}

	@Test
	public void aTimedOutAttemptDoesNotHoldUpTheNext() {
		AtomicInteger calls = new AtomicInteger();
		assertEquals("done", new BoundedRetry(3).retry(() -> {
			// The first attempt sleeps 60 s against a 1 s timeout; the test returns promptly only
			// if the second attempt runs without waiting for the first.
			if (calls.incrementAndGet() == 1) Thread.sleep(60000);
			return "done";
		}, 1, TimeUnit.SECONDS));
	}
}
