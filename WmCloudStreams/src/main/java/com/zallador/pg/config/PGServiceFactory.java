package com.zallador.pg.config;

import com.zallador.pg.config.endpoints.PGEndpointFactory;
import com.zallador.pg.consumers.RegisteredConsumersParser;
import com.zallador.pg.exceptions.PGException;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.mediators.EncryptResponseMediator;
import com.zallador.pg.mediators.EnforcingMediator;
import com.zallador.pg.mediators.NonPremptiveAuthMediator;
import com.zallador.pg.mediators.PGOutboundMediator;
import com.zallador.pg.mediators.RemoveAddressingHeadersMediator;
import com.zallador.pg.mediators.RequestCompressorMediator;
import com.zallador.pg.mediators.ResponseCompressorMediator;
import com.zallador.pg.mediators.factory.IMediatorFactoryProvider;
import com.zallador.pg.mediators.factory.IMediatorProvider;
import com.zallador.pg.mediators.factory.SequenceMediatorFactory;
import com.zallador.pg.util.ConfigUtil;
import com.webmethods.sc.logging.log4j2.logger.WmJournalLogger;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.apache.axiom.om.OMAttribute;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.impl.builder.StAXOMBuilder;
import org.apache.axiom.om.util.StAXUtils;
import org.apache.axiom.om.xpath.AXIOMXPath;
import org.apache.synapse.Mediator;
import org.apache.synapse.config.xml.ResourceMapFactory;
import org.apache.synapse.config.xml.XMLConfigConstants;
import org.apache.synapse.endpoints.Endpoint;
import org.apache.synapse.mediators.base.SequenceMediator;
import org.apache.synapse.mediators.builtin.SendMediator;
import org.apache.synapse.util.xpath.SynapseXPath;
import org.jaxen.JaxenException;

/**
 * Factory that creates (provides) instances of PGService Objects (aka VirtualServices).
 */
public class PGServiceFactory implements IServiceFactory {

    public static final String BEAN_NAME = "pgServiceFactory";
        /**
         * Logging resource for this class.
         */
        protected static final PGLoggingResources LOG_RES = new PGLoggingResources(PGServiceFactory.class,
                PGLoggingResources.LoggingFacility.CORE_RUNTIME);

        /**
         * Logger for this class.
         */
        protected static WmJournalLogger logger = LOG_RES.logger();
        
    public static final String SERVICE_VIRTUAL = "virtual";
    public static final String SERVICE_ESB = "esb";
    public static final String WSDL_ELEMENT = "wsdl";
    public static final String RESOURCES_ELEMENT = "resources";
    public static final String XSLT_ELEMENT = "xslt";
    public static final String POLICY_ELEMENT = "policy";
    public static final String DEFINITION_ELEMENT = "definition";
    
    public static final QName Q_NAME_ATTRIBUTE = new QName("","name");
    public static final QName Q_TYPE_ATTRIBUTE = new QName("","type");
    public static final QName Q_SERVICE_KEY_ATTRIBUTE = new QName("","cs_service_key");
    public static final QName Q_STATISTICS_ATTRIBUTE = new QName("", "statistics");
    public static final QName Q_TRANSPORTS_ATTRIBUTE = new QName("","transports");
    public static final QName Q_TRACE_ATTRIBUTE = new QName("","trace");
    public static final QName Q_URI_ATTRIBUTE = new QName("","uri");

    public static final QName Q_DESCRIPTION_ELEMENT = 
        new QName(XMLConfigConstants.SYNAPSE_NAMESPACE,"description"); 
    public static final QName Q_RESOURCES_ELEMENT = 
        new QName(XMLConfigConstants.SYNAPSE_NAMESPACE,"resources");
    public static final QName Q_POLICY_ELEMENT = new QName(XMLConfigConstants.SYNAPSE_NAMESPACE,"policy");
    public static final QName Q_WSDL_ELEMENT = new QName(XMLConfigConstants.SYNAPSE_NAMESPACE,"wsdl");
    public static final QName Q_XSLT_ELEMENT = new QName(XMLConfigConstants.SYNAPSE_NAMESPACE,"xslt");
    public static final QName Q_ID_ATTR = new QName("id");

    
    
