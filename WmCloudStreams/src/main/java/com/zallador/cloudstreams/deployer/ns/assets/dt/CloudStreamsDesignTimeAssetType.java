/*
 * Maps each kind of CloudStreams design-time asset to the implementation type string that tags its
 * deployer components and references, and tells whether a given string is one of these types.
 */
package com.zallador.cloudstreams.deployer.ns.assets.dt;

public enum CloudStreamsDesignTimeAssetType {

	CLOUDSTREAMS_CONNECTOR_SERVICE("iscloudstreamsconnectorservice"), CLOUDSTREAMS_CONNECTION("iscloudstreamsconnection"), CLOUDSTREAMS_LISTENER_SERVICE(
			"iscloudstreamslistenerservice");

	private String implementationType;

	private CloudStreamsDesignTimeAssetType(String implementationType) {
		this.implementationType = implementationType;
	}

	public String getImplementationType() {
		return this.implementationType;
	}

	/**
	 * Scans all constants in order. A null or unknown string returns false.
	 */
	static boolean isSupportedImplementation(String implementationType) {
		for (CloudStreamsDesignTimeAssetType asset : CloudStreamsDesignTimeAssetType.values()) {
			if (asset.getImplementationType().equals(implementationType)) {
				return true;
			}
		}
		return false;

	}

}
