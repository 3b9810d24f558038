package com.zallador.cloudstreams.deployment.lifecycle;

/**
 * Describes a component that contains the list of sysdeployed optional
 * packages.
 * 
 */
public interface ICustomPackagesRegistry {

	/**
	 * Name of the registry bean
	 */
	public static String BEAN_NAME = "customPackagesRegistry";

	/**
	 * Reports whether the given name is one of the packages this registry holds.
	 */
	public boolean isPackagePresent(String processedPackageName);

	public Iterable<String> getCustomPackages();
}
