package com.zallador.cloudstreams.analytics.service.util;

import com.webmethods.sc.logging.log4j.WmJournalLogger;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.io.IOUtils;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This is a singleton class, which is used to parse the XML file and load the queries
 * present in the file into the memory.
 */

public class XMLParser {
	
	//----------------------------------------------------------------------
	// Use private logging resources and get a hold of the logger
	//----------------------------------------------------------------------
	private static final CloudStreamsAnalyticsLoggingResources ANALYTICS_LOG_RES = new CloudStreamsAnalyticsLoggingResources(UtilityConstants.CLS_LOGGING_ANALYTICS);
	private static final WmJournalLogger ANALYTICS_LOGGER = ANALYTICS_LOG_RES.logger();

	private static XMLParser xmlParser = new XMLParser();
	private InputStream fXmlFile;
	private static Map<String, String[]> map = new HashMap<String, String[]>();
	
	/**Singleton class that ensures that only one instance of this exists at all times.*/
	private XMLParser() {
		
	}
	
	/**This method is used to return the only instance of this class.*/
	public static XMLParser getInstance() {
		return xmlParser;
	}

	/**This method returns the input stream where the query templates are read from.*/
	public InputStream getfXmlFile() {
		return fXmlFile;
	}

	/**This method is used to set the input stream where the querytemplates are read from.*/
	public void setfXmlFile(InputStream xmlFile) {
		fXmlFile = xmlFile;
	}

	/**This method returns the map where the querytemplates will be stored.*/
	public Map<String, String[]> getQueryHashMap() {
		return map;
	}

	private String getTagValue(String sTag, Element eElement) {
		String returnData ; 
		if (eElement.getElementsByTagName(sTag).item(0) == null) {
			returnData = "";
		}
		else {
			NodeList nlList = eElement.getElementsByTagName(sTag).item(0).getChildNodes();
			Node nValue = nlList.item(0);
			returnData = nValue == null ? "" : nValue.getNodeValue();
		}
		return returnData;
	}

	/**
	 * This method parses the document and stores the sub queries with their 
	 * query ids as the key and values.
	 */
	public void loadQueryHashMap() {
		if (map.isEmpty()) {
			try {

				// Get Document Builder
				DocumentBuilderFactory dbFactory = DocumentBuilderFactory
						.newInstance();
				dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
				dbFactory.setExpandEntityReferences(false);
				DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
				Document doc = dBuilder.parse(fXmlFile);
				doc.getDocumentElement().normalize();
				NodeList nList = doc.getElementsByTagName(UtilityConstants.ID);
				for (int temp = 0; temp < nList.getLength(); temp++) {
					List<String> queryList = new ArrayList<String>();
					String id = UtilityConstants.EMPTY;
					StringBuffer stringBufferforQuery = new StringBuffer();
					Node nNode = nList.item(temp);
					if (nNode.hasAttributes()) {
						NamedNodeMap attrs = nNode.getAttributes();

						Attr attribute = (Attr) attrs.item(0);
						id = attribute.getValue();
					}
					if (nNode.getNodeType() == Node.ELEMENT_NODE) {

						Element eElement = (Element) nNode;
						stringBufferforQuery.append(this.getTagValue(
								UtilityConstants.OUTER_QUERY, eElement));
						stringBufferforQuery.append(UtilityConstants.SPACE);
						stringBufferforQuery.append(this.getTagValue(
								UtilityConstants.QUERY, eElement));
						stringBufferforQuery.append(UtilityConstants.SPACE);
						stringBufferforQuery.append(this.getTagValue(
								UtilityConstants.WHERE, eElement));
						stringBufferforQuery.append(UtilityConstants.SPACE);
						stringBufferforQuery.append(this.getTagValue(
								UtilityConstants.GROUP, eElement));
						stringBufferforQuery.append(UtilityConstants.SPACE);
						stringBufferforQuery.append(this.getTagValue(
								UtilityConstants.ORDER, eElement));
						stringBufferforQuery.append(UtilityConstants.SPACE);
						stringBufferforQuery.append(this.getTagValue(
								UtilityConstants.OUTER_WHERE, eElement));
						stringBufferforQuery.append(UtilityConstants.SPACE);
						stringBufferforQuery.append(this.getTagValue(
								UtilityConstants.OUTER_GROUP, eElement));
						stringBufferforQuery.append(UtilityConstants.SPACE);
						stringBufferforQuery.append(this.getTagValue(
								UtilityConstants.OUTER_ORDER, eElement));
						queryList.add(0, stringBufferforQuery.toString());
						queryList.add(1, getTagValue(
								UtilityConstants.REQUIRED_COLUMNS, eElement));
					}
					String[] query = new String[queryList.size()];
					map.put(id, queryList.toArray(query));
				}
			} catch (Exception e) {
				ANALYTICS_LOGGER.error("0601.0002", e.getMessage());
			}
		}
	}
	
	/**
	 * This method is used to set the input stream which will be used to 
	 * read the query templates and load them into the memory, based on 
	 * the input file.
	 * 
     * @param pathtoQueryTemplates      Path of the XML file containing the query templates.
     */
	public void configure(String pathtoQueryTemplates) throws FileNotFoundException {
		FileInputStream in = new FileInputStream(pathtoQueryTemplates);
		try {
			this.setfXmlFile(in);
			this.loadQueryHashMap();
		} finally {
			IOUtils.closeQuietly(in);
		}
	}
}
