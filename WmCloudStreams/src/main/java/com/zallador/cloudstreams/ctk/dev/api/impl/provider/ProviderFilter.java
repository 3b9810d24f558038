/*
 * Lists every provider by scanning the server's package root for directories that hold a .provider
 * file. It then looks each one up as a loaded package, builds a Provider for it and collects the
 * data that Provider retrieves. Entries with no loaded package are skipped. An IOException becomes
 * a list-level ResourceException, and the directory stream is closed on every path out of the
 * method.
 */
package com.zallador.cloudstreams.ctk.dev.api.impl.provider;

import com.zallador.cloudstreams.ctk.dev.api.ResourceData;
import com.zallador.cloudstreams.ctk.dev.api.ResourceException;
import com.zallador.cloudstreams.ctk.dev.api.ResourceFilter;
import com.zallador.cloudstreams.ctk.dev.api.impl.ResourceType;
import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.wm.app.b2b.server.Package;
import com.wm.app.b2b.server.PackageManager;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/* *****************************************************************************************
 *	Lists the provider packages, i.e. the packages under the 'packages' folder
 *  whose directory contains a .provider file.
 * 
 **********************************************************************************************/
public class ProviderFilter implements ResourceFilter {

	// Get all the packages' paths that have .provider
	private DirectoryStream<Path> getProviderProjects() throws IOException {
		DirectoryStream<Path> providerDirs = null;
		// The filter keeps only entries where resolving .provider gives an existing path, so
		// having that file is what makes a package directory count as a provider.
		providerDirs = Files.newDirectoryStream(PackageManager.getPackageDir().toPath(), new DirectoryStream.Filter<Path>() {
			@Override
			public boolean accept(Path packageDir) throws IOException {
				return Files.exists(packageDir.resolve(ProviderManifest.DEFAULT_MANIFEST_FILE_NAME));
			}
		});
		return providerDirs;
	}

	@Override
	public List<ResourceData> list() throws ResourceException {
		// Result order follows the directory stream's iteration order, which the file system
		// decides.
		List<ResourceData> providerDataList = new LinkedList<ResourceData>();
		DirectoryStream<Path> providerPkgDirs = null;
		try {
			ICloudStreamsLogger.ctkLogger.debug("0550.0074");
			providerPkgDirs = getProviderProjects();

			Iterator<Path> providerPkgDirsIterator = providerPkgDirs.iterator();
			if ((providerPkgDirs != null) && (providerPkgDirsIterator.hasNext())) {
				Package providerPkg;
				Path connectorProject;

				while (providerPkgDirsIterator.hasNext()) {
					connectorProject = providerPkgDirsIterator.next();
					// The directory's file name is used as the package name for the lookup.
					providerPkg = PackageManager.getPackage(connectorProject.getFileName().toString());
					// Packages that are disabled or not loaded by the server are skipped.
					if (providerPkg == null) {
						continue;
					}
					// For each provider package get the provider resource
					// and retrieve the provider data
					ProviderResolver resolver = new ProviderResolver(providerPkg.getName());
					// Retrieve reads the manifest afresh for this package; a ResourceException
					// from it leaves list unchanged, since only IOException is caught here.
					Provider providerResource = new Provider(resolver);
					providerDataList.add(providerResource.retrieve());
				}
			}
		} catch (IOException e) {
			ICloudStreamsLogger.ctkLogger.error("0550.0024", e);
			throw ResourceException.createResourceListInternalErrorException(getResourceType());
		} finally {
			// Closing runs even after an error, and a failure to close is also reported as a list
			// error.
			try {
				if (providerPkgDirs != null) {
					providerPkgDirs.close();
				}
			} catch (IOException e) {
				ICloudStreamsLogger.ctkLogger.error("0550.0024", e);
				throw ResourceException.createResourceListInternalErrorException(getResourceType());
			}
		}
		return providerDataList;
	}

	public ResourceType getResourceType() {
		return ResourceType.PROVIDER;
	}
}
