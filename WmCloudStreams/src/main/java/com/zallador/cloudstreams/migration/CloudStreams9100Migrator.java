/*
 * Migrator that reports VERSION_9100 but forwards prepare, migrate and finish unchanged to the
 * migrator that MigratorFactory returns for VERSION_990.
 */
package com.zallador.cloudstreams.migration;

public class CloudStreams9100Migrator implements Migrator {

	private Migrator cs990Migrator = null;
	
	public CloudStreams9100Migrator() {
		// The delegate is resolved once, at construction; each later call goes to this same
		// instance.
		cs990Migrator = MigratorFactory.getMigrator(MigratorVersion.VERSION_990.version());
	}
	@Override
	public void prepare() throws Exception {
		cs990Migrator.prepare();
	}

	@Override
	public MigrationResult migrate(String packageName) throws Exception {
		return cs990Migrator.migrate(packageName);
	}

	@Override
	public void finish() throws Exception {
		cs990Migrator.finish();
	}

	@Override
	public String getVersion() {
		return MigratorVersion.VERSION_9100.version();
	}

}
