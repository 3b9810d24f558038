package com.zallador.pg.diag;

import com.zallador.pg.config.ProductType;
import com.zallador.pg.util.ProductUtils;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Provides an entry point to access any diagnostic data.
 * This is a compressed data stream (ZIP), which can be saved as a bytestream or a file.
 * @see #getDiagnosticDataAsBytes(boolean)
 *
 */
public class DiagnosticManager {
	protected ResourceEntry currentResource = null;
	protected DiagnosticZipBuilder zipReader = null;
	protected String isHomePath = null;
	protected File tempZipFile = null;
	protected ProductType productType = null;
	
	/**
	 * No argument ctor will use the location for
	 * integration server defined by the system
	 * property: watt.server.homeDir.
	 */
	public DiagnosticManager() {
		// With no path given, isHomePath stays null and the manifest entry falls back to the
		// watt.server.homeDir system property.
		productType = ProductUtils.getProduct();
		//	Set up the streamer
		zipReader = new DiagnosticZipBuilder();
		registerDataSources();
	}
	
	public DiagnosticManager(String isHomePath) {
		this.isHomePath = isHomePath;
		productType = ProductUtils.getProduct();
		//	Set up the streamer
		zipReader = new DiagnosticZipBuilder();
		registerDataSources();
	}
	
	/**
	 *	Set up the data resources. 
	 * <ul>
	 * <li>ManifestFile</li>
	 * <li>Collected files</li>
	 * <li>JVM MBeans</li>
	 * <li>System properties</li>
	 * <li>IS general details</li>
	 * </ul>
	 */
	private void registerDataSources() {
		//	ManifestFile
		DirectoryManifestEntry fileManifest = new DirectoryManifestEntry("fileList.xml", isHomePath);
		// The registration order here is the order of entries inside the zip, with the manifest
		// first.
		zipReader.addResource(fileManifest);
		
		FileResourcesCollector fileCollector = new FileResourcesCollector(isHomePath);
		zipReader.addResources(fileCollector.getResources());
		
		JVMResourceEntry jvmMbeans = new JVMResourceEntry("jvm/mbeans.txt");
		zipReader.addResource(jvmMbeans);

		SystemPropertiesResourceEntry sysProps = new SystemPropertiesResourceEntry("jvm/system-properties.txt");
		zipReader.addResource(sysProps);
		
		ISDetailsResourceEntry isDetails = new ISDetailsResourceEntry("is/general-details.txt");
		zipReader.addResource(isDetails);
	}
	
	/**
	 * Get the diagnostic data as a byte string, normally written to the
	 * http output stream as a byte array.
	 * @param deleteTempFile If set to false the temp file will not be deleted
	 * and its path is printed to the standard error stream
	 * @return The entire contents of the compressed diagnostic data including
	 * header information.
	 * @throws IOException
	 */
	public byte[] getDiagnosticDataAsBytes(boolean deleteTempFile)
		throws IOException {
		// The same temp file is reused across calls for as long as it still exists.
		File tempFile = getTempZipFile();
		InputStream inputStream = null;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

		try {
            inputStream = zipReader.getCompressedDataStream(tempFile);
			int sz = 4096;
		    byte[] buffer = new byte[sz];
		    int len = 0;
		    // The loop ends on the first read that returns zero or -1.
		    do {
		    	len = inputStream.read(buffer);
		    	if (len > 0) {
		    		baos.write(buffer, 0, len);
		    	}
			} while (len > 0);
		} finally {
			if (inputStream != null) {
				inputStream.close();
			}
			// Clearing the field makes the next call create a new file. A kept file is overwritten
			// by the next call, because getTempZipFile returns it while it exists.
			if (deleteTempFile) {
				tempFile.delete();//	tidy up
				tempZipFile = null;
			} else {
				System.err.println(productType.name()+" diagnostic file produced. "+	tempFile.getAbsolutePath());				
			}
		}
		return baos.toByteArray();
	}

	/**
	 * Service: the diagnostic data of the server (home: watt.server.homeDir) as the bytes of the ZIP,
	 * output "bytes"; input "deleteTempFile" (default true) as in {@link #getDiagnosticDataAsBytes(boolean)}.
	 */
	public static void getDiagnosticData(IData pipeline) throws IOException {
		IDataCursor cursor = pipeline.getCursor();
		try {
			boolean deleteTempFile = IDataUtil.getBoolean(cursor, "deleteTempFile", true);
			IDataUtil.put(cursor, "bytes", new DiagnosticManager().getDiagnosticDataAsBytes(deleteTempFile));
		} finally {
			cursor.destroy();
		}
	}

	public File getTempZipFile() throws IOException {
		// A new file is made when none exists or it was removed from disk. Its name is the product
		// name plus "_diag", with a ".zip" suffix.
		if (tempZipFile == null || !tempZipFile.exists()) {
			tempZipFile = File.createTempFile(productType.name()+"_diag", ".zip");
		}
		return tempZipFile;
	}
}