    public static final QName Q_VARIABLES_ELEMENT = 
        new QName(XMLConfigConstants.SYNAPSE_NAMESPACE, "variables");
    public static final QName Q_VARIABLE_ELEMENT = 
        new QName(XMLConfigConstants.SYNAPSE_NAMESPACE, "variable"); 
    public static final QName Q_PARAMETER_ELEMENT = 
        new QName(XMLConfigConstants.SYNAPSE_NAMESPACE, "parameter"); 
    public static final QName Q_DEFINITION_ELEMENT =
        new QName(XMLConfigConstants.SYNAPSE_NAMESPACE, "definition"); 
    public static final QName Q_SEQUENCE = 
        new QName(XMLConfigConstants.SYNAPSE_NAMESPACE, "sequence"); 
    public static final QName Q_INSEQUENCE_ELEMENT = 
        new QName(XMLConfigConstants.SYNAPSE_NAMESPACE, "inSequence"); 
    public static final QName Q_OUTSEQUENCE_ELEMENT = 
        new QName(XMLConfigConstants.SYNAPSE_NAMESPACE, "outSequence"); 
    public static final QName Q_FAULTSEQUENCE_ELEMENT = 
        new QName(XMLConfigConstants.SYNAPSE_NAMESPACE, "faultSequence"); 
    public static final QName Q_MAKEFAULT_ELEMENT = 
        new QName(XMLConfigConstants.SYNAPSE_NAMESPACE, "makefault"); 
    public static final QName Q_FAULTCODE_ELEMENT = 
        new QName(XMLConfigConstants.SYNAPSE_NAMESPACE, "code"); 
    public static final QName Q_FAULTREASON_ELEMENT = 
        new QName(XMLConfigConstants.SYNAPSE_NAMESPACE, "reason");
    public static final QName Q_ENDPOINT_ELEMENT = 
        new QName(XMLConfigConstants.SYNAPSE_NAMESPACE, "endpoint");
    public static final QName Q_CONSUMERS_EL =
            new QName(XMLConfigConstants.SYNAPSE_NAMESPACE, "consumers");
    public static final QName Q_SEND_ELEMENT =
        new QName(XMLConfigConstants.SYNAPSE_NAMESPACE, "send");

    // CharSet encoding for the IO Streams
    public static final String ENCODING_CHAR_SET =  "UTF-8";
    
    protected static AXIOMXPath inSeqSendXPath = null;
    protected static AXIOMXPath endpointXPath = null;
    protected static AXIOMXPath outSeqXPath = null;
    static {
        try {
            inSeqSendXPath = new AXIOMXPath(
                        "//syn:"+Q_DEFINITION_ELEMENT.getLocalPart()+"//syn:"+Q_INSEQUENCE_ELEMENT.getLocalPart()+"//syn:send");
            inSeqSendXPath.addNamespace("syn", XMLConfigConstants.SYNAPSE_NAMESPACE);
            endpointXPath = new AXIOMXPath(
                    "//syn:"+Q_DEFINITION_ELEMENT.getLocalPart()+"//syn:"+Q_ENDPOINT_ELEMENT.getLocalPart());
            endpointXPath.addNamespace("syn", XMLConfigConstants.SYNAPSE_NAMESPACE);
            outSeqXPath = new AXIOMXPath(
                "//syn:"+Q_DEFINITION_ELEMENT.getLocalPart()+"//syn:"+Q_OUTSEQUENCE_ELEMENT.getLocalPart());
            outSeqXPath.addNamespace("syn", XMLConfigConstants.SYNAPSE_NAMESPACE);
        } catch(JaxenException je) {
            logger.error("0050.0209", new Object[] {je.getMessage()}, je);
        }
    }

    private IMediatorProvider mediatorProvider;
    private IMediatorFactoryProvider mediatorFactoryProvider;
    
    /**
     * @param mediatorProvider to set
     */
    public void setMediatorProvider(IMediatorProvider mediatorProvider) {
        this.mediatorProvider = mediatorProvider;
    }
    
    public void setMediatorFactoryProvider(IMediatorFactoryProvider mediatorFactoryProvider) {
        this.mediatorFactoryProvider = mediatorFactoryProvider;
    }
    
    private void shutdown() {
        mediatorFactoryProvider = null;
        mediatorProvider = null;
    }
        
