/*
 * Turns the settings of one proxied service (name, inline WSDL or none, WSDL base URI, policy,
 * parameters, transports, inline sequences and endpoint) into an Axis2 AxisService and registers
 * it. buildAxisService drives the whole path: serviceFromWsdlUri builds the service from the
 * inline WSDL through a WSDL 1.1 or 2.0 builder chosen by namespace, or creates a bare service
 * with one in-out "mediate" operation. Parameters and policy are then applied, and every operation
 * gets one PGProxyMessageReceiver that points back to this object. Finally the service is
 * registered and modules are engaged. The setters must run before buildAxisService, because it
 * reads the fields at that moment. Failures are logged and rethrown as PGException or
 * SynapseException.
 */
package com.zallador.pg.config;

import com.zallador.pg.PolicyGateway;
import com.zallador.pg.axis2.PGAxisOperationClient;
import com.zallador.pg.axis2.PGCustomURIResolver;
import com.zallador.pg.axis2.PGCustomWSDLLocator;
import com.zallador.pg.axis2.PGProxyMessageReceiver;
import com.zallador.pg.axis2.PGWSDLSupplier;
import com.zallador.pg.exceptions.PGException;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.pgmen.PolicyScope;
import com.zallador.pg.pgmen.axis2.ServiceInvokeEvent;
import com.zallador.pg.util.ModuleUtils;
import com.zallador.pg.util.ProductUtils;
import com.zallador.pg.util.spring.PGPropertyPlaceholderConfigurer;
import com.webmethods.sc.logging.log4j2.logger.WmJournalLogger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamException;

import org.apache.axiom.om.OMAttribute;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMNamespace;
import org.apache.axis2.AxisFault;
import org.apache.axis2.description.AxisBindingOperation;
import org.apache.axis2.description.AxisEndpoint;
import org.apache.axis2.description.AxisModule;
import org.apache.axis2.description.AxisOperation;
import org.apache.axis2.description.AxisService;
import org.apache.axis2.description.InOutAxisOperation;
import org.apache.axis2.description.Parameter;
import org.apache.axis2.description.PolicyInclude;
import org.apache.axis2.description.WSDL11ToAxisServiceBuilder;
import org.apache.axis2.description.WSDL20ToAxisServiceBuilder;
import org.apache.axis2.description.WSDLToAxisServiceBuilder;
import org.apache.axis2.engine.AxisConfiguration;
import org.apache.neethi.Policy;
import org.apache.neethi.PolicyEngine;
import org.apache.synapse.Mediator;
import org.apache.synapse.SynapseException;
import org.apache.synapse.config.Entry;
import org.apache.synapse.config.SynapseConfigUtils;
import org.apache.synapse.config.SynapseConfiguration;
import org.apache.synapse.endpoints.Endpoint;
import org.apache.synapse.mediators.base.SequenceMediator;
import org.apache.synapse.util.resolver.ResourceMap;
import org.xml.sax.InputSource;

public class PGService {

	protected static final PGLoggingResources LOG_RES = new PGLoggingResources(PGService.class,
			PGLoggingResources.LoggingFacility.CORE_RUNTIME);
	protected static WmJournalLogger logger = LOG_RES.logger();

	public static final QName SERVICE_ELEMENT = new QName("http://ws.apache.org/ns/synapse", "service");
	
	protected String name;
	protected String type;
	protected OMElement vsdElement;
	protected ProductType product = null;
	
	protected OMElement policyElement;
	
	protected OMElement resources;
	protected OMElement wsdl;
	protected URI wsdlURI;
	protected Map<String, Object> parameters = new HashMap<String, Object>();
	
	/**
	 * trace() treats only the value 1 as "on", so the default of 2 keeps all trace-gated logging
	 * off.
	 */
	protected int traceState = 2;
	private ResourceMap resourceMap;
	private ArrayList transports;
	private String description;
	private SequenceMediator targetInLineInSequence;
	private SequenceMediator targetInLineOutSequence;
	private SequenceMediator targetInLineFaultSequence;
	private Endpoint targetInLineEndpoint;
	/**
	 * Lookup table for mediators keyed by qualified name. getMediator returns null for an unknown
	 * name, and setMediator replaces any earlier mediator under the same name.
	 */
	protected HashMap<QName,Mediator> mediatorTable;
	protected byte[] wsdlJarBytes;
	
