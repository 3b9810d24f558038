package com.zallador.cloudstreams.analytics.service.util;

import com.webmethods.sc.logging.log4j.WmJournalLogger;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * This class is used to replace the placeholders in the query templates with the 
 * input parameters and build the queries for the requested tab.
 */
public class QueryParser {	
	
	//----------------------------------------------------------------------
	// Use private logging resources and get a hold of the logger
	//----------------------------------------------------------------------
	private static final CloudStreamsAnalyticsLoggingResources ANALYTICS_LOG_RES = new CloudStreamsAnalyticsLoggingResources(UtilityConstants.CLS_LOGGING_ANALYTICS);
	private static final WmJournalLogger ANALYTICS_LOGGER = ANALYTICS_LOG_RES.logger();

    /** Enum that lists all the possible request parameters */
	private enum httpParameterNames {
		id, provider, groupbyperiod, eventtype, target, servicename, pagestart, pageend, period, fromdate, todate, connector
	}

	/** Map containing the query templates and the corresponding required columns */
	private final Map<String, String[]> queryIdMap;
	
	/** Query ids grouped by tab id */
	private List<List<String>> queriesIdGroup = new ArrayList<List<String>>();
	
	/** Constructor which invokes the {@code getqueriesIdGroup} and {@code XMLParser.getQueryHashMap} methods.*/
	public QueryParser(Map<String, String> params) {
		getqueriesIdGroup(params);
		XMLParser xmlParser = XMLParser.getInstance();
		queryIdMap = xmlParser.getQueryHashMap();
	}

    /**
	 * This method loads the query ids grouped by tab id from the {@code QueryIdBuilder}
	 * into {@code queriesIdGroup}.
	 */
	private void getqueriesIdGroup(Map<String, String> params) {
		QueryIdBuilder queryIdBuilder = QueryIdBuilder.getInstance();
		queriesIdGroup.addAll(queryIdBuilder.getTabIdQueryIdList(params));
	}
    