    /**
     * This method converts a passed in vsd XML into a PGService object and returns.
     * @param vsdXML the XML to use for service creation.
     * @return the newly created service
     */
    @Override
    public PGService createService(String vsdXML){
        // convert the String XML into an OMElement
        if(vsdXML == null) {
            // no vsd XML to use for service creation; handle it
            handleException("0050.0031", "vsd XML");
        } else {
            logger.trace("0050.0276", new Object[] {vsdXML});
            // The transformer bean is optional; without it the XML is parsed as given.
            VSTransformer transformer = (VSTransformer) ConfigUtil.getInstance().getBean("vsdTransformer");
            if (transformer != null) {
                vsdXML = transformer.transform(vsdXML);
            }

        }
        OMElement vsdElement = null;
        try {
            vsdElement = createOMElement(vsdXML);
        } catch (XMLStreamException xmle) {
            handleException("0050.0035", xmle.getMessage());
        } catch (UnsupportedEncodingException uee) {
            handleException("0050.0035", uee.getMessage());
        }

        if(vsdElement == null) {
            // could not create the OMElement; handle it
            handleException("0050.0036", (String)null);
        }
        
        return this.createService(vsdElement);
        
    }
    
    
    /**
     * Returns the PGService created from the passed in vsd OMElement
     * @param elem the vsd OMElement to use for service creation.
     * @return the newly created service
     */
    @Override
    public PGService createService(OMElement elem) {
        PGService proxy = null;
        OMAttribute name = null;
        // root node must be a "PGService" element
        try {
            if(!PGService.SERVICE_ELEMENT.equals(elem.getQName())) {
                handleException("0050.0029", elem.getDefaultNamespace().getNamespaceURI());
            }
            
            name = this.extractName(elem);
            String typeString = this.extractServiceType(elem);
            String serviceName = name.getAttributeValue();
            proxy = new PGService(serviceName, typeString);
            proxy.setVSDElement(elem);
            
            this.executeCreationHandlers(proxy, elem, serviceName);
            this.extractTransports(proxy, elem);
            this.extractTraceAttribute(proxy, elem);
            this.extractDescription(proxy, elem);
            OMElement resources = this.extractResources(proxy, elem);
            // The policy has to be extracted before setUpInOutFaultSequences runs. The out and
            // fault sequences only get an EncryptResponseMediator when proxy.getPolicyElement() is
            // non-null at that point.
            this.extractPolicy(proxy, resources);
    
            OMElement wsdl = this.extractWsdl(proxy, resources);
            this.extractXslt(proxy, resources);
            this.extractParameters(proxy, resources, name);
            
            OMElement definition = elem.getFirstChildWithName(Q_DEFINITION_ELEMENT);
            if(definition != null) {
                // Runs before the sequences are built, so the consumers element has already been
                // removed from the definition when they are parsed.
                this.extractConsumers(definition);
                this.setUpInOutFaultSequences(proxy, definition, serviceName);
                this.extractEndpoint(proxy, definition);
                
                // verify that a valid "send" element was found in the inSequence
                if(!this.validateInSequence(definition)) {
                    // the in sequence is not valid; handle it
                    handleException("0050.0033", proxy.getName());
                }
                
                if (!this.validateOutSequence(definition)) {
                    handleException("0050.0034", proxy.getName());
                }
            } else {
                // no definition; handle it
                handleException("0050.0031", "definition");
            }
            
            if(wsdl != null) {
                // wsdl cannot be null here, because extractWsdl throws when the element is
                // missing.
                this.handleWsdlVariations(proxy, wsdl);
            }
            // The resource map is built from the outer wsdl wrapper element, not from the inner
            // definitions or description element chosen by handleWsdlVariations.
            proxy.setResourceMap(ResourceMapFactory.createResourceMap(wsdl));
        } catch(Exception e) {
            // Add pg specific info to the exception
            String serviceName = (proxy == null) ? (name != null ? name.getAttributeValue(): "unknown") :
                                                   proxy.getName();
            PGConfiguration pgCfg = (PGConfiguration)ConfigUtil.getInstance().
                                            getBean("pgconfiguration");
            // The failing service document is backed up only when a PGConfiguration bean exists
            // and has backups enabled.
            if(pgCfg != null && pgCfg.isBackupFailedServices()) {
                logger.debug("0050.0334", new Object[] {serviceName, pgCfg.getFailedServicesDirPath()});
                pgCfg.backupFailedService(serviceName, elem);
            }

            // handle it
            handleException("0050.0039", new Object[] {e.getLocalizedMessage(), serviceName}, e);
        }
        // Reached only when the try block completed, because the catch block always throws; proxy
        // is never null here.
        proxy.setProduct(ProductType.SMG);
        return proxy;
    }
    
    /**
     * Extracts the name from the Virtual Service Document(vsd)
     * @param elem the vsd OMElement
     * @return name OMAttribute
     */
    private OMAttribute extractName(OMElement elem){
        // obtain the value of the "name" attribute from the root node; if it is
        // missing then the service cannot be created
        OMAttribute name = elem.getAttribute(Q_NAME_ATTRIBUTE);
        // When the attribute is missing, handleException throws, so a non-null attribute is always
        // returned.
        if(name == null) {
            // name attribute is missing from the root node; handle it
            handleException("0050.0031", (String) null);
        }
        
        return name;
    }
    
    /**
     * Extracts the service type from the Virtual Service Document(vsd)
     * @param elem the vsd OMElement
     * @return serviceVirtualType String
     */
    private String extractServiceType(OMElement elem){
        // the type is an optional attribute of the root node (aka service node 
        // element); if it is missing, then the service is a Virtual Service
        String serviceVirtualType = null;
        OMAttribute type = elem.getAttribute(Q_TYPE_ATTRIBUTE);
        // When the type attribute is absent, the service type defaults to "virtual".
        if(type == null) {
            // no type attribute; assume Virtual service
            serviceVirtualType = SERVICE_VIRTUAL;
        } else {
            // obtain the type attribute value
            serviceVirtualType = type.getAttributeValue();
        }
        return serviceVirtualType;
    }
    
