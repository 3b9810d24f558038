package com.zallador.pg.util;

import java.io.File;
import java.io.FileFilter;

/**
 * Accepts the files (not directories) whose name ends with the given extension, ignoring case.
 */
public class FileFilterImpl implements FileFilter {

	private final String extension;

	public FileFilterImpl(String extension) {
		this.extension = (extension == null) ? "" : extension.toLowerCase();
	}

	public boolean accept(File file) {
		return file.isFile() && file.getName().toLowerCase().endsWith(extension);
	}
}
