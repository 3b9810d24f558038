/*
 * Static helpers that turn a gateway service's XML and Axis2 description into strings. They
 * serialize the VSD with keystore passwords masked, serialize the WSDL, list operation names, and
 * build a WSDL URL from the current HTTP request. When serialization fails, the error is logged
 * and an empty string is returned instead.
 */
package com.zallador.pg.ui;

import com.zallador.pg.config.PGService;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.util.IFilter2;
import com.zallador.pg.util.XMLUtils;
import com.webmethods.sc.logging.log4j2.logger.WmJournalLogger;
import com.wm.app.b2b.server.HTTPState;
import com.wm.app.b2b.server.InvokeState;
import com.wm.net.HttpHeader;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.stream.XMLStreamException;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.xpath.AXIOMXPath;
import org.apache.axis2.description.AxisBinding;
import org.apache.axis2.description.AxisEndpoint;
import org.apache.axis2.description.AxisOperation;
import org.apache.axis2.description.AxisService;
import org.apache.commons.lang.StringEscapeUtils;

public class ServicesUtil {
	

	static PGLoggingResources LOG_RES = new PGLoggingResources(ServicesRetriever.class, PGLoggingResources.LoggingFacility.CORE);
	static WmJournalLogger logger = LOG_RES.logger();

	

	
   public static String getServiceWsdlUrl(AxisService axisSvc) { 
		
		String wsdlUrl = null;
		
		if (isSoapVirtualService(axisSvc)) {
			
			HTTPState httpState = (HTTPState)InvokeState.getCurrentState().getProtocolInfoIf();
			StringBuilder url= new StringBuilder();
			url.append(httpState.getProtocol()).append("://");
			url.append(getHostPortFromHeader(httpState));
			url.append("/ws/");
			url.append(axisSvc.getName());
			wsdlUrl = url.toString();
		}
		
		return wsdlUrl;
			
	}
   
   
   public static String getVSD(PGService svc) {
   
   String vsdXml = "";
   
   OMElement vsdEl = svc.getVSDElement();
   try {
       // mask keystore passwords before the VSD is returned
       AXIOMXPath xpath = new AXIOMXPath("//ramp:property[@name='org.apache.ws.security.crypto.merlin.keystore.password']");
       xpath.addNamespace("ramp", "http://ws.apache.org/rampart/policy");
       OMElement maskedVsdEl = XMLUtils.filterStrings(vsdEl, xpath, new IFilter2() {
           @Override
           public String doFilter(String txtToFilter) {
		// Every match becomes the same fixed mask, so the masked length reveals nothing about the
		// password's length.
		return "********";
           }
       });
       
       ByteArrayOutputStream baos = new ByteArrayOutputStream();
       maskedVsdEl.serialize(baos);
       // The bytes are decoded with the platform default charset.
       vsdXml = baos.toString();
   } catch (Exception e) {
       logger.error("0010.0173", new Object[] { svc.getName(), e.getMessage() }, e);
   }
   
   	
   	return vsdXml;
   }
   

   	public static String entitify(String xml){
   		
   		// Replaces markup characters with entities, for example "a<b" becomes "a&lt;b".
   		return StringEscapeUtils.escapeXml(xml);
   	}
   
   
   
   public static String getWSDL(PGService svc) {
	   
	   
	   // Stays empty if serialization throws XMLStreamException.
	   String wsdl = "";

	   OMElement wsdlEl = svc.getWSDL();
       ByteArrayOutputStream baos = new ByteArrayOutputStream();
       
       try {
	       wsdlEl.serialize(baos);
	       wsdl = baos.toString();
       } catch (XMLStreamException e) {
           logger.error("0010.0173", new Object[] { svc.getName(), e.getMessage() }, e);
       } 	
       
       return wsdl;
	   
   }
   
   
   public static String[] getOperations(com.zallador.pg.config.PGService svc){
		
		String[] ops = new String[0];
		
		AxisService axisSvc = svc.getAxisService();
		if (axisSvc != null) {
			
			Iterator opIt = axisSvc.getOperations();
			List<String> opsList = new ArrayList<String>();
			
			while (opIt.hasNext()) {
				
				AxisOperation operation = (AxisOperation) opIt.next();
				// Keeps only the local part of the operation's QName and drops its namespace.
				opsList.add(operation.getName().getLocalPart());
			}
			
			ops = opsList.toArray(new String[opsList.size()]);
		}
		
		return ops;
	}
	
	/**
	 * Prefers the request's Host header exactly as the client sent it, which may include a port.
	 * Otherwise it falls back to local host and port, for example "myhost:5555". It returns null
	 * when there is no HTTP state.
	 */
	private static String getHostPortFromHeader(HTTPState state) {
		String hostName = null;
		
		if (state != null) {
			HttpHeader hdr = state.getReqHdr();
			if (hdr != null) {
				hostName = hdr.getFieldValue("Host");
			}

			if (hostName == null) {
				hostName = state.getLocalHost() + ":" + state.getPort();
			}
		}

		logger.debug("0010.0196", hostName);

		return hostName;
	}
	
	private static boolean isSoapVirtualService(AxisService axisSvc) {
		
		boolean isSoapVS = false;

		// Checks only the endpoint named as the service's default endpoint.
		AxisEndpoint axisEndpoint = axisSvc.getEndpoint(axisSvc.getEndpointName());
		if (axisEndpoint != null) {
			
			AxisBinding binding = axisEndpoint.getBinding();
			if (binding != null) {
				
				String type = binding.getType(); 
				// These two URIs identify the SOAP 1.1 and SOAP 1.2 HTTP bindings.
				if (type.equals("http://schemas.xmlsoap.org/soap/http") || type.equals("http://www.w3.org/2003/05/soap/bindings/HTTP/")) {
					isSoapVS = true;
				}
			}
	
		}
		
		return isSoapVS;
	}
}
