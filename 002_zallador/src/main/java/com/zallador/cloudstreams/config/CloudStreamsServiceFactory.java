/*
 * Builds a PGService from an XML virtual-service definition. The XML is parsed into an element
 * tree, and its attributes and resources are copied onto the service: name, type, style,
 * transports, trace, description, policy, WSDL, XSLT entries and parameters. The definition child
 * then supplies the in, out and fault mediator sequences and the endpoint, and two XPath checks
 * validate it. The mediator factory provider must be injected before createService runs, because
 * sequence setup reads it. Every failure goes through handleException, which logs and throws
 * PGException; createService reports any failure again under one key with the service name.
 */
package com.zallador.cloudstreams.config;

import com.zallador.pg.config.IPGServiceDeployer;
import com.zallador.pg.config.IServiceFactory;
import com.zallador.pg.config.PGService;
import com.zallador.pg.config.ProductType;
import com.zallador.pg.config.endpoints.PGEndpointFactory;
import com.zallador.pg.consumers.RegisteredConsumersParser;
import com.zallador.pg.exceptions.PGException;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.mediators.EncryptResponseMediator;
import com.zallador.pg.mediators.EnforcingMediator;
import com.zallador.pg.mediators.PGOutboundMediator;
import com.zallador.pg.mediators.RemoveAddressingHeadersMediator;
import com.zallador.pg.mediators.factory.IMediatorFactoryProvider;
import com.zallador.pg.mediators.factory.IMediatorProvider;
import com.zallador.pg.mediators.factory.SequenceMediatorFactory;
import com.zallador.pg.util.ConfigUtil;
import com.zallador.pg.util.XMLUtils;
import com.webmethods.sc.logging.log4j.WmJournalLogger;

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

import org.apache.axiom.om.OMAttribute;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.xpath.AXIOMXPath;
import org.apache.synapse.Mediator;
import org.apache.synapse.config.xml.ResourceMapFactory;
import org.apache.synapse.endpoints.Endpoint;
import org.apache.synapse.mediators.base.SequenceMediator;
import org.apache.synapse.mediators.builtin.SendMediator;
import org.jaxen.JaxenException;

/**
 * Stateless apart from the two injected providers, so one instance can build services one after
 * another; each call makes its own PGService and mediator instances.
 */
public class CloudStreamsServiceFactory implements IServiceFactory{

    public static final String BEAN_NAME = "pgServiceFactory";

    protected final static PGLoggingResources LOG_RES =
        new PGLoggingResources(CloudStreamsServiceFactory.class, PGLoggingResources.LoggingFacility.CORE_RUNTIME);
    protected static WmJournalLogger logger = LOG_RES.logger();

    /**
     * Compiled once in the static block and shared by every instance. If compiling fails, the
     * error is logged and the affected fields stay null.
     */
    protected static AXIOMXPath inSeqSendXPath = null;
    protected static AXIOMXPath endpointXPath = null;
    protected static AXIOMXPath outSeqXPath = null;
    static {
        try {
            // Selects the first send element nested anywhere inside an inSequence under a
            // definition, with the prefix bound to the Synapse namespace on the next line.
            inSeqSendXPath = new AXIOMXPath("//syn:" +
                    ServiceConstants.Q_DEFINITION_ELEMENT.getLocalPart() + "//syn:" +
                    ServiceConstants.Q_INSEQUENCE_ELEMENT.getLocalPart() + "//syn:send");
            inSeqSendXPath.addNamespace("syn", "http://ws.apache.org/ns/synapse");

            // Matches an endpoint at any depth under definition, including one nested inside a
            // send.
            endpointXPath = new AXIOMXPath("//syn:" +
                    ServiceConstants.Q_DEFINITION_ELEMENT.getLocalPart() + "//syn:" +
                    ServiceConstants.Q_ENDPOINT_ELEMENT.getLocalPart());
            endpointXPath.addNamespace("syn", "http://ws.apache.org/ns/synapse");

            // Matches the outSequence itself; validateOutSequence then looks for a send among its
            // direct children.
            outSeqXPath = new AXIOMXPath("//syn:" +
                    ServiceConstants.Q_DEFINITION_ELEMENT.getLocalPart() + "//syn:" +
                    ServiceConstants.Q_OUTSEQUENCE_ELEMENT.getLocalPart());
            outSeqXPath.addNamespace("syn",
                "http://ws.apache.org/ns/synapse");
        } catch (JaxenException je) {
            logger.error("0050.0209",  new Object[] {je.getMessage()}, je);
        }

    }