    /**
     * This method performs the replacement of the placeholders present in 
     * the query template with the actual parameters present in 
     * the {@code params} parameter.
     * 
     * @param params             Map representing the request parameters.
     * @return String[]          String array containing the queries.
     */
	public String[] getQuery(Map<String, String> params) throws Exception {
		ArrayList<String> queriesArray = new ArrayList<String>();
		List<String> queriesIdArray = new ArrayList<String>();
		if (params.containsKey("id")) {
			String tabIdString = (params.get("id"));
			int tabId = Integer.valueOf(tabIdString);
			// Get the queries to be processed for the specified Tab ID
			queriesIdArray.addAll(queriesIdGroup.get(tabId));
			
			for (String queryId : queriesIdArray) {
				queriesArray.add(queryIdMap.get(queryId)[0]);
			}
			
			// Iterate over the http get request parameters
			for (Iterator<Map.Entry<String, String>> iterator = params.entrySet().iterator(); iterator
					.hasNext();) {
				Map.Entry<String, String> mapEntry = iterator.next();
				httpParameterNames paramName = httpParameterNames.valueOf(mapEntry.getKey());
				String paramValue = mapEntry.getValue();
				String replaceString = paramValue;
				String findString = null;
				
				String databaseName = Utility.getDatabaseName();
				switch (paramName) {
				case provider:
					if (paramValue
							.equals(QueryReplacementConstants.ALL)) {
						findString = QueryReplacementConstants.QUERY_PRESENT_FOR_ALL_PROVIDER;
						replaceString = QueryReplacementConstants.QUERY_REPLACEMENT_FOR_ALL_PROVIDER;
					}
					else {
						findString = QueryReplacementConstants.QUERY_PRESENT_FOR_PROVIDER;
						replaceString = QueryReplacementConstants.QUOTES + escapeQuotes(paramValue)
								+ QueryReplacementConstants.QUOTES;
					}
					break;

				case connector:
					if (paramValue
							.equals(QueryReplacementConstants.ALL)) {
						findString = QueryReplacementConstants.QUERY_PRESENT_FOR_ALL_CONNECTOR;
						replaceString = QueryReplacementConstants.QUERY_REPLACEMENT_FOR_ALL_CONNECTOR;
					}
					else {
						findString = QueryReplacementConstants.QUERY_PRESENT_FOR_CONNECTOR;
						replaceString = QueryReplacementConstants.QUOTES + escapeQuotes(paramValue)
								+ QueryReplacementConstants.QUOTES;
					}
					break;
					
				case servicename:
					if (paramValue
							.equals(QueryReplacementConstants.ALL)) {
						findString = QueryReplacementConstants.QUERY_PRESENT_FOR_ALL_SERVICENAME;
						replaceString = QueryReplacementConstants.QUERY_REPLACEMENT_FOR_ALL_SERVICENAME;
					}
					else {
						findString = QueryReplacementConstants.QUERY_PRESENT_FOR_SERVICENAME;
						replaceString = QueryReplacementConstants.QUOTES + escapeQuotes(paramValue)
								+ QueryReplacementConstants.QUOTES;
					}
					break;

				case eventtype:
					findString = QueryReplacementConstants.QUERY_PRESENT_FOR_EVENTTYPE;
					replaceString = escapeQuotes(paramValue);
					break;

				case groupbyperiod:
					findString = QueryReplacementConstants.QUERY_PRESENT_FOR_GROUPBYPERIOD;
					replaceString = escapeQuotes(paramValue);
					break;

				case pageend:
					findString = QueryReplacementConstants.QUERY_PRESENT_FOR_PAGEEND;
					replaceString = Long.toString(Long.parseLong(paramValue.trim()));
					break;

				case pagestart:
					findString = QueryReplacementConstants.QUERY_PRESENT_FOR_PAGESTART;
					replaceString = Long.toString(Long.parseLong(paramValue.trim()));
					break;

				case period:
					if (paramValue
							.equals(QueryReplacementConstants.ALL)) {
						replaceString = QueryReplacementConstants.QUERY_REPLACEMENT_FOR_ALL_PERIOD;
						if(databaseName.contains(UtilityConstants.DB2))
							findString = QueryReplacementConstants.QUERY_PRESENT_FOR_ALL_PERIOD_DB2;
						else
							findString = QueryReplacementConstants.QUERY_PRESENT_FOR_ALL_PERIOD;
					}
					else {
						findString = QueryReplacementConstants.QUERY_PRESENT_FOR_PERIOD;
						replaceString = new BigDecimal(paramValue.trim()).toPlainString();
					}
					break;

				case target:
					if (paramValue
							.equals(QueryReplacementConstants.ALL)) {
						findString = QueryReplacementConstants.QUERY_PRESENT_FOR_ALL_TARGETNAME;
						replaceString = QueryReplacementConstants.QUERY_REPLACEMENT_FOR_ALL_TARGETNAME;
					}
					else {
						findString = QueryReplacementConstants.QUERY_PRESENT_FOR_TARGETNAME;
						replaceString = QueryReplacementConstants.QUOTES + escapeQuotes(paramValue)
								+ QueryReplacementConstants.QUOTES;
					}
					break;

				case fromdate:
					if(checkQueryTemplate(queriesArray, QueryReplacementConstants.QUERY_PRESENT_FOR_FROMDATE)){
						findString = QueryReplacementConstants.QUERY_PRESENT_FOR_FROMDATE;
						if(databaseName.contains(UtilityConstants.MSSQL))
							replaceString = QueryReplacementConstants.QUOTES + escapeQuotes(paramValue)
								+ QueryReplacementConstants.QUOTES;
						else if(databaseName.contains(UtilityConstants.ORACLE)){
							replaceString = UtilityConstants.TO_TIMESTAMP_FOR_ORACLE + escapeQuotes(paramValue)
									+ UtilityConstants.TIME_FORMAT_FOR_ORACLE;
						}
					}
					else if(checkQueryTemplate(queriesArray, QueryReplacementConstants.QUERY_PRESENT_FOR_FROMDATE_DB2)){
						findString = QueryReplacementConstants.QUERY_PRESENT_FOR_FROMDATE_DB2;
						replaceString = UtilityConstants.TIMESTAMP_FOR_DB2 + escapeQuotes(paramValue)
								+ QueryReplacementConstants.QUOTES
								+ UtilityConstants.CLOSE_BRACES;
					}
					break;

				case todate:
					if(checkQueryTemplate(queriesArray, QueryReplacementConstants.QUERY_PRESENT_FOR_TODATE)){
						findString = QueryReplacementConstants.QUERY_PRESENT_FOR_TODATE;
						if(databaseName.contains(UtilityConstants.MSSQL))
							replaceString = UtilityConstants.AND
								+ QueryReplacementConstants.QUOTES + escapeQuotes(paramValue)
								+ QueryReplacementConstants.QUOTES;
						else if(databaseName.contains(UtilityConstants.ORACLE)){
							replaceString = UtilityConstants.AND
									+ UtilityConstants.TO_TIMESTAMP_FOR_ORACLE + escapeQuotes(paramValue)
									+ UtilityConstants.TIME_FORMAT_FOR_ORACLE;
						}
					}
					else if(checkQueryTemplate(queriesArray, QueryReplacementConstants.QUERY_PRESENT_FOR_TODATE_DB2)){
						findString = QueryReplacementConstants.QUERY_PRESENT_FOR_TODATE_DB2;
						replaceString = UtilityConstants.AND
								+ UtilityConstants.TIMESTAMP
							+ UtilityConstants.OPEN_BRACES
							+ QueryReplacementConstants.QUOTES + escapeQuotes(paramValue)
							+ QueryReplacementConstants.QUOTES
							+ UtilityConstants.CLOSE_BRACES;
					}
					break;

				default:
					// The id parameter has no placeholder, so nothing is replaced.
					findString = UtilityConstants.EMPTY;
					replaceString = UtilityConstants.EMPTY;
				}

				if (findString == null)
					continue;
				for (int j = 0; j < queriesArray.size(); j++) {
					queriesArray.set(j,
							queriesArray.get(j).replace(findString, replaceString));
					ANALYTICS_LOGGER.trace("0601.0006", queriesArray.get(j));
				}
			}
		}
		else {
			ANALYTICS_LOGGER.error("0601.0007");
		}
		
		String[] queries = new String[queriesArray.size()];
		queries = queriesArray.toArray(queries);
		for(String query: queries){
			ANALYTICS_LOGGER.trace("0601.0005", query);
		}
		
		return queries;
	}
	
