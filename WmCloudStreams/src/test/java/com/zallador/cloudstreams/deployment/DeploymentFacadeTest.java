/*
 * Exercises the deployment port's services by sending a request document under its ns: element
 * name and reading back the response element, on the server the StartedPackage base provides. The
 * project and connectors helpers build deploy requests, and state reads ns:status/ns:state out of
 * a response. Refusals surface as exceptions whose messages must carry a given code. The
 * round-trip tests create a package, check its files and the gateway's service registry, then
 * delete it, and they remove the folder in a finally block. One test stops the server, restarts it
 * to query the deployed service, then starts it again.
 */
package com.zallador.cloudstreams.deployment;

import static com.zallador.cloudstreams.CoreStart.map;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.wm.app.b2b.server.PackageManager;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.zallador.cloudstreams.init.StartedPackage;
import com.zallador.pg.PolicyGateway;
import com.zallador.pg.config.VirtualServiceMediationTest;
import java.io.File;
import org.junit.Test;

/** The deployment port, cloudstreams.deployment:*, a request document in and the response document out. */
public class DeploymentFacadeTest extends StartedPackage {

	@Test
	public void pingIsAnswered() throws Exception {
		// The second argument names the request element; the reply wraps its content under
		// ns:pingResponse.
		IData out = invoke("cloudstreams.deployment:ping", "ns:ping", IDataFactory.create());
		assertTrue(out.getCursor().first("ns:pingResponse"));
	}

	@Test
	public void servicesOfAnEmptyGatewayAreNone() throws Exception {
		IData out = invoke("cloudstreams.deployment:getServices", "ns:getServices", IDataFactory.create());
		assertTrue(out.getCursor().first("ns:getServicesResponse"));
		IData res = IDataUtil.getIData(out.getCursor(), "ns:getServicesResponse");
		// A missing response document and one without ns:serviceInfo both count as no services, so
		// res may be null.
		assertEquals(null, res == null ? null : IDataUtil.get(res.getCursor(), "ns:serviceInfo"));
	}

	/** Attaching and detaching policies are operations the port refuses. */
	@Test
	public void attachingOrDetachingAPolicyIsRefused() throws Exception {
		// Both operations must throw with "Unsupported operation" in the message; String.valueOf
		// keeps a null message from throwing inside the assertion.
		for (String op : new String[] {"addPolicy", "removePolicy"}) {
			try {
				invoke("cloudstreams.deployment:" + op, "ns:" + op, IDataFactory.create());
				fail(op + " is not supported");
			} catch (Exception expected) {
				assertTrue(String.valueOf(expected.getMessage()), String.valueOf(expected.getMessage()).contains("Unsupported operation"));
			}
		}
	}

	@Test
	public void requestWithoutItsDocumentFails() throws Exception {
		try {
			// Called with no request document at all, the service must throw; any exception
			// passes.
			invoke("cloudstreams.deployment:ping");
			fail("a request without its document must fail");
		} catch (Exception expected) {
		}
	}

	/**
	 * Builds a deployProject request for one service: packageName, createPackage as the text
	 * "true" or "false", and a services list with one serviceInfo keyed by the name plus "-key",
	 * whose vsdXml comes from VirtualServiceMediationTest.vsd for that name.
	 */
	private static IData project(String pkg, boolean create, String svc) {
		IData info = map("@key", svc + "-key", "ns:serviceName", svc,
				"ns:vsdXml", VirtualServiceMediationTest.vsd(svc, 9, "", true)).getIData();
		return map("ns:packageName", pkg, "ns:createPackage", String.valueOf(create),
				"ns:services", map("ns:serviceInfo", new IData[] {info}).getIData()).getIData();
	}

	/**
	 * Walks response, then ns:status, then ns:state; a missing response element makes the chain
	 * throw NullPointerException.
	 */
	private static String state(IData out, String response) {
		IData status = IDataUtil.getIData(IDataUtil.getIData(out.getCursor(), response).getCursor(), "ns:status");
		return IDataUtil.getString(status.getCursor(), "ns:state");
	}

