/* Stand-in for the host integration server's API: the files of a deployment archive, kept in a folder. */
package com.wm.app.b2b.server.deployer.repository;

import com.wm.app.b2b.server.Resources;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.deployer.DeployerException;
import com.wm.data.IData;
import com.wm.util.coder.IDataXMLCoder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class FileHandler {
	private final File rootDir;
	private final Resources resources;

	public FileHandler(File rootDir) { this(rootDir, null); }

	public FileHandler(File rootDir, Resources resources) {
		this.rootDir = rootDir;
		this.resources = resources;
	}

	public File getRootDir() { return rootDir; }

	/** The resources of the server the archive is extracted from or deployed to. */
	public Resources getResources() { return resources != null ? resources : Server.getResources(); }

	/** Data files are stored as IData XML named after the component. */
	public String getDataFileName(String componentName) { return componentName + ".xml"; }

	public File getFile(String folder, String fileName) {
		return folder == null ? new File(rootDir, fileName) : new File(new File(rootDir, folder), fileName);
	}

	public void addFile(String folder, String fileName, IData data) throws DeployerException {
		File f = getFile(folder, fileName);
		f.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(f)) {
			new IDataXMLCoder().encode(out, data);
		} catch (Exception e) {
			throw new DeployerException("Cannot write " + f, e);
		}
	}

	public IData getFileAsIData(String folder, String fileName) throws DeployerException {
		return getFileAsIData(getFile(folder, fileName));
	}

	public IData getFileAsIData(File file) throws DeployerException {
		if (!file.isFile()) throw new DeployerException("File not found: " + file);
		try (InputStream in = new FileInputStream(file)) {
			return new IDataXMLCoder().decode(in);
		} catch (Exception e) {
			throw new DeployerException("Cannot read " + file, e);
		}
	}
}
