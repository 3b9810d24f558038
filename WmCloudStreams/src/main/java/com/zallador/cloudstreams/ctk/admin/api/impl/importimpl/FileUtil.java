package com.zallador.cloudstreams.ctk.admin.api.impl.importimpl;

import com.wm.app.b2b.server.Manifest;
import com.wm.util.Values;
import com.wm.util.coder.XMLCoder;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;

import org.apache.commons.io.FileUtils;

public class FileUtil {

	
	/**
	 *
	 * Loads locally staged provider manifest
	 *
	 * @param providerFile The path of the package in the local filesystem
	 * @return manifest object, or null if the package has no manifest
	 * @throws Exception
	 */

	public static Manifest LoadPackageManifest(File providerFile) throws Exception {
		// The manifest must sit directly under the package root as "manifest.v3". A missing file
		// returns null instead of throwing, so callers can report their own message.
		File manifestFile = new File(providerFile, "manifest.v3");
		Manifest manifest = null;
		if (!manifestFile.exists()) {
			// end the loading process here ...
			return manifest;
		}

		XMLCoder coder = new XMLCoder(true);
		Values manifestValues = coder.readFromFile(manifestFile);
		manifest = new Manifest(manifestValues);
		return manifest;

	}

	/**
	 * Gives WmCloudstreams version from the manifest 
	 *
	 * @param cloudstreamsVer
	 *            CloudStreams version
	 * @return CloudStreams version Value 
	 */
	public static String getVersion(String cloudstreamsVer) {
		// Keeps only the second whitespace-separated token when there is more than one. For
		// example, "WmCloudStreams 10.5" gives "10.5", while a single token such as "10.5" comes
		// back unchanged.
		if(cloudstreamsVer.split("\\s").length > 1)
		cloudstreamsVer = cloudstreamsVer.split("\\s")[1];
		return cloudstreamsVer;
	}
	
	
	/**
	 * Gives the boolean value to determine whether the provided path exists or not. 
	 *
	 * @param filePath
	 *            FilePath
	 * @return boolean value
	 */
	public static boolean isFileExists(Path filePath){
		
		return filePath.toFile().exists();
	}
	
	/**
	 * Deletes all the files and directories for a given path.   
	 *
	 * @param providerFile
	 *            FilePath
	 */
	public static void deletePackage(File providerFile) throws IOException{

		// Deletes the directory and everything under it recursively.
		FileUtils.deleteDirectory(providerFile);
	}
}
