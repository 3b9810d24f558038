/* Stand-in for the host integration server's API: the source and destination installations of a migration. */
package com.wm.app.b2b.server.migrate;

public class InstallationData {
	private final String srcDir;
	private final String destDir;

	public InstallationData(String srcDir, String destDir) {
		this.srcDir = srcDir;
		this.destDir = destDir;
	}

	public String getSrcDir() { return srcDir; }
	public String getDestDir() { return destDir; }
}
