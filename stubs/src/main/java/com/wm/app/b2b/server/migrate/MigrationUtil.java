/* Stand-in for the host integration server's API: message and file helpers of the migration tool. */
package com.wm.app.b2b.server.migrate;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MigrationUtil {
	private static final Logger LOG = LogManager.getLogger("Migration");

	public static String formatMessage(ResourceBundle bundle, String key) { return formatMessage(bundle, key, null); }

	public static String formatMessage(ResourceBundle bundle, String key, Object[] args) {
		String pattern;
		try {
			pattern = bundle.getString(key);
		} catch (MissingResourceException e) {
			pattern = key;
		}
		return args == null ? pattern : MessageFormat.format(pattern, args);
	}

	public static void recordMessage(ResourceBundle bundle, String key) { recordMessage(bundle, key, null); }

	public static void recordMessage(ResourceBundle bundle, String key, Object[] args) { LOG.info(formatMessage(bundle, key, args)); }

	public static void recordWarning(ResourceBundle bundle, String key, Object[] args) { LOG.warn(formatMessage(bundle, key, args)); }

	/** Copies the file beside itself as <name>.bak. */
	public static void backup(File file) throws IOException {
		if (file != null && file.exists()) {
			Files.copy(file.toPath(), new File(file.getPath() + ".bak").toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
	}

	/** Whether to go on after a failed migrator: the system property "migrate.continueOnError". */
	public static boolean continueOnError(String message) {
		LOG.error("Migration step failed: " + message);
		return Boolean.getBoolean("migrate.continueOnError");
	}
}
