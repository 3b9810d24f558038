/*
 * Represents the CloudStreams database settings as one deployable asset. On extract, the first
 * constructor reads selected keys from a properties file into assetData, along with the pool
 * alias. It then builds the variable-substitution properties and, when a pool alias is present, a
 * reference to the CloudStreams JDBC functional alias. On deploy, the second constructor rebuilds
 * the asset from the stored component data and reads the pool alias back from it. The same key
 * strings name both the assetData entries and the substitution properties, so substituted values
 * overwrite the stored ones when the deployer merges them.
 */
package com.zallador.cloudstreams.deployer.ns.assets.rt;

import com.zallador.cloudstreams.deployer.ns.assets.CloudStreamsAssetReference;
import com.zallador.cloudstreams.deployer.ns.assets.CloudStreamsAssetType;
import com.zallador.cloudstreams.deployer.ns.assets.exception.CloudStreamsDeployerException;
import com.wm.app.b2b.server.deployer.config.ComponentConfig;
import com.wm.app.b2b.server.deployer.config.PropertyConfig;
import com.wm.app.b2b.server.deployer.repository.FileHandler;
import com.wm.app.b2b.server.deployer.utils.DeployerUtils;
import com.wm.data.ValuesEmulator;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Properties;

public class CloudStreamsAdminDataBaseConfigAsset extends CloudStreamsConfigAsset {
	
	private static final String PG_PERF_DATA_ENABLED = "pg.PgMenConfiguration.perfDataEnabled";
	static final String PG_POOL_ALIAS = "pg.poolAlias";
	private static final String PERF_DATA_ENABLED = "pg.PgMenConfiguration.perfDataEnabled";
	/**
	 * Key under which the value of the pg.PgMenConfiguration.publishPolicyViolationEvents property
	 * is stored. This is the only setting whose properties-file key and asset key differ.
	 */
	private static final String PG_PUBLISH_EVENTS = "pg.publish.events";
	private static final String REPORT_INTERVAL = "pg.PgMenConfiguration.reportInterval";
	private static final String PG_JDBC_ACTIVE = "pg.jdbc.active";
	
	/**
	 * Constructor
	 * @param wstConfigPropertiesFile wst.properties file handler
	 * @param poolAlias
	 * @throws CloudStreamsDeployerException
	 */
	public CloudStreamsAdminDataBaseConfigAsset (File wstConfigPropertiesFile, String poolAlias ) throws CloudStreamsDeployerException {
		super (CloudStreamsRunTimeAssetType.CLOUDSTREAMS_DATABASE.getPrefix (),
				"DatabaseConfig",
				CloudStreamsRunTimeAssetType.CLOUDSTREAMS_DATABASE.getImplementationType ());

		// The alias must be assigned before setAssetData, which copies it into assetData. It must
		// also precede setAssetReferences, which uses it to decide whether to add the JDBC
		// reference.
		this.poolAlias = poolAlias;
		setAssetData (wstConfigPropertiesFile);
		// Runs after setAssetData because each substitution property takes its initial value from
		// assetData.
		setPropertiesForVarSub ();
		setAssetReferences ();
	}

	public CloudStreamsAdminDataBaseConfigAsset (ComponentConfig component, FileHandler fileHandler) throws CloudStreamsDeployerException {
		super (component, fileHandler);
		// The superclass constructor has already loaded assetData from the stored file, so the
		// alias saved at extract time is read back from it.
		poolAlias = ValuesEmulator.getString (assetData, PG_POOL_ALIAS);
	}
	
	private String poolAlias;
		
	/**
	 *
	 * Sets asset data from file handler for wst.properties file
	 * 
	 * @param wstConfigPropertiesFile wst.properties file handler
	 * @throws CloudStreamsDeployerException
	 */
	private void setAssetData(File wstConfigPropertiesFile) throws CloudStreamsDeployerException {
		Properties wstConfigProperties = new Properties();
		// Try-with-resources closes the reader even when loading fails. A missing or unreadable
		// file surfaces as an IOException.
		try (FileReader wstConfigReader = new FileReader(wstConfigPropertiesFile)) {
			wstConfigProperties.load(wstConfigReader);
			ValuesEmulator.put(assetData, PG_POOL_ALIAS, poolAlias);
			// Properties.getProperty returns null for a key that is absent from the file, and that
			// null is what gets stored.
			ValuesEmulator.put(assetData, PG_JDBC_ACTIVE, wstConfigProperties.getProperty(PG_JDBC_ACTIVE));
			ValuesEmulator.put(assetData, PG_PERF_DATA_ENABLED, wstConfigProperties.getProperty(PG_PERF_DATA_ENABLED));
			ValuesEmulator.put(assetData, REPORT_INTERVAL, wstConfigProperties.getProperty(REPORT_INTERVAL));
			ValuesEmulator.put(assetData, PG_PUBLISH_EVENTS, wstConfigProperties.getProperty("pg.PgMenConfiguration.publishPolicyViolationEvents"));
			ValuesEmulator.put (assetData, "form-tag", "db-config-edit");
		} catch (IOException e) {
			// Any read failure is rethrown wrapped, so the constructor fails and no asset is
			// built.
			throw new CloudStreamsDeployerException(e);

		}
			
		}
	
	@Override
	protected void setAssetReferences () {
		// A null or empty alias adds no reference, so the component is extracted without a
		// dependency on the JDBC alias.
		if (poolAlias !=null && !poolAlias.isEmpty()) {
			String jdbcFunctionName = DeployerUtils.formRuntimeComponentName(
					"JDBCFunctionalAlias", "CloudStreams");
			assetReferences.add(new CloudStreamsAssetReference(jdbcFunctionName, jdbcFunctionName,
					jdbcFunctionName,
					"isjdbcfunctionalalias",
					CloudStreamsAssetType.RUN_TIME));	
		}
		
	}

	@Override
	protected void setPropertiesForVarSub () throws CloudStreamsDeployerException {
		// Four properties are exposed, in this order. Each is keyed exactly like its assetData
		// entry, so the deployer's merge writes the target value over the extracted one.
		PropertyConfig propPublish = new PropertyConfig (PG_JDBC_ACTIVE,
				ValuesEmulator.getString (assetData, PG_JDBC_ACTIVE));
		propPublish.setDisplayName ("Database Publishing");
		propertiesForVarSub.add (propPublish);

		PropertyConfig propPublishPerfMetrics = new PropertyConfig (PG_PERF_DATA_ENABLED,
				ValuesEmulator.getString (assetData, PG_PERF_DATA_ENABLED));
		propPublishPerfMetrics.setDisplayName ("Publish Performance Metrics");
		propertiesForVarSub.add (propPublishPerfMetrics);
		
		PropertyConfig propPublishInterval = new PropertyConfig (REPORT_INTERVAL,
				ValuesEmulator.getString (assetData, REPORT_INTERVAL));
		propPublishInterval.setDisplayName ("Publish Interval");
		propertiesForVarSub.add (propPublishInterval);

		PropertyConfig propPublishEvents = new PropertyConfig (PG_PUBLISH_EVENTS,
				ValuesEmulator.getString (assetData, PG_PUBLISH_EVENTS));
		propPublishEvents.setDisplayName ("Publish Events");
		propertiesForVarSub.add (propPublishEvents);

	
	}

	@Override
	public void delete () throws CloudStreamsDeployerException {
		// Nothing to delete for the database configuration
	}
	
	/**
	 * Only the field changes; assetData and any references already built from the old alias stay
	 * as they were.
	 */
	public void setPoolAlias(String poolAlias) {
		this.poolAlias = poolAlias;
	}

}
