/* Stand-in for the host integration server's API: the migration tool: its installation data and the events of its migrators. */
package com.wm.app.b2b.server.migrate;

import java.util.ArrayList;
import java.util.List;

public class MigrationApp {
	private static UserFeedbackProvider provider = new UserFeedbackProvider(
			new InstallationData(System.getProperty("migrate.srcDir"), System.getProperty("migrate.destDir")));
	private static final List<MigrationEvent> EVENTS = new ArrayList<MigrationEvent>();

	public static UserFeedbackProvider getUserFeedbackProvider() { return provider; }

	public static void setUserFeedbackProvider(UserFeedbackProvider p) { provider = p; }

	public static synchronized void addMigrationEvent(MigrationEvent event) { EVENTS.add(event); }

	public static synchronized List<MigrationEvent> getMigrationEvents() { return new ArrayList<MigrationEvent>(EVENTS); }
}