    /**
     * Executes creation handlers on the service
     * @param proxy PGService object
     * @param elem the element to use
     * @param serviceName the name of the service
     */
    private void executeCreationHandlers(PGService proxy,OMElement elem, String serviceName){
        IPGServiceDeployer pgSvcDeployer = (IPGServiceDeployer) ConfigUtil.getInstance().
                            getBean(IPGServiceDeployer.BEAN_NAME);
        // The deployer bean is optional; when it is absent, no creation handlers run. When it is
        // present, a false result aborts creation.
        if (pgSvcDeployer != null && !pgSvcDeployer.executeCreationHandlers(elem, proxy)) {
             // service creation handlers failed; handle it
            handleException("servicefactory.creationhandlerfailed", serviceName);
        }
    }
    
    /**
     * Sets the transports for the service
     * @param proxy PGService Object
     * @param elem the vsd OMElement
     */
    private void extractTransports(PGService proxy, OMElement elem){
        // transports is an optional attribute of the root node (aka service 
        // node element); if it is missing no exposed transports are set
        OMAttribute trans = elem.getAttribute(Q_TRANSPORTS_ATTRIBUTE);
        if(trans != null) {
            // obtain the transports attribute value
            String transports = trans.getAttributeValue();
            // A missing attribute or the value "all" leaves the exposed transports unset.
            // Otherwise the value is split on spaces and commas, e.g. "http, https" gives [http,
            // https]. An empty value gives an empty list.
            if(transports != null && !"all".equals(transports)) {
                // only certain transports are allowed; parse out each allowed
                // transport protocol
                StringTokenizer st = new StringTokenizer(transports, " ,");
                ArrayList<String> transportList = new ArrayList<String>();
                while(st.hasMoreTokens()) {
                    String token = st.nextToken();
                    if(token.length() != 0) {
                        transportList.add(token);
                    }
                }
                proxy.setExposedTransports(transportList);
            }
        }
    }
    
    /**
     * Enables/disables trace on the service based on attribute
     * @param proxy PGService Object
     * @param elem the vsd OMElement
     */
    private void extractTraceAttribute(PGService proxy, OMElement elem){
        // trace is an optional attribute of the root node (aka service node 
        // element); if it is present, its state will be set, if missing the 
        // state is left unchanged
        OMAttribute trace = elem.getAttribute(Q_TRACE_ATTRIBUTE);
        if(trace != null) {
            // set the trace state for the service based on the attribute value
            String traceValue = trace.getAttributeValue();
            if(traceValue != null) {
                // The comparison is exact and case-sensitive: "enable" sets state 1 and "disable"
                // sets state 0. Any other value leaves the trace state as it was.
                if(traceValue.equals("enable")) {
                    proxy.setTraceState(1);
                } else if (traceValue.equals("disable")) { 
                    proxy.setTraceState(0);
                }
            }
        }
    }
    
    /**
     * Extracts the description child element from the service Element
     * @param proxy PGService Object
     * @param elem the vsd OMElement
     */
    private void extractDescription(PGService proxy, OMElement elem){
        // the service description is an optional child element; if present, it
        // merely describes the service
        OMElement descriptionElement = elem.getFirstChildWithName(Q_DESCRIPTION_ELEMENT);
        if(descriptionElement != null) {
            // capture the description of the service
            proxy.setDescription(descriptionElement.getText().trim());
        }
    }
    
    /**
     * Extracts the resources element from the vsd
     * @param proxy PGService Object
     * @param elem the vsd OMElement
     */
    private OMElement extractResources(PGService proxy, OMElement elem){
        // extract the store for resources for this service (resources include: 
        // wsdls, policies, xslts, parameters)
        OMElement resources = elem.getFirstChildWithName(Q_RESOURCES_ELEMENT);
        
        if(resources == null) {
            // the resources element is missing; it is required; handle it
            handleException("0050.0031", "resources");
        }
        
        // set resources in the service
        proxy.setResources(resources);
        
        return resources;
    }
    
    /**
     * Extracts the policy for the services
     * @param proxy PGService Object
     * @param elem the vsd OMElement
     */
    private void extractPolicy(PGService proxy, OMElement elem){
        // find the policy child element associated with this service's resources
        OMElement policy = elem.getFirstChildWithName(Q_POLICY_ELEMENT);

        // set the policy element
        proxy.setPolicyElement(policy);
    }
    
    /**
     * Extracts the wsdl for the service
     * @param proxy PGService Object
     * @param elem the vsd OMElement
     */
    private OMElement extractWsdl(PGService proxy, OMElement elem){
        // find the WSDL for the service
        OMElement wsdl = elem.getFirstChildWithName(Q_WSDL_ELEMENT);

        if(wsdl == null) {
            // the wsdl element is missing; it is required; handle it
            handleException("0050.0031", "resources/wsdl");
        }
        
        proxy.setWSDL(wsdl);
        
        return wsdl;
    }
    
