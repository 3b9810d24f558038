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
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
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
	public static void service(String name, Class<?> cls, String method) throws Exception {
		new JavaService(PackageManager.getPackage(Server.PACKAGE_NAME), NSName.create(name), cls.getMethod(method, IData.class)).register();
	}

	/** A pipeline of key/value pairs. */
	public static IDataMap map(Object... kv) {
		IDataMap m = new IDataMap();
		for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
		return m;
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
