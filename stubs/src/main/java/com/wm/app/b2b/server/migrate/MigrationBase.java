/* Stand-in for the host integration server's API: base of the migrators run by the migration tool. */
package com.wm.app.b2b.server.migrate;

import com.wm.data.IData;

public abstract class MigrationBase {
	protected MigratorBean migratorBean = new MigratorBean(getClass().getSimpleName());

	public MigrationBase() { }

	public void setMigratorBean(MigratorBean migratorBean) { this.migratorBean = migratorBean; }

	public abstract void migrate(IData inputData) throws Exception;
}
