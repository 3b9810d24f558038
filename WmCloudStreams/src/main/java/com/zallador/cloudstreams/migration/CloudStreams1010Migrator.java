/*
 * Migrator that reports VERSION_1010 but forwards prepare, migrate and finish unchanged to the
 * migrator that MigratorFactory returns for VERSION_9120.
 */
package com.zallador.cloudstreams.migration;

public class CloudStreams1010Migrator implements Migrator {

	private Migrator cs9120Migrator = null;
	
	public CloudStreams1010Migrator() {
		// The delegate is resolved once, at construction; each later call goes to this same
		// instance.
		cs9120Migrator = MigratorFactory.getMigrator(MigratorVersion.VERSION_9120.version());
	}
	
	@Override
	public void prepare() throws Exception {
		cs9120Migrator.prepare();
	}

	@Override
	public MigrationResult migrate(String packageName) throws Exception {
		return cs9120Migrator.migrate(packageName);
	}

	@Override
	public void finish() throws Exception {
		cs9120Migrator.finish();
	}

	@Override
	public String getVersion() {
		return MigratorVersion.VERSION_1010.version();
	}
}
