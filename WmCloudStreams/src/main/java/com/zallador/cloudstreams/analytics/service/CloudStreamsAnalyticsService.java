/*
 * Serves analytics data over HTTP. getData turns every pipeline entry into a request parameter and
 * asks Controller for a DOM document built from the matching database queries. It serializes that
 * document and writes it as the response with status 200. On any failure the error text is logged
 * and returned as the body with status 500. The two private helpers wrap the pub.flow setResponse2
 * and setResponseCode services, which carry the body and the status.
 */
package com.zallador.cloudstreams.analytics.service;

import com.zallador.cloudstreams.analytics.admin.CloudStreamsAnalyticsAdmin;
import com.zallador.cloudstreams.analytics.service.util.Controller;
import com.zallador.cloudstreams.analytics.service.util.UtilityConstants;
import com.webmethods.sc.logging.log4j.WmJournalLogger;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

public final class CloudStreamsAnalyticsService
{

	// ---( internal utility methods )---

	final static CloudStreamsAnalyticsService _instance = new CloudStreamsAnalyticsService();

	static CloudStreamsAnalyticsService _newInstance() { return new CloudStreamsAnalyticsService(); }

	static CloudStreamsAnalyticsService _cast(Object o) { return (CloudStreamsAnalyticsService)o; }

  // ---- CloudStreamAnalyticsService specific methods --------
  private static void sendResponseCode(String responseCode,String reasonPhrase) throws Exception
  {
    IData responseCodeData = IDataFactory.create();
        
        ValuesEmulator.put(responseCodeData,"responseCode", responseCode);
        ValuesEmulator.put(responseCodeData,"reasonPhrase", reasonPhrase);
        Service.doInvoke("pub.flow", "setResponseCode", responseCodeData);
  }
  
  /**
   * Hands the bytes to pub.flow:setResponse2 as a stream, labelled with the package's fixed
   * content type.
   */
  private static void sendResponse(byte[] responseBytes) throws Exception
  {
    IData responseData = IDataFactory.create();
        
        ValuesEmulator.put(responseData,"responseStream", new ByteArrayInputStream(responseBytes));
        ValuesEmulator.put(responseData,"contentType", UtilityConstants.CONTENT_TYPE);
        Service.doInvoke("pub.flow", "setResponse2", responseData);
  }
  
  /**
   * Copies each pipeline key with its string value, so Controller works with a plain map and never
   * with the IData pipeline.
   */
  private static Map<String, String> createRequestParameterMap(IData pipeline)
  {
    Map<String, String> parameterMap = new HashMap<String, String>(); // Store all the request parameters in this Map
        // Loop through the elements in the pipeline
    String[] paramNames = ValuesEmulator.getKeys(pipeline);
    for (String name : paramNames)
          parameterMap.put(name, ValuesEmulator.getString(pipeline, name));
    return parameterMap;
  }

	// --------------------------------------------------------------------------------
	public static final void getData (IData pipeline)
        throws ServiceException
	{
	// Reuses the admin class's logger, so the messages carry the analytics facility's 0601 codes.
	WmJournalLogger ANALYTICS_LOGGER = CloudStreamsAnalyticsAdmin.ANALYTICS_LOGGER;

	ANALYTICS_LOGGER.debug("0601.0001",pipeline);
	Map<String, String> requestParameterMap=createRequestParameterMap(pipeline);
		
		//create DOM Source object using the requestParamenterMap object
    Controller controller=new Controller();
    try
    {
      	//getting the XML document as an object
    	DOMSource source = new DOMSource(controller.getXMLDocument(requestParameterMap));
    	// A transformer created without a stylesheet copies the DOM unchanged, so the output is
    	// just the document serialized as XML.
    	TransformerFactory transformerFactory=TransformerFactory.newInstance();
    	Transformer transformer=transformerFactory.newTransformer();
    	StreamResult result=new StreamResult();
    	ByteArrayOutputStream out=new ByteArrayOutputStream();
    	result.setOutputStream(out);
    	//Send the XML document as response
    	transformer.transform(source, result);
    	sendResponse(out.toByteArray());
    	sendResponseCode("200","OK");
    }
    catch(Exception e)
    {
      // Some exceptions carry no message; toString then still yields at least the exception class
      // name.
      String errorMessage=e.getMessage()!=null?e.getMessage():e.toString();
      ANALYTICS_LOGGER.error("0601.0002",errorMessage);
      try
      {
	      //Send error message in  response as String 
    	  sendResponse(errorMessage.getBytes(StandardCharsets.UTF_8));
    	  sendResponseCode("500","Internal Server Error");
      }
      catch(Exception se)
      {
        // Only a failure while sending the error response reaches the caller; query and XML
        // failures are answered with a 500 instead.
        throw new ServiceException(se);
      }
    }

	}
}