    /**
     * Injected through the setter; no code in this class reads it.
     */
    private IMediatorProvider mediatorProvider;
    /**
     * Must be set before createService, since setUpInOutFaultSequences fetches the sequence
     * mediator factory from it.
     */
    private IMediatorFactoryProvider mediatorFactoryProvider;




	public void setMediatorProvider(IMediatorProvider mediatorProvider) {
		this.mediatorProvider = mediatorProvider;
	}

	public void setMediatorFactoryProvider(
			IMediatorFactoryProvider mediatorFactoryProvider) {
		this.mediatorFactoryProvider = mediatorFactoryProvider;
	}

	/**
	 * Drops both provider references; sequence setup cannot run on this instance afterwards.
	 */
	private void shutdown() {
        mediatorFactoryProvider = null;
        mediatorProvider = null;
    }

    /**
     * Create a PGService using the VS definition XML specified.
     *
     * @param inXml XML definition of the service to create
     * @return created service instance
     */
    public PGService createService(String inXml) {
        // handleException always throws, so none of the steps below run on null input.
        if (inXml == null) {
            handleException("0050.0031", "vsd XML");
        }
        OMElement vsdElement = null;
        try {
            // Both parse exceptions go under the same key, carrying only the parser's message.
            vsdElement = XMLUtils.createOMElement(inXml);
        } catch (XMLStreamException xmle) {
            handleException("0050.0035", xmle.getMessage());
        } catch (UnsupportedEncodingException uee) {
            handleException("0050.0035", uee.getMessage());

        }
        // Guards against a null element from the parser, so the element overload never receives
        // null from here.
        if (vsdElement == null) {
            handleException("0050.0036", null);
        }
        return createService(vsdElement);
    }

