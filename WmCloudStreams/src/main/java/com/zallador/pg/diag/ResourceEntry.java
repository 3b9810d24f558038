package com.zallador.pg.diag;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * One entry of the diagnostics archive: its path inside the archive and its content.
 */
public abstract class ResourceEntry {

	protected final String name;

	protected ResourceEntry(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	/**
	 * The content of the entry; null when there is none.
	 */
	protected abstract InputStream getInputStream() throws IOException;

	protected String stackTraceToString(Exception e) {
		StringWriter sw = new StringWriter();
		e.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}
}
