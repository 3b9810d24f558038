/*
 * Manages one provider as a server package whose root directory holds a .provider manifest, and
 * implements create, update (including rename), delete, retrieve and the existence check for that
 * resource. The constructor takes the name from the resolver and caches the loaded package of that
 * name. exists reads the cached package, while retrieve and getProviderPackageDir look the package
 * up again. Creation installs and activates a freshly built package, writes the manifest, then
 * adds the connectors folder. A rename exports the old package under the new name, deletes the old
 * one and imports the export. Service and I/O failures are logged and rethrown as internal-error
 * ResourceExceptions.
 */
package com.zallador.cloudstreams.ctk.dev.api.impl.provider;

import com.zallador.cloudstreams.ctk.admin.api.impl.DeploymentHandler;
import com.zallador.cloudstreams.ctk.dev.api.Resource;
import com.zallador.cloudstreams.ctk.dev.api.ResourceData;
import com.zallador.cloudstreams.ctk.dev.api.ResourceException;
import com.zallador.cloudstreams.ctk.dev.api.ResourceResolver;
import com.zallador.cloudstreams.ctk.dev.api.impl.OperationsType;
import com.zallador.cloudstreams.ctk.dev.api.impl.ResourceType;
import com.zallador.cloudstreams.ctk.dev.api.impl.connector.ConnectorUtil;
import com.zallador.cloudstreams.deployment.connector.CloudProviderPackageCreator;
import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.zallador.cloudstreams.proxy.CloudstreamsServicesProxy;
import com.zallador.cloudstreams.proxy.ISServiceProxy;
import com.webmethods.sc.LocalizedMessage;
import com.wm.app.b2b.server.Package;
import com.wm.app.b2b.server.PackageManager;
import com.wm.app.b2b.server.PackageReplicator;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * 
 * Provider management.
 */
public class Provider implements Resource {
	/**
	 * Provider name, which is also the package name used in every package lookup, install and
	 * delete below.
	 */
	private String providerName;
	/**
	 * Package found for providerName when initialize last ran; null if no such package was loaded
	 * then, which makes exists return false.
	 */
	private Package providerPackage;

	public Provider(ResourceResolver resourceResolver) throws ResourceException {
		initialize(resourceResolver.getId());
	}

	/**
	 * Sets the name and refreshes the cached package together so the two stay matched; update
	 * relies on this to switch to a new name and back.
	 */
	private void initialize(String providerName) {
		this.providerName = providerName;
		providerPackage = getProviderPackage(providerName);
	}

	/**
	 * Builds a package zip named after the provider, installs it and then activates it. Any
	 * failure is wrapped in a ServiceException, so create reports it as an internal error.
	 */
	private void createProviderPackage(String providerName, String publisher) throws ServiceException {
		try {
			CloudProviderPackageCreator pkgCreator = new CloudProviderPackageCreator();
			File providerPackageZip = pkgCreator.getNewPackageZip(providerName, publisher, null);
			PackageReplicator.installPackageZip(providerName, providerPackageZip);
			ISServiceProxy.packageActivate(providerName);
		} catch (Exception e) {
			throw new ServiceException(e);
		}
	}

	/**
	 * Removes the package through the server's safe delete and wraps any failure in a
	 * ServiceException.
	 */
	private void deleteProviderPackage(String providerPkgName) throws ServiceException {
		try {
			ISServiceProxy.packageSafeDelete(providerPkgName);
		} catch (Exception e) {
			throw new ServiceException(e);
		}
	}

	private static Package getProviderPackage(String providerName) {
		return PackageManager.getPackage(providerName);
	}

	@Override
	public ResourceType getType() {
		return ResourceType.PROVIDER;
	}

	@Override
	public String getId() {
		return providerName;
	}

	@Override
	public void create(ResourceData resourceData) throws ResourceException {
		try {
			ICloudStreamsLogger.ctkLogger.debug("0550.0066", new Object[]{resourceData.getName()});

			// create expects a ProviderData; any other ResourceData fails here with a
			// ClassCastException, which the catch below does not handle.
			ProviderData providerData = (ProviderData) resourceData;

			// (1) Create a provider package.
			createProviderPackage(providerName, providerData.getPublisher());

			// (2) Create manifest for the provider package.
			ProviderManifest providerManifest = ProviderManifest.createManifest(providerData);
			// createManifest needs the package installed in step 1 because it resolves the package
			// directory through PackageManager. When it made a new .provider file it has already
			// saved it, so this save writes the same contents again.
			providerManifest.save();
			// (3) Create the connectors folder in the provider package
			Files.createDirectories(ConnectorUtil.getConnectorRootDirPath(getProviderPackageDir(providerName)));
			ICloudStreamsLogger.ctkLogger.debug("0550.0067", new Object[]{resourceData.getName()});
		} catch (ServiceException | IOException e) {
			ICloudStreamsLogger.ctkLogger.error("0550.0020", resourceData.getName(), e);
			throw ResourceException.createResourceInternalErrorException(getType(), getId(), "create");
		}
	}

