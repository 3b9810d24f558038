/*
 * Migrator that reports VERSION_970 but forwards prepare, migrate and finish unchanged to the
 * migrator that MigratorFactory returns for VERSION_960.
 */
package com.zallador.cloudstreams.migration;

public class CloudStreams970Migrator implements Migrator {

	private Migrator cs960Migrator = null;
	
	public CloudStreams970Migrator() {
		// The delegate is resolved once, at construction; each later call goes to this same
		// instance.
		cs960Migrator = MigratorFactory.getMigrator(MigratorVersion.VERSION_960.version());
	}
	
	@Override
	public void prepare() throws Exception {
		cs960Migrator.prepare();
	}

	@Override
	public MigrationResult migrate( String packageName ) throws Exception {
		return cs960Migrator.migrate( packageName );
	}

	@Override
	public void finish() throws Exception {
		cs960Migrator.finish();
	}

	@Override
	public String getVersion() {
		return MigratorVersion.VERSION_970.version();
	}

}