    /**
     * Extracts the xslt for the service
     * @param proxy PGService Object
     * @param elem the vsd OMElement
     */
    private void extractXslt(PGService proxy, OMElement elem){
        // find all XSLT transformations associated with the service and add them
        // to the service entry's resources
        Iterator xslts = elem.getChildrenWithName(Q_XSLT_ELEMENT);
        if(xslts != null) {
            while(xslts.hasNext()) {
                OMElement xsltEntry = (OMElement) xslts.next();
                // The key comes from the un-namespaced id attribute. The stylesheet is the first
                // child element, so an entry without a child element causes a
                // NullPointerException, reported as 0050.0039.
                String key = xsltEntry.getAttributeValue(Q_ID_ATTR);
                OMElement xslt = xsltEntry.getFirstElement();
                // Resets the default namespace declaration on the stylesheet root to empty before
                // it is stored.
                xslt.declareDefaultNamespace("");
                proxy.addXsltEntry(key, xslt);
            }
        }
    }
    
    /**
     * Extracts the parameters for the service
     * @param proxy PGService Object
     * @param elem the vsd OMElement
     * @param nameAttr the name attribute of the service
     */
    private void extractParameters(PGService proxy, OMElement elem, OMAttribute nameAttr){
        // find all user-defined properties for the service
        Iterator props = elem.getChildrenWithName(Q_PARAMETER_ELEMENT);
        while(props.hasNext()) {
            Object o = props.next();
            if(o instanceof OMElement) {
                OMElement prop = (OMElement) o;
                OMAttribute pname = prop.getAttribute(Q_NAME_ATTRIBUTE);
                // A child element takes precedence as the parameter value; otherwise the trimmed
                // text content is used.
                OMElement propertyValue = prop.getFirstElement();
                if(pname != null) {
                    // add the parameter to the service entry
                    if(propertyValue != null) {
                        proxy.addParameter(pname.getAttributeValue(), propertyValue);
                    } else {
                        proxy.addParameter(pname.getAttributeValue(), prop.getText().trim());
                    }
                } else {
                    // the parameter is missing the name attribute, handle it
                    handleException("0050.0038", nameAttr.getAttributeValue());
                }
            } else {
                // the parameter is an unknown type; handle it
                handleException("0050.0038", nameAttr.getAttributeValue());
            }
        }
    }
    
    /**
     * Extracts the consumers for the service
     * @param elem the definition OMElement
     */
    private void extractConsumers(OMElement elem){
        //Extract the consumers from the VSD model and set it up inside the PG product
        OMElement consEl = elem.getFirstChildWithName(Q_CONSUMERS_EL);
        if (consEl != null) {
            // The consumers element is parsed and then detached from the definition. Later steps
            // on the same tree, including the VSD element stored on the service, no longer contain
            // it.
            setupServiceConsumers(consEl);
        }
    }
    
    /**
     * Sets up the in,out, and fault sequences
     * @param proxy PGService Object
     * @param definition the definition OMElement
     * @param serviceName the name of the service
     */
    private void setUpInOutFaultSequences(PGService proxy, OMElement definition, String serviceName){
        // the service definition and service call are contained within
        // the definition element
        
        PGOutboundMediator outboundMediator = new PGOutboundMediator();
        // A single PGOutboundMediator instance is inserted into the in, out and fault sequences
        // alike.
        SequenceMediatorFactory seqMedFact =
            (SequenceMediatorFactory)this.mediatorFactoryProvider.getMediatorFactory(Q_SEQUENCE);
        
        this.setUpInSequence(proxy, definition, outboundMediator, 
                                        seqMedFact, serviceName);
        this.setUpOutSequence(proxy, definition, outboundMediator, seqMedFact);
        this.setUpFaultSequence(proxy, definition, outboundMediator, seqMedFact);
    }
    
