/*
 * Drives the cloudstreams.integration.collectionkey services through invoke. Each service takes
 * its request as a named input document and answers in a named output document carrying a status
 * flag and an errorMessage. The response helper fails the test when that output document is
 * absent, so the tests assert only on status and message. The registration tests build their
 * requests with keyRequest and delete the package's config/connectors folder in finally, so keys
 * stored by one test don't reach the next.
 */
package com.zallador.cloudstreams.deployment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.app.b2b.server.Server;
import com.zallador.cloudstreams.init.StartedPackage;
import java.io.File;
import org.junit.Test;

/** The collection-key registry through cloudstreams.integration.collectionkey:*. */
public class RegistryFacadeTest extends StartedPackage {

	/**
	 * Returns the output document under key; the assertion message is the key itself, so a failure
	 * names which output was missing.
	 */
	private static IData response(IData out, String key) {
		IData r = IDataUtil.getIData(out.getCursor(), key);
		assertNotNull(key, r);
		return r;
	}

	@Test
	public void listsTheDeployedVirtualServices() throws Exception {
		IData req = IDataFactory.create();
		IDataUtil.put(req.getCursor(), "serviceType", "all");
		IData out = response(invoke("cloudstreams.integration.collectionkey:listVirtualServices", "listVirtualServicesInput", req),
				"listVirtualServicesOutput");
		assertTrue(str(out, "errorMessage"), IDataUtil.getBoolean(out.getCursor(), "status"));
		IData[] infos = IDataUtil.getIDataArray(out.getCursor(), "serviceInfo");
		// A missing serviceInfo array counts as zero entries, so both an absent and an empty list
		// pass; the test expects no services listed.
		assertEquals(0, infos == null ? 0 : infos.length);
	}

	@Test
	public void listWithoutItsInputDocumentFails() throws Exception {
		// Called with no input document at all; the service still answers with its output
		// document, reporting failure and a message rather than throwing.
		IData out = response(invoke("cloudstreams.integration.collectionkey:listVirtualServices"), "listVirtualServicesOutput");
		assertFalse(IDataUtil.getBoolean(out.getCursor(), "status"));
		assertNotNull(str(out, "errorMessage"));
	}

	private static IData keyRequest(String connectorService, String key) {
		IData req = IDataFactory.create();
		// Every request names the same virtual service and package; only the connector service and
		// the key vary.
		IDataUtil.put(req.getCursor(), "virtualServiceName", "WmCloudStreams.RestVS");
		IDataUtil.put(req.getCursor(), "connectorServiceName", connectorService);
		IDataUtil.put(req.getCursor(), "connectorServicePackage", "WmCloudStreams");
		// Unregister passes null, so its request has no collectionKey and matches by connector
		// service alone.
		if (key != null) IDataUtil.put(req.getCursor(), "collectionKey", key);
		return req;
	}

	private static IData register(String connectorService, String key) throws Exception {
		return response(invoke("cloudstreams.integration.collectionkey:registerConnectorService", "registerConnectorServiceInput",
				keyRequest(connectorService, key)), "registerConnectorServiceOutput");
	}

	private static IData unregister(String connectorService) throws Exception {
		return response(invoke("cloudstreams.integration.collectionkey:unregisterConnectorService", "unregisterConnectorServiceInput",
				keyRequest(connectorService, null)), "unregisterConnectorServiceOutput");
	}

	/** The keys stored in one run (config/connectors of the connector service's package) are read in the next, not overwritten. */
	@Test
	public void keyRegisteredInOneRunIsStillThereInTheNext() throws Exception {
		// The folder where the keys are kept under the package home; finally deletes it whether
		// the assertions pass or not.
		File stored = new File(Server.findPackageHome(), "config/connectors");
		try {
			IData first = register("csk.svc:first", "first");
			assertTrue(str(first, "errorMessage"), IDataUtil.getBoolean(first.getCursor(), "status"));
			// Stopping and starting the server drops in-memory state, so unregistering first can
			// succeed afterwards only if its key was read back from the folder and not overwritten
			// when second was stored.
			Server.stop();
			Server.start(Server.findPackageHome());
			assertTrue(IDataUtil.getBoolean(register("csk.svc:second", "second").getCursor(), "status"));
			IData out = unregister("csk.svc:first");
			assertTrue(str(out, "errorMessage"), IDataUtil.getBoolean(out.getCursor(), "status"));
			assertTrue(IDataUtil.getBoolean(unregister("csk.svc:second").getCursor(), "status"));
			// A second unregister of the same service must fail, which shows the first call really
			// removed it.
			out = unregister("csk.svc:second");
			assertFalse("no longer registered", IDataUtil.getBoolean(out.getCursor(), "status"));
			assertNotNull(str(out, "errorMessage"));
		} finally {
			org.apache.commons.io.FileUtils.deleteDirectory(stored);
		}
	}

	/** A connector service registered under two keys of one service is unregistered from both at once. */
	@Test
	public void unregisteringDropsEveryKeyOfTheConnectorService() throws Exception {
		try {
			assertTrue(IDataUtil.getBoolean(register("csk.svc:both", "a").getCursor(), "status"));
			// Same connector service, second key b: both registrations succeed, so one service can
			// hold several keys.
			assertTrue(IDataUtil.getBoolean(register("csk.svc:both", "b").getCursor(), "status"));
			assertTrue(IDataUtil.getBoolean(unregister("csk.svc:both").getCursor(), "status"));
			// Had the first unregister dropped only one of the two keys, this call would still
			// succeed; its failure shows both went.
			assertFalse("no key left", IDataUtil.getBoolean(unregister("csk.svc:both").getCursor(), "status"));
		} finally {
			org.apache.commons.io.FileUtils.deleteDirectory(new File(Server.findPackageHome(), "config/connectors"));
		}
	}

	@Test
	public void registeringWithoutTheRequiredFieldsFails() throws Exception {
		// Only virtualServiceName is set; connectorServiceName and connectorServicePackage are
		// missing, so the registration reports failure.
		IData req = IDataFactory.create();
		IDataUtil.put(req.getCursor(), "virtualServiceName", "vs1");
		IData out = response(invoke("cloudstreams.integration.collectionkey:registerConnectorService", "registerConnectorServiceInput", req),
				"registerConnectorServiceOutput");
		assertFalse(IDataUtil.getBoolean(out.getCursor(), "status"));
	}
}
