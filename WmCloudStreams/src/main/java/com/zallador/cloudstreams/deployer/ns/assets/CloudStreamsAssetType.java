/*
 * Categories of CloudStreams assets, with a mapping to the type strings the deployer uses for
 * references.
 */
package com.zallador.cloudstreams.deployer.ns.assets;

public enum CloudStreamsAssetType{
	
	DESIGN_TIME,
	RUN_TIME,
	ESBPACKAGE;
	
	/**
	 * For example, RUN_TIME gives "run" and ESBPACKAGE gives "ispackage". A null argument skips
	 * the switch and returns null.
	 */
	public static String getDeployerAssetType(CloudStreamsAssetType assetType){
		String deployerAssetType = null;
		
		if(assetType != null){
			switch(assetType){
			case DESIGN_TIME:
				deployerAssetType = "design";
				 break;
			case ESBPACKAGE:
				deployerAssetType = "ispackage";
				 break;
			case RUN_TIME:
				deployerAssetType = "run";
				break;
			default:
			}
		}

		return deployerAssetType;
	}
	
}
