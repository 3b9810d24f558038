package com.zallador.cloudstreams.ctk.admin.api.impl.importimpl;

import com.zallador.cloudstreams.logging.ICloudStreamsLogger;

public class PackageImportFactory {

	/**
	 * Gets the appropriate handler for import process based on the Package type    
	 *
	 * @param packageType
	 *            PackageType  dev or published
	 * @param providerName
	 *             String providerName
	 * @return Import Handler
	 */
	public static AbstractImportHandler getHandler(PackageType packageType, String providerName) throws ImportException {
		// A null packageType throws NullPointerException from the switch rather than
		// ImportException. The default branch runs only for a PackageType constant not listed
		// here.
		switch (packageType) {
		case dev:
			return new DevPackageImportHandler(providerName);
		case published:
			return  new PublishedPackageImportHandler(providerName);

		default:
			throw new ImportException(ICloudStreamsLogger.CTK_LOG_RES.newMessage("0550.0247").getMessage()); 
		}

	}

}
