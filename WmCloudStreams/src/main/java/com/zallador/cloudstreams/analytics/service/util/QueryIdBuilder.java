/*
 * Holds, for each analytics tab, the list of query ids to run. configure opens the property file.
 * loadTabIdQueryIdList reads it once into a static list indexed by tab id. getTabIdQueryIdList
 * returns a copy of that list, trimmed so that only the transaction-view entry matching the
 * requested event type remains. Lookups made before configure see an empty list.
 */
package com.zallador.cloudstreams.analytics.service.util;

import com.webmethods.sc.logging.log4j.WmJournalLogger;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class QueryIdBuilder 
{
	private static final CloudStreamsAnalyticsLoggingResources ANALYTICS_LOG_RES = 
			new CloudStreamsAnalyticsLoggingResources(UtilityConstants.CLS_LOGGING_ANALYTICS);
	private static final WmJournalLogger ANALYTICS_LOGGER= ANALYTICS_LOG_RES.logger();
	
	private static  QueryIdBuilder queryIdBuilder=new QueryIdBuilder();
	/**
	 * Static and filled only once. Index 0 is an empty placeholder, so tab ids 1 to 10 index their
	 * own entries directly.
	 */
	private static List<List<String>> tabIdQueryIdList=new ArrayList<List<String>>();
	private InputStream tabIdQueryIdpropertyfile;
	
	public InputStream getTabIdQueryIdpropertyfile() {
		return tabIdQueryIdpropertyfile;
	}

	public void setTabIdQueryIdpropertyfile(InputStream tabIdQueryIdproperty) {
		this.tabIdQueryIdpropertyfile = tabIdQueryIdproperty;
	}

	public static QueryIdBuilder getInstance()
	{
		return queryIdBuilder;
	}
	
	public List<List<String>> getTabIdQueryIdList(Map<String, String> params)
	{
		
		// Copies the outer list so that removals never touch the shared table; the inner lists
		// themselves are shared.
		List<List<String>> tempList=new ArrayList<List<String>>();
		tempList.addAll(tabIdQueryIdList);
		
		// Expects the full 11-entry table, where indices 7 to 10 hold the transaction, error,
		// alert and lifecycle views. Each branch removes three of them so the chosen one ends at
		// index 7. For the error event, remove(7) drops the transaction view; the alert view then
		// shifts to 8 and is removed, and the lifecycle view shifts to 8 and is removed.
		if(params.containsKey(HashMapConstants.PARAM_NAME_EVENTTYPE))
		{
			String eventName=params.get(HashMapConstants.PARAM_NAME_EVENTTYPE);
			if(UtilityConstants.CLS_TXN_EVENT.equalsIgnoreCase(eventName))
			{
				//transaction event. So remove the error event, alert and lifecycle entries
				tempList.remove(8);
				tempList.remove(8);
				tempList.remove(8);
			}
			else if(UtilityConstants.CLS_ERR_EVENT.equalsIgnoreCase(eventName))
			{
				tempList.remove(7);
				tempList.remove(8);
				tempList.remove(8);
			}
			else if(UtilityConstants.CLS_LC_EVENT.equalsIgnoreCase(eventName))
			{
				tempList.remove(7);
				tempList.remove(7);
				tempList.remove(7);
			}
			else
			{
				//Alert event. So donot display transaction, lifecycle event and error event
				tempList.remove(7);
				tempList.remove(7);
				tempList.remove(8);
				
			}
		}
		return tempList;
	}
	
	public void loadTabIdQueryIdList() 
	{
			// The empty check means loading happens once per class load; a second configure reads
			// nothing and keeps the first table.
			if(tabIdQueryIdList.isEmpty())
			{
				Properties prop = new Properties();
				try
				{
					prop.load(tabIdQueryIdpropertyfile);
					List<String> queryIdList=new ArrayList<String>();
					queryIdList.add("");
					queryIdList.add(prop.getProperty(UtilityConstants.SUMMARY_TAB_NAME));
					queryIdList.add(prop.getProperty(UtilityConstants.USAGE_TAB_NAME));
					queryIdList.add(prop.getProperty(UtilityConstants.PERFORMANCE_TAB_NAME));
					queryIdList.add(prop.getProperty(UtilityConstants.ERROR_TAB_NAME));
					queryIdList.add(prop.getProperty(UtilityConstants.SLA_TAB_NAME));
					queryIdList.add(prop.getProperty(UtilityConstants.SERVICE_VIEW_TAB_NAME));
					queryIdList.add(prop.getProperty(UtilityConstants.TRANSACTION_VIEW_TAB_NAME));
					queryIdList.add(prop.getProperty(UtilityConstants.TRANSACTION_VIEW_ERROR_EVENT_TAB_NAME));
					queryIdList.add(prop.getProperty(UtilityConstants.TRANSACTION_VIEW_ALERT_EVENT_TAB_NAME));
					queryIdList.add(prop.getProperty(UtilityConstants.TRANSACTION_VIEW_LIFECYCLE_EVENT_TAB_NAME));
					
					tabIdQueryIdList.add(0,Arrays.asList(new String[0]));
					for(int i=1;i<queryIdList.size();i++)
					{
						String queryIds=queryIdList.get(i);
						// The regex also trims spaces around commas, so "a , b" gives [a, b]. A
						// missing property returns null, and the resulting NullPointerException
						// propagates to the caller.
						tabIdQueryIdList.add(i,Arrays.asList(queryIds.split("\\s*,\\s*")));
					}
				}
				catch (IOException ex) 
				{
					// The read fails before anything is added, so the table stays empty and a
					// later configure call can try again.
					ANALYTICS_LOGGER.error("0601.0002",ex.getMessage());
				}
			}
	}

	public static void main(String[] args) 
	{
		queryIdBuilder.loadTabIdQueryIdList();

	}

	public void configure(String pathtoTabIdQueryIdMap) throws FileNotFoundException {
		// A missing file throws here, before anything is loaded; otherwise the stream is closed in
		// the finally block once loading ends.
		InputStream in = new FileInputStream(pathtoTabIdQueryIdMap);
		setTabIdQueryIdpropertyfile(in);
		try {
			loadTabIdQueryIdList();
		} finally {
			try {
				in.close();
			} catch (IOException ex) {
				ANALYTICS_LOGGER.error("0601.0002",ex.getMessage());
			}
		}
	}

}
