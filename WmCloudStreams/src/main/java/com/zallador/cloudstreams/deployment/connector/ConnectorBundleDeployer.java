/*
 * Deploys a connector by unzipping its bundle bytes into connectors/<connectorID> under the
 * package directory, after checking that both directories resolve inside their parents. Undeploys
 * by disabling the connector's enabled connections, then the connector itself, then removing it
 * through ISCloudServicesProxy. The packages location comes from the injected package manager,
 * which setPackageManager must supply before deployConnector is called.
 */
package com.zallador.cloudstreams.deployment.connector;

import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.webmethods.sc.LocalizedMessage;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Collection;
import java.util.List;
import java.util.StringTokenizer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.FileUtils;

/**
 * This class is responsible for deploying/undeploying cloud connectors by unzipping
 * the connector adapter bundles to adapter specific locations within a package by 
 * undeploying connectors by calling various internal services on the existing connectors.
 */
public class ConnectorBundleDeployer implements IConnectorBundleDeployer,ICloudStreamsLogger{

	private ICloudProviderPackageManager packageManager;
	private static final String CONNECTOR_DIR = "connectors"; 
	
	public boolean deployConnector(byte[] connectorBundle, String connectorID,
			String packageName) throws IOException {
		File packageDir = new File(packageManager.getPackagesLocation(),packageName);
		StringBuilder connectorDirPath = new StringBuilder();
		connectorDirPath.append(CONNECTOR_DIR).append(File.separator).append(connectorID);
		File connectorDir = new File(packageDir,connectorDirPath.toString());
		// Appending "." and later taking the canonical path resolves the packages root itself, so
		// a package name such as "../other" ends up outside it and is refused.
		File packagesDir = new File(packageManager.getPackagesLocation(), ".");
		// Both checks require a strict child. A connectorID of ".." resolves to the package
		// directory itself, which does not start with ".../connectors/" and so is rejected.
		if(!isInsideDirectory(packagesDir, packageDir)
				|| !isInsideDirectory(new File(packageDir, CONNECTOR_DIR), connectorDir)){
			throw new IOException("Invalid connector location: " + connectorDir.getPath());
		}
		return extractConnectorBundle(connectorBundle, connectorDir);
	}
	
	private static boolean isInsideDirectory(File baseDir, File target) throws IOException {
		String canonicalBase = baseDir.getCanonicalPath();
		String canonicalTarget = target.getCanonicalPath();
		// The separator is appended so that a sibling such as "packagesX" does not pass as lying
		// inside "packages", and the base directory itself does not count as inside.
		return canonicalTarget.startsWith(canonicalBase + File.separator);
	}

	public boolean undeployConnector(String connectorKey, String providerName)
			throws Exception {
		// Used when the key carries no flag part.
		String cleanAllFlag = "false";
		// the key may carry the clean-all flag as "<connectorID>*<flag>"
		StringTokenizer tokens  = new StringTokenizer(connectorKey, "*");
		// Only two-part keys are split: "conn1*true" gives key "conn1" and flag "true", while
		// "a*b*c" has three tokens and is used unchanged, stars included.
		if(tokens!=null && tokens.countTokens()==2){
			connectorKey = tokens.nextToken();  
			cleanAllFlag = tokens.nextToken();
		}
		// Connections are disabled before the connector, and the connector before it is removed.
		// The result is the removal status alone.
		Collection<String> activeConnections = 
				ISCloudServicesProxy.getActiveConnections(connectorKey);
		
		if(!activeConnections.isEmpty()){
			ISCloudServicesProxy.disableConnections(activeConnections);
		}
		ISCloudServicesProxy.disableConnector(connectorKey, providerName);
		return ISCloudServicesProxy.removeConnector(providerName, connectorKey, cleanAllFlag);
	}
	
	public List<String> getConnectors(String providerName) throws Exception{
		return ISCloudServicesProxy.getConnectors(providerName);
	}

	public void setPackageManager(ICloudProviderPackageManager packageManager) {
		this.packageManager = packageManager;
	}
	
	private  boolean extractConnectorBundle( byte[] connectorBundle, File outputDir ) throws IOException {

		ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(connectorBundle));      
		OutputStream out = null;
		// The old directory is deleted first, so a redeploy leaves no files from the previous
		// bundle.
		if(outputDir.exists()){
			FileUtils.deleteDirectory(outputDir);
		}
		
		// mkdir creates only the last path level, so the connectors directory must already exist.
		// Otherwise message 0101.0044 is raised with the path.
		boolean isCreated = outputDir.mkdir();
		if(isCreated){
			try{
				String canonicalOutputDir = outputDir.getCanonicalPath();
				ZipEntry zipEntry = null; 
				while((zipEntry = in.getNextEntry()) != null){
				    String outputFileName = zipEntry.getName();
				    File outputFile = new File( outputDir, outputFileName );
				    // reject entries that would be written outside the output directory
				    String canonicalOutputFile = outputFile.getCanonicalPath();
				    // An entry named "../x.txt" resolves outside outputDir and aborts the
				    // extraction with an IOException. Files written before that entry stay on
				    // disk.
				    if(!canonicalOutputFile.equals(canonicalOutputDir)
				    		&& !canonicalOutputFile.startsWith(canonicalOutputDir + File.separator)){
				    	throw new IOException("Invalid zip entry: " + outputFileName);
				    }
				    if(zipEntry.isDirectory()){
				    	outputFile.mkdirs();
				    }else{
				    	// Parents are created because a file entry may come before its directory
				    	// entry or have none.
				    	outputFile.getParentFile().mkdirs();
				    	out = new FileOutputStream( outputFile );
				    	byte[] buf =  new byte[2048];
					    int len;
					    // On a ZipInputStream, read returns data of the current entry only and
					    // returns -1 at its end, so each file receives exactly its own bytes.
					    while ((len = in.read(buf)) > 0){
					        out.write(buf, 0, len);
					    }
					    out.close();
				    }	   
				}    
			}finally{
				if(in!=null){  
					in.close();      
				}					
				if(out!=null){
					out.close();
				}
			}
		}else{
			LocalizedMessage lm = CORE_LOG_RES.newMessage("0101.0044", new Object[]{outputDir.getAbsolutePath()});
			throw new IOException(lm.getMessage());
		}    	
		// Reached only when every entry was written; all failures surface as IOException instead.
		return true;
	}		
}