	private AxisService axisService;

	/**
	 * Names this instance registered in the global PG configuration through addXsltEntry, so that
	 * clearXsltEntries removes exactly those. The list is created lazily and stays null until the
	 * first entry is added.
	 */
	private List<String> xsltEntryNames; 
	
	private String[] endpointReferences;
	
	/**
	 * Static, so it is shared by all instances, but each thread sees only the event it set itself;
	 * get returns null on a thread that never set one.
	 */
	private static ThreadLocal<ServiceInvokeEvent> currentPgMenEvent = null;
	
	static{
		currentPgMenEvent = new ThreadLocal<ServiceInvokeEvent>();
	}
	
	public static ServiceInvokeEvent getCurrentServiceInvokeEvent(){
		return currentPgMenEvent.get();
	}

	public static void setCurrentServiceInvokeEvent(ServiceInvokeEvent inEvt){
		currentPgMenEvent.set(inEvt);
	}
	
	/**
	 * The type cannot change after construction because there is no setter for it, while the name
	 * can still be replaced through setName before the service is built.
	 */
	public PGService(String name, String type) {
		this.name = name;
		this.type = type;
		this.mediatorTable = new HashMap<QName, Mediator>();
	}
	
	/**
	 * The axisService field keeps the built service for getAxisService. If building throws, the
	 * assignment never happens and the field keeps its earlier value.
	 */
	public AxisService buildAxisService(SynapseConfiguration synCfg, AxisConfiguration axisCfg) throws AxisFault {
		logger.debug("0050.0051", name);

		if (trace())
			logger.info("0050.0053", (wsdlURI != null ? " URI = " + wsdlURI : " <Inlined>"));
			
		try{
			// Any exception from building is rethrown here with its cause, and the null check
			// below reports a build that returned no service.
			axisService = serviceFromWsdlUri(synCfg);
		} catch (Exception e) {
			throw new SynapseException("Could not create a proxy service", e);
		}

		if (axisService == null) {
			throw new SynapseException("Could not create a proxy service");
		}
		
		// The configured name overrides any name the WSDL builder derived, and registerService
		// later uses this name to add the service.
		axisService.setName(name);
		if (description != null) {             
			axisService.setDocumentation(description);
		}

		// A null or empty list leaves the transports chosen by Axis2 untouched.
		if (transports != null && transports.size() != 0) {
			if(trace()){
				logger.info("0050.0062",new Object[]{name, transports});
			}
			axisService.setExposedTransports(transports);
		}

		axisService.addParameter("cacheCryptoInstances", "true");
		axisService.addParameter("autoRefreshJaasConfig", "false");
		// The fixed parameters are added before processParameters, so user parameters are applied
		// after them.
		axisService.addParameter("operationMode", PGAxisOperationClient.getOperationMode());
		
		processParameters(axisService);
		handlePolicyElement(axisService, axisCfg);
		
		// A single receiver instance is shared by every operation and holds a reference to this
		// PGService.
		PGProxyMessageReceiver msgRcvr = new PGProxyMessageReceiver(this);
		msgRcvr.setName(name);
		Iterator iter = axisService.getOperations();
		while(iter.hasNext()){
			AxisOperation op = (AxisOperation)iter.next();
			op.setMessageReceiver(msgRcvr);
		}
		// Modules are engaged only after the service has been added to the configuration. A
		// registration failure throws first, so no modules are engaged in that case.
		registerService(axisCfg, axisService);
		engageModules(axisCfg, axisService);
		
		return axisService;
	}

	/**
	 * Each map entry becomes one Axis2 Parameter. A fault on one entry is logged and the remaining
	 * entries are still added. HashMap iteration order is unspecified, so parameters are added in
	 * no fixed order.
	 */
	private void processParameters(AxisService axisService) {
		for(String name : parameters.keySet()) {
			Object value = parameters.get(name);
			Parameter p = new Parameter();
			p.setName(name);
			p.setValue(value);
			try {
				axisService.addParameter(p);
			} catch (AxisFault af) {
				logger.error("0050.0069",new Object[]{name, af});
			}
		}
	}