    /**
     * Sets up the in sequence for the service
     * @param proxy PGService Object
     * @param elem the definition OMElement
     * @param outboundMediator the mediator object
     * @param medFact the sequence mediator factory
     * @param serviceName the name of the service
     */
    private void setUpInSequence(PGService proxy, OMElement elem, PGOutboundMediator outboundMediator, 
            SequenceMediatorFactory medFact, String serviceName){
        
        // the in sequence must be defined; its content is determined
        // by the specific service being created
        OMElement inSequenceElement = elem.getFirstChildWithName(Q_INSEQUENCE_ELEMENT);
        if(inSequenceElement != null) {
            SequenceMediator inSeq = (SequenceMediator) medFact.createMediator(inSequenceElement, new Properties());
            
            // add the NonPremptiveAuthMediator if necessary
            if (engageNonPremMediator(elem) && inSeq != null) {
                // NonPremptiveAuthMediator is added at index 0 before the send-relative inserts.
                // This keeps it ahead of the user mediators, and only the
                // RequestCompressorMediator added afterwards goes in front of it.
                List medList = inSeq.getList();
                medList.add(0, new NonPremptiveAuthMediator());
            }
            
            // insert PGOutbound mediator before the send mediator of the inSequence list
            this.prependMediatorToSequence(outboundMediator, inSeq, SendMediator.class);
            
            // insert EnforcingMediator after PGOutbound mediator
            EnforcingMediator enforcer = new EnforcingMediator(serviceName);
            // Because the outbound mediator already sits directly before the send, and the scan
            // stops at the first send, the enforcer lands between them. Example: [log, send]
            // becomes [RequestCompressor, log, PGOutbound, Enforcing, send]. With non-preemptive
            // auth engaged, it becomes [RequestCompressor, NonPremptiveAuth, log, PGOutbound,
            // Enforcing, send].
            this.prependMediatorToSequence(enforcer, inSeq, SendMediator.class);

            // prepend RequestCompressorMediator
            this.prependMediatorToSequence(new RequestCompressorMediator(), inSeq);

            // set the service level specific in sequence
            proxy.setTargetInLineInSequence(inSeq);
        } else {
            // the in sequence is missing; handle it
            handleException("0050.0032", "in");
        }
    }
    
    /**
     * Returns true if the non-preemptive authentication mediator
     * has to be engaged with the in sequence, false otherwise
     * @param elem the VSD element that is read
     * @return true if engage is required, false otherwise
     */
    private static boolean engageNonPremMediator(OMElement elem){
        boolean result = false;
        try {
            // These paths are absolute from /syn:service. They only match when the definition
            // belongs to a document whose root is the service element, not when it is evaluated
            // standalone.
            String xpathReqBasAuthStr = "/syn:service/syn:definition[1]/syn:inSequence[1]/syn:requireHTTPAuthToken[1]";
            String xpathIdenConUsingHttpAuthStr = "/syn:service/syn:definition[1]/syn:inSequence[1]/syn:id-consumer[1][@rule='HttpToken']";
            String xpathIdenConAnonNotAllowed = "/syn:service/syn:definition[1]/syn:inSequence[1]/syn:id-consumer[1][@allow-anon='false']";
            
            SynapseXPath xpath = new SynapseXPath(xpathReqBasAuthStr);
            String prefix = "syn";
            String nsUri = XMLConfigConstants.SYNAPSE_NAMESPACE;
            xpath.addNamespace(prefix, nsUri);
    
            Object reqBasicAuthNode =  xpath.selectSingleNode(elem);
                
            // Engaged when the first inSequence contains requireHTTPAuthToken. Otherwise both
            // conditions must hold on the first id-consumer: rule='HttpToken' and
            // allow-anon='false'. Either one alone is not enough.
            if (reqBasicAuthNode != null) {
                result = true;
            } else {
                xpath = new SynapseXPath(xpathIdenConUsingHttpAuthStr);
                xpath.addNamespace(prefix, nsUri);
                
                Object idenConsUsingHttpAuthNode =  xpath.selectSingleNode(elem);
                
                xpath = new SynapseXPath(xpathIdenConAnonNotAllowed);
                xpath.addNamespace(prefix, nsUri);
                
                Object idenConAnonNotAllowed =  xpath.selectSingleNode(elem);
                
                if (idenConAnonNotAllowed != null && idenConsUsingHttpAuthNode != null) {
                    result = true;
                } else {
                    result = false;
                }
            }
        } catch (Exception e) {
            // Any XPath failure is logged and treated as "do not engage", so service creation
            // continues without the mediator.
            logger.error("0050.0032", e.getLocalizedMessage());
        }
                
        return result;
    }
    
    /**
     * Sets up the out sequence for the service
     * @param proxy PGService Object
     * @param elem the definition OMElement
     * @param outboundMediator the mediator object
     * @param medFact the sequence mediator factory
     */
    private void setUpOutSequence(PGService proxy, OMElement elem, 
                PGOutboundMediator outboundMediator,SequenceMediatorFactory medFact){
        // similarly, the out sequence must also be defined; its content is also
        // determined by the specific service being created
        OMElement outSequenceElement = elem.getFirstChildWithName(Q_OUTSEQUENCE_ELEMENT);
        if(outSequenceElement != null) {
            SequenceMediator outSeq = (SequenceMediator) medFact.createMediator(outSequenceElement, new Properties());
            
            // insert PGOutbound mediator before the send mediator of the outSequence list
            this.prependMediatorToSequence(outboundMediator, outSeq, SendMediator.class);
            
            // set the service level specific out sequence
            proxy.setTargetInLineOutSequence(outSeq);
            
            // add the EncryptResponseMediator if necessary
            if(proxy.getPolicyElement() != null) {
                this.prependMediatorToSequence(new EncryptResponseMediator(), outSeq);
            }
            
            // add the RemoveAddressingHeadersMediator
            this.prependMediatorToSequence(new RemoveAddressingHeadersMediator(), outSeq);

            // add RespCompressorMediator into the out sequence
            this.prependMediatorToSequence(new ResponseCompressorMediator(), outSeq);
        } else {
            handleException("0050.0032", "out");
        }
    }
    