	/** A deploy goes into a custom package only: the product's own package is refused, an absent one unless it is to be created. */
	@Test
	public void deployingOutsideACustomPackageIsRefused() throws Exception {
		// Each case pairs a target package with the code its refusal must contain: the package
		// itself, and a package that does not exist, both with createPackage false. After each
		// refusal, the gateway must not hold the service.
		for (Object[] c : new Object[][] {{"WmCloudStreams", "0102.0055"}, {"NoSuchProject", "0102.0009"}}) {
			try {
				invoke("cloudstreams.deployment:deployProject", "ns:deployProject", project((String) c[0], false, c[0] + ".QuoteVS"));
				fail("deploy into " + c[0]);
			} catch (Exception expected) {
				assertTrue(String.valueOf(expected.getMessage()), String.valueOf(expected.getMessage()).contains((String) c[1]));
			}
			assertNull(PolicyGateway.getPGConfiguration().getPGService(c[0] + ".QuoteVS"));
		}
	}

	/** A service is undeployed only by the package that deployed it. */
	@Test
	public void undeployByAnotherPackageIsRefused() throws Exception {
		try {
			// The service is named under WmCloudStreams, and the request comes from QuoteProject,
			// so the refusal message must carry the given code.
			invoke("cloudstreams.deployment:undeployService", "ns:undeployService", map("ns:packageName", "QuoteProject",
					"ns:serviceRef", map("@key", "k", "ns:name", "WmCloudStreams.SoapVS").getIData()).getIData());
			fail("QuoteProject does not own WmCloudStreams.SoapVS");
		} catch (Exception expected) {
			assertTrue(String.valueOf(expected.getMessage()), String.valueOf(expected.getMessage()).contains("0102.0029"));
		}
	}

	/** A project deployed into a package of its own, created on request, and deleted with its package. */
	@Test
	public void projectIsDeployedIntoItsOwnPackageAndDeleted() throws Exception {
		// The finally block deletes pkgDir, so a failure midway does not leave QuoteProject behind
		// for later runs.
		File pkgDir = new File(PackageManager.getPackageDir(), "QuoteProject");
		try {
			IData out = invoke("cloudstreams.deployment:deployProject", "ns:deployProject", project("QuoteProject", true, "QuoteProject.QuoteVS"));
			assertEquals("SUCCESS", state(out, "ns:deployProjectResponse"));
			assertNotNull(PackageManager.getPackage("QuoteProject"));
			assertNotNull(PolicyGateway.getPGConfiguration().getPGService("QuoteProject.QuoteVS"));
			assertTrue(new File(pkgDir, "config/proxies/QuoteVS/QuoteVS.xml").isFile());
			// the package's own start-up service deploys its proxy again at the next start
			com.wm.app.b2b.server.Server.stop();
			IData[] again;
			try {
				again = com.zallador.cloudstreams.CoreStart.restart(com.wm.app.b2b.server.Server.findPackageHome(),
						"cloudstreams.services:getVSD", map("serviceName", "QuoteProject.QuoteVS").getIData());
			} finally {
				startProgram();
			}
			// The first output of the restart call must hold a vsd that names the deployed
			// service.
			assertTrue(String.valueOf(str(again[0], "vsd")).contains("QuoteProject.QuoteVS"));

			// deleteProject must remove the service from the gateway, the package from the package
			// manager, and its folder from disk.
			out = invoke("cloudstreams.deployment:deleteProject", "ns:deleteProject", map("ns:packageName", "QuoteProject").getIData());
			assertEquals("SUCCESS", state(out, "ns:deleteProjectResponse"));
			assertNull(PolicyGateway.getPGConfiguration().getPGService("QuoteProject.QuoteVS"));
			assertNull(PackageManager.getPackage("QuoteProject"));
			assertFalse(pkgDir.exists());
		} finally {
			org.apache.commons.io.FileUtils.deleteDirectory(pkgDir);
		}
	}

	/**
	 * Builds a one-connector deployConnectors request with createPackage true: a zip holding a
	 * single connector.xml, Base64-encoded into ns:connectorZip and keyed by the connector id.
	 */
	private static IData connectors(String pkg, String id) throws Exception {
		java.io.ByteArrayOutputStream zip = new java.io.ByteArrayOutputStream();
		// Closing the ZipOutputStream before toByteArray writes the zip's central directory,
		// without which the bytes are not a complete archive.
		try (java.util.zip.ZipOutputStream z = new java.util.zip.ZipOutputStream(zip)) {
			z.putNextEntry(new java.util.zip.ZipEntry("connector.xml"));
			z.write("<connector/>".getBytes("UTF-8"));
		}
		IData info = map("@key", id, "ns:connectorID", id,
				"ns:connectorZip", java.util.Base64.getEncoder().encodeToString(zip.toByteArray())).getIData();
		return map("ns:packageName", pkg, "ns:createPackage", "true",
				"ns:connectors", map("ns:connectorInfo", new IData[] {info}).getIData()).getIData();
	}

