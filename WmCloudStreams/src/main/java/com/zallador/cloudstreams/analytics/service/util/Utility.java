package com.zallador.cloudstreams.analytics.service.util;

import com.webmethods.sc.logging.log4j.WmJournalLogger;
import com.wm.app.b2b.server.JDBCConnectionManager;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

/**
 * This class has utility methods used by all the services.
 */
public final class Utility {

	private Utility() {
	}
	
	//----------------------------------------------------------------------
	// Use private logging resources and get a hold of the logger
	//----------------------------------------------------------------------
	private static final CloudStreamsAnalyticsLoggingResources ANALYTICS_LOG_RES = new CloudStreamsAnalyticsLoggingResources(UtilityConstants.CLS_LOGGING_ANALYTICS);
	private static final WmJournalLogger ANALYTICS_LOGGER = ANALYTICS_LOG_RES.logger();

	/**
	 * This method finds the database product name and returns
	 * the name of the XML templates file based on the database product
	 * name in order to load the query templates into the memory.
	 * 
	 * @return String Name of the XML file from where the query templates 
	 * needs to be loaded, or {@code null} for an unknown database product.
	 */
	public static String getXMLTemplateFileName() throws Exception {

		String databaseName = Utility.getDatabaseName();
		String fileName = null;
		if (databaseName == null || databaseName.isEmpty()) {
			// Do nothing
		} else {
			if (databaseName.contains(UtilityConstants.ORACLE)) {
				fileName = UtilityConstants.ORACLE_QUERY_FILE;
			}

			else if (databaseName.contains(UtilityConstants.DB2)) {
				fileName = UtilityConstants.DB2_QUERY_FILE;
			}

			else if (databaseName.contains(UtilityConstants.MSSQL)) {
				fileName = UtilityConstants.MSSQL_QUERY_FILE;
			}
		}
		return fileName;
	}

	/**
	 * This method converts the period parameter into the form expected by the 
	 * database product.
	 * 
	 * @return Map : HashMap containing all the processed request parameters.
	 */
	public static Map<String, String> processParameters(
			Map<String, String> requestParameterMap) throws Exception {
		
		Map<String, String> processedHttpGetParametersMap = new HashMap<String, String>();
		processedHttpGetParametersMap.putAll(requestParameterMap);
		String databaseName = Utility.getDatabaseName();
		int period;
		String periodString = null;
		
		if (requestParameterMap.containsKey(UtilityConstants.PERIOD_IN_PARAM)) {
			period = Integer.parseInt(requestParameterMap.get(UtilityConstants.PERIOD_IN_PARAM));
			if (databaseName.contains(UtilityConstants.DB2)) {
				// DB2 queries use the period in hours.
				ANALYTICS_LOGGER.trace("0601.0008");
				if (period == 100) {
					periodString = String.valueOf("1");
					processedHttpGetParametersMap.put(UtilityConstants.PERIOD_IN_PARAM, periodString);
				}
				else if (period == -1) {
					periodString = QueryReplacementConstants.ALL;
					processedHttpGetParametersMap.put(UtilityConstants.PERIOD_IN_PARAM, periodString);
				}
				else {
					period = period * 24;
					periodString = String.valueOf(period);
					processedHttpGetParametersMap.put(UtilityConstants.PERIOD_IN_PARAM, periodString);
				}
			}
			else {
				if (period == 100) {
					periodString = String.valueOf("0.042");
					processedHttpGetParametersMap.put(UtilityConstants.PERIOD_IN_PARAM, periodString);
				}
				else if (period == -1) {
					periodString = QueryReplacementConstants.ALL;
					processedHttpGetParametersMap.put(UtilityConstants.PERIOD_IN_PARAM, periodString);
				}
			}
		}
		return processedHttpGetParametersMap;
	}
	
	/**
	 * This method finds the database product name and returns
	 * the name of the database product.
	 * 
	 * @return String Name of the database product.
	 */
	public static String getDatabaseName() throws Exception {
		Connection conn = null;
		DatabaseMetaData dmd = null;
		String databaseName = null;
		try {
			conn = JDBCConnectionManager
					.getConnection(UtilityConstants.CLOUDSTREAMS);
			if (conn != null) {
				dmd = conn.getMetaData();
				databaseName = dmd.getDatabaseProductName().toString();
			} else {
				throw new Exception(
						ANALYTICS_LOG_RES.newMessage(
								"0601.0009")
								.getMessage());
			}
		} catch (SQLException e) {
			ANALYTICS_LOGGER.error("0601.0002", e.getMessage());
		} finally {
			if (conn != null) {
				JDBCConnectionManager.releaseConnection(
						UtilityConstants.CLOUDSTREAMS, conn);
			}
		}
		return databaseName;
	}
}
