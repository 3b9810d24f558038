/* Stand-in for the host integration server's API: the migration tool: its installation data and the events of its migrators. */
package com.wm.app.b2b.server.migrate;

import com.wm.data.IDataFactory;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MigrationApp {
	private static final Logger LOG = LogManager.getLogger("Migration");
	private static UserFeedbackProvider provider = new UserFeedbackProvider(
			new InstallationData(System.getProperty("migrate.srcDir"), System.getProperty("migrate.destDir")));
	private static final List<MigrationEvent> EVENTS = new ArrayList<MigrationEvent>();

	public static UserFeedbackProvider getUserFeedbackProvider() { return provider; }

	public static void setUserFeedbackProvider(UserFeedbackProvider p) { provider = p; }

	public static synchronized void addMigrationEvent(MigrationEvent event) { EVENTS.add(event); }

	public static synchronized List<MigrationEvent> getMigrationEvents() { return new ArrayList<MigrationEvent>(EVENTS); }

	/**
	 * The tool's run, before the package loads (the tool runs before the new installation's server starts): when
	 * migrate.srcDir names an older installation, each migrator that the package's config/services.cnf names
	 * ("@migrator <Class>") migrates from it into the new installation, migrate.destDir, else the installation whose
	 * packages folder holds the package. The migrators' events are logged. The host's own outbound passwords (which the
	 * package's aliases name by handle) are carried over first, as the tool migrates the host's configuration too.
	 */
	public static void migrateOnStart(File packageHome) {
		String src = System.getProperty("migrate.srcDir");
		if (src == null || src.isEmpty()) return;
		String dest = System.getProperty("migrate.destDir");
		if (dest == null || dest.isEmpty()) dest = packageHome.getAbsoluteFile().getParentFile().getParent();
		provider = new UserFeedbackProvider(new InstallationData(src, dest));
		File[] stores = new File(src, String.join(File.separator, "packages", "target", "host", "config", "passman")).listFiles();
		for (File store : stores == null ? new File[0] : stores) {
			File to = new File(com.wm.app.b2b.server.Server.getResources().getConfigDir(), "passman" + File.separator + store.getName());
			try {
				to.getParentFile().mkdirs();
				if (!to.exists()) Files.copy(store.toPath(), to.toPath());
			} catch (IOException e) {
				LOG.error("Migration: cannot copy the password store " + store, e);
			}
		}
		List<String> lines;
		try {
			lines = Files.readAllLines(new File(packageHome, "config" + File.separator + "services.cnf").toPath(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			LOG.error("Migration: cannot read the service list of " + packageHome, e);
			return;
		}
		for (String line : lines) {
			String[] parts = line.trim().split("\\s+");
			if (parts.length != 2 || !parts[0].equals("@migrator")) continue;
			int before = getMigrationEvents().size();
			try {
				((MigrationBase) Class.forName(parts[1]).getDeclaredConstructor().newInstance()).migrate(IDataFactory.create());
			} catch (Exception | LinkageError e) {
				addMigrationEvent(new MigrationEvent(parts[1], String.valueOf(e), String.valueOf(e), false, String.valueOf(e),
						e instanceof Exception ? (Exception) e : new Exception(e)));
			}
			List<MigrationEvent> events = getMigrationEvents();
			for (MigrationEvent ev : events.subList(before, events.size())) {
				if (ev.isSuccess()) LOG.info("Migration " + ev.getMigratorName() + ": " + ev.getDetail());
				else LOG.error("Migration " + ev.getMigratorName() + " failed: " + ev.getErrorMessage(), ev.getException());
			}
		}
	}
}
