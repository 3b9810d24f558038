package com.zallador.cloudstreams;

import static org.junit.Assert.assertEquals;

import com.wm.app.b2b.server.JavaService;
import com.wm.app.b2b.server.PackageManager;
import com.wm.app.b2b.server.Server;
import com.wm.data.IData;
import com.wm.lang.ns.NSName;
import com.wm.util.coder.IDataXMLCoder;
import com.zallador.util.IDataMap;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

/** Starts the program for the core runtime tests, registers the tests' own services, and the tests' shared helpers. */
public final class CoreStart {
	private CoreStart() {
	}

	/** Loads the package WmCloudStreams and runs its start-up service (which reads the Spring file). */
	public static void start() {
		Server.start(Server.findPackageHome());
	}

	/** Registers a public static method (IData) of a test class as a service of the package. */
	public static JavaService service(String name, Class<?> cls, String method) throws Exception {
		JavaService svc = new JavaService(PackageManager.getPackage(Server.PACKAGE_NAME), NSName.create(name), cls.getMethod(method, IData.class));
		svc.register();
		return svc;
	}

	/** A pipeline of key/value pairs. */
	public static IDataMap map(Object... kv) {
		IDataMap m = new IDataMap();
		for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
		return m;
	}

	/**
	 * Starts the program again, in a JVM of its own (Server.main on that package home, the jdbc.* settings passed on), with
	 * "invoke" of each service and input (null: none); returns the output pipelines it prints, and fails on its exit code 1.
	 */
	public static IData[] restart(File home, Object... serviceAndInput) throws Exception {
		List<String> cmd = new ArrayList<>(List.of(ProcessHandle.current().info().command().orElse("java"), "-cp", System.getProperty("java.class.path"),
				"-Dwatt.packages.home=" + home.getAbsolutePath()));
		for (String k : System.getProperties().stringPropertyNames()) if (k.startsWith("jdbc.")) cmd.add("-D" + k + "=" + System.getProperty(k));
		cmd.add(Server.class.getName());
		for (int i = 0; i < serviceAndInput.length; i += 2) {
			cmd.add("invoke");
			cmd.add((String) serviceAndInput[i]);
			if (serviceAndInput[i + 1] == null) continue;
			File in = File.createTempFile("input", ".xml");
			in.deleteOnExit();
			Files.write(in.toPath(), new IDataXMLCoder().encodeToBytes((IData) serviceAndInput[i + 1]));
			cmd.add(in.getPath());
		}
		File err = File.createTempFile("restart", ".err");
		err.deleteOnExit();
		Process p = new ProcessBuilder(cmd).redirectError(err).start();
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		if (p.waitFor() != 0) throw new AssertionError("the second start failed: " + Files.readString(err.toPath()));
		List<IData> printed = new ArrayList<>();
		for (String doc : out.split("(?=<\\?xml )")) {
			int end = doc.indexOf("</IDataXMLCoder>");
			if (end > 0) printed.add(new IDataXMLCoder().decodeFromBytes(doc.substring(0, end + 16).getBytes(StandardCharsets.UTF_8)));
		}
		return printed.toArray(new IData[0]);
	}

	/** Runs one "invoke <service> [input file]" as the program's start does; returns the pipeline it printed. */
	public static IData printed(String... command) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream(), err = new ByteArrayOutputStream();
		int rc = Server.runCommands(command, new PrintStream(out, true), new PrintStream(err, true));
		assertEquals(err.toString(), 0, rc);
		return new IDataXMLCoder().decodeFromBytes(out.toByteArray());
	}

	/** The length of the server log (target/server.log), to read what a run adds with logSince. */
	public static long logLength() {
		return new java.io.File("target/server.log").length();
	}

	/** What the server log gained after the given length. */
	public static String logSince(long length) throws IOException {
		byte[] all = Files.readAllBytes(Path.of("target/server.log"));
		return new String(all, (int) length, all.length - (int) length, java.nio.charset.StandardCharsets.UTF_8);
	}

	/** Starts a CometD server (Jetty 12) on 127.0.0.1 at a free port, path /cometd; see {@link #bayeux} and {@link #cometdEndpoint}. */
	public static org.eclipse.jetty.server.Server startCometd() throws Exception {
		org.eclipse.jetty.server.Server cometd = new org.eclipse.jetty.server.Server();
		org.eclipse.jetty.server.ServerConnector connector = new org.eclipse.jetty.server.ServerConnector(cometd);
		connector.setHost("127.0.0.1");
		cometd.addConnector(connector);
		org.eclipse.jetty.ee10.servlet.ServletContextHandler context = new org.eclipse.jetty.ee10.servlet.ServletContextHandler("/");
		org.eclipse.jetty.ee10.servlet.ServletHolder holder = new org.eclipse.jetty.ee10.servlet.ServletHolder(org.cometd.server.http.jakarta.CometDServlet.class);
		holder.setInitOrder(1);
		holder.setAsyncSupported(true);
		context.addServlet(holder, "/cometd/*");
		cometd.setHandler(context);
		cometd.start();
		return cometd;
	}

	/** The BayeuxServer of a server that {@link #startCometd} started. */
	public static org.cometd.bayeux.server.BayeuxServer bayeux(org.eclipse.jetty.server.Server cometd) {
		return (org.cometd.bayeux.server.BayeuxServer) ((org.eclipse.jetty.ee10.servlet.ServletContextHandler) cometd.getHandler()).getServletContext()
				.getAttribute(org.cometd.bayeux.server.BayeuxServer.ATTRIBUTE);
	}

	/** The endpoint URL of a server that {@link #startCometd} started. */
	public static String cometdEndpoint(org.eclipse.jetty.server.Server cometd) {
		return "http://127.0.0.1:" + ((org.eclipse.jetty.server.ServerConnector) cometd.getConnectors()[0]).getLocalPort() + "/cometd";
	}

	/** The column of the row that the pool "CloudStreams" holds for the service in the table, waiting up to 10 seconds for it; null when none. */
	public static String storedColumn(String table, String column, String service) throws Exception {
		for (int i = 0; i < 100; i++) {
			try (java.sql.Connection c = com.wm.app.b2b.server.JDBCConnectionManager.getConnection("CloudStreams");
				 java.sql.PreparedStatement ps = c.prepareStatement("SELECT " + column + " FROM " + table + " WHERE SERVICE_NAME = ?")) {
				ps.setString(1, service);
				try (java.sql.ResultSet rs = ps.executeQuery()) {
					if (rs.next()) return rs.getString(1);
				}
			}
			Thread.sleep(100);
		}
		return null;
	}

	/** Copies a folder tree. */
	public static void copy(Path from, Path to) throws IOException {
		try (Stream<Path> walk = Files.walk(from)) {
			for (Path p : (Iterable<Path>) walk::iterator) {
				Path t = to.resolve(from.relativize(p).toString());
				if (Files.isDirectory(p)) Files.createDirectories(t); else Files.copy(p, t);
			}
		}
	}
}
