/*
 * Hands the current SOAP message to an ESB service and, if the service returns replacement XML,
 * swaps it into the message. setServiceName splits the configured name into the interface and
 * service parts that mediate needs; without both, mediate only logs a warning. mediate fills a
 * pipeline with the proxy name, the envelope, the Axis2 context and the envelope text, and tags
 * that context with SOAP version, style, use, action and inbound properties. It then invokes the
 * service and rebuilds an envelope from a returned "UpdatedSoapRequest" string, using the incoming
 * message's SOAP version. Setup and call failures are logged and rethrown as a SynapseException,
 * while an unparsable reply is only logged.
 */
package com.zallador.pg.mediators;

import com.zallador.pg.logging.PGLoggingResources;
import com.webmethods.sc.LocalizedMessage;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;

import java.io.ByteArrayInputStream;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.util.StAXUtils;
import org.apache.axiom.soap.SOAP11Version;
import org.apache.axiom.soap.SOAP12Version;
import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.axiom.soap.impl.builder.StAXSOAPModelBuilder;
import org.apache.axis2.description.AxisOperation;
import org.apache.commons.lang.StringUtils;
import org.apache.synapse.MessageContext;
import org.apache.synapse.SynapseException;
import org.apache.synapse.core.axis2.Axis2MessageContext;
import org.apache.synapse.mediators.AbstractMediator;

public class InvokeESBMediator extends AbstractMediator {

	/**
	 * Raw configured name, used in log and error text; setServiceName derives interfaceName and
	 * service from it.
	 */
	protected String serviceName;

	/**
	 * Text before the first colon of serviceName; stays null when the name has no colon.
	 */
	protected String interfaceName;

	/**
	 * Text after the first colon; it is empty when the name ends with a colon, which makes mediate
	 * skip the call.
	 */
	protected String service;
	
	protected static final PGLoggingResources LOG_RES =
		new PGLoggingResources(
			InvokeESBMediator.class,
			PGLoggingResources.LoggingFacility.MEDIATORS);

	public boolean mediate(MessageContext synCtx) {

		//~ without an interface and a service there is nothing to invoke, so we just skip
		if (StringUtils.isNotEmpty(service) && StringUtils.isNotEmpty(interfaceName)){
			try {

				// A fresh pipeline is built for every message passed to mediate.
				IData pipeline = IDataFactory.create(0);
				IDataCursor idc = pipeline.getCursor();
				SOAPEnvelope env = synCtx.getEnvelope();
				// The service receives the envelope twice: as an object here and as serialized
				// text under EnvelopeString.
				idc.insertAfter("proxy.name", synCtx.getProperty("proxy.name"));
				idc.insertAfter("SOAPEnvelope", env);
				// Must run before doInvoke so the service finds the SOAP version, style, use and
				// action on the Axis2 context passed under MessageContext. The cast assumes an
				// Axis2-backed context; otherwise the ClassCastException lands in the catch below.
				setISProperties(synCtx);
				idc.insertAfter("MessageContext", ((Axis2MessageContext) synCtx).getAxis2MessageContext());
				idc.insertAfter("EnvelopeString", env.toString());

				// The insert cursor is released before the call, and a new cursor is taken
				// afterward to read what the service left in the pipeline.
				idc.destroy();
				//invoke ESB service
				com.wm.app.b2b.server.Service.doInvoke(interfaceName,service, pipeline);
				idc = pipeline.getCursor();
				// Only a non-empty String under UpdatedSoapRequest replaces the message; any other
				// type, or an empty string, keeps the original envelope.
				boolean isUpdated = idc.first("UpdatedSoapRequest");
				if (isUpdated){
					Object value = idc.getValue();
					if (value instanceof String){
						String updatedEnv = (String)value;
						if (StringUtils.isNotEmpty(updatedEnv)){
							// Null means the text could not be parsed (see getSOAPEnvelope), so
							// the original envelope stays in place.
							SOAPEnvelope soapEnv = getSOAPEnvelope(synCtx, updatedEnv);
							if(soapEnv!=null){
								synCtx.setEnvelope(soapEnv);
							}
						}
					}

				}
				idc.destroy();
				LOG_RES.logger().debug("0070.0025",serviceName);
			} catch (Throwable t) {
				// Catches Throwable, so errors from property setup, the cast and the service call
				// all end mediation with a SynapseException carrying the cause.
				Object[] errorParms = new Object[] {serviceName, t.getMessage()};
				LOG_RES.logger().error("0070.0024", errorParms, t);
				String msg = "Unable to invoke ESB Service:" + serviceName;
				// The default text is used when the localized message is missing or its lookup
				// throws.
				try {
					LocalizedMessage lMsg = LOG_RES.newMessage("0070.0024", errorParms);
					if (lMsg != null)
						msg = lMsg.getMessage();
				} catch (Exception ex) {
				} //ignore, keep the default message
				throw new SynapseException(msg, t);
			}
		}else{
			// Reached when the configured name had no colon or either side of it was empty.
			LOG_RES.logger().warn("0070.0073");
		}
		// True lets Synapse continue with the next mediator, both after a successful call and
		// after the skip.
		return true;



	}