	/** A connector bundle deployed into a provider package created for it, then the provider deleted with its package. */
	@Test
	public void connectorIsDeployedIntoANewProviderPackageAndTheProviderDeleted() throws Exception {
		File pkgDir = new File(PackageManager.getPackageDir(), "QuoteProvider");
		try {
			IData out = invoke("cloudstreams.deployment:deployConnectors", "ns:deployConnectors", connectors("QuoteProvider", "quote_connector"));
			IData res = IDataUtil.getIData(out.getCursor(), "ns:deployConnectorsResponse");
			// QuoteProvider does not exist beforehand, so packageCreated must be "true", and
			// connector.xml must land under connectors/<id>/.
			assertEquals(res.toString(), "true", IDataUtil.getString(res.getCursor(), "ns:packageCreated"));
			assertTrue(new File(pkgDir, "connectors/quote_connector/connector.xml").isFile());

			out = invoke("cloudstreams.deployment:deleteProvider", "ns:deleteProvider", map("ns:packageName", "QuoteProvider").getIData());
			IData status = IDataUtil.getIData(IDataUtil.getIData(out.getCursor(), "ns:deleteProviderResponse").getCursor(), "ns:status");
			// The null check on status lets a missing status fail the equality with the whole
			// response printed.
			assertEquals(out.toString(), "SUCCESS", status == null ? null : IDataUtil.getString(status.getCursor(), "ns:state"));
			assertNull(PackageManager.getPackage("QuoteProvider"));
			assertFalse(pkgDir.exists());
		} finally {
			org.apache.commons.io.FileUtils.deleteDirectory(pkgDir);
		}
	}

	/** Connectors go into provider packages only. */
	@Test
	public void connectorIntoAPackageThatIsNoProviderIsRefused() throws Exception {
		try {
			// WmCloudStreams is not a provider package, so the refusal message must carry the
			// given code.
			invoke("cloudstreams.deployment:deployConnectors", "ns:deployConnectors", connectors("WmCloudStreams", "quote_connector"));
			fail("WmCloudStreams is no provider package");
		} catch (Exception expected) {
			assertTrue(String.valueOf(expected.getMessage()), String.valueOf(expected.getMessage()).contains("0102.0060"));
		}
	}

	/** A connector bundle whose zip lists files in folders without entries for the folders themselves. */
	@Test
	public void connectorBundleWithoutFolderEntriesIsDeployed() throws Exception {
		File pkgDir = new File(PackageManager.getPackageDir(), "QuoteDocsProvider");
		java.io.ByteArrayOutputStream zip = new java.io.ByteArrayOutputStream();
		// Only file entries are written; docs/ has no entry of its own, so the deploy must create
		// that folder from the file's path.
		try (java.util.zip.ZipOutputStream z = new java.util.zip.ZipOutputStream(zip)) {
			z.putNextEntry(new java.util.zip.ZipEntry("connector.xml"));
			z.write("<connector/>".getBytes("UTF-8"));
			z.putNextEntry(new java.util.zip.ZipEntry("docs/readme.txt"));
			z.write("quotes".getBytes("UTF-8"));
		}
		IData info = map("@key", "quote_connector", "ns:connectorID", "quote_connector",
				"ns:connectorZip", java.util.Base64.getEncoder().encodeToString(zip.toByteArray())).getIData();
		try {
			invoke("cloudstreams.deployment:deployConnectors", "ns:deployConnectors", map("ns:packageName", "QuoteDocsProvider", "ns:createPackage", "true",
					"ns:connectors", map("ns:connectorInfo", new IData[] {info}).getIData()).getIData());
			assertTrue(new File(pkgDir, "connectors/quote_connector/docs/readme.txt").isFile());
		} finally {
			// The provider is deleted through the port and any remaining folder removed, whether
			// or not the assertion passed.
			invoke("cloudstreams.deployment:deleteProvider", "ns:deleteProvider", map("ns:packageName", "QuoteDocsProvider").getIData());
			org.apache.commons.io.FileUtils.deleteDirectory(pkgDir);
		}
	}
}
