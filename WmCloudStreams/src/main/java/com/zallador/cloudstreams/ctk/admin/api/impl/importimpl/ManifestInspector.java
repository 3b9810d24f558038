/*
 * Checks a loaded package manifest and copies its name, CloudStreams version, publisher and
 * package version into a new InspectResult. The name must be non-empty. The first requires entry
 * must mention WmCloudStreams. Startup services need an entry ending in ":registerProvider", and
 * shutdown services one ending in ":unregisterProvider". Each failed check ends in an
 * ImportException. The fields are overwritten on every call, so an instance keeps the last
 * inspection's values.
 */
package com.zallador.cloudstreams.ctk.admin.api.impl.importimpl;

import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.wm.app.b2b.server.Manifest;

import java.util.Vector;

public class ManifestInspector extends Inspector{
	private String name;
	private String csVersion;
	private String publisher;
	private String packageVersion;
	/**
	 * Inspects manifest attributes    
	 *
	 * @param manifest
	 *            Manifest object
	 * @return Inspect result
	 */
	public InspectResult inspect(Manifest manifest) throws ImportException	 {

		InspectResult result = new InspectResult();
		name = (String)manifest.getProperty("name");		
		Vector vector = manifest.getRequires();
		
			if (name != null && !name.isEmpty()) {
				try{
					// Only the first requires entry is checked, and get(0) on an empty Vector
					// throws, which the catch below turns into an ImportException.
					if (vector != null && vector.get(0) != null && (vector.get(0)).toString().contains("WmCloudStreams")) {
	
						String cloudstreamsVer = vector.get(0).toString();
						// getVersion keeps the second whitespace-separated token, so
						// "WmCloudStreams 10.5" gives "10.5", while a string without whitespace is
						// kept whole.
						csVersion = FileUtil.getVersion(cloudstreamsVer);
						publisher = (String)manifest.getProperty("publisher");
						packageVersion = (String)manifest.getProperty("version");
	
						// Validate 'startup_services' key & value 
						boolean found = false;
	
						if (manifest.getStartupServices() != null) {
							for (Object service : manifest.getStartupServices()) {
	
								// A non-String element throws ClassCastException here, which the
								// catch wraps as an ImportException.
								String serviceName = (String) service;
								if (serviceName.endsWith(":registerProvider")) {
									found = true;
									break;
								}
							}
						} else {
							throw new ImportException(ICloudStreamsLogger.CTK_LOG_RES.newMessage("0550.0239", new Object[]{"startup_services"}).getMessage()); 
						}
	
						if (!found){
							throw new ImportException(ICloudStreamsLogger.CTK_LOG_RES.newMessage("0550.0239", new Object[]{"startup_services"}).getMessage()); 
						}
	
						found = false;
						// Validate 'shutdown_services' key & value 
						if (manifest.getShutdownServices() != null) {
							for (Object service : manifest.getShutdownServices()) {
	
								String serviceName = (String) service;
								if (serviceName.endsWith(":unregisterProvider")) {
									found = true;
									break;
								}
							}
						} else {
							throw new ImportException(ICloudStreamsLogger.CTK_LOG_RES.newMessage("0550.0239", new Object[]{"shutdown_services"}).getMessage()); 
						}
	
						if (!found){
							throw new ImportException(ICloudStreamsLogger.CTK_LOG_RES.newMessage("0550.0239", new Object[]{"shutdown_services"}).getMessage()); 
						}
	
						result.setProviderName(name);
						result.setCloudStreamsVer(csVersion);
						result.setPublisher(publisher);
						result.setPackageVersion(packageVersion);
						
						return result;
					}
					else {
						throw new ImportException(ICloudStreamsLogger.CTK_LOG_RES.newMessage("0550.0247").getMessage()); 
					}
				} catch (Exception e) {
					// The ImportExceptions thrown above also land here, and their message is kept;
					// only a null message falls back to the generic text.
					String msg=e.getMessage();
					if(msg==null){
						msg=ICloudStreamsLogger.CTK_LOG_RES.newMessage("0550.0247").getMessage(); 
					}
					throw new ImportException(msg); 
				}
			} else {
				throw new ImportException(ICloudStreamsLogger.CTK_LOG_RES.newMessage("0550.0239", new Object[]{"name"}).getMessage()); 
			} 
	}

}
