/* Stand-in for the host integration server's API: a dependency of a component on another asset. */
package com.wm.app.b2b.server.deployer.config;

public class ReferenceConfig {
	private final String name;
	private final String target;
	private final String nsName;
	private final String assetType;

	public ReferenceConfig(String name, String target, String nsName, String assetType) {
		this.name = name;
		this.target = target;
		this.nsName = nsName;
		this.assetType = assetType;
	}

	public String getName() { return name; }
	public String getTarget() { return target; }
	public String getNSName() { return nsName; }
	public String getAssetType() { return assetType; }
}
