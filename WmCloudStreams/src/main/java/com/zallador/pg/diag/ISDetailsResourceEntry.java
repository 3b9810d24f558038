/*
 * Produces a plain-text report of gateway and JVM details as the content of a diagnostics entry.
 * The text is built in memory, with a PrintWriter over a StringWriter, and returned as UTF-8
 * bytes, so each call yields a fresh snapshot rather than cached text.
 */
package com.zallador.pg.diag;

import com.zallador.pg.PolicyGateway;
import com.zallador.pg.config.PGConfiguration;
import com.zallador.pg.util.ConfigUtil;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.nio.charset.StandardCharsets;
import java.util.Date;

/**
 * General details of the server the gateway runs in: product and target name, the gateway's
 * configuration folder and virtual services, and the Java runtime.
 */
public class ISDetailsResourceEntry extends ResourceEntry {

	public ISDetailsResourceEntry(String name) {
		super(name);
	}

	@Override
	protected InputStream getInputStream() {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		pw.println("Generated: " + new Date());
		// A failure while reading gateway state is written into the report with its stack trace
		// instead of being thrown, so the runtime section below is still produced.
		try {
			PolicyGateway pg = PolicyGateway.getInstance();
			pw.println("Product: " + pg.getProductName());
			pw.println("Target name: " + pg.getTargetName());
			pw.println("Licensed: " + PolicyGateway.isLicensed());
			pw.println("Package config path: " + ConfigUtil.getInstance().getPackageConfigPath());
			PGConfiguration cfg = PolicyGateway.getPGConfiguration();
			// Without a configuration the virtual service list is left out of the report.
			if (cfg != null) {
				String[] names = cfg.listPGServiceNames();
				pw.println("Virtual services (" + names.length + "):");
				for (String n : names) {
					pw.println("  " + n);
				}
			}
		} catch (Exception e) {
			pw.println("Exception reading gateway details. " + e.getMessage());
			pw.println(stackTraceToString(e));
		}
		RuntimeMXBean rt = ManagementFactory.getRuntimeMXBean();
		pw.println("Java: " + System.getProperty("java.version") + " (" + System.getProperty("java.vendor") + ")");
		pw.println("VM: " + rt.getVmName() + " " + rt.getVmVersion());
		pw.println("OS: " + System.getProperty("os.name") + " " + System.getProperty("os.version") + " "
				+ System.getProperty("os.arch"));
		// Uptime is in milliseconds since the JVM started; the three memory figures are in bytes,
		// in the order free, total, max.
		pw.println("Uptime (ms): " + rt.getUptime());
		pw.println("Processors: " + Runtime.getRuntime().availableProcessors());
		pw.println("Memory (free/total/max): " + Runtime.getRuntime().freeMemory() + "/"
				+ Runtime.getRuntime().totalMemory() + "/" + Runtime.getRuntime().maxMemory());
		pw.flush();
		return new ByteArrayInputStream(sw.toString().getBytes(StandardCharsets.UTF_8));
	}
}
