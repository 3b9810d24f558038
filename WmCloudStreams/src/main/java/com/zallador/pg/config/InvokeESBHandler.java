/*
 * During deployment, finds every invokeESB element in the Synapse namespace within a service
 * definition. It asks the server, through wm.server.ns nodeExists, whether each element's service
 * attribute names an existing node. Any missing service or failed lookup aborts with a
 * DeploymentException listing each service's status. Otherwise, finding at least one such element
 * while the gateway is unlicensed also aborts. XPath errors are logged and rethrown as
 * DeploymentException.
 */
package com.zallador.pg.config;

import com.zallador.pg.PolicyGateway;
import com.zallador.pg.exceptions.DeploymentException;
import com.zallador.pg.logging.PGLoggingResources;
import com.webmethods.sc.logging.log4j.WmJournalLogger;
import com.wm.app.b2b.server.Service;
import com.wm.util.Values;

import java.util.List;

import javax.xml.namespace.QName;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.xpath.AXIOMXPath;
import org.jaxen.JaxenException;

public class InvokeESBHandler implements ICreationHandler{
	/**
	 * Matches invokeESB elements anywhere in the definition. The prefix is bound to nsUri before
	 * evaluation.
	 */
	String xpathStr = "//syn:invokeESB";
	String nsPrefix = "syn";
	String nsUri = "http://ws.apache.org/ns/synapse";
	boolean failure = false;
    WmJournalLogger logger = (new PGLoggingResources(InvokeESBHandler.class,
		PGLoggingResources.LoggingFacility.CORE_RUNTIME)).logger();

	public void handleCreate(OMElement vsdDefinition, PGService pgService)
		throws DeploymentException {
		
		boolean isElementPresent = false;		
		try {
			AXIOMXPath xpath = new AXIOMXPath(xpathStr);
			xpath.addNamespace(nsPrefix, nsUri);
			// Only a List result is checked; anything else leaves isElementPresent false.
			Object o = xpath.evaluate(vsdDefinition);
			if (o instanceof List) {
				// Validity is checked before licensing, so a missing service is reported even when
				// the gateway is unlicensed.
				checkServiceValidity((List)o,pgService.getName());
				isElementPresent = ((List)o).size() > 0;
			}
			
			// An empty match list passes regardless of licence.
			if (isElementPresent && !PolicyGateway.isLicensed()) {
				logger.trace("0010.0072", new Object[]{pgService.getName()});	
				throw new DeploymentException(
						this.getClass(), "0010.0072", new Object[]{pgService.getName()});							
			}
			
						
		} catch (JaxenException e) {
			logger.error("0010.0073", new Object[]{pgService.getName()}, e);
			throw new DeploymentException(
				this.getClass(), "0010.0073", new Object[]{
					new Object[]{pgService.getName()}, e});							
		}
		
	}

	/**
	 * Each service's status is collected as "service:status" lines for the error message.
	 * Deployment fails if at least one service was reported missing or could not be checked.
	 */
	private String checkServiceValidity(List svcList, String serviceName) 
		throws DeploymentException{
		
		StringBuffer responseStatus = new StringBuffer();		
		boolean throwExc = false;		
		try{
			
			for (Object svc : svcList) {				
				try{
					if(!isServiceExist(svc, responseStatus))
						throwExc = true;
				}catch(Exception exc){
					// A failed lookup is recorded and fails deployment; the remaining services are
					// still checked.
					responseStatus.append("Exception while checking for service validity:"+exc.toString()).append('\n');
					throwExc = true;
				}
			}
			
		}catch(Exception exc){
			// An exception outside a single lookup stops the loop. Its text is recorded and fails
			// deployment.
			responseStatus.append("Exception while checking for service validity:"+exc.toString());
			throwExc = true;
		}
		
		if (throwExc){
			logger.error("0010.0084", new Object[]{serviceName,responseStatus.toString()});	
			throw new DeploymentException(
				this.getClass(), "0010.0084", new Object[]{serviceName,responseStatus.toString()});							
		}
		
		return responseStatus.toString();
	}
	
	private boolean isServiceExist(Object svc, StringBuffer responseStatus) throws Exception{
		Values data = new Values();
		// Example: a service "a.b:svc" whose status is false appends "a.b:svc:false" and is
		// reported missing.
		String service = ((OMElement)svc).getAttributeValue(new QName("service"));
		data.put("service", service);
		Values output = Service.doInvoke("wm.server.ns", "nodeExists", data);		
		
		responseStatus.append(service).append(":").append(output.get("status")).append('\n');
		// Any status other than "false", compared ignoring case, counts as existing. A null status
		// throws NullPointerException, which the caller records as a failed lookup.
		if(output.get("status").toString().equalsIgnoreCase("false"))
			return false;
		
		return true;
	}	

}