	/**
	 * Returns a WSDL-derived service when an inline WSDL element is set. Otherwise it returns an
	 * empty AxisService whose only operation is the in-out "mediate" operation.
	 */
	private AxisService serviceFromWsdlUri(SynapseConfiguration inSynCfg) {
		AxisService returnSvc = null;
		OMElement wsdlElement = wsdl;
		// With no URI, an empty string is passed on as the builder's base URI.
		String wsdlUriString = (wsdlURI == null ? "" : wsdlURI.toString());

		if (wsdlElement != null){
			
			if (trace()) {
				logger.info("0050.0060");
				if(logger.isTraceEnabled()) {
					logger.trace("WSDL : " + wsdlElement.toString());
				}
			}
			
			InputStream wsdlInputStream = initInputStream(wsdlElement);
			
			if (wsdlInputStream != null) {	
				try{
					OMNamespace wsdlNamespace = wsdlElement.getNamespace();
					
					if (trace()) {
						logger.trace("0050.0056", wsdlNamespace != null ? wsdlNamespace.getNamespaceURI() : null);
					}
					
					if (wsdlNamespace != null) {
						WSDLToAxisServiceBuilder wsdlToAxisServiceBuilder = prepareServiceBuilder(inSynCfg, wsdlNamespace,
								wsdlInputStream, wsdlUriString);
						
						// The validation switch is set on the Synapse configuration's shared
						// AxisConfiguration, not on this service alone.
						inSynCfg.getAxisConfiguration().addParameter("enableWSDLValidation", "false");
						wsdlToAxisServiceBuilder.useAxisConfiguration(inSynCfg.getAxisConfiguration());
						
						returnSvc = wsdlToAxisServiceBuilder.populateService();
						returnSvc.setWsdlFound(true);
						 
						// register the WSDLSupplier
						PGWSDLSupplier pgWsdlsupp = new PGWSDLSupplier();
						returnSvc.addParameter("WSDLSupplier", pgWsdlsupp);

						/**
						 * Makes the service offered from PG serve the original WSDL.
						 */
						returnSvc.addParameter("useOriginalwsdl", "true");
						returnSvc.addParameter("modifyUserWSDLPortAddress", "true");
						
						// Only WSDL 1.1 builds take this step: every binding operation of every
						// endpoint gets whttp:ignoreUncited set to false.
						if (wsdlToAxisServiceBuilder instanceof WSDL11ToAxisServiceBuilder) {
							Collection endpoints = returnSvc.getEndpoints().values();
							for (Iterator iter = endpoints.iterator(); iter.hasNext();) {
								AxisEndpoint endpoint = (AxisEndpoint) iter.next();
								for (Iterator children = endpoint.getBinding().getChildren(); children.hasNext();) {
									AxisBindingOperation axisBindingOperation = (AxisBindingOperation) children.next();
									axisBindingOperation.setProperty("whttp:ignoreUncited", Boolean.FALSE);
								}
							}
						}
						
					} else {
						// handleException always throws, so a WSDL root element without a
						// namespace ends the build here.
						handleException("0050.0057", null);
					}
				} catch (AxisFault af) {
	                // The error names the service by the WSDL root's "name" attribute, which is
	                // null when the root element lacks one.
	                String svcName = wsdlElement.getAttributeValue(new QName("name"));
				    logger.error("0050.0049",new Object[]{svcName, af.getMessage()}, af);
					throw new PGException(PGService.class, "0050.0049",new Object[]{svcName, af.getMessage()}, af);
				}
			}
		} else {
			if (trace())
				logger.info("0050.0061",name);
			
			returnSvc = new AxisService();
			
			// Add the in-out "mediate" operation
			AxisOperation mediateOperation = new InOutAxisOperation(new QName("mediate"));
			returnSvc.addOperation(mediateOperation);
		}
		
		return returnSvc;
	}
	
	/**
	 * Buffers the whole serialized element in memory and returns a fresh stream over those bytes.
	 * A serialization failure goes through handleException, which throws, so a normal return
	 * always carries a non-null stream.
	 */
	private InputStream initInputStream(OMElement inElement) {
		InputStream returnStream = null;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		
		try {
			if (trace())
				logger.trace("0050.0054");

			inElement.serialize(baos);
			returnStream = new ByteArrayInputStream(baos.toByteArray());
		} catch (XMLStreamException e) {
			handleException("0050.0055", new String[] { name, e.toString() });
		}
		return returnStream;
	}

