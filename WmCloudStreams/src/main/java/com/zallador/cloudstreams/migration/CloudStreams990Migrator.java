/*
 * Migrator that reports VERSION_990 but forwards prepare, migrate and finish unchanged to the
 * migrator that MigratorFactory returns for VERSION_980.
 */
package com.zallador.cloudstreams.migration;

public class CloudStreams990Migrator implements Migrator {

	private Migrator cs980Migrator = null;
	
	public CloudStreams990Migrator() {
		// The delegate is resolved once, at construction; each later call goes to this same
		// instance.
		cs980Migrator = MigratorFactory.getMigrator(MigratorVersion.VERSION_980.version());
	}
	
	@Override
	public void prepare() throws Exception {
		cs980Migrator.prepare();
	}

	@Override
	public MigrationResult migrate( String packageName ) throws Exception {
		return cs980Migrator.migrate( packageName );
	}

	@Override
	public void finish() throws Exception {
		cs980Migrator.finish();
	}

	@Override
	public String getVersion() {
		return MigratorVersion.VERSION_990.version();
	}

}