    /**
     * Create a PGService from the parsed VS definition element.
     *
     * @param elem VS definition element
     * @return created service instance
     */
    public PGService createService(OMElement elem) {
        // Declared outside the try so the catch block can still name the service when a later step
        // fails.
        PGService proxy = null;
        OMAttribute name = null;
        try {
            // The root element must have exactly the service QName, namespace included; anything
            // else aborts before any field is read.
            if (!(PGService.SERVICE_ELEMENT).equals(elem.getQName())) {
                handleException("0050.0029", elem.getDefaultNamespace().getNamespaceURI());
            }
            // Throws if the name attribute is missing, so name is non-null from here on.
            name = extractName(elem);
            String typeString = extractServiceType(elem);
            String serviceName = name.getAttributeValue();
 
            // The type falls back to the virtual-service constant when the element has no type
            // attribute.
            proxy = new PGService(serviceName, typeString);
            proxy.setVSDElement(elem);
            
            //Add the style tag
            addStyleTag(proxy, elem);
            //Set up any attributes / elements that require cloud specific handlers
            executeCreationHandlers(proxy, elem, serviceName);

            //Extract transports
            extractTransports(proxy, elem);

            // Extract trace attribute
            extractTraceAttribute(proxy, elem);

            //Extract description
            extractDescription(proxy, elem);

            //Extract resources
            OMElement resources = extractResources(proxy, elem);

            //Extract and set policy if it exists
            extractPolicy(proxy, resources);

            //Extract WSDL
            OMElement wsdl = extractWsdl(proxy, resources);

            //Extract Transformation mapping
            extractXslt(proxy, resources);

            //Add parameters
            extractParameters(proxy, resources, name);

            //Extract consumers if they exist.
            OMElement definition =
                    elem.getFirstChildWithName(ServiceConstants.Q_DEFINITION_ELEMENT);
            // Runs after extractPolicy, because the out and fault sequence setup checks whether a
            // policy element was stored.
            if (definition != null) {
                extractConsumers(definition);

                //Process in,out and fault
                setUpInOutFaultSequences(proxy, definition, serviceName);

                //Process endpoint
                extractEndpoint(proxy, definition);

                // This check runs after the sequences and endpoint are built, so a definition that
                // fails it still costs full sequence construction before being rejected.
                if (!validateInSequence(definition))
                {
                	handleException("0050.0033", proxy.getName());
                }

                if (!validateOutSequence(definition))
                {
                	handleException("0050.0034", proxy.getName());
                }

            } else { //Definition element is mandatory
                handleException("0050.0031", "definition");
            }

            // extractWsdl has already thrown if the wsdl element was missing, so this test only
            // passes in practice.
            if (wsdl != null) {
                handleWsdlVariations(proxy, wsdl);
            }

            // The resource map is built from the resources/wsdl wrapper element, even if
            // handleWsdlVariations replaced the stored WSDL with an inner document.
            proxy.setResourceMap(ResourceMapFactory.createResourceMap(wsdl));

            // The target package is the text before the first dot: "orders.v1.Svc" gives "orders",
            // and a name without a dot adds no parameter.
            int pkgEndIdx = serviceName.indexOf(".");
            if (pkgEndIdx != -1)
            {
            	String pkgName = serviceName.substring(0, pkgEndIdx);
            	proxy.addParameter("cloudstreams.vs.target.pkg", pkgName);
            }

            // These two markers are set last, so only a service that passed every step above
            // carries them.
            proxy.addParameter("is.cloudstreams.vs", true);
            proxy.setProduct(ProductType.CLS);

        } catch (Exception e) {

            // Prefers the built service's name, then the raw name attribute, then "unknown". A
            // PGException thrown by handleException inside the try is caught here too and
            // re-thrown under key 0050.0039.
            String serviceName = proxy == null?
                    name != null? name.getAttributeValue(): "unknown"
                    : proxy.getName();
            handleException("0050.0039",
                    new Object[] {e.getLocalizedMessage(), serviceName}, e);
        }

        // Reached only on success; every failure path above throws.
        return proxy;
    }

    /**
     * A missing name attribute aborts with a null message argument.
     */
    private OMAttribute extractName(OMElement elem) {
        //Extract name
        OMAttribute name = elem.getAttribute(ServiceConstants.Q_NAME_ATTRIBUTE);
        if (name == null) {
            handleException("0050.0031", null);
        }
        return name;
    }

    private String extractServiceType(OMElement elem) {
        OMAttribute type = elem.getAttribute(ServiceConstants.Q_TYPE_ATTRIBUTE);
        return type == null ? ServiceConstants.SERVICE_VIRTUAL : type.getAttributeValue();
    }

    /**
     * Stores the parsed style under the VSDStyle class name as parameter key; no parameter is
     * added when the attribute is absent.
     */
    private void addStyleTag(PGService inProxy, OMElement elem) {
        OMAttribute style = elem.getAttribute(ServiceConstants.Q_STYLE_ATTRIBUTE);
        if (style != null) {
            VSDStyle vsStyle = VSDStyle.get(style.getAttributeValue());
            inProxy.addParameter(VSDStyle.class.getName(), vsStyle);
        }
    }

