package com.zallador.cloudstreams.deployment.connector;

import com.zallador.cloudstreams.deployment.ManifestHelper;
import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.zallador.cloudstreams.util.ZipUtil;
import com.zallador.pg.util.ConfigUtil;
import com.webmethods.sc.LocalizedMessage;
import com.wm.app.b2b.server.ServiceException;
import com.wm.util.FileUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.commons.io.FileUtils;

/**
 * Base class for Creating a Cloud Provider Package.
 */
public class CloudProviderPackageCreator implements ICloudStreamsLogger { 
		
	public static final String DEFAULT_CUSTOM_PKG_TEMPLATE = "/resources/deployment/CustomProviderPackage.zip";		
	String templatePackagePath = DEFAULT_CUSTOM_PKG_TEMPLATE;			
	/**
	 * The placeholder text for the package name inside the template. String.replace swaps every
	 * occurrence in the listed files, so any other "package_name" text in them changes too.
	 */
	String pkgNameVariable = "package_name"; 
	/**
	 * These paths are relative to the extracted template root and still contain the placeholder.
	 * File contents are rewritten before the folder holding them is renamed.
	 */
	String[] filesToUpdate = new String[] {
			"ns/wm/cloudstreams/"+pkgNameVariable+"/registerProvider/node.ndf",
			"ns/wm/cloudstreams/"+pkgNameVariable+"/unregisterProvider/node.ndf",
			"ns/wm/cloudstreams/"+pkgNameVariable+"/registerProvider/flow.xml",
			"ns/wm/cloudstreams/"+pkgNameVariable+"/unregisterProvider/flow.xml"};
	/**
	 * Each folder found here is renamed to the fixed destination built in
	 * updateTemplatePackageName, not to a name derived from this entry.
	 */
	String[] foldersToUpdate = new String[] {
			"ns/wm/cloudstreams/"+pkgNameVariable};
	
	/**
	 * This method first extracts the template package ZIP "CustomProviderPackage.zip"
	 * then it updates the pakage name inside the extracted directory and returns
	 * the zip file object of the updated package.
	 * 
	 * @param pkgName
	 * @param publisherName
	 * @param description
	 * @return
	 * @throws Exception
	 */
	public File getNewPackageZip(String pkgName, String publisherName, String description ) throws Exception{
		File zipFile = null;
		File pkgTemplateFile = getPackageZipFile();
		if(pkgTemplateFile.exists()){
			String tmpDir = getTempDirLocation();
			// Extraction goes to tmpdir/pkgName and the zip is written beside it. For pkgName
			// "MyProvider" the result is tmpdir/MyProvider.zip.
			File outputDir = new File( tmpDir, pkgName );
			try {
				ZipUtil.decompress(pkgTemplateFile, outputDir);
				updatePackageManifest(outputDir, pkgName, publisherName, description);
				// Contents must be rewritten before the folder rename, because the filesToUpdate paths
				// still name the placeholder folder.
				updateTemplatePackageName(outputDir, filesToUpdate, foldersToUpdate, pkgName);
				zipFile = new File( tmpDir, pkgName + ".zip" );
				new FileUtil().createZip(outputDir, null, null, zipFile);
			} finally {
				// The unpacked directory is removed whether or not the steps above succeed.
				FileUtils.deleteDirectory(outputDir);
			}
		}
		// Null when the template zip does not exist, so callers must check for it.
		return zipFile;
	}
	
	/**
	 * This method first extracts the template package ZIP "CustomProviderPackage.zip"
	 * to a temporary file location. Updates the required values in the package files
	 * with the values of the new package to be created.
	 * 
	 * @param pkgName
	 * @param publisherName
	 * @param description
	 * @return
	 * @throws Exception
	 */
	public Path createNewProviderPackage(String pkgName, String publisherName, String description) throws Exception{	
		Path tempDir = null;
		File pkgTemplateFile = getPackageZipFile();
		if(pkgTemplateFile.exists()){
			String tmpDirLoc = getTempDirLocation();
			// An existing tmpdir/pkgName is reused as is and not emptied before extraction.
			tempDir = createDirectory(tmpDirLoc, pkgName);
			ZipUtil.decompress(pkgTemplateFile, tempDir.toFile());
			updatePackageManifest(tempDir.toFile(), pkgName, publisherName, description);
			updateTemplatePackageName(tempDir.toFile(), filesToUpdate, foldersToUpdate, pkgName);
		}	
		// Null when the template is missing. Otherwise the returned directory belongs to the
		// caller and is not deleted here.
		return tempDir;
	}

