/* Stand-in for the host integration server's API: the description of one migrator. */
package com.wm.app.b2b.server.migrate;

public class MigratorBean {
	private final String name;

	public MigratorBean(String name) { this.name = name; }

	public String getName() { return name; }
}