    /**
     * Sets up the fault sequence for the service
     * @param proxy PGService Object
     * @param elem the definition OMElement
     * @param outboundMediator the mediator object
     * @param medFact the sequence mediator factory
     */
    private void setUpFaultSequence(PGService proxy, OMElement elem, 
                PGOutboundMediator outboundMediator, SequenceMediatorFactory medFact){
        // only do this if fault sequence is predefined in vsd xml
        OMElement faultSequenceElement = elem.getFirstChildWithName(Q_FAULTSEQUENCE_ELEMENT);
        // The fault sequence is optional, unlike the in and out sequences, and its absence raises
        // no error. When present, it gets the same prepends as the out sequence.
        if (faultSequenceElement != null) {
            SequenceMediator faultSeq = (SequenceMediator) medFact.createMediator(faultSequenceElement, new Properties());

            // insert PGOutbound mediator before the send mediator of the fault sequence list
            this.prependMediatorToSequence(outboundMediator, faultSeq, SendMediator.class);
            
            // set the service level specific fault sequence
            proxy.setTargetInLineFaultSequence(faultSeq);

            // add the EncryptResponseMediator if necessary
            if(proxy.getPolicyElement() != null) {
                this.prependMediatorToSequence(new EncryptResponseMediator(), faultSeq);
            }
            
            // add the RemoveAddressingHeadersMediator
            this.prependMediatorToSequence(new RemoveAddressingHeadersMediator(), faultSeq);

            // add RespCompressorMediator into the fault sequence
            this.prependMediatorToSequence(new ResponseCompressorMediator(), faultSeq);
        }
    }
    
    /**
     * Extracts the endpoint from within the definition
     * @param proxy PGService Object
     * @param elem the definition OMElement
     */
    private void extractEndpoint(PGService proxy, OMElement elem){
        // determine if service definition is in terms of an endpoint
        // rather than a send mediator
        OMElement endpointElement = elem.getFirstChildWithName(Q_ENDPOINT_ELEMENT);
        if(endpointElement != null) {
            // create the endpoint using the endpoint factory
            PGEndpointFactory epFact = PGEndpointFactory.get();
            // The endpoint is optional here. Its presence is one of the ways validateInSequence
            // accepts the definition.
            Endpoint endPoint = epFact.getEndpointFromElement(endpointElement,true);
            proxy.setTargetInLineEndpoint(endPoint);
        }
    }
    
    /**
     * Handles the WsdlVariations for the service
     * @param proxy PGService Object
     * @param wsdl the wsdl
     */
    private void handleWsdlVariations(PGService proxy, OMElement wsdl){
        // determine if there is a reference to a registry based WSDL
        OMAttribute wsdlURI = wsdl.getAttribute(Q_URI_ATTRIBUTE);
        // A uri attribute wins over inline content. Inline WSDL 1.1 definitions is checked before
        // WSDL 2.0 description. If neither is found, the WSDL set by extractWsdl (the wrapper
        // element) stays in place.
        if(wsdlURI != null) {
            // reference to registry based WSDL, set it
            try {
                proxy.setWsdlURI(new URI(wsdlURI.getAttributeValue()));
            } catch(URISyntaxException e) {
                // the URI was invalid; handle it
                handleException("0050.0037", e.getLocalizedMessage());
            }
        } else {
            // WSDL is inline within the resources element; WSDL 1.1
            // and 2.0 are handled
            OMElement wsdl11 = wsdl.getFirstChildWithName(new QName("http://schemas.xmlsoap.org/wsdl/", "definitions"));
            if(wsdl11 != null) {
                // set the WSDL for the service registry entry
                proxy.setWSDL(wsdl11);        
            } else {
                OMElement wsdl20 = wsdl.getFirstChildWithName(new QName("http://www.w3.org/ns/wsdl", "description"));
                if(wsdl20 != null) {
                    // set the WSDL for the service registry entry
                    proxy.setWSDL(wsdl20);
                }
            }
        }
    }
    
    /**
     * Prepends the specified mediator to the sequence's list of
     * mediators, if that list is not empty.
     * @param mediator - a <code>Mediator</code> to be added to the sequence.
     * @param seq the sequence mediator.
     */
    private void prependMediatorToSequence(Mediator mediator, SequenceMediator seq) {
        // Inserting at index 0 means the mediator added last runs first. An empty or null mediator
        // list is left untouched, so an empty sequence never gains the framework mediators.
        if (seq != null && mediator != null) {
            List list = seq.getList();
            if (list != null && list.size() > 0) {
                list.add(0, mediator);
            }
        }
    }
    