	private WSDLToAxisServiceBuilder prepareServiceBuilder(SynapseConfiguration inSynCfg, OMNamespace inNamespace,
			InputStream inStream, String inUriString) {
		Object o = null;
		boolean isWSDL11 = false;
		
		if ("http://www.w3.org/ns/wsdl".equals(inNamespace.getNamespaceURI())) {
			o = new WSDL20ToAxisServiceBuilder(inStream, null, null);
		} else if ("http://schemas.xmlsoap.org/wsdl/".equals(inNamespace.getNamespaceURI())) {
			o = new WSDL11ToAxisServiceBuilder(inStream);
			isWSDL11 = true;
		} else {
			handleException("0050.0057", null);
		}
		
		if (o == null) {
			throw new PGException(PGService.class, "0050.0058");
		}
		
		((WSDLToAxisServiceBuilder) o).setBaseUri(inUriString);
                
		if (trace()) {
			logger.trace("0050.0059");
		}
		
		// Install the custom URI and WSDL resolvers
		if (resourceMap != null) {
			((WSDLToAxisServiceBuilder) o).setCustomResolver(new PGCustomURIResolver(resourceMap, inSynCfg));
			// Only the WSDL 1.1 builder takes a WSDL4J locator. It wraps the same input stream
			// that was handed to the builder, along with the base URI.
			if (isWSDL11) {
				((WSDL11ToAxisServiceBuilder) o).setCustomWSLD4JResolver(
						new PGCustomWSDLLocator(new InputSource(inStream), inUriString, resourceMap, inSynCfg));
			}
		} else {
			((WSDLToAxisServiceBuilder) o).setCustomResolver(new PGCustomURIResolver());
			if (isWSDL11) {
				((WSDL11ToAxisServiceBuilder) o).setCustomWSLD4JResolver(
						new PGCustomWSDLLocator(new InputSource(inStream), inUriString));
			}
		}

		return (WSDLToAxisServiceBuilder) o;
	}
	

	/**
	 * Only the first child element of policyElement is parsed as a Neethi policy. It is added to
	 * the service's PolicyInclude, and the resulting effective policy is applied. Nothing happens
	 * when no policy element is set or the service has no PolicyInclude.
	 */
	private void handlePolicyElement(AxisService inSvc, AxisConfiguration inAxisCfg) {
		if (policyElement != null) {
			if (trace()) {
				OMAttribute id = policyElement.getAttribute(new QName("", "id"));
				logger.info("0050.0066", new Object[]{(id != null ? id.getAttributeValue() : null), name});
			}

			OMElement policyEl = policyElement.getFirstElement();
			Policy svcEffectivePolicy = null;
			svcEffectivePolicy = PolicyEngine.getPolicy(SynapseConfigUtils.getStreamSource(policyEl).getInputStream());
			
			PolicyInclude pi = inSvc.getPolicyInclude();
			
			if (pi != null && svcEffectivePolicy != null) {
				if (trace()) {
					if(logger.isTraceEnabled()) {
						logger.trace("Effective policy applied : " + svcEffectivePolicy);
					}
				}

				pi.addPolicyElement(3, svcEffectivePolicy);
				try {
					// Set parent before applying the effective policy
					inSvc.setParent(inAxisCfg);
					inSvc.applyPolicy(pi.getEffectivePolicy());
				} catch (Exception e) {
					// Any failure while applying the policy is logged and rethrown as PGException
					// with the localized message.
					handleException("0050.0065", new String[] { e.getLocalizedMessage() });
				}
			}
		}
	}
	
