package com.zallador.cloudstreams.ctk.admin.api.impl.importimpl;

import com.zallador.cloudstreams.ctk.dev.api.VERSION;
import com.zallador.cloudstreams.ctk.dev.api.impl.provider.ProviderManifest;
import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.wm.app.b2b.server.PackageManager;
import com.wm.app.b2b.server.ServiceException;
import com.wm.util.Values;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Set;

/**
 * Handles published packages. updateInputPackage rewrites the zip so connectors sit under dev.
 * importPackage installs it and stamps local version data onto the manifests.
 */
public class PublishedPackageImportHandler extends AbstractImportHandler{

	
	/**
	 * Extends AbstractImportHandler    
	 *
	 * @param providerName
	 *            provider to be imported
	 */
	public PublishedPackageImportHandler(String providerName) {
		setProviderName(providerName);
	}

	
	/**
	 * Imports the provider package and updates its manifests    
	 *
	 * @param providerZip
	 *            provider zip file
	 */
	@Override
	public void importPackage(byte[] providerZip) throws ImportException{

		try {
			if(providerZip == null) {
				throw new ImportException(ICloudStreamsLogger.CTK_LOG_RES.newMessage("0550.0238").getMessage()); 
			}
			// createDevManifest looks the package up in PackageManager, so it must run after
			// importProvider.
			importProvider(providerZip);
			createDevManifest();
		} catch (Exception e) {
			String msg = e.getMessage();
			if(msg == null) {
				msg = ICloudStreamsLogger.CTK_LOG_RES.newMessage("0550.0252", new Object[]{providerName}).getMessage(); 
			}
			throw new ImportException(msg);
		}
	}

	/* 
	 * Update package input package which is previously inspected. It removes unselected assets from package and
	 * moves connectors to 'dev' folder
	 *
	 * @param inspectionResult InspectResult
	 * @param ids
	 *            Set of connector ids
	 * @param providerZip
	 *            provider zip file bytes
	 * @return byte array
	 */
	@Override
	public byte[] updateInputPackage(InspectResult inspectionResult, Set<String> ids,
		byte[] providerZip) throws ImportException{

		File providerDir = null;
		// Runs before any temp directory exists, so failing here leaves nothing to clean up.
		packageExists();
		
		try {
			providerDir = PackageUtil.unzipPackageToTempDir(providerZip,inspectionResult.getProviderName());
		} catch (IOException e1) {
			// Any I/O failure while unzipping is reported with a generic message.
			throw new ImportException(ICloudStreamsLogger.CTK_LOG_RES.newMessage("0550.0234").getMessage()); 
		}
		try{
		String providerPath = providerDir.toString(); // Unzipped package path 

		// Validate cloudstreams versions Compatibility i.e., compare versions in inspected package against local version
		compareVersions(inspectionResult.getCloudStreamsVer());

		// Remove unselected ids
		if(validateConnectors(ids, inspectionResult)) {
			// Unselected assets are removed from the published connectors folder, so this must
			// happen before that folder moves to dev.
			Path connectorDir = PackageUtil.getConnectorsDirectory(providerPath);

			// Selected IDs are not same as Inspected IDs. Need to remove all the unselected IDs related assets
			cleanupUnselectedAssets(inspectionResult.getNamespaces(), connectorDir, providerPath);
		}

		// move actual connectors to dev folder
		try {
			// The move must come before zipping, because zipping deletes providerDir. On success,
			// the delete in the finally block then finds nothing.
			PackageUtil.moveConnectorsToDevFolder(providerPath);

			// Get the providerZip which has updated contents
			providerZip = PackageUtil.getUpdatedPackagezip(providerName, providerDir);
		}
		catch (Exception e) {
			String msg = ICloudStreamsLogger.CTK_LOG_RES.newMessage("0550.0245").getMessage();// Unable to move connectors to dev. Please import package again.
			throw new ImportException(msg);
		}
		// Null here means the unzipped directory was missing when zipping began.
		if (providerZip == null) {
			String msg = ICloudStreamsLogger.CTK_LOG_RES.newMessage("0550.0245").getMessage();// Unable to move connectors to dev. Please import package again.
			throw new ImportException(msg);
		}
		}finally{
			//delete the stage package
			try{
				if (providerDir != null) {
					FileUtil.deletePackage(providerDir);
				}
			} catch(IOException e) {
				ICloudStreamsLogger.ctkLogger.debug("0550.0250");
			} 
		}
		return providerZip;
	}
	
	/**
	 * Updates the imported package manifest and the provider manifest with the local CloudStreams version and API level    
	 *
	 */
	private void createDevManifest() throws IOException, ServiceException {

		Values values = null;
		com.wm.app.b2b.server.Package provPkg = PackageManager.getPackage(providerName);
	
		ProviderManifest providerManifest = ProviderManifest.getManifestInstance(providerName);
		// The API level and version written below come from the running server, not from the
		// imported package.
		String apiLevel = Integer.toString(VERSION.LATEST.getLevel());

		values = (provPkg.getManifest()).getValues();
		String packageVersion = PackageUtil.getCloudStreamsVersion(true);
		
		values.put("version", packageVersion);
		
		String csVersion = PackageUtil.getCloudStreamsVersion(false);
		// The installed manifest must have a "requires" record. Its WmCloudStreams entry is
		// overwritten, or added if absent.
		Values requireValues = (Values) values.get("requires");
		requireValues.put("WmCloudStreams", csVersion);
		
		provPkg.getManifest().setValues(values);

		providerManifest.setAttributeValue("apiLevel", apiLevel);
		providerManifest.setAttributeValue("version", packageVersion);
	}
}
