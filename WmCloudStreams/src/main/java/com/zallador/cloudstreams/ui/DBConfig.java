/*
 * Reads and saves the database event publishing settings through the server pipeline. getSettings
 * copies the stored properties from the file properties manager bean into the pipeline, folding
 * three publish flags into one value, and adds the JDBC pool alias bound to the CloudStreams
 * function. updateSettings refuses to save when publishing is requested but no pool alias exists.
 * Otherwise it writes a new property set through the same manager and returns the manager's
 * messages as a "messages" array with a "count". Both methods read the JDBC function configuration
 * from file on every call.
 */
package com.zallador.cloudstreams.ui;

import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.zallador.pg.ui.FilePropertiesManager;
import com.zallador.pg.util.ConfigUtil;
import com.wm.app.b2b.server.JDBCConnectionManager;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.jdbc.IJDBCFunctionConfig;

import java.util.Properties;

import org.springframework.util.StringUtils;

/**
 * This class reads and updates the database event publishing settings.
 *
 */
public class DBConfig implements ICloudStreamsLogger {

	// Form tags
	public static final String FORM_TAG = "form-tag";

	public static final String CLS_FUNC_ALIAS_NAME = "CloudStreams";
	public static final String JDBC_FUNCTIONAL_POOL_ALIAS = "cloudstreams.jdbc.functional.pool.alias";

	// Cloud Streams configuration properties
	public static final String PG_JDBC_ACTIVE = "pg.jdbc.active";
	public static final String PG_PUBLISH_EVENTS = "pg.publish.events";
	public static final String PUB_LIFECYCLE_EVTS = "pg.PgMenConfiguration.publishLifeCycleEvents";
	public static final String PUB_ERR_EVTS = "pg.PgMenConfiguration.publishErrorEvents";
	public static final String PUB_PV_EVTS = "pg.PgMenConfiguration.publishPolicyViolationEvents";
	public static final String REPORT_INTERVAL = "pg.PgMenConfiguration.reportInterval";
	public static final String PERF_DATA_ENABLED = "pg.PgMenConfiguration.perfDataEnabled";
	

	/**
	 * Returns silently, leaving the pipeline unchanged, when the bean is not a
	 * FilePropertiesManager. A refresh is requested before the properties are read.
	 */
	public static void getSettings(IData pipeline) throws ServiceException {
		Object obj = ConfigUtil.getInstance().getBean("filePropertiesManager");
		if (!(obj instanceof FilePropertiesManager))
			return;
		FilePropertiesManager fpm = (FilePropertiesManager) obj;
		fpm.setRefresh(true);

		IDataCursor cursor = pipeline.getCursor();
		Properties props = fpm.getProperties();
		if (props != null) {
			IDataUtil.put(cursor, PG_JDBC_ACTIVE, props.getProperty(PG_JDBC_ACTIVE));
			IDataUtil.put(cursor, REPORT_INTERVAL, props.getProperty(REPORT_INTERVAL));
			IDataUtil.put(cursor, PG_PUBLISH_EVENTS, isPublishEvents(props));
			IDataUtil.put(cursor, PERF_DATA_ENABLED, props.getProperty(PERF_DATA_ENABLED));
		}

		// The pool alias is added whether or not properties were found, but only when a matching
		// function config exists.
		String poolName = getJDBCPoolAliasName();
		if (poolName != null)
			IDataUtil.put(cursor, JDBC_FUNCTIONAL_POOL_ALIAS, poolName);
	}

	/**
	 * Scans the function configs for the one named CloudStreams and returns its pool alias. The
	 * first match wins. The result is null when the array is null or no name matches. Any
	 * exception raised while reading or scanning is wrapped in a ServiceException.
	 */
	protected static String getJDBCPoolAliasName() throws ServiceException {
		String poolName = null;

		try {
			IJDBCFunctionConfig[] funcCfgs = JDBCConnectionManager.getAllJDBCFunctionConfigFromFile();
			if (null == funcCfgs)
				return poolName;

			for (IJDBCFunctionConfig cfg : funcCfgs) {
				if (cfg.getName().equals(CLS_FUNC_ALIAS_NAME)) {
					poolName = cfg.getConnPoolAlias();
					break;
				}
			}
		} catch (Exception e) {
			throw new ServiceException(e);
		}

		return poolName;
	}

	/**
	 * The single pg.publish.events value is the AND of the three stored flags. For example,
	 * lifecycle and error set to "true" with the policy-violation flag absent gives false.
	 */
	private static boolean isPublishEvents(Properties props) {
		return Boolean.valueOf(props.getProperty(PUB_LIFECYCLE_EVTS)) && Boolean.valueOf(props.getProperty(PUB_ERR_EVTS))
				&& Boolean.valueOf(props.getProperty(PUB_PV_EVTS));
	}

	public static void updateSettings(IData pipeline) throws ServiceException {
		IDataCursor cursor = pipeline.getCursor();
		IData[] values = null;
		String jdbcActive = getValue(pipeline, PG_JDBC_ACTIVE);
		String poolName = getJDBCPoolAliasName();

		// Publishing cannot be switched on without a pool alias: one localized error message is
		// returned and nothing is saved. When jdbcActive is anything other than "true", saving
		// goes ahead even without a pool.
		if (StringUtils.isEmpty(poolName) && "true".equals(jdbcActive)) {
			values = new IData[1];
			values[0] = IDataFactory.create();
			values[0].getCursor().insertAfter("message", CORE_LOG_RES.newMessage("0101.0316").getMessage());
		} else {

			Properties newProps = new Properties();
			// getValue turns missing pipeline values into empty strings, because
			// Properties.setProperty does not accept a null value.
			newProps.setProperty(FORM_TAG, getValue(pipeline, FORM_TAG));

			// Event, performance and interval settings are written only when publishing is active.
			// Otherwise only the form tag and the active flag are saved.
			if ("true".equals(jdbcActive)) {

				boolean pubEvents = IDataUtil.getBoolean(cursor, PG_PUBLISH_EVENTS);
				newProps.setProperty(PG_PUBLISH_EVENTS, pubEvents + "");
				newProps.setProperty(PERF_DATA_ENABLED, getValue(pipeline, PERF_DATA_ENABLED));
				newProps.setProperty(REPORT_INTERVAL, getValue(pipeline, REPORT_INTERVAL));
			}
			newProps.setProperty(PG_JDBC_ACTIVE, jdbcActive);

			Object obj = ConfigUtil.getInstance().getBean("filePropertiesManager");
			if (obj instanceof FilePropertiesManager) {
				FilePropertiesManager fpm = (FilePropertiesManager) obj;
				fpm.saveProperties(newProps);

				// Each message the manager collected during the save becomes one IData under the
				// key "message". When there are no messages the array is empty and count is 0.
				String[] msgs = fpm.getMessages();
				values = new IData[msgs.length];
				if (msgs.length > 0) {
					for (int i = 0; i < msgs.length; i++) {
						values[i] = IDataFactory.create();
						values[i].getCursor().insertAfter("message", msgs[i]);
					}
				}
			}
		}

		// values is still null when the bean is not a FilePropertiesManager; count then reports 0.
		cursor.last();
		IDataUtil.put(cursor, "messages", values);
		IDataUtil.put(cursor, "count", values == null ? 0 : values.length);
	}

	private static String getValue(IData id, String prop) {
		String val = IDataUtil.getString(id.getCursor(), prop);
		return val != null ? val : "";
	}
}