	/**
	 * This method checks if searchWord is present in any of the queries or not.
	 * 
	 * @param queries           List containing queries.
	 * @param searchWord        The string that needs to be checked for presence in queries.
	 * @return boolean          Returns {@code true} if {@code searchWord} is present and 
	 * 							{@code false} otherwise.
	 */
	public boolean checkQueryTemplate(List<String> queries, String searchWord){
		boolean searchWordPresent = false;
		for(String query : queries){
			if(query.contains(searchWord))
				searchWordPresent = true;
		}
		return searchWordPresent;
	}
	
	/** Doubles single quotes so the value stays inside its SQL string literal. */
	private static String escapeQuotes(String value) {
		return value == null ? null : value.replace(QueryReplacementConstants.QUOTES, "''");
	}
	
	/**
     * This method gets the required columns and returns them.
     * 
     * @param params   Map representing the request parameters.
     * @return List    List of String arrays containing the required columns of each query.
     */
	public List<String[]> getRequiredColumns(Map<String, String> params) {
		
		String[][] requiredColumns = null;
		List<String[]> reqColumns = new ArrayList<String[]>();
		if (params.containsKey("id")) {
			String tabIdString = (params.get("id"));
			int tabId = Integer.valueOf(tabIdString);
			// Get the queries to be processed for the specified Tab ID
			List<String> queriesIdList = new ArrayList<String>();
			queriesIdList.addAll(queriesIdGroup.get(tabId));
			requiredColumns = new String[queriesIdList.size()][];
			for(int i = 0; i < queriesIdList.size(); i++){
				String columnNames = queryIdMap.get(queriesIdList.get(i))[1];
				requiredColumns[i] = columnNames.split("\\s*,\\s*");
				reqColumns.add(requiredColumns[i]);
			}
			
		}
		else {
			ANALYTICS_LOGGER.error("0601.0007");
		}
		return reqColumns;
	}
}
