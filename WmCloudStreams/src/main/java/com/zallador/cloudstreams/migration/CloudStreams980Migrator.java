/*
 * Migrator that reports VERSION_980 but forwards prepare, migrate and finish unchanged to the
 * migrator that MigratorFactory returns for VERSION_970.
 */
package com.zallador.cloudstreams.migration;

public class CloudStreams980Migrator implements Migrator {

	private Migrator cs970Migrator = null;
	
	public CloudStreams980Migrator() {
		// The delegate is resolved once, at construction; each later call goes to this same
		// instance.
		cs970Migrator = MigratorFactory.getMigrator(MigratorVersion.VERSION_970.version());
	}
	
	@Override
	public void prepare() throws Exception {
		cs970Migrator.prepare();
	}

	@Override
	public MigrationResult migrate( String packageName ) throws Exception {
		return cs970Migrator.migrate( packageName );
	}

	@Override
	public void finish() throws Exception {
		cs970Migrator.finish();
	}

	@Override
	public String getVersion() {
		return MigratorVersion.VERSION_980.version();
	}

}
