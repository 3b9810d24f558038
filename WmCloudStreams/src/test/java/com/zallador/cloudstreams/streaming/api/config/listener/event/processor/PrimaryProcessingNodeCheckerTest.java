/*
 * Checks the primary-node processor for one listener alias against the shared listener node cache.
 * With no entry for the alias, the first process call records the local member's UID as the
 * alias's node and returns true, and a second call on the same member returns true again. Once the
 * cache names some other node for the alias, the same checker returns false. The core must be
 * started first, and the entry is removed before and after the test so it does not leak into other
 * tests.
 */
package com.zallador.cloudstreams.streaming.api.config.listener.event.processor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.wm.app.b2b.server.Server;
import com.zallador.cloudstreams.CoreStart;
import com.zallador.pg.pgmen.cache.CacheManager;
import com.zallador.pg.pgmen.cache.ListenerNodeCache;

import java.util.Collections;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** A single-node listener processes its events only on the node registered first as its primary node. */
public class PrimaryProcessingNodeCheckerTest {

	@BeforeClass
	public static void start() {
		CoreStart.start();
	}

	@AfterClass
	public static void stop() {
		Server.stop();
	}

	@Test
	public void theFirstNodeBecomesPrimaryAndOtherNodesSkipTheEvent() {
		String alias = "core.test.primary:listener";
		ListenerNodeCache nodes = CacheManager.inst().getListenerNodeCache();
		// Start from an empty entry, so the first process call finds no primary node and claims
		// one.
		nodes.removeNodeUID(alias);
		Processor checker = ProcessorFactory.getProcessor(Processor.PROCESSOR_NAME_PRIMARY_PROCESSOR_NODE_CHECKER, alias);
		assertTrue(checker.process(Collections.emptyMap()));
		// The claim is stored in the shared cache, not just in the checker.
		assertEquals(CacheManager.inst().getLocalMemberUid(), nodes.getNodeUID(alias));
		assertTrue(checker.process(Collections.emptyMap()));

		// Removal comes before addNodeUID, so the alias holds only the other node's UID when the
		// check runs.
		nodes.removeNodeUID(alias);
		nodes.addNodeUID(alias, "another-node");
		assertFalse(checker.process(Collections.emptyMap()));
		// Leave the cache as it was found, even though the alias is test-only.
		nodes.removeNodeUID(alias);
	}
}
