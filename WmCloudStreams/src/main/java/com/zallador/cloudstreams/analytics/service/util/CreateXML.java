/*
 * Converts the copied query rows into a DOM. getDocument creates a document with a single
 * RESULT_TAG root. createXMLFile then adds one CHART_TAG element per result set and one RECORD_TAG
 * element per row, with one attribute per required column. Result set i uses
 * requiredColumns.get(i), and row values are matched to those names by position. A chart with no
 * rows still gets one placeholder record, so every chart holds at least one record.
 */
package com.zallador.cloudstreams.analytics.service.util;

import com.webmethods.sc.logging.log4j.WmJournalLogger;

import java.sql.SQLException;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class CreateXML 
{
	private final static CloudStreamsAnalyticsLoggingResources ANALYTICS_LOG_RES = 
		    new CloudStreamsAnalyticsLoggingResources(UtilityConstants.CLS_LOGGING_ANALYTICS);
	private final static WmJournalLogger ANALYTICS_LOGGER= ANALYTICS_LOG_RES.logger();
	//Create a new XML document
	public Document getDocument(List<List<List<String>>> resultSets, List<String[]> requiredColumns) throws ParserConfigurationException, DOMException, SQLException
	{
		Document document = createRootDocument();
		document = createXMLFile(resultSets, requiredColumns, document);
		return document;
	}
	
	/**
	 * Creates an empty document whose only child is the RESULT_TAG root; createXMLFile finds that
	 * root again through getDocumentElement.
	 */
	private Document createRootDocument() throws ParserConfigurationException
	{
		String root = UtilityConstants.RESULT_TAG;
		DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
		DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
		Document document = documentBuilder.newDocument();
		Element rootElement = document.createElement(root);
		document.appendChild(rootElement);
		return document;
	}
	
	private Document createXMLFile(List<List<List<String>>> resultSetsArray , List<String[]> requiredColumns, Document document) throws SQLException
	{
		Element record;
		Element chart;
		Element rootElement = document.getDocumentElement();
		// Index of the current result set, kept in step with requiredColumns so that chart i uses
		// the column names of query i.
		int i=0;
		for(List<List<String>> resultSetArray:resultSetsArray)
		{
				// Adding a chart for each resultset
				chart = document.createElement(UtilityConstants.CHART_TAG);
				rootElement.appendChild(chart);
				boolean dataPresent=false;
				for(List<String> resultSet:resultSetArray)
				{
					dataPresent=true;
					record = document.createElement(UtilityConstants.RECORD_TAG);
					chart.appendChild(record);
					// Position in the row. A row must hold at least as many values as there are
					// required column names, or get throws IndexOutOfBoundsException.
					int j=0;
					//Adding consecutively for all the columns required.
					for(String requiredColumn:requiredColumns.get(i))
					{
						// The PAGES value is a page count, expanded into one record per page. For
						// "3", the current record gets PAGES="1" and two new records are added
						// that hold only PAGES="2" and PAGES="3". A value of "0" or "1" adds none,
						// and a non-numeric value throws NumberFormatException.
						if(UtilityConstants.PAGES.equals(requiredColumn))
						{
							record.setAttribute(requiredColumn, "1");
							ANALYTICS_LOGGER.trace("0601.0004",UtilityConstants.NUMBER_OF_PAGES+resultSet.get(j));
							for(int page=2;page<=Integer.valueOf(resultSet.get(j));page++)
							{
								// After this loop, record points at the last page record, so any
								// columns listed after PAGES in the same row are set on that
								// record.
								record = document.createElement(UtilityConstants.RECORD_TAG);
								chart.appendChild(record);
								record.setAttribute(requiredColumn, Integer.toString(page));
							}
						}
						else
							record.setAttribute(requiredColumn, resultSet.get(j));
						j++;
					}	
				}
				// For an empty result set, the columns named in the list below get "0" and every
				// other column gets NO_DATA_FOUND.
				if(!dataPresent)
				{
					ANALYTICS_LOGGER.debug("0601.0003");
					record = document.createElement(UtilityConstants.RECORD_TAG);
					chart.appendChild(record);
					for(String requiredColumn:requiredColumns.get(i))
					{
						if(!((UtilityConstants.AVERAGE_DATA_SIZE.equals(requiredColumn)) || (UtilityConstants.AVG_TIME.equals(requiredColumn)) || (UtilityConstants.TOTAL_COUNT.equals(requiredColumn)) || (UtilityConstants.FAILURE_COUNT.equals(requiredColumn)) || (UtilityConstants.SUCCESS_COUNT.equals(requiredColumn)) || ("PROVIDER_CNT".equals(requiredColumn)) || ("PROVIDER_DATA".equals(requiredColumn)) || ("CONNECTOR_CNT".equals(requiredColumn)) || ("CONNECTOR_DATA".equals(requiredColumn)) || ("CONSUMER_CNT".equals(requiredColumn)) || ("CONSUMER_DATA_USAGE".equals(requiredColumn)) || ("PROVIDER_PERFORMANCE_AVG_RESP".equals(requiredColumn)) || ("PROVIDER_PERFORMANCE_PERIOD".equals(requiredColumn)) || ("CONSUMER_AVG_RESP".equals(requiredColumn)) || ("CONSUMER_PERFORMANCE_PERIOD".equals(requiredColumn)) || ("CONNECTOR_TOP_AVG_RESP".equals(requiredColumn)) || ("CONNECTOR_LOW_AVG_RESP".equals(requiredColumn)) || ("PROVIDER_AVAILABILITY_PERIOD".equals(requiredColumn)) || ("PROVIDER_AVAILABILITY_AVAIL".equals(requiredColumn)) || ("TOP_CONNECTOR_AVAIL".equals(requiredColumn)) || ("LOW_CONNECTOR_AVAIL".equals(requiredColumn)) || ("PROVIDER_VIOLATION_COUNT".equals(requiredColumn)) || ("PROVIDER_VIOLATION_PERIOD".equals(requiredColumn)) || ("PROVIDER_SLA_COUNT".equals(requiredColumn)) || ("CONSUMER_SLA_COUNT".equals(requiredColumn)) || ("SERVICE_SLA_COUNT".equals(requiredColumn)) || ("SERVICE_MON_COUNT".equals(requiredColumn)) || ("EVENT_SRC_MON_COUNT".equals(requiredColumn)) || ("EVENT_SRC_SLA_COUNT".equals(requiredColumn)) || ("PROVIDER_ERRORS".equals(requiredColumn)) || ("PROVIDER_ERROR_PERIOD".equals(requiredColumn)) || ("CONSUMER_ERRORS".equals(requiredColumn)) || ("CONSUMER_ERROR_PERIOD".equals(requiredColumn)) || ("TOP_SERVICES_ERRORS".equals(requiredColumn)) || ("LOW_SERVICES_ERRORS".equals(requiredColumn))))	
							record.setAttribute(requiredColumn, UtilityConstants.NO_DATA_FOUND);
						else
							record.setAttribute(requiredColumn, "0");
					}
				}
				// Moves on to the next query's column names once its chart is finished.
				i++;
			
		}
		return document;	
	}
	
}
