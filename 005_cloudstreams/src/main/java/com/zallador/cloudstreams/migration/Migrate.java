/*
 * Implements the migrate service. It takes either every package listed as a predecessor of the
 * CloudStreams package or the pipeline's packages list, and derives a three-part version from the
 * installed CloudStreams package. It then checks each trimmed, non-blank package name and either
 * records a failure or runs a Migrator chosen by that version, calling prepare, migrate and finish
 * in that order. One IData per package is written to the pipeline's Result field.
 */
package com.zallador.cloudstreams.migration;

import com.zallador.cloudstreams.Constants;
import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.zallador.util.IDataMap;
import com.wm.app.b2b.server.PackageManager;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.ValuesEmulator;

import java.util.LinkedList;
import java.util.List;

/**
 * This class implements the migrate service.
 */
public final class Migrate {
	/**
	 * Any exception, including a failed input check, is logged and rethrown as a ServiceException
	 * carrying its message. The finally block still puts Result: it is null if the failure came
	 * before the array was allocated, or partly filled if a migrator threw midway.
	 */
	public static void migrate(IData pipeline) throws ServiceException { 

		String message = "";
		IData[] result = null;
		try {			
			ICloudStreamsLogger.cloudServiceLogger.info("0503.0253");

			/* get the input values */
			String[] packages = null;

			// When allPackages is true, the packages input is never read.
			boolean allPackages = ValuesEmulator.getBoolean(pipeline, "allPackages");

			if (allPackages) {
				/* get all the packages deailing with CloudStreams */
				packages = CloudStreamsMigrationUtil.getAllCloudStreamsDependentPackages();

				if (null == packages || packages.length == 0) {
					/* no packages requested or found */
					message = ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0503.0252", new Object[] { "WmCloudStreams" }).getMessage();

					throw new Exception(message);
				}
			} else {
				/* get the requested packages */
				packages = ValuesEmulator.getStringArray(pipeline, "packages");
				if (null == packages || packages.length == 0) {
					/* no packages requested or found */
					message = ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0503.0234", new Object[] { "packages" }).getMessage();

					throw new Exception(message);
				}
			}		

			// validate input params
			// For CloudStreams
			com.wm.app.b2b.server.Package csPkg = PackageManager.getPackage(Constants.IS_PACKAGE_NAME);
			if (null == csPkg) {
				/* CloudStreams package not found */
				message = ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0503.0237", new Object[] { "WmCloudStreams" }).getMessage();

				throw new Exception(message);
			}
			// The version is derived before any package is touched, so an unparsable CloudStreams
			// version fails the whole run.
			String csQualifiedVersion = getProductQualifiedVersion(csPkg.getVersion());

			/* Collect all packages which are not 'empty' */			
			List<String> pkgList = new LinkedList<String>();
			// Null or blank entries are dropped and the rest are trimmed, so {' PkgA ', '', null}
			// becomes [PkgA]; an input of only blanks ends in the error below.
			for ( int i = 0; i < packages.length; i++ ) {
				String pkgName = packages[i];

				/* ignore empty package names */
				if (null != pkgName && !pkgName.trim().isEmpty()) {
					/* remove leading and trailing whitespaces */
					pkgList.add( pkgName.trim() );
				}
			}

			if (pkgList.isEmpty()) {
				/* no packages requested or found */
				message = ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0503.0238").getMessage();

				throw new Exception(message);
			}

			ICloudStreamsLogger.cloudServiceLogger.info("0503.0255", new Object[] { pkgList });

			MigrationResult mr = null;
			// The array is sized after filtering, so each kept name fills exactly one slot.
			result = new IData[pkgList.size()];

			int i = 0;
			for ( String pkgName : pkgList ) {

				ICloudStreamsLogger.cloudServiceLogger.info("0503.0256", new Object[] { pkgName });

				// Each failing check overwrites message, so only the text of the last failing
				// check is reported. A missing package skips the remaining checks.
				boolean sanityFail = false;
				com.wm.app.b2b.server.Package pkg = PackageManager.getPackage(pkgName);

				if (null == pkg) {					
					sanityFail = true;
					message = ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0503.0239").getMessage();
				} else { 				
					if (pkgName.startsWith("Wm")) {
						sanityFail = true;
						message = ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0503.0262").getMessage();
					}

					if (!pkg.isEnabled()) {
						sanityFail = true;
						message = ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0503.0240").getMessage();
					}

					if (!CloudStreamsMigrationUtil.isCloudStreamsDependent(pkgName)) {
						sanityFail = true;
						message = ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0503.0241",
								new Object[] { "WmCloudStreams" }).getMessage();
					}
				}

				if (sanityFail) {					
					mr = new MigrationResult(pkgName, false /* success */, message, null, null, null);
					result[i++] = getMigrationResultAsIData(mr);					
				} else {										
					// A fresh migrator is obtained for each package. If prepare, migrate or finish
					// throws, the loop ends, finish is not called, and the remaining packages get
					// no entry.
					Migrator migrator = MigratorFactory.getMigrator(csQualifiedVersion);
					migrator.prepare();
					mr = migrator.migrate(pkgName);
					migrator.finish();					
					result[i++] = getMigrationResultAsIData(mr);  

				}
			}			
		}
		catch ( Exception e ) {
			ICloudStreamsLogger.cloudServiceLogger.error("0503.0257", e);
			throw new ServiceException(e.getMessage());			
		}
		finally {
			ValuesEmulator.put(pipeline, "Result", result);
			ICloudStreamsLogger.cloudServiceLogger.info("0503.0254");
		}		
	}

	private static String getProductQualifiedVersion(String version /* {major}.{minor). */)
			throws Exception {
		String message = "";
		String qv = null;

		if (null != version && !version.trim().isEmpty()) {
			if (version.indexOf(".") != -1) {// {major}.{minor} or {major}.{minor}.{qualifier} or {major}.{minor}.{qualifier}.{fixNum}
				String[] tokens = version.split("\\.");

				for (String t : tokens) {
					try {
						int v = Integer.parseInt(t);
						if (v < 0) {
							message = ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0503.0242", new Object[] { version })
									.getMessage();

							throw new Exception(message);
						}
					}
					catch (NumberFormatException e) {
						message = ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0503.0242", new Object[] { version })
								.getMessage();

						throw new Exception(message);
					}
				}

				if (tokens.length == 2) {
					qv = version + ".0";
				} else if (tokens.length == 3) {
					qv = version;
				} else if (tokens.length == 4) { //{major}.{minor}.{qualifier}.{fix}
					return getProductQualifiedVersion(tokens[0] + "." + tokens[1] + "." + tokens[2]);
				} else if (tokens.length == 5) { //{major}.{minor}.{qualifier}.{fix}.{iz}
					return getProductQualifiedVersion(tokens[0] + "." + tokens[1] + "." + tokens[2] + "." + tokens[3]);
				} else {
					message = ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0503.0242", new Object[] { version }).getMessage();

					throw new Exception(message);
				}
			} else {
				try {
					int v = Integer.parseInt(version);
					if (v > 0) {
						qv = (version + ".0.0");
					}
				}
				catch (NumberFormatException nfe) {
					message = ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0503.0242", new Object[] { version }).getMessage();

					throw new Exception(message);
				}
			}
		}
		return qv;
	}

	/**
	 * Package name, success and message are set for every non-null result; info and errors are
	 * added only when non-null, and warnings are not put in the map. A null result gives an empty
	 * IData.
	 */
	private static IData getMigrationResultAsIData(MigrationResult mr) {
		IDataMap dataMap = new IDataMap();   			
		if( mr != null ){	        
			dataMap.put("packageName", mr.getPackageName());	        	
			dataMap.put("success", mr.isSuccess());
			dataMap.put("message", mr.getMessage());        	

			String[] info = mr.getInfo();
			if(info != null) {
				dataMap.put("info", info);
			}

			String[] errors = mr.getErrors();
			if(errors != null) {
				dataMap.put("errors", errors);
			}
		}
		return dataMap.getIData();
	}
}