    /**
     * The deployer bean is optional: when the lookup gives null, no handlers run; when the
     * handlers report false, creation aborts.
     */
    private void executeCreationHandlers(PGService proxy, OMElement elem, String serviceName) {
        IPGServiceDeployer pgSvcDeployer =
            (IPGServiceDeployer) ConfigUtil.getInstance().getBean("pgservicedeployer");
        if (pgSvcDeployer != null && !pgSvcDeployer.executeCreationHandlers(elem, proxy)) {
            handleException("servicefactory.creationhandlerfailed", serviceName);
        }

    }

    private void extractTransports(PGService proxy, OMElement elem) {
        OMAttribute trans = elem.getAttribute(ServiceConstants.Q_TRANSPORTS_ATTRIBUTE);

        if (trans != null) {
            String transports = trans.getAttributeValue();
            // "all", or no attribute at all, leaves exposed transports unset. Otherwise spaces and
            // commas both split, so "http, https" becomes [http, https].
            if (transports != null && !"all".equals(transports)) {
                StringTokenizer st = new StringTokenizer(transports, " ,");
                ArrayList<String> transportList = new ArrayList<String>();
                while (st.hasMoreTokens()) {
                    String token = st.nextToken();
                    if (token.length() != 0) {
                        transportList.add(token);
                    }
                }
                proxy.setExposedTransports(transportList);
            }
        }
    }

    private void extractTraceAttribute(PGService proxy, OMElement elem) {
        OMAttribute trace = elem.getAttribute(ServiceConstants.Q_TRACE_ATTRIBUTE);

        if (trace != null) {

            String traceValue = trace.getAttributeValue();

            if (traceValue != null) {

                // Only the exact lowercase values "enable" (state 1) and "disable" (state 0)
                // change the trace state; any other value leaves it untouched.
                if (traceValue.equals("enable")) {

                    proxy.setTraceState(1);

                } else if (traceValue.equals("disable")) {

                    proxy.setTraceState(0);
                }
            }
        }
    }

    private void extractDescription(PGService proxy, OMElement elem) {
        OMElement descriptionElement =
                elem.getFirstChildWithName(ServiceConstants.Q_DESCRIPTION_ELEMENT);
        // The description is optional; its text is trimmed before being stored.
        if (descriptionElement != null) {
            proxy.setDescription(descriptionElement.getText().trim());
        }
    }

    /**
     * The resources element is mandatory; policy, WSDL, XSLT and parameters are all read from
     * inside it.
     */
    private OMElement extractResources(PGService proxy, OMElement elem) {
        OMElement resources =
                elem.getFirstChildWithName(ServiceConstants.Q_RESOURCES_ELEMENT);
        if (resources == null) {
            handleException("0050.0031", "resources");
        }
        proxy.setResources(resources);
        return resources;
    }

    /**
     * Stores the policy even when it is null, so a later getPolicyElement reflects exactly what
     * resources contains.
     */
    private void extractPolicy(PGService proxy, OMElement elem) {
        OMElement policy = elem.getFirstChildWithName(ServiceConstants.Q_POLICY_ELEMENT);
        proxy.setPolicyElement(policy);
    }

    /**
     * The wsdl child of resources is mandatory; an absent one aborts creation.
     */
    private OMElement extractWsdl(PGService proxy, OMElement elem) {
        OMElement wsdl = elem.getFirstChildWithName(ServiceConstants.Q_WSDL_ELEMENT);
        if (wsdl == null) {
            handleException("0050.0031", "resources/wsdl");
        }
        proxy.setWSDL(wsdl);
        return wsdl;
    }

    private void extractXslt(PGService proxy, OMElement elem) {

        Iterator xslts =
                elem.getChildrenWithName(ServiceConstants.Q_XSLT_ELEMENT);
        if (xslts != null) {

            while (xslts.hasNext()) {
                OMElement xsltEntry = (OMElement) xslts.next();
                // The key comes from the id attribute, so an entry without an id is stored with a
                // null key.
                String key = xsltEntry.getAttributeValue(ServiceConstants.Q_ID_ATTR);
                OMElement xslt = xsltEntry.getFirstElement();
                // Each xslt entry must wrap a stylesheet element; an empty entry aborts creation.
                if (xslt == null) {
                    handleException("0050.0031", "resources/xslt");
                }
                //Disregard the default namespace
                xslt.declareDefaultNamespace("");
                // Entries are added in document order, so a repeated id reaches addXsltEntry again
                // with the same key.
                proxy.addXsltEntry(key, xslt);
            }
        }

    }