    /**
     * Inserts the mediatorToAdd into the sequence's list of mediators directly to the left
     * of the first mediator whose class is assignable to addedBeforeType.
     * The order of left to right is based on the order parsed from the vsd XML.
     * @param mediatorToAdd - a <code>Mediator</code> to be added to the sequence.
     * @param seq the sequence mediator.
     * @param addedBeforeType the class of the mediator whose left adjacent position the
     * mediator is to be added to.
     */
    private void prependMediatorToSequence(Mediator mediatorToAdd, SequenceMediator seq, Class<?> addedBeforeType) {
        // Walks the list from the left and stops at the first mediator that is either of
        // mediatorToAdd's class (or a subclass), in which case nothing is added, or assignable to
        // addedBeforeType. Only the first matching send therefore receives the mediator. If the
        // sequence has no such mediator, nothing is inserted at all.
        if (seq != null && mediatorToAdd != null && addedBeforeType != null) {
            List list = seq.getList();
            Object medObj = null;
            if (list != null) {
                for (int idx = 0; idx < list.size(); idx++) {
                    medObj = list.get(idx); // get the next mediator
                    // if the add mediator is already in the list, no need to add it again
                    if (mediatorToAdd.getClass().isAssignableFrom(medObj.getClass())) {
                        break;
                    // if the next mediator is of the addedBeforeType, add the mediatorToAdd and break
                    } else if(addedBeforeType.isAssignableFrom(medObj.getClass())) {
                        list.add(idx, mediatorToAdd);
                        break;
                    }
                } // end for
            } // end if (list != null)
        } // end if
    }
    
    /**
     * Validates the in sequence
     * @param definition the service definition
     * @return boolean representing whether or not the inSequence is valid
     */
    protected boolean validateInSequence(OMElement definition) {
        // the in sequence is valid if a send element within it contains an
        // endpoint, or if the service definition references an endpoint
        
        try {
            Object sendEl = inSeqSendXPath.selectSingleNode(definition);
            if (sendEl != null && sendEl instanceof OMElement){
                OMElement endpoint = ((OMElement)sendEl).getFirstChildWithName(Q_ENDPOINT_ELEMENT);
                if (endpoint != null)
                    return true;
            }
            Object endpointEl = endpointXPath.selectSingleNode(definition);
            if (endpointEl != null && endpointEl instanceof OMElement){
                return true;
            }
            
        } catch (Exception e) {
            logger.error("0050.0037", e.getMessage());
            return false;
        }
        return false;
    }
    
    /**
     * Validates the outSequence for the service
     * @param definition the service definition
     * @return boolean representing whether or not the outSequence is valid
     */
    protected boolean validateOutSequence(OMElement definition) {
        // An out sequence must contain a send element.
        try {
            Object outSeq = outSeqXPath.selectSingleNode(definition);
            if(outSeq == null || !(outSeq instanceof OMElement)){
                return false;
            }
            OMElement sendEl = ((OMElement)outSeq).getFirstChildWithName(Q_SEND_ELEMENT);
            if (sendEl != null){
                return true;
            }
        } catch (Exception e) {
            logger.error("0050.0037", e.getMessage());
            return false;
        }
        return false;
    }
    
    private OMElement createOMElement(String xml)
        throws XMLStreamException, UnsupportedEncodingException {

        XMLStreamReader reader = null;

        // Assume String XML uses UTF-8 encoding
        ByteArrayInputStream bais = new ByteArrayInputStream(xml.getBytes(ENCODING_CHAR_SET));

        reader = StAXUtils.createXMLStreamReader(bais);

        StAXOMBuilder builder = new StAXOMBuilder(reader);
        return builder.getDocumentElement();
    }
    /**
     * Handles exceptions raised through the creation of services
     * @param key
     * @param msg
     */
    private void handleException(String key, String msg){
        // The single message is wrapped in a one-element array; a null msg gives an array holding
        // null.
        handleException(key, new Object[]{msg}, null);
    }
    
    /**
     * Handles exceptions raised through the creation of services
     * @param key
     * @param msg
     * @param t
     */
    private void handleException(String key, Object[] msg, Throwable t){
        // Every path through here ends in a thrown PGException, so a call to handleException never
        // returns. Callers rely on this: code after a failed null check (a missing name attribute,
        // resources or wsdl element) is never reached with the null value.
        if (t == null) {
            logger.error(key, msg);
        } else {
            logger.error(key, msg, t);
        }
        // Create an exception instance and throw
        throw new PGException(PGServiceFactory.class, key, msg);
    }

    private void setupServiceConsumers(OMElement consEl){
        RegisteredConsumersParser consumersParser = new RegisteredConsumersParser();
        consumersParser.parseXML(consEl);
        if (consEl != null) {
            consEl.detach();
        }
    }
}