	/**
	 * Returns the path unchanged if it exists, otherwise creates only its last level. A missing
	 * parent makes Files.createDirectory throw NoSuchFileException, which is rethrown as an
	 * IOException with a localized message.
	 */
	public Path createDirectory(String tmpDirLoc, String pkgName) throws Exception{
		Path createDirectory = null;
		try{
			StringBuffer tempDirLocBuf = new StringBuffer(tmpDirLoc);
			tempDirLocBuf.append(File.separator).append(pkgName);
			Path tempDirPath = Paths.get(tempDirLocBuf.toString());
			if(Files.exists(tempDirPath)){
				return tempDirPath;
			}else{
				createDirectory = Files.createDirectory(tempDirPath);
				return createDirectory;
			}
			
		}catch(NoSuchFileException ne){
			LocalizedMessage lm = CORE_LOG_RES.newMessage("0101.0044", new Object[]{pkgName});
			throw new IOException(lm.getMessage());
		}
	}
	
	/**
	 * 
	 * This method returns the temporary directory location and this is used
	 * to decompress the template zip file, update the values of package name
	 * etc, and then to create the final zip file which will be used for the
	 * creation of the new package.
	 * 
	 * @return String java.io.tmpdir location
	 */
	protected String getTempDirLocation() {
		return System.getProperty("java.io.tmpdir");
	}
		
	/**
	 * 
	 * This method updates the several files( various names, descriptions, service names etc) 
	 * inside the newly created package by replacing the package name of the template package
	 *  with the new package name and renames the template source directory to the new package name.
	 * 
	 * @param srcDir
	 * @param filesToUpdate
	 * @param pkgName
	 * @throws IOException
	 */
	protected void updateTemplatePackageName(File srcDir, String[] filesToUpdate, String[] foldersToUpdate, String pkgName) throws IOException{
		
		// filesToUpdate may be null; foldersToUpdate may not.
		if(filesToUpdate!=null){
			for (String filePath : filesToUpdate) {	
				File file = new File(srcDir, filePath);	
				// Listed files that are absent from the template are skipped without error.
				if(file.exists()){
					// These FileUtils overloads without a charset read and write using the
					// platform default charset.
					String contents = FileUtils.readFileToString(file);
					contents = contents.replace(pkgNameVariable, pkgName);
					FileUtils.writeStringToFile(file, contents);
				}
			}
		}
		
		for (String folderPath : foldersToUpdate) {	
			File dir = new File(srcDir, folderPath);	
			if(dir.exists() && dir.isDirectory()){
				File destDir = new File(srcDir,"ns/wm/cloudstreams/"+pkgName);
				// File.renameTo reports failure only through its return value, so the result is
				// checked and turned into an exception.
				boolean isRenamed = dir.renameTo(destDir);
				if(!isRenamed) {
					LocalizedMessage lm = CORE_LOG_RES.newMessage("0101.0045", new Object[] {dir.getAbsolutePath(),destDir.getAbsolutePath()});
					throw new IOException(lm.getMessage());
				}
			}
		}
		
	}
	
	/**
	 * Updates the package manifest file with the new package information.
	 * @param srcDir
	 * @param pkgName
	 * @throws ServiceException
	 */
	private void updatePackageManifest(File srcDir, String pkgName, String publisherName,String description) throws ServiceException{
		try{
			ManifestHelper.createManifest(srcDir,pkgName, description, publisherName, ManifestHelper.PACKAGE_TYPE.CONNECTOR_PROVIDER);
		}catch(Exception e){
			// Any manifest failure, checked or not, is wrapped in a ServiceException with the
			// original cause kept.
			LocalizedMessage errMsg = CORE_LOG_RES.newMessage("0101.0314");
			throw new ServiceException(new Exception(errMsg.getMessage(), e));
		}
	}
	
	protected File getPackageZipFile() throws Exception{
		// The configured path is resolved through ConfigUtil. Callers check whether the file
		// exists, not this method.
		String pkgFilePath = ConfigUtil.getInstance().getResourceByPath(templatePackagePath);
		return new File(pkgFilePath);
	}

	public void setTemplatePackagePath(String templatePackagePath) {
		this.templatePackagePath = templatePackagePath;
	}
}