    private void extractParameters(PGService proxy, OMElement elem, OMAttribute nameAttr) {

        Iterator props = elem.getChildrenWithName(ServiceConstants.Q_PARAMETER_ELEMENT);


        while (props.hasNext()) {
            Object o = props.next();
            if (o instanceof OMElement) {
                OMElement prop = (OMElement)o;
                OMAttribute pname = prop.getAttribute(ServiceConstants.Q_NAME_ATTRIBUTE);
                OMElement propertyValue = prop.getFirstElement();
                if (pname != null ) {
                    if (propertyValue != null) {
                        proxy.addParameter(pname.getAttributeValue(), propertyValue);
                    } else {
                        proxy.addParameter(pname.getAttributeValue(), prop.getText().trim());
                    }
                } else {
                    // A parameter without a name attribute aborts creation; the message names the
                    // service, not the parameter.
                    handleException("0050.0038", nameAttr.getAttributeValue());
                }
            } else {
                handleException("0050.0038", nameAttr.getAttributeValue());
            }
        }
    }

    /**
     * Consumer registration is optional and is handled before the sequences are built from the
     * same definition.
     */
    private void extractConsumers(OMElement elem) {
        OMElement consEl =
                elem.getFirstChildWithName(ServiceConstants.Q_CONSUMERS_EL);

        if (consEl != null) {
            setupServiceConsumers(consEl);
        }
    }

    private void setUpInOutFaultSequences(PGService proxy, OMElement definition, String serviceName) {
        // One outbound mediator instance is shared by the in, out and fault sequences.
        PGOutboundMediator outboundMediator = new PGOutboundMediator();

        SequenceMediatorFactory seqMedFact =
                (SequenceMediatorFactory) this.mediatorFactoryProvider.getMediatorFactory(ServiceConstants.Q_SEQUENCE);
        setUpInSequence(proxy, definition, outboundMediator, seqMedFact, serviceName);
        setUpOutSequence(proxy, definition, outboundMediator, seqMedFact);
        setUpFaultSequence(proxy, definition, outboundMediator, seqMedFact);
    }

    private void setUpInSequence(PGService proxy, OMElement elem,
            PGOutboundMediator outboundMediator, SequenceMediatorFactory medFact, String serviceName) {

        OMElement inSequenceElement =
                elem.getFirstChildWithName(ServiceConstants.Q_INSEQUENCE_ELEMENT);

        if (inSequenceElement != null) {
            // Each sequence is built with fresh, empty properties from the inSequence element.
            SequenceMediator inSeq = (SequenceMediator) medFact.createMediator(inSequenceElement,
                    new Properties());
            // The outbound mediator goes just before the first send. The enforcer then goes just
            // before the outbound mediator, so [log, send] becomes [log, enforcer, outbound,
            // send]. If the sequence has no send, neither mediator is inserted.
            prependMediatorToSequence(outboundMediator, inSeq, SendMediator.class);

            EnforcingMediator enforcer = new EnforcingMediator(serviceName);
            prependMediatorToSequence(enforcer, inSeq, PGOutboundMediator.class);
            proxy.setTargetInLineInSequence(inSeq);

        } else {
            // An inSequence is mandatory; the message argument names the missing sequence.
            handleException("0050.0032", "in");
        }

    }

