package com.zallador.cloudstreams.ctk.admin.api.impl.importimpl;

import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.wm.app.b2b.server.Manifest;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * Inspects an uploaded provider zip without installing it. The unzipped copy is deleted in the
 * finally block, whether inspection succeeds or fails.
 */
public class InspectHandler {
	
	private String packageName;

	/**
	 *
	 * Handles the input package during the inspect stage of importing process
	 *
	 * @param providerName The name of the package being inspected
	 */
	public InspectHandler(String providerName) {
		this.packageName = providerName;
	}

	/**
	 *
	 * Inspects all the attributes of the manifest file and returns the naming convention, name-spaces and overall package compatibility
	 *
	 * @param providerZip byte array
	 * @return InspectResult object
	 */
	public InspectResult handle(byte[] providerZip) throws ImportException {
		
		File providerFile = null;
		InspectResult result = null;
		Manifest manifest;
		
		try {
			// The zip is unzipped into a fresh temp directory that this method owns and must
			// remove.
			providerFile = PackageUtil.unzipPackageToTempDir(providerZip, packageName);
			try {	
				manifest = FileUtil.LoadPackageManifest(providerFile);
								
			}
			catch (Exception e) {
				// Any read or parse error in the manifest is replaced by one fixed message, and
				// the original cause is not kept.
				throw new ImportException(ICloudStreamsLogger.CTK_LOG_RES.newMessage("0550.0235").getMessage()); 
			}
			
			if (manifest == null) {
				throw new ImportException(ICloudStreamsLogger.CTK_LOG_RES.newMessage("0550.0247").getMessage()); 	
			}
			
			ManifestInspector inspector = (ManifestInspector) Inspector.getInspector("manifest");
			// Load & inspect the manifest
			
			result = inspector.inspect(manifest); // it Returns InspectResult
			result.setProviderPath(providerFile.toString());
			
			// Make sure that packageName is set to one which is present in manifest.
			if (result.getProviderName() != null) {
				// This field change outlives the call, so later messages here and in any later
				// handle call use the manifest's name instead of the constructor argument.
				packageName = result.getProviderName();
			}
	
			// Get cloudstreams package type
			PackageType packageType = PackageUtil.getPackageType(providerFile.toString());
			
			result.setPackageType(packageType);
			String[] connectorDirs = PackageUtil.getConnectorDirs(providerFile.toString(), packageType);
			// Only subdirectories count as connector dirs, so a connectors folder that holds
			// nothing but plain files also fails here.
			if(connectorDirs == null || connectorDirs.length == 0) {
				throw new ImportException(ICloudStreamsLogger.CTK_LOG_RES.newMessage("0550.0236", new Object[]{packageName}).getMessage()); 
			}  
			
			List<ConnectorInspectResult> connectorInspectList = null;
			try {
				connectorInspectList = ConnectorLoader.loadConnectors(providerFile.toString(), connectorDirs,
					packageType);
			} catch (Exception e) {
				String msg = e.getMessage();
				msg = ICloudStreamsLogger.CTK_LOG_RES.newMessage("0550.0237", new Object[]{packageName}).getMessage(); // connectors loading failed 
				
				throw new ImportException(msg);
			}
			
			// An empty connector list is recorded only as a warning, and inspection goes on.
			if (connectorInspectList.isEmpty()) {
				ErrorInfo error = new ErrorInfo(ICloudStreamsLogger.CTK_LOG_RES.newMessage("0550.0236", new Object[]{packageName}).getMessage()); 
				result.addWarning(error);
			}
	
			ConnectorTypeInspector connectorInspector = (ConnectorTypeInspector) Inspector.getInspector("connector");
	
			for (ConnectorInspectResult connectorInspectResult : connectorInspectList) {
				connectorInspector.inspect(connectorInspectResult, result.getProviderName());
				result.addConnectorResult(connectorInspectResult);
				result.addNamespaces(connectorInspectResult.getId(), connectorInspectResult.getNamespaces());
			}
		}
		catch(Exception e) {
			String msg = e.getMessage();
			// ImportExceptions thrown above reach here and keep their text. Exceptions with no
			// message, such as a NullPointerException, get a generic one.
			if(msg == null) {
				msg = ICloudStreamsLogger.CTK_LOG_RES.newMessage("0550.0234").getMessage(); 
			}
			throw new ImportException(msg);
		}
		finally{
			//delete the stage package
			try{
				if (providerFile != null) {
					FileUtil.deletePackage(providerFile);
				}
			} catch(IOException e) {
				// A failed cleanup is only logged at debug level, so it never replaces the result
				// or the exception already in flight.
				ICloudStreamsLogger.ctkLogger.debug("0550.0250");
			} 
		}
		return result;
	}
}
