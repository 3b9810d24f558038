/*
 * Migrator that reports VERSION_960 but forwards prepare, migrate and finish unchanged to the
 * migrator that MigratorFactory returns for VERSION_951.
 */
package com.zallador.cloudstreams.migration;

public class CloudStreams960Migrator implements Migrator {

	private Migrator cs951Migrator = null;
	
	public CloudStreams960Migrator() {
		// The delegate is resolved once, at construction; each later call goes to this same
		// instance.
		cs951Migrator = MigratorFactory.getMigrator(MigratorVersion.VERSION_951.version());
	}
	
	@Override
	public void prepare() throws Exception {
		cs951Migrator.prepare();
	}

	@Override
	public MigrationResult migrate( String packageName ) throws Exception {
		return cs951Migrator.migrate( packageName );
	}

	@Override
	public void finish() throws Exception {
		cs951Migrator.finish();
	}

	@Override
	public String getVersion() {
		return MigratorVersion.VERSION_960.version();
	}

}
