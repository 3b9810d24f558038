/* Stand-in for the host integration server's API: the implementation (asset type) of a component. */
package com.wm.app.b2b.server.deployer.config;

public class ImplementationConfig {
	private final String type;

	public ImplementationConfig(String type) { this.type = type; }

	public String getType() { return type; }
}