	/**
	 * Sets the Integration Server properties on the Axis2 message context (required by ESB service)
	 * @param synCtx  Synapse message context
	 */
	private void setISProperties(MessageContext synCtx)
	{
		// Properties go on the underlying Axis2 context, the object the service receives under
		// MessageContext.
		org.apache.axis2.context.MessageContext axis2MessageContext =
			((Axis2MessageContext) synCtx).getAxis2MessageContext();
			
	    // first add SOAP version information
		if (synCtx.isSOAP11()) {
		    axis2MessageContext.setProperty("$IS.SOAP.VERSION", "SOAP 1.1 Protocol");
		} else {
		    axis2MessageContext.setProperty("$IS.SOAP.VERSION", "SOAP 1.2 Protocol");
		}
		setStyleAndUse(axis2MessageContext);
		
		String soapAction = axis2MessageContext.getSoapAction();
		// No action property is set when the request carried none.
		if (soapAction!=null) {
			axis2MessageContext.setProperty("$IS.SOAP.ACTION", soapAction);
		}

		// set the inbound property
		axis2MessageContext.setProperty("$IS.INBOUND", true);
	}

	/**
	 * Sets style and use properties
	 * 
	 * @param axis2MessageContext
	 */
	private void setStyleAndUse(org.apache.axis2.context.MessageContext axis2MessageContext) {
		String existingStyle = (String)axis2MessageContext.getProperty("style");
		// A style already on the context wins; only a missing or empty one is derived from the
		// operation.
		if (existingStyle==null || existingStyle.isEmpty()) {
			AxisOperation axisOperation  = axis2MessageContext.getAxisOperation();
			// Set style only when null and when axisOperation != null
			// If axisOperation == null, leave it to default, so ESB will get null 
			if (axisOperation!=null) {
				String style = axisOperation.getStyle();
				if (style!=null) {
					// The short form "doc" becomes "document"; "rpc" and any other value are
					// copied unchanged.
					if ("doc".equals(style)) {
						axis2MessageContext.setProperty("style", "document");
					}
					else if ("rpc".equals(style)) {
						axis2MessageContext.setProperty("style", "rpc");
					}
					else {
						axis2MessageContext.setProperty("style", style);
					}
				}
			}
		}
		String existingUse = (String)axis2MessageContext.getProperty("use");
		// Use becomes "literal" unless a non-empty value is already set.
		if (existingUse==null || existingUse.isEmpty()) {
			// for now we default to literal encoding
			axis2MessageContext.setProperty("use", "literal");
		}
	}

	/**
	 * Get SOAPEnvelope from the given envelope string and message context
	 * 
	 * @param synCtx Synapse message context
	 * @param envStr Envelope string
	 * @return SOAPEnvelope
	 */
	private SOAPEnvelope getSOAPEnvelope(
		MessageContext synCtx,
		String envStr)
	{
		SOAPEnvelope env = null;
		StAXSOAPModelBuilder builder = null;
		// The reply is parsed with the incoming message's SOAP version, so a SOAP 1.1 request
		// expects the returned text in the 1.1 envelope namespace.
		boolean isSoap11 = synCtx.isSOAP11();
		try {
			XMLStreamReader reader =
				StAXUtils.createXMLStreamReader(new ByteArrayInputStream(envStr.getBytes()));
			if (isSoap11) {
				builder =
					new StAXSOAPModelBuilder(
                        reader, 
                        OMAbstractFactory.getSOAP11Factory(), 
                        SOAP11Version.getSingleton().getEnvelopeURI());
			} else {
				builder = 
                    new StAXSOAPModelBuilder(
                        reader, 
                        OMAbstractFactory.getSOAP12Factory(), 
                        SOAP12Version.getSingleton().getEnvelopeURI());
			}
			env = builder.getSOAPEnvelope();
		} catch (XMLStreamException e) {
			// A parse error is logged and null returned; any other exception raised here
			// propagates to the catch in mediate.
			LOG_RES.logger().error("0070.0031", e.getMessage(), e);
		}
		return env;
	}
    
	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;        
		if(serviceName != null && serviceName.length() > 0 )
		{
			// Splits on the first colon: "folder.sub:svcName" gives interfaceName "folder.sub" and
			// service "svcName", and "a:b:c" gives "a" and "b:c". Without a colon, both fields
			// keep their previous values.
			int interfaceIndex = serviceName.indexOf(":");
			if(interfaceIndex != -1)
			{
				this.interfaceName = serviceName.substring(0, interfaceIndex);
				this.service = serviceName.substring(interfaceIndex + 1, serviceName.length());
			}
		}
	}

	public String getServiceName() {
		return serviceName;
	}

    @Override
    public String getType() {
        return "InvokeESBMediator";
    }
}
