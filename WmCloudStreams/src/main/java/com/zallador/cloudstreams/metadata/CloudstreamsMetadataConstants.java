package com.zallador.cloudstreams.metadata;

/*
 * This interface is used for constants across this package.
 * 
 * All classes which implements this interface can access all the constants of this interface.
 * 
 */
public interface CloudstreamsMetadataConstants {

	//Property names used to identify the provider directory and type of metadata store.
	String PROVIDER_DIR_PATH = "providerDirPath";
	/**
	 * Values for the kind of metadata store, as distinct from the property names above.
	 */
	String JAXB_TYPE = "jaxb";
	String IDATA_TYPE = "idata";
	String ECLIPSE_PLUGIN_TYPE = "ipropertydescriptors";

	// Resource domain tag names
	String RESOURCE_DOMAIN_NAME = "resourceDomainName";
	String RESOURCE_DOMAIN = "resourceDomain";

	//Common tags/properties
	String IS_VALID = "isValid";
	String VALUES = "values";
	String VALUE = "value";

	String IS_CONNECTION_NAME = "isConnectionName";
	String IS_FULL_PIPELINE = "isFullPipeline";
	String IS_SIGNATURE_WRAPPED = "isSignatureWrapped";

	/**
	 * Default location for provider directories, used as a plain path string.
	 */
	String DEFAULT_PROVIDER_DIR = "packages/WmCloudstreams/providers";
}
