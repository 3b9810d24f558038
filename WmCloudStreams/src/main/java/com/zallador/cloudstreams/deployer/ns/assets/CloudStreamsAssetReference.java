/*
 * Value object for one dependency of an asset, with the name, target and namespace name that the
 * deployer's reference list takes, plus a type and an asset category. Only the implementation type
 * can be changed after construction.
 */
package com.zallador.cloudstreams.deployer.ns.assets;

public class CloudStreamsAssetReference {

	private String name;
	private String target;
	private String nsName;
	private String implementationType;
	private CloudStreamsAssetType assetType;
	
	/**
	 * The assetCategory argument is stored as assetType and returned by getAssetType.
	 */
	public CloudStreamsAssetReference(String name,String target,String nsName,
			                          String implementationType,CloudStreamsAssetType assetCategory){
		this.name = name;
		this.target = target;
		this.nsName = nsName; 
		this.implementationType = implementationType;
		this.assetType = assetCategory;
		
	}
	
	public CloudStreamsAssetType getAssetType(){
		return assetType;
	}
	
	public void setImplementationType(String implementationType){
		this.implementationType = implementationType;
	}
	
	public String getImplementationType(){
		return implementationType;
	}
	
	public String getName(){
		return name;
	}
	
	public String getNSName(){
		return nsName;
	}
	
	public String getTarget(){
		return target;
	}
}
