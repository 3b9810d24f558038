/*
 * Names of the request parameters that the analytics code looks up in the parameter map, such as
 * eventtype, which QueryIdBuilder reads.
 */
package com.zallador.cloudstreams.analytics.service.util;

//this file is to define all Parameter Names used in xml file
public class HashMapConstants {
	
	public static final String PARAM_NAME_PROVIDER = "provider";
	public static final String PARAM_NAME_SERVICENAME = "servicename";
	public static final String PARAM_NAME_TARGET = "target";
	public static final String PARAM_NAME_GROUPBYPERIOD = "groupbyperiod";
	public static final String PARAM_NAME_EVENTTYPE = "eventtype";
	public static final String PARAM_NAME_PAGESTART = "pagestart";
	public static final String PARAM_NAME_PAGEEND = "pageend";
	public static final String PARAM_NAME_PERIOD = "period";
	public static final String PARAM_NAME_FROMDATE = "fromdate";
	public static final String PARAM_NAME_TODATE = "todate";
	public static final String PARAM_NAME_CONNECTOR = "connector";
	
	/**
	 * Private, so the class only holds constants and cannot be instantiated.
	 */
	private HashMapConstants()
	{
		
	}
}