	@Override
	public void update(ResourceData resourceData) throws ResourceException {
		String nameInResourceData = resourceData.getName();

		try {
			ICloudStreamsLogger.ctkLogger.debug("0550.0071", new Object[]{resourceData.getName()});

			// A different name means a rename, which moves the provider to a new package; an equal
			// name only rewrites the manifest contents.
			if (!nameInResourceData.equals(providerName)) {
				String oldProviderName = providerName;
				// Switches this object to the new name so that exists checks the target package;
				// on a conflict the old name is restored before throwing.
				initialize(nameInResourceData);

				if (exists()) {
					initialize(oldProviderName);
					throw ResourceException.createResourceAlreadyExistsException(getType(), nameInResourceData);
				}

				DeploymentHandler handler = new DeploymentHandler(oldProviderName, false);
				// Exports the old provider's content, under the new name, into memory while the
				// old package still exists.
				byte[] content = handler.exportProvider(null, nameInResourceData, null);

				// Deletion comes after the export and before the import, so the new package is
				// built from the exported bytes alone.
				deleteProviderPackage(oldProviderName);

				handler = new DeploymentHandler(nameInResourceData, false);
				// Imports the exported bytes as the new provider; the manifest is then rewritten
				// so the values in resourceData replace the exported ones.
				handler.importProvider(content);

				setManifestContents((ProviderData) resourceData);
			} else {
				setManifestContents((ProviderData) resourceData);
			}

			ICloudStreamsLogger.ctkLogger.debug("0550.0072", new Object[]{resourceData.getName()});
		} catch (ResourceException e) {
			// Rethrown untouched so an already-exists error reaches the caller as is, instead of
			// becoming the generic internal error below.
			throw e;
		} catch (Exception e) {
			ICloudStreamsLogger.ctkLogger.error("0550.0021", resourceData.getName(), e);
			throw ResourceException.createResourceInternalErrorException(getType(), getId(), "update");
		}
	}

	@Override
	public void delete() throws ResourceException {
		try {
			ICloudStreamsLogger.ctkLogger.debug("0550.0068", new Object[]{providerName});
			IData[] listConnectors = null;
			// (1) Can't delete a provider if s/he has connectors under him.
			try {
				listConnectors = CloudstreamsServicesProxy.listConnectors(providerName);
			} catch (Exception e) {
				ICloudStreamsLogger.ctkLogger.error("0550.0022", providerName, e);
				throw ResourceException.createResourceInternalErrorException(getType(), getId(), "delete");
			}
			// A provider that still has connectors cannot be deleted and gets an
			// unsupported-operation error with a localized reason; a failure to list the
			// connectors is an internal error instead.
			if (listConnectors != null && listConnectors.length > 0) {
				LocalizedMessage msg = ICloudStreamsLogger.CTK_LOG_RES.newMessage("0550.0222", new Object[]{providerName});
				throw ResourceException.createUnsupportedOperationException(getType(), providerName, OperationsType.DELETE, msg.getMessage());
			}
			deleteProviderPackage(providerName);
			ICloudStreamsLogger.ctkLogger.debug("0550.0069", new Object[]{providerName});
		} catch (ServiceException e) {
			ICloudStreamsLogger.ctkLogger.error("0550.0022", providerName, e);
			throw ResourceException.createResourceInternalErrorException(getType(), getId(), "delete");
		}
	}

	@Override
	public ResourceData retrieve() throws ResourceException {
		ProviderData providerData = new ProviderData();
		try {
			ICloudStreamsLogger.ctkLogger.debug("0550.0070", new Object[]{providerName});
			// Looks the package up again rather than using the cached one, so it sees the package
			// as it is loaded now.
			providerData.load(getProviderPackage(providerName));
			return providerData;
		} catch (ServiceException e) {
			ICloudStreamsLogger.ctkLogger.error("0550.0023", providerName, e);
			throw ResourceException.createResourceInternalErrorException(getType(), getId(), "retrieve");
		}
	}

	@Override
	public boolean exists() {
		ICloudStreamsLogger.ctkLogger.debug("0550.0073", new Object[]{providerName});
		// Needs both a loaded package and a .provider file in its directory; a plain package
		// without the manifest does not count as a provider.
		if (providerPackage != null) {
			Path providerManifest = providerPackage.getPackageDir().toPath().resolve(ProviderManifest.DEFAULT_MANIFEST_FILE_NAME);
			return Files.exists(providerManifest);
		}
		return false;
	}

	/**
	 * Returns null when no package by that name is loaded; create passes this result straight to
	 * ConnectorUtil.
	 */
	public static Path getProviderPackageDir(String providerName) {
		Path providerDirPath = null;
		Package providerPackage = getProviderPackage(providerName);
		if (providerPackage != null) {
			providerDirPath = providerPackage.getPackageDir().toPath();
		}
		return providerDirPath;
	}

	/**
	 * Uses the factory that loads the existing .provider, so keys that setManifestContents does
	 * not touch keep their stored values through the save.
	 */
	private void setManifestContents(ProviderData resourceData) throws ServiceException {
		ProviderManifest providerManifest = ProviderManifest.createManifest(providerName);
		providerManifest.setManifestContents(resourceData);
		providerManifest.save();
	}
}
