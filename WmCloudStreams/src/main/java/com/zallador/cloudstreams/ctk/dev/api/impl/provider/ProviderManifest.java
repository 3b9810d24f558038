/*
 * Reads and writes a provider's settings, which are split across two stores. Name and publisher
 * are properties of the package's own manifest, while API level and version sit in a .provider
 * file in the package root, encoded as IData XML. Instances come from three factories: one builds
 * from ProviderData for creation, one loads the existing file, and one only opens it. save writes
 * the .provider data and then the package configuration, so changes to either store reach disk
 * together. Each constructor creates an empty .provider file when the package is found and lacks
 * one.
 */
package com.zallador.cloudstreams.ctk.dev.api.impl.provider;

import com.zallador.cloudstreams.ctk.dev.api.VERSION;
import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.wm.app.b2b.server.Manifest;
import com.wm.app.b2b.server.Package;
import com.wm.app.b2b.server.PackageManager;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.data.ValuesEmulator;
import com.wm.util.Values;
import com.wm.util.coder.IDataXMLCoder;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Provider's manifest is the .provider file abstraction that acts as a representative for provider's configuration as a whole.
 * The file resides in the root directory of the provider package.
 * 
 */
public class ProviderManifest {

	private String providerName;
	/**
	 * Location of .provider inside the package directory; stays null when the package is not
	 * loaded.
	 */
	private File manifestFile;
	private Manifest pkgManifest;
	private IDataXMLCoder coder;
	/**
	 * In-memory contents of .provider; starts empty and is replaced wholesale by loadManifest.
	 */
	private IData providerManifestData;
	private Package providerPkg;
	public static final String DEFAULT_MANIFEST_FILE_NAME = ".provider";
	public static final String ATTRIBUTE_NAME_PROVIDER_NAME = "name";
	public static final String ATTRIBUTE_NAME_PROVIDER_PUBLISHER = "publisher";
	public static final String ATTRIBUTE_NAME_PROVIDER_API_LEVEL = "apiLevel";
	public static final String ATTRIBUTE_NAME_PROVIDER_VERSION = "version";

	/*
	 * For provider reosurce creation.
	 */
	private ProviderManifest(ProviderData providerData) throws ServiceException {
		// Needs the package to be loaded already, since its directory is read without a null
		// check. A new file is filled from providerData and saved at once; an existing one is only
		// loaded, and providerData is not applied.
		this.providerName = providerData.getName();
		this.providerPkg = PackageManager.getPackage(providerName);
		File providerPkgDir = providerPkg.getPackageDir();
		this.manifestFile = new File(providerPkgDir, DEFAULT_MANIFEST_FILE_NAME);
		this.pkgManifest = providerPkg.getManifest();
		providerManifestData = IDataFactory.create();
		coder = new IDataXMLCoder();

		if (!Files.exists(manifestFile.toPath())) {
			try {
				Files.createFile(manifestFile.toPath());
			} catch (IOException e) {
				throw new ServiceException(e);
			}
			setManifestContents(providerData);
			save();
		} else {
			loadManifest();
		}
	}

	/*
	 * For accessing an existing provider's manifest, optionally loading its contents.
	 */
	private ProviderManifest(String providerName, boolean loadManifest) throws ServiceException {
		// When no package by this name is loaded, the file, manifest, coder and data fields all
		// stay null.
		this.providerName = providerName;
		this.providerPkg = PackageManager.getPackage(providerName);
		if (this.providerPkg != null) {
			File providerPkgDir = providerPkg.getPackageDir();
			this.manifestFile = new File(providerPkgDir, DEFAULT_MANIFEST_FILE_NAME);
			if (!Files.exists(manifestFile.toPath()))
				try {
					Files.createFile(manifestFile.toPath());
				} catch (IOException e) {
					throw new ServiceException(e);
				}
			this.pkgManifest = providerPkg.getManifest();
			providerManifestData = IDataFactory.create();
			coder = new IDataXMLCoder();
			// getManifestInstance passes false and leaves the data empty, so a later save writes
			// only the values set after that.
			if (loadManifest) {
				loadManifest();
			}
		}
	}

	public static ProviderManifest createManifest(ProviderData providerData) throws ServiceException {
		return new ProviderManifest(providerData);
	}

	public static ProviderManifest createManifest(String providerName) throws ServiceException {
		return new ProviderManifest(providerName, true);
	}

	public static ProviderManifest getManifestInstance(String providerName) throws ServiceException {
		return new ProviderManifest(providerName, false);
	}

	public void setManifestContents(ProviderData provider) throws ServiceException {
		// An absent or empty API level defaults to the latest level, and this default is also
		// written back into the caller's ProviderData.
		if (provider.getApiLevel() == null || provider.getApiLevel().isEmpty()) {
			provider.setApiLevel(String.valueOf(VERSION.LATEST.getLevel()));
		}
		// API level and version go into the .provider data, and name and publisher into the
		// package manifest; this method does not call save.
		IDataCursor cursor = providerManifestData.getCursor();
		IDataUtil.put(cursor, ATTRIBUTE_NAME_PROVIDER_API_LEVEL, provider.getApiLevel());
		IDataUtil.put(cursor, ATTRIBUTE_NAME_PROVIDER_VERSION, provider.getVersion());
		pkgManifest.setProperty(ATTRIBUTE_NAME_PROVIDER_NAME, provider.getName());
		pkgManifest.setProperty(ATTRIBUTE_NAME_PROVIDER_PUBLISHER, provider.getPublisher());
	}


	public void save() throws ServiceException {
		// Does nothing when the .provider file is missing, so neither store is written in that
		// case.
		if (Files.exists(manifestFile.toPath())) {
			try {
				coder.writeToFile(manifestFile, providerManifestData);
				PackageManager.savePackageConfiguration(providerPkg);
			} catch (Exception e) {
				throw new ServiceException(e);
			}
		}
	}

	private void loadManifest() throws ServiceException {
		if (Files.exists(manifestFile.toPath())) {
			try {
				// A read failure is reported through a localized message, and the original
				// exception is not attached.
				providerManifestData = coder.readFromFile(manifestFile);
			} catch (Exception e) {
				throw new ServiceException(ICloudStreamsLogger.CTK_LOG_RES.newMessage("0550.0247").getMessage());
			}
		}
	}

	public String getAttributeValue(String attributeName) {
		// Name and publisher are read from the package manifest; every other attribute is read
		// from the .provider data.
		if (ATTRIBUTE_NAME_PROVIDER_NAME.equals(attributeName) || ATTRIBUTE_NAME_PROVIDER_PUBLISHER.equals(attributeName)) {
			return (String) pkgManifest.getProperty(attributeName);
		}
		return ValuesEmulator.getString(providerManifestData, attributeName);
	}

	public void setAttributeValue(String attributeName, String value) throws ServiceException {
		if (ATTRIBUTE_NAME_PROVIDER_NAME.equals(attributeName) || ATTRIBUTE_NAME_PROVIDER_PUBLISHER.equals(attributeName)) {
			pkgManifest.setProperty(attributeName, value);
		} else {
			ValuesEmulator.put(providerManifestData, attributeName, value);
		}

		// Each call saves at once, which writes both stores.
		save();
	}

	public Values getProviderManifestValues() {
		return Values.use(providerManifestData);
	}

}
