/*
 * Supplies a diagnostics archive entry whose content is read from a file on disk.
 */
package com.zallador.pg.diag;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A file copied into the diagnostics archive.
 */
public class FileResourceEntry extends ResourceEntry {

	protected final File file;

	public FileResourceEntry(String name, File file) {
		super(name);
		this.file = file;
	}

	@Override
	protected InputStream getInputStream() throws IOException {
		// A null, missing or non-regular file gives null content instead of throwing an
		// IOException.
		return (file != null && file.isFile()) ? new FileInputStream(file) : null;
	}
}