    private void setUpOutSequence(PGService proxy, OMElement elem,
            PGOutboundMediator outboundMediator, SequenceMediatorFactory medFact) {

        OMElement outSequenceElement =
                elem.getFirstChildWithName(ServiceConstants.Q_OUTSEQUENCE_ELEMENT);

        if (outSequenceElement != null) {

            SequenceMediator outSeq = (SequenceMediator) medFact.createMediator(outSequenceElement,
                    new Properties());
            // Insert order matters: outbound before send first, then encryption at index 0, then
            // header removal at index 0. With a policy, [log, send] becomes [removeHeaders,
            // encrypt, log, outbound, send].
            prependMediatorToSequence(outboundMediator, outSeq, SendMediator.class);
            proxy.setTargetInLineOutSequence(outSeq);

            // Encryption is added only when resources carried a policy element, which is why
            // extractPolicy must run first.
            if (proxy.getPolicyElement() != null) {
                prependMediatorToSequence(new EncryptResponseMediator(), outSeq);
            }

            prependMediatorToSequence(new RemoveAddressingHeadersMediator(), outSeq);

        } else {
            handleException("0050.0032", "out");
        }
    }

    private void setUpFaultSequence(PGService proxy, OMElement elem,
            PGOutboundMediator outboundMediator, SequenceMediatorFactory medFact) {

        OMElement faultSequenceElement =
                elem.getFirstChildWithName(ServiceConstants.Q_FAULTSEQUENCE_ELEMENT);

        // Unlike in and out, the fault sequence is optional and its absence is not an error.
        if (faultSequenceElement != null) {

            SequenceMediator faultSeq = (SequenceMediator) medFact.createMediator(faultSequenceElement,
                    new Properties());
            prependMediatorToSequence(outboundMediator, faultSeq, SendMediator.class);
            proxy.setTargetInLineFaultSequence(faultSeq);
            if (proxy.getPolicyElement() != null) {
                prependMediatorToSequence(new EncryptResponseMediator(), faultSeq);
            }

            prependMediatorToSequence(new RemoveAddressingHeadersMediator(), faultSeq);

        }
    }

    /**
     * The endpoint is optional here; validateInSequence decides later whether one was required.
     */
    private void extractEndpoint(PGService proxy, OMElement elem) {
        OMElement endpointElement =
                elem.getFirstChildWithName(ServiceConstants.Q_ENDPOINT_ELEMENT);

        if (endpointElement != null) {
            PGEndpointFactory epFact = PGEndpointFactory.get();
            // The second argument asks the endpoint factory for an anonymous endpoint.
            Endpoint endPoint = epFact.getEndpointFromElement(endpointElement, true);
            proxy.setTargetInLineEndpoint(endPoint);
        }
    }

    /**
     * A uri attribute wins and sets the WSDL URI, and a malformed URI aborts creation. Otherwise
     * an inline WSDL 1.1 definitions child replaces the stored WSDL. Failing that, a WSDL 2.0
     * description child does. If neither is found, the wrapper stays stored.
     */
    private void handleWsdlVariations(PGService proxy, OMElement wsdl) {
        OMAttribute wsdlURI = wsdl.getAttribute(ServiceConstants.Q_URI_ATTRIBUTE);
        if (wsdlURI != null) {
            try {
                proxy.setWsdlURI(new URI(wsdlURI.getAttributeValue()));
            } catch (URISyntaxException e) {
                handleException("0050.0037", e.getLocalizedMessage());
            }
        } else {
            //Wsdl Uri wasn't specified in the vsd, extract the first element.
            OMElement wsdl11 =
                wsdl.getFirstChildWithName(new QName("http://schemas.xmlsoap.org/wsdl/", "definitions"));
            if (wsdl11 != null) {
                proxy.setWSDL(wsdl11);
            }
            else {
                OMElement wsdl20 = wsdl.getFirstChildWithName(new QName("http://www.w3.org/ns/wsdl", "description"));
                if (wsdl20 != null) {
                    proxy.setWSDL(wsdl20);
                }
            }
        }
    }

