/*
 * Migrator that reports VERSION_1020 but forwards prepare, migrate and finish unchanged to the
 * migrator that MigratorFactory returns for VERSION_1010.
 */
package com.zallador.cloudstreams.migration;

public class CloudStreams1020Migrator implements Migrator {

	private Migrator cs1010Migrator = null;

	public CloudStreams1020Migrator() {
		// The delegate is resolved once, at construction; each later call goes to this same
		// instance.
		cs1010Migrator = MigratorFactory.getMigrator(MigratorVersion.VERSION_1010.version());
	}

	@Override
	public void prepare() throws Exception {
		cs1010Migrator.prepare();
	}

	@Override
	public MigrationResult migrate(String packageName) throws Exception {
		return cs1010Migrator.migrate(packageName);
	}

	@Override
	public void finish() throws Exception {
		cs1010Migrator.finish();
	}

	@Override
	public String getVersion() {
		return MigratorVersion.VERSION_1020.version();
	}
}
