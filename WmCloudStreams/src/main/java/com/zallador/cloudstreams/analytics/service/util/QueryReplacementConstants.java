/*
 * Holds the search and replacement strings that QueryParser.getQuery substitutes into query
 * templates with plain String.replace, so each search string, spaces included, must match the
 * template text exactly. When a filter value equals ALL, the whole "column = {PLACEHOLDER}" clause
 * is swapped for an IS NOT NULL test or an empty string, dropping the filter. Otherwise only the
 * bare placeholder is replaced with the value in single quotes, its own quotes doubled.
 */
package com.zallador.cloudstreams.analytics.service.util;

/**
 * Holds all the query replacement related constants.
 * This class cannot be instantiated.
 */
public final class QueryReplacementConstants {

	private QueryReplacementConstants () {}
	
	/**
	 * Compared with equals, so the match is case-sensitive; Utility.processParameters also turns a
	 * period of -1 into this value.
	 */
	public static final String ALL = "All";

	public static final String SERVICE_NAME = "SERVICE_NAME ";
	
	public static final String QUOTES = "'";
	
	public static final String QUERY_REPLACEMENT_NULL = "";
	
	/**
	 * The trailing space is part of the match, so a template lacking it keeps the clause and then
	 * gets only the bare placeholder replaced.
	 */
	public static final String QUERY_PRESENT_FOR_ALL_PROVIDER = "PROVIDER = {PROVIDER} ";
	
	public static final String QUERY_REPLACEMENT_FOR_ALL_PROVIDER = "PROVIDER IS NOT NULL ";
	
	public static final String QUERY_PRESENT_FOR_PROVIDER = "{PROVIDER}";
	
	public static final String QUERY_PRESENT_FOR_ALL_CONNECTOR = " CONNECTOR = {CONNECTOR} ";
	
	public static final String QUERY_REPLACEMENT_FOR_ALL_CONNECTOR = " CONNECTOR IS NOT NULL ";
	
	public static final String QUERY_PRESENT_FOR_CONNECTOR = "{CONNECTOR}";
	
	public static final String QUERY_PRESENT_FOR_ALL_SERVICENAME = "AND SERVICE_NAME = {SERVICE_NAME}";
	
	public static final String QUERY_REPLACEMENT_FOR_ALL_SERVICENAME = "AND SERVICE_NAME IS NOT NULL ";
	
	public static final String QUERY_PRESENT_FOR_SERVICENAME = "{SERVICE_NAME}";
	
	public static final String QUERY_PRESENT_FOR_ALL_SERVICENAME_MSSQL = "WHERE  T3.SERVICE_NAME = {SERVICE_NAME}";
	
	public static final String QUERY_REPLACEMENT_FOR_ALL_SERVICENAME_MSSQL = "";
	
	public static final String QUERY_PRESENT_FOR_ALL_TARGETNAME = "AND TARGET_NAME = {TARGET_NAME}";
	
	/**
	 * Empty, so an "All" target removes the target condition from the query entirely.
	 */
	public static final String QUERY_REPLACEMENT_FOR_ALL_TARGETNAME = "";
	
	public static final String QUERY_PRESENT_FOR_TARGETNAME = "{TARGET_NAME}";
	
	public static final String QUERY_PRESENT_FOR_GROUPBYPERIOD = "{MM/DD/MI/HH/MI}";
	
	public static final String QUERY_PRESENT_FOR_EVENTTYPE = "{EVENT_TYPE}";
	
	public static final String QUERY_PRESENT_FOR_PAGESTART = "{PAGESTART}";
	
	public static final String QUERY_PRESENT_FOR_PAGEEND = "{PAGEEND}";
	
	public static final String QUERY_PRESENT_FOR_PERIOD = "{PERIOD}";
	
	/**
	 * With period "All" this whole window clause is replaced by an empty string; the DB2 form is
	 * used when the product name contains DB2.
	 */
	public static final String QUERY_PRESENT_FOR_ALL_PERIOD = "AND EVENT_CREATE_TS BETWEEN CURRENT_TIMESTAMP - {PERIOD} AND CURRENT_TIMESTAMP";
	
	public static final String QUERY_PRESENT_FOR_ALL_PERIOD_DB2 = "AND EVENT_CREATE_TS BETWEEN  TIMESTAMP(CURRENT_TIMESTAMP) - {PERIOD} HOURS AND TIMESTAMP(CURRENT_TIMESTAMP)";
	
	public static final String QUERY_REPLACEMENT_FOR_ALL_PERIOD = "";
	
	/**
	 * Contains {PERIOD}, so a fromdate parameter finds this text only while the period parameter
	 * has not yet replaced that placeholder.
	 */
	public static final String QUERY_PRESENT_FOR_FROMDATE = "CURRENT_TIMESTAMP - {PERIOD}";
	
	public static final String QUERY_PRESENT_FOR_FROMDATE_DB2 = "TIMESTAMP(CURRENT_TIMESTAMP) - {PERIOD} HOURS";
	
	public static final String QUERY_PRESENT_FOR_TODATE_DB2 = "AND TIMESTAMP(CURRENT_TIMESTAMP)";
	
	/**
	 * The replacement for this text starts with UtilityConstants.AND, so the spaces on both sides
	 * are kept in the query.
	 */
	public static final String QUERY_PRESENT_FOR_TODATE = " AND CURRENT_TIMESTAMP ";
}
