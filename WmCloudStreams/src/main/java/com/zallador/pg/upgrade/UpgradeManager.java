package com.zallador.pg.upgrade;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * Brings the configuration of a package up to the layout of this release before it is read. The
 * release the configuration was last brought to is kept in config/upgrade.properties; when it
 * differs from this release, the stamp is rewritten. This release changes no configuration file,
 * so there is no file step to run.
 */
public class UpgradeManager {

	public static final String CONFIG_VERSION = "1";
	static final String STAMP_FILE = "upgrade.properties";
	static final String VERSION_KEY = "config.version";

	private final File packageDir;

	public UpgradeManager(File packageDir) {
		this.packageDir = packageDir;
	}

	public void upgrade() throws PGUpgradeException {
		if (packageDir == null || !packageDir.isDirectory()) {
			throw new PGUpgradeException(UpgradeManager.class, "0010.0702", String.valueOf(packageDir));
		}
		File configDir = new File(packageDir, "config");
		if (!configDir.isDirectory()) {
			throw new PGUpgradeException(UpgradeManager.class, "0010.0702", configDir.getPath());
		}
		File stamp = new File(configDir, STAMP_FILE);
		Properties props = new Properties();
		try {
			if (stamp.isFile()) {
				try (InputStream in = new FileInputStream(stamp)) {
					props.load(in);
				}
			}
			if (!CONFIG_VERSION.equals(props.getProperty(VERSION_KEY))) {
				props.setProperty(VERSION_KEY, CONFIG_VERSION);
				try (OutputStream out = new FileOutputStream(stamp)) {
					props.store(out, null);
				}
			}
		} catch (IOException e) {
			throw new PGUpgradeException(UpgradeManager.class, e, "0010.0702", e.getMessage());
		}
	}
}
