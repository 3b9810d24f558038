/*
 * A Migrator whose prepare and finish do nothing and whose migrate reports failure for every
 * package, with message 0503.0243 and no info, warnings or errors.
 */
package com.zallador.cloudstreams.migration;

import com.zallador.cloudstreams.logging.ICloudStreamsLogger;

public final class DefaultMigrator implements Migrator {	
	
	public DefaultMigrator() {	
	}	

	@Override
	public void prepare() throws Exception {
		//NOP
	}

	@Override
	public MigrationResult migrate(String packageName)  throws Exception {
		String message = ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0503.0243").getMessage();
		return new MigrationResult(packageName, false, message, null, null, null );
	}	

	@Override
	public void finish() throws Exception {
		//NOP
	}

	@Override
	public String getVersion() {
		return MigratorVersion.VERSION_DEFAULT.version();
	}	
}
