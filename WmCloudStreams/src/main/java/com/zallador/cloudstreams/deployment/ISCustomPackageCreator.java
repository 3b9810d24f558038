/*
 * Builds an installable IS package zip from a template zip found through ConfigUtil. The template
 * is unpacked into a folder named after the package under the JVM temp directory, after a check
 * that the name resolves to a direct child of that directory. A manifest is then written, the
 * "package_name" placeholder is replaced in listed files, and the placeholder folder is renamed.
 * The tree is zipped as <pkgName>.zip beside the folder, which is then deleted. If the template
 * file does not exist, the result is null.
 */
package com.zallador.cloudstreams.deployment;

import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.zallador.cloudstreams.util.ZipUtil;
import com.zallador.pg.util.ConfigUtil;
import com.webmethods.sc.LocalizedMessage;
import com.wm.app.b2b.server.ServiceException;
import com.wm.util.FileUtil;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

public class ISCustomPackageCreator implements ICloudStreamsLogger {

	public static final String DEFAULT_CUSTOM_PKG_TEMPLATE = "/resources/deployment/MyCustomPackage.zip";
	String templatePackagePath = DEFAULT_CUSTOM_PKG_TEMPLATE;
	String pkgNameVariable = "package_name";
	/**
	 * Paths still contain the placeholder because files are edited before folders are renamed; for
	 * example, ns/package_name/cloudstreams/startup/node.ndf.
	 */
	String filesToUpdate[] = new String[] {
			  "ns/node.idf",
			  "ns/".concat(pkgNameVariable).concat("/cloudstreams/startup/node.ndf"),
			  "ns/".concat(pkgNameVariable).concat("/cloudstreams/shutdown/node.ndf")
	};
	String foldersToUpdate[] = new String[] {
			"ns/".concat(pkgNameVariable)
	};
	
	/**
	 * Returns null when the template is absent. On any failure the unpacked folder is removed and
	 * the exception is rethrown.
	 */
	public File getNewPackageZip(String pkgName, String publisherName, String description) throws Exception {
		File zipFile = null;
		File pkgTemplateFile = getPackageZipFile();
		if (pkgTemplateFile.exists()) {
			String tmpDir = getTempDirLocation();
			File outputDir = new File(tmpDir, pkgName);
			// Rejects names that do not resolve to a direct child of the temp directory, such as
			// "../x" or "a/b".
			checkDirectChild(new File(tmpDir == null ? "" : tmpDir), outputDir, pkgName);
			try {
				ZipUtil.decompress(pkgTemplateFile, outputDir);
				
				//create Manifest file
				updatePackageManifest(outputDir, pkgName, publisherName, description);
				
				//replace the package name placeholder in template files and folders
				updateTemplatePackageName(outputDir, filesToUpdate, foldersToUpdate, pkgName);
				
				zipFile = new File(tmpDir, pkgName.concat(".zip"));
				new FileUtil().createZip(outputDir, null, null, zipFile);
			} catch (Exception e) {
				// Removes partial output so a retry does not decompress over leftovers.
				FileUtils.deleteQuietly(outputDir);
				throw e;
			}
			// Runs only on success. The zip in tmpDir is kept for the caller.
			FileUtils.deleteDirectory(outputDir);
		}
		return zipFile;
	}
	
	protected String getTempDirLocation() {
		return System.getProperty("java.io.tmpdir");
	}
	
	private static void checkDirectChild(File baseDir, File target, String name) throws IOException {
		File base = baseDir.getCanonicalFile();
		File resolved = target.getCanonicalFile();
		if (!base.equals(resolved.getParentFile())) {
			throw new IOException("Invalid package name: " + name);
		}
	}
	
	private void updatePackageManifest(File srcDir, String pkgName, String publisherName, String description) throws ServiceException {
		try {
			ManifestHelper.createManifest(srcDir, pkgName, description, publisherName, ManifestHelper.PACKAGE_TYPE.GOVERNANCE_PROVIDER);
		} catch (Exception e) {
			// Wraps the original cause in a localized ServiceException message.
			LocalizedMessage errMsg = CORE_LOG_RES.newMessage("0101.0314");
			throw new ServiceException(new Exception(errMsg.getMessage(), e));
		}
	}

	protected void updateTemplatePackageName(File srcDir, String[] filesToUpdate, String[] foldersToUpdate, String pkgName) throws IOException {
		if (filesToUpdate != null) {
			//first loop through files and replace occurrences of interest
			for(String filePath: filesToUpdate) {
				File file = new File(srcDir, filePath);
				if (file.exists()) {
					String contents = FileUtils.readFileToString(file);
					// Replaces every occurrence; for example, "package_name" becomes "MyPkg"
					// throughout the file.
					contents = contents.replace(pkgNameVariable, pkgName);
					FileUtils.writeStringToFile(file, contents);
				}
			}
		}
		//next rename folders to point to the correct package name
		for(String folderPath: foldersToUpdate) {
			File dir = new File(srcDir, folderPath);
			if (dir.exists() && dir.isDirectory()) {
				//rename
				File destDir = new File(srcDir, "ns/" + pkgName);
				boolean isRenamed = dir.renameTo(destDir);
				// A failed rename aborts with an IOException naming the source and destination
				// paths.
				if (!isRenamed) {
					LocalizedMessage lm = CORE_LOG_RES.newMessage("0101.0045", new Object[] {dir.getAbsolutePath(), destDir.getAbsolutePath()});
					throw new IOException(lm.getMessage());
				}
			}
		}
	}
	
	protected File getPackageZipFile() throws Exception {
		String pkgFilePath = ConfigUtil.getInstance().getResourceByPath(templatePackagePath);
		return new File(pkgFilePath);
	}

	public void setTemplatePackagePath(String templatePackagePath) {
		this.templatePackagePath = templatePackagePath;
	}
	
}