	/**
	 * If addService faults, whatever service is registered under this name is removed. A failure
	 * during that removal is swallowed, and the original fault is always logged as fatal and
	 * rethrown as PGException.
	 */
	private void registerService(AxisConfiguration inAxisCfg, AxisService inSvc) {
	    try {
	    	logger.info("0050.0063",name);
	    	
	    	inAxisCfg.addService(inSvc);
	    	inSvc.setActive(true);
	    } catch (AxisFault axisFault) {
	    	try {
	    		if (inAxisCfg.getService(inSvc.getName()) != null) {
	    			if (trace()) {
	    				logger.info("0050.0064", new Object[]{ name, axisFault.getMessage() });
	    			}

	    			inAxisCfg.removeService(inSvc.getName());
	    		}
	    	} catch (AxisFault e) { }
			
	    	logger.fatal("0050.0049",new Object[]{inSvc.getName(), axisFault.getMessage()}, axisFault);
			throw new PGException(PGService.class, axisFault, "0050.0049",inSvc.getName(), axisFault.getMessage());
	    }				
	}
    
    /**
     * The product and policy-engine modules are always engaged, while "rampart" is added only when
     * a policy element is set. For example, a service without policy engages two modules and one
     * with policy engages three.
     */
    protected void engageModules(AxisConfiguration inAxisCfg, AxisService inSvc) {
    	List<String> modulesToBeEngaged = new ArrayList<String>(4);
    	modulesToBeEngaged.add(ModuleUtils.getProductModuleName());
    	modulesToBeEngaged.add(ModuleUtils.getPolicyEngineModuleName());

    	if(policyElement != null){
    		modulesToBeEngaged.add("rampart");
    	}
    	for(String module : modulesToBeEngaged){
    		engageModule(inAxisCfg, inSvc, module);
    	}
	}
    
    /**
     * Returns true only when the property "pg.proxy.addressing.enabled" parses as true, which
     * Boolean.parseBoolean accepts case-insensitively. Missing properties or a missing key give
     * false.
     */
    protected boolean shouldEngageAddressingModule(AxisConfiguration axisCfg, AxisService axisSvc) {
    	boolean engageAddressingModule = false;
    	Properties props = PGPropertyPlaceholderConfigurer.getAllProperties();
    	if(props != null){
    		if(Boolean.parseBoolean(props.getProperty("pg.proxy.addressing.enabled"))){
        		engageAddressingModule = true;
        	}
    	}
    	
    	return engageAddressingModule;
    }
    
    /**
     * A module missing from the configuration is only logged as fatal, and the service stays
     * without it. A fault while engaging a module that exists throws PGException.
     */
    protected void engageModule(AxisConfiguration inAxisCfg, AxisService inSvc, String moduleName) {
    	try {
    		AxisModule mod = inAxisCfg.getModule(moduleName);
    		
    		if (mod == null) {
    			logger.fatal("0050.0052", moduleName);
    		} else {
    			inSvc.engageModule(mod);
    		}
    	} catch (AxisFault axisFault) {
    		handleException("0050.0050", new String[] { moduleName }, axisFault);
    	}
    }
	
	public AxisService getAxisService() {
		return axisService;
	}

	public OMElement getVSDElement() {
		return vsdElement;
	}

	public void setVSDElement(OMElement elem) {
		this.vsdElement = elem;
	}

	public void setExposedTransports(ArrayList transports) {
		this.transports = transports;
	}
	
	public ArrayList getTransports(){
		return this.transports;
	}

	public Mediator getMediator(QName mediatorName) {
		return this.mediatorTable.get(mediatorName);
	}

	public void setMediator(QName mediatorName, Mediator mediator) {
		this.mediatorTable.put(mediatorName, mediator);
	}

	public int getTraceState() {
		return traceState;
	}