    /**
     * Inserts at index 0, but only into a non-empty list; an empty or null sequence is left
     * unchanged.
     */
    private void prependMediatorToSequence(Mediator mediator, SequenceMediator seq) {
        if (seq != null && mediator != null) {
            List list = seq.getList();
            if (list != null && list.size() > 0) {
                list.add(0, mediator);
            }
        }
        return;
    }

    /**
     * Walks the list once and inserts before the first mediator assignable to classType. Nothing
     * is added when no such mediator exists or the sequence is null.
     */
    private void prependMediatorToSequence(Mediator mediatorToAdd, SequenceMediator seq,
            Class<?> classType) {
        if (seq != null && mediatorToAdd != null && classType != null) {

            List list = seq.getList();
            Object medObj = null;
            if (list != null) {
                for (int idx = 0; idx < list.size(); idx++) {
                    medObj = list.get(idx);
                    //Seq already contains our mediator
                    if (mediatorToAdd.getClass().isAssignableFrom(medObj.getClass())) {
                        return;
                    }

                    if (classType.isAssignableFrom(medObj.getClass())) {
                        list.add(idx, mediatorToAdd);
                        return;
                    }
                }
            }
        }
    }


    /**
     * Valid when the first send in the inSequence has an endpoint child, or when any endpoint
     * appears under the definition. Errors during evaluation are logged and count as invalid.
     */
    protected boolean validateInSequence(OMElement definition) {
        try {
            Object sendEl = inSeqSendXPath.selectSingleNode(definition);
            if (sendEl != null && (sendEl instanceof OMElement)) {
                //Is there an endpoint element present, if so then we are ok
                OMElement endpoint =
                    ((OMElement) sendEl).getFirstChildWithName(ServiceConstants.Q_ENDPOINT_ELEMENT);
                if (endpoint != null) return true;
            }

            //Was there an endpoint element specified, if so we are ok
            Object endpointEl = endpointXPath.selectSingleNode(definition);
            // Because the endpoint XPath also matches endpoints nested in a send, this branch
            // covers both inline and separate endpoints.
            if (endpointEl != null && (endpointEl instanceof OMElement)) return true;
        } catch (Exception e) {
        	logger.error("0050.0037", e.getMessage());
        }

        return false;
    }

    /**
     * Valid only when the outSequence has a direct send child; a send nested deeper, or any
     * evaluation error, gives false.
     */
    protected boolean validateOutSequence(OMElement definition) {

        try {
            Object outSeq = outSeqXPath.selectSingleNode(definition);
            if (outSeq != null && (outSeq instanceof OMElement)) {
                //Is there a send element present, if so then we are ok
                OMElement sendEl =
                    ((OMElement) outSeq).getFirstChildWithName(ServiceConstants.Q_SEND_ELEMENT);
                if (sendEl != null) return true;
            }

        } catch (Exception e) {
        	logger.error( "0050.0037", e.getMessage());
        }

        return false;
    }

    /**
     * Wraps a single message argument, which may be null, and logs without a cause.
     */
    private void handleException(String key, String msg) {
        handleException(key, new Object[] {msg}, null);
    }

    /**
     * Always logs and then throws PGException with the same key and arguments, so callers never
     * continue past a call to it.
     */
    private void handleException(String key, Object[] msg, Throwable t) {
        if (t == null) {
            logger.error(key, msg);
        } else {
        	logger.error( key, msg, t);
        }

        throw new PGException(CloudStreamsServiceFactory.class, key, msg);
    }

    /**
     * The consumers element is parsed first and then detached, so it is no longer a child of the
     * definition tree the sequences and validators read.
     */
    private void setupServiceConsumers (OMElement consEl) {
        RegisteredConsumersParser consumersParser = new RegisteredConsumersParser();
        consumersParser.parseXML(consEl);
        if (consEl != null) {
            consEl.detach();  // remove consumers registration info from the service definition
        }
    }

}
