/*
 * Locates the CloudStreams configuration files under the WmCloudStreams package's config
 * directory, which it gets from the server Resources. The constructor fixes three directories
 * once: auth, resources and resources/streaming. The getters then build file paths inside those
 * directories on each call. Only the OAuth getter checks that its directory exists, and only
 * createOAuthDetailsConfigFile creates anything on disk.
 */
package com.zallador.cloudstreams.deployer.ns.assets.rt.utils;

import com.wm.app.b2b.server.Resources;

import java.io.File;
import java.io.IOException;

public class CloudStreamsConfigFileAccessor {

	/**
	 * Each directory constant starts with the separator because it is appended directly to the
	 * absolute config path; the streaming one nests under resources, giving
	 * <configDir>/resources/streaming.
	 */
	private static final String CONFIG_AUTH_DIR_PATH = File.separator + "auth";
	private static final String CONFIG_RESOURCES_DIR_PATH = File.separator
			+ "resources";
	private static final String CONFIG_STREAMING_DIR_PATH = CONFIG_RESOURCES_DIR_PATH
			+ File.separator + "streaming";
	private static final String OAUTH_CONFIG_FILE_NAME = "cls-oauthDetails.xml";
	private static final String STREAMING_CONFIG_FILE_NAME = "config.xml";
	private static final String WST_CONFIG_PROPERTIES_FILE_NAME = "wst-config.properties";

	private File oauthConfigDirectory;
	private File resourcesDirectory;
	private File streamingConfigDirectory;

	public CloudStreamsConfigFileAccessor(Resources resources) {
		String wmCloudStreamsConfigDirPath = resources.getPackageConfigDir(
				"WmCloudStreams").getAbsolutePath();

		oauthConfigDirectory = new File(wmCloudStreamsConfigDirPath
				+ CONFIG_AUTH_DIR_PATH);
		resourcesDirectory = new File(wmCloudStreamsConfigDirPath
				+ CONFIG_RESOURCES_DIR_PATH);
		streamingConfigDirectory = new File(wmCloudStreamsConfigDirPath
				+ CONFIG_STREAMING_DIR_PATH);
	}

	/**
	 * Returns null when the auth directory is missing; when the directory exists, the returned
	 * File may still name a file that has not been created yet.
	 */
	public File getOAuthDetailsConfigFile() {
		File clsOAuthDetailsXMLFile = null;
		boolean oauthConfigDirExists = oauthConfigDirectory.exists();
		if (oauthConfigDirExists) {
			clsOAuthDetailsXMLFile = new File(
					oauthConfigDirectory.getAbsolutePath() + File.separator
							+ OAUTH_CONFIG_FILE_NAME);
		}

		return clsOAuthDetailsXMLFile;
	}

	/**
	 * mkdir creates only the auth directory itself, so the package config directory must already
	 * exist. createNewFile leaves an existing file untouched, and the result is returned through
	 * the getter so both give the same path.
	 */
	File createOAuthDetailsConfigFile() throws IOException {
		if (!oauthConfigDirectory.exists()) {
			oauthConfigDirectory.mkdir();
		}
		File createdOAuthConfigFile = new File(
				oauthConfigDirectory.getAbsolutePath() + File.separator
						+ OAUTH_CONFIG_FILE_NAME);
		createdOAuthConfigFile.createNewFile();
		return getOAuthDetailsConfigFile();
	}

	public File getStreamingConfigFile() {
		File streamingConfigFile = new File(streamingConfigDirectory
				+ File.separator + STREAMING_CONFIG_FILE_NAME);
		return streamingConfigFile;
	}

	public File getWSTConfigPropertiesFile() {
		File configPropertiesFile = new File(resourcesDirectory
				+ File.separator + WST_CONFIG_PROPERTIES_FILE_NAME);
		return configPropertiesFile;
	}
}
