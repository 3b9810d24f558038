/*
 * Covers the three pool session managers: fixed (renewed only by a reset), idle (renewed by any
 * activity) and auto. Expiry times are in milliseconds, as the short sleeps show, and each test
 * sleeps a few milliseconds to push elapsed time past a tiny expiry.
 */
package com.zallador.cloudstreams.connection;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zallador.cloudstreams.exception.DetailedException;
import org.junit.Test;

/** The session timeout rules of the connection pools: fixed, idle and auto (refresh 20 s before the end). */
public class SessionManagerTest {

    @Test
    public void fixedSessionEndsAfterItsTimeFromLoginAndOnlyAPoolResetRenewsIt() throws Exception {
        CloudStreamsFixedSessionManager m = new CloudStreamsFixedSessionManager();
        m.setSessionExpiryTime(60_000);
        // No login time has been recorded yet, so isSessionValid must throw DetailedException.
        expectNotInitialized(m);
        m.updateSessionTime(true);
        assertTrue(m.isSessionValid());
        // An expiry of 0 with a 5 ms sleep puts elapsed time past the limit, and
        // updateSessionTime(false) counts as activity, not a reset.
        m.setSessionExpiryTime(0);
        Thread.sleep(5);
        m.updateSessionTime(false);
        assertFalse("activity does not renew a fixed session", m.isSessionValid());
        // Passing true restarts the clock, and validity is checked before any time has passed.
        m.updateSessionTime(true);
        assertTrue(m.isSessionValid());
    }

    @Test
    public void idleSessionIsRenewedByEveryActivityAndNeedsATimeout() throws Exception {
        CloudStreamsIdleSessionManager m = new CloudStreamsIdleSessionManager();
        // Activity comes before any expiry is set, so the manager must still refuse with
        // DetailedException.
        m.updateSessionTime(false);
        expectNotInitialized(m);
        m.setSessionExpiryTime(30);
        assertTrue(m.isSessionValid());
        // A 60 ms sleep is twice the 30 ms idle limit.
        Thread.sleep(60);
        assertFalse(m.isSessionValid());
        m.updateSessionTime(false);
        assertTrue(m.isSessionValid());
    }

    @Test
    public void autoSessionIsRefreshedTwentySecondsBeforeTheTokenEnds() throws Exception {
        CloudStreamsAutoSessionManager m = new CloudStreamsAutoSessionManager();
        m.setSessionExpiryTime(60_000);
        // Unlike the other two managers, the auto manager returns false instead of throwing when
        // it has never logged in.
        assertFalse("never logged in", m.isSessionValid());
        m.updateSessionTime(true);
        assertTrue(m.isSessionValid());
        // With the expiry equal to the wait time, the time left (20 s minus 5 ms) is already
        // inside the 20 s refresh window, so the session counts as expired.
        m.setSessionExpiryTime(CloudStreamsAutoSessionManager.REFERESH_TOKEN_WAIT_TIME);
        Thread.sleep(5);
        assertFalse("a token of 20 s or less is refreshed at once", m.isSessionValid());
    }

    /**
     * Passes only on DetailedException; any other exception propagates and fails the calling test.
     */
    private static void expectNotInitialized(CloudStreamsSessionManager m) {
        try {
            m.isSessionValid();
            fail("session times not set");
        } catch (DetailedException expected) {
        }
    }
}
