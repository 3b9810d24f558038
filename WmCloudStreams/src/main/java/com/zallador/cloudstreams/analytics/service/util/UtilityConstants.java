/*
 * Shared string constants for the analytics util package. They hold the JDBC pool alias, the
 * database product names matched against the driver's reported name, and the template file names.
 * They also hold the XML element names read by XMLParser, the SQL fragments used to build date
 * literals, and the response and tab names.
 */
package com.zallador.cloudstreams.analytics.service.util;

/**
 * Utility constants used by the entire package in general.
 * This class cannot be instantiated.
 */
public final class UtilityConstants {

	private UtilityConstants () {}
	
	public static final String CLOUDSTREAMS_PACKAGE_NAME = "com.zallador.cloudstreams.analytics";
	
	public static final String CLOUDSTREAMS_PACKAGE_NAME_MESSAGES = ".messages";
	
	public static final String CLS_LOGGING_ANALYTICS = "CLS_LOGGING_ANALYTICS";
	
	public static final String CLS_TXN_EVENT = "CLS_TXN_EVENT";
	
	public static final String CLS_ERR_EVENT = "CLS_ERR_EVENT";
	
	public static final String CLS_LC_EVENT = "CLS_LC_EVENT";

	/**
	 * Alias passed to JDBCConnectionManager for both getting and releasing the connection in
	 * Utility.getDatabaseName.
	 */
	public static final String CLOUDSTREAMS = "CloudStreams";

	/**
	 * Matched with contains, not equals; Utility.getXMLTemplateFileName checks ORACLE, then DB2,
	 * then MSSQL, and the first match wins.
	 */
	public static final String MSSQL = "Microsoft SQL Server";

	public static final String ORACLE = "Oracle";

	public static final String DB2 = "DB2";

	public static final String ORACLE_QUERY_FILE = "oracle.xml";

	public static final String DB2_QUERY_FILE = "db2.xml";

	public static final String MSSQL_QUERY_FILE = "mssql.xml";

	public static final String PATH_TO_QUERY_TEMPLATES = "pathtoQueryTemplates";

	public static final String QUERY_TEMPLATE_PROPERTY_FILE_NAME = "TabIdQueryId_Map.properties";
	
	// Commonly used strings.
	public static final String EQUALS = "=";
	
	public static final String QUOTES = "'";
	
	public static final String SPACE = " ";
	
	/**
	 * For the id parameter QueryParser replaces EMPTY with EMPTY, which leaves every query
	 * unchanged.
	 */
	public static final String EMPTY = "";
	
	public static final String OPEN_BRACES = "(";
	
	public static final String CLOSE_BRACES = ")";

	/**
	 * Spaces on both sides let it be joined straight after a date literal, giving for example "
	 * AND 'value'".
	 */
	public static final String AND = " AND ";
	
	// The below strings are used in the XMLParser class
	public static final String ID = "id";

	/**
	 * XMLParser joins these elements in this order with one space between them, and an absent
	 * element adds an empty string.
	 */
	public static final String OUTER_QUERY = "outerquery";

	public static final String QUERY = "query";

	public static final String WHERE = "where";

	public static final String GROUP = "group";

	public static final String ORDER = "order";

	public static final String OUTER_WHERE = "outerwhere";

	public static final String OUTER_GROUP = "outergroup";

	public static final String OUTER_ORDER = "outerorder";

	/**
	 * QueryParser splits this element's text on commas, trimming spaces around each column name.
	 */
	public static final String REQUIRED_COLUMNS = "requiredcolumns";
	
	public static final String TIMESTAMP = "TIMESTAMP";
	
	/**
	 * A DB2 from date becomes TIMESTAMP ('value') once the quote and CLOSE_BRACES are appended.
	 */
	public static final String TIMESTAMP_FOR_DB2 = "TIMESTAMP ('";
	
	public static final String TO_TIMESTAMP_FOR_ORACLE = "TO_TIMESTAMP ('";
	
	/**
	 * Closes the Oracle literal as TO_TIMESTAMP ('value', 'MM-DD-YYYY HH24:MI'), so the date value
	 * must use that format.
	 */
	public static final String TIME_FORMAT_FOR_ORACLE = "', 'MM-DD-YYYY HH24:MI')";
	
	/**
	 * Utility.processParameters rewrites this parameter: on DB2 7 becomes 168 hours, 100 becomes 1
	 * and -1 becomes All; elsewhere 100 becomes 0.042, -1 becomes All and other values stay as
	 * they are.
	 */
	public static final String PERIOD_IN_PARAM = "period";

	public static final String CONTENT_TYPE = "text/xml";

	public static final String RESULT_TAG = "result";

	public static final String CHART_TAG = "chart";

	public static final String RECORD_TAG = "record";

	public static final String NO_DATA_FOUND = "No Data Found";

	public static final String PAGES = "PAGES";

	public static final String NUMBER_OF_PAGES = "Number of pages";

	public static final String AVERAGE_DATA_SIZE = "AVG_DATA_SIZE";

	public static final String AVG_TIME = "AVG_TIME";

	public static final String TOTAL_COUNT = "TOTAL_CNT";

	public static final String FAILURE_COUNT = "FAILURE_CNT";

	public static final String SUCCESS_COUNT = "SUCCESS_CNT";
	
	// Tab names
	public static final String SUMMARY_TAB_NAME = "Summary";
	
	public static final String USAGE_TAB_NAME = "Usage";
	
	public static final String PERFORMANCE_TAB_NAME = "Performance";
	
	public static final String ERROR_TAB_NAME = "Error";
	
	public static final String SLA_TAB_NAME = "SLA";
	
	public static final String SERVICE_VIEW_TAB_NAME = "ServiceView";
	
	public static final String TRANSACTION_VIEW_TAB_NAME = "TransactionView";
	
	public static final String TRANSACTION_VIEW_ERROR_EVENT_TAB_NAME = "TransactionView_Error_Event";
	
	public static final String TRANSACTION_VIEW_ALERT_EVENT_TAB_NAME = "TransactionView_Alert";
	
	public static final String TRANSACTION_VIEW_LIFECYCLE_EVENT_TAB_NAME = "TransactionView_Life_Cycle";
}
