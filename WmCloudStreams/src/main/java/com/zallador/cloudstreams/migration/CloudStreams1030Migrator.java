/*
 * Migrator that reports VERSION_1030 but forwards prepare, migrate and finish unchanged to the
 * migrator that MigratorFactory returns for VERSION_1020.
 */
package com.zallador.cloudstreams.migration;

public class CloudStreams1030Migrator implements Migrator {

	private Migrator cs1020Migrator = null;

	public CloudStreams1030Migrator() {
		// The delegate is resolved once, at construction; each later call goes to this same
		// instance.
		cs1020Migrator = MigratorFactory.getMigrator(MigratorVersion.VERSION_1020.version());
	}

	@Override
	public void prepare() throws Exception {
		cs1020Migrator.prepare();
	}

	@Override
	public MigrationResult migrate(String packageName) throws Exception {
		return cs1020Migrator.migrate(packageName);
	}

	@Override
	public void finish() throws Exception {
		cs1020Migrator.finish();
	}

	@Override
	public String getVersion() {
		return MigratorVersion.VERSION_1030.version();
	}
}
