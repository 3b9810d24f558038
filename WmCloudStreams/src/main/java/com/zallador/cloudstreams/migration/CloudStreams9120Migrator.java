/*
 * Migrator that reports VERSION_9120 but forwards prepare, migrate and finish unchanged to the
 * migrator that MigratorFactory returns for VERSION_9100.
 */
package com.zallador.cloudstreams.migration;

public class CloudStreams9120Migrator implements Migrator {

	private Migrator cs9100Migrator = null;
	
	public CloudStreams9120Migrator() {
		// The delegate is resolved once, at construction; each later call goes to this same
		// instance.
		cs9100Migrator = MigratorFactory.getMigrator(MigratorVersion.VERSION_9100.version());
	}
	
	@Override
	public void prepare() throws Exception {
		cs9100Migrator.prepare();
	}

	@Override
	public MigrationResult migrate(String packageName) throws Exception {
		return cs9100Migrator.migrate(packageName);
	}

	@Override
	public void finish() throws Exception {
		cs9100Migrator.finish();
	}

	@Override
	public String getVersion() {
		return MigratorVersion.VERSION_9120.version();
	}

}
