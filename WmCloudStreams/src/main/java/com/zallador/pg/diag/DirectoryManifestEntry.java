package com.zallador.pg.diag;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * Creates an XML document representing the file
 * structure, in and under, the Integration Server home directory.
 *
 */
public class DirectoryManifestEntry extends ResourceEntry {
	protected static final String SPACES = "                                                                             ";
	protected static final SimpleDateFormat sortableDate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
	protected ByteArrayInputStream bais= null;
	protected File isHomeDir = null;
	/**
	 * Used to strip the home prefix and one separator from each path, e.g. home "/opt/is" (7
	 * characters) turns "/opt/is/config" into "config".
	 */
	protected int isHomePathLen = 0;
	protected int fileId = 0;
	private static final String IS_HOME_KEY = "watt.server.homeDir";

	public DirectoryManifestEntry(String name, String isHomePath) {
		super(name);
		// A null path falls back to the system property. If both are absent, the manifest states
		// that the directory could not be determined.
		if (isHomePath == null) {
			isHomePath= System.getProperty(IS_HOME_KEY);
		}
		if (isHomePath != null) {
			isHomeDir = new File(isHomePath);
			isHomePathLen = isHomeDir.getAbsolutePath().length();
		}
	}

	/**
	 * Get an input stream representing the file
	 * structure, in and under, the Integration Server home directory.
	 */
	@Override
	protected InputStream getInputStream() throws IOException {
		// The manifest is rebuilt on every call, so it reflects the directory as it is at that
		// moment.
		buildManifest();
		return bais;
	}
	
	/**
	 * Populates the byte array input stream with an XML-like
	 * representation of the directory structure within the home directory of
	 * the Integration Server.
	 * @throws IOException
	 */
	private void buildManifest() throws IOException {
		StringWriter sw = new StringWriter();
		PrintWriter pw= new PrintWriter(sw);
		
		pw.println("<fileList>");
		if (isHomeDir == null) {
			pw.println("Unable to determine Integration Server directory");
		} else {
			if (isHomeDir.exists()) {
				logFileDetails(pw, isHomeDir, 0);
			} else {
				pw.println(isHomeDir.getAbsolutePath() + " does not exist!");
			}
		}
		pw.println("</fileList>");
		bais = new ByteArrayInputStream(sw.toString().getBytes());
	}
	
	private void logFileDetails(PrintWriter pw, File currentFile, int parentId)
		throws IOException {
		//	process details for the current file
		fileId++;
		// Captured before recursion because the children advance fileId. They use this value as
		// their parentId; the root's parentId is 0.
		int currentId = fileId;
		
		String access = (currentFile.canRead()? "R":"-") + (currentFile.canWrite()? "W":"-");
		String sz = getSize(currentFile);
		String fileName = null;
		boolean isDir = currentFile.isDirectory();
		if (isDir ) {
			String p = currentFile.getAbsolutePath();
			// The home directory itself is shorter than prefix plus separator, so it is shown with
			// its full absolute path.
			if (p.length() < isHomePathLen + 1) {
				fileName = "[" +p+ "]";
			} else {
				fileName = "[" +p.substring(isHomePathLen + 1)+ "]";
			}
		} else {
			fileName = currentFile.getAbsolutePath().substring(isHomePathLen + 1);
		}
		Date modDate = new Date(currentFile.lastModified());
		pw.println("<file id=\""+ fileId + "\" parentId=\""+ parentId + "\" name=\""+ StringEscapeUtils.escapeXml(fileName) +
				"\" bytes=\""+ currentFile.length() +
				"\" size=\""+ sz + "\" attr=\""+ access + "\" modified=\"" + sortableDate.format(modDate) +"\"/>");
		if (isDir) {
			//	depth first search; unreadable directories list no children
			File[] kids = currentFile.listFiles();
			// listFiles returns null for an unreadable directory or an I/O error. Such a directory
			// is listed without children.
			if (kids != null) {
				for (File kid : kids) {
					logFileDetails(pw, kid, currentId);
				}
			}
		}
	}
	
	private String getSize(File file) {
		String estSz = null;
		if (file.isDirectory()) {
			estSz = "";
		} else {
			long len = file.length();
			// Integer division truncates, e.g. 2,048,000 bytes gives "2 Mb", 5000 gives "4 Kb" and
			// 1024 gives "1024 bytes". Directories get an empty size.
			if (len > 1024000) {
				estSz = (len / 1024000)+" Mb"; 
			} else if (len > 1024) {
				estSz = (len / 1024)+" Kb"; 
			} else {
				estSz = len + " bytes"; 
			}
		}
		return estSz;
	}
}
