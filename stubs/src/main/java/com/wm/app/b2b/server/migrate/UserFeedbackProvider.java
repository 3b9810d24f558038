/* Stand-in for the host integration server's API: what the user told the migration tool. */
package com.wm.app.b2b.server.migrate;

public class UserFeedbackProvider {
	private final InstallationData installationData;

	public UserFeedbackProvider(InstallationData installationData) { this.installationData = installationData; }

	public InstallationData getInstallationData() { return installationData; }
}