	public void setTraceState(int traceState) {
		this.traceState = traceState;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public OMElement getResources() {
		return resources;
	}

	public void setResources(OMElement resources) {
		this.resources = resources;
	}

	public void setTargetInLineInSequence(SequenceMediator targetInLineInSequence) {
		this.targetInLineInSequence = targetInLineInSequence;
		
	}

	public SequenceMediator getTargetInLineInSequence() {
		return targetInLineInSequence;
	}

	public SequenceMediator getTargetInLineOutSequence() {
		return targetInLineOutSequence;
	}

	public void setTargetInLineOutSequence(SequenceMediator targetInLineOutSequence) {
		this.targetInLineOutSequence = targetInLineOutSequence;
	}

	public SequenceMediator getTargetInLineFaultSequence() {
		return targetInLineFaultSequence;
	}

	public void setTargetInLineFaultSequence(SequenceMediator targetInLineFaultSequence) {
		this.targetInLineFaultSequence = targetInLineFaultSequence;
	}

	public void setTargetInLineEndpoint(Endpoint targetInLineEndpoint) {
		this.targetInLineEndpoint = targetInLineEndpoint;
	}

	public Endpoint getTargetInLineEndpoint() {
		return this.targetInLineEndpoint;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
	
	public ProductType getProduct(){
		return this.product;
	}
	
	public void setProduct(ProductType product){
		this.product = product;
	}
	
	public String getType() {
		return type;
	}

	public OMElement getWSDL() {
		return wsdl;
	}

	public void setWSDL(OMElement wsdl) {
		this.wsdl = wsdl;
	}

	public URI getWsdlURI() {
		return wsdlURI;
	}

	public void setWsdlURI(URI wsdlURI) {
		this.wsdlURI = wsdlURI;
	}


	public byte[] getWsdlJarBytes() {
		return wsdlJarBytes;
	}

	public void setWsdlJarBytes(byte[] jarBytes) {
		this.wsdlJarBytes = jarBytes;

	}
	
	public ResourceMap getResourceMap() {
		return resourceMap;
	}

	public void setResourceMap(ResourceMap resourceMap) {
		this.resourceMap = resourceMap;
	}
	
	/**
	 * Always throws after logging, so callers rely on code after the call never running.
	 */
	protected static void handleException(String key, Object[] msg) {
		logger.error(key, msg);
		throw new PGException(PGService.class, key, msg);
	}
	
	/**
	 * Same as the two-argument form, but it also logs and keeps the cause.
	 */
	protected static void handleException(String key, Object[] msg, Throwable t) {
		logger.error(key, msg, t);
		throw new PGException(PGService.class, t, key, msg);
	}
	
    protected boolean trace() {
        return traceState == 1;
    }

	public OMElement getPolicyElement() {
		return policyElement;
	}

	public void setPolicyElement(OMElement policyElement) {
		this.policyElement = policyElement;
	}
	
	public void addParameter(String propertyKey, Object propertyValue) {
		this.parameters.put(propertyKey, propertyValue);
	}

	public Map<String, Object> getParameters() {
		return parameters;
	}
	
	public Object getParameter(String key) {
		return parameters.get(key);
	}
	
	/**
	 * Each entry is registered in the global PG configuration under its own name. Adding the same
	 * name twice records it twice in the list, and clearXsltEntries then removes it twice.
	 */
	public void addXsltEntry(String entryName, OMElement entryValue) {
		if(xsltEntryNames == null) {
			xsltEntryNames = new ArrayList<String>();
		}
		xsltEntryNames.add(entryName);
		Entry xsltEntry = new Entry(entryName);
		xsltEntry.setValue(entryValue);
		PolicyGateway.getPGConfiguration().addEntry(entryName, xsltEntry);
	}
	
	/**
	 * The list is emptied after its entries are removed, so a second call removes nothing more.
	 */
	public void clearXsltEntries() {
		if(xsltEntryNames != null) {
			for(String entryName : xsltEntryNames) {
				PolicyGateway.getPGConfiguration().removeEntry(entryName);
			}
			xsltEntryNames.clear();
		}
	}

	public String[] getEndpointReferences() {
		return endpointReferences;
	}

	public void setEndpointReferences(String[] endpointReferences) {
		this.endpointReferences = endpointReferences;
	}
	
	/**
	 * Reads the "cs_service_key" parameter, which is null when it was never added. The cast fails
	 * if a non-String value was stored under that key.
	 */
	public String getServiceKey() {
		return (String) getParameter("cs_service_key");		
	}
	
	/**
	 * The result is CollectionKey only when running as Cloud Streams and the transports include
	 * "local". For example, transports ["http"] or a null transport list give Service.
	 */
	public PolicyScope getDefaultPolicyScope() {
		PolicyScope scope = null;
		
		if(ProductUtils.isExecutingCloudStreams() && getTransports() != null && getTransports().contains("local")) {
			scope = PolicyScope.CollectionKey;
		} else {
			scope = PolicyScope.Service;
		}
		return scope;
	}
	
}
