package com.zallador.cloudstreams.config;

import com.zallador.cloudstreams.Constants;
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
import com.webmethods.sc.logging.log4j2.logger.WmJournalLogger;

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

/*
 * The Software AG Product Group implementation of an IServiceFactory to be used
 * in constructing IS specific VS.
 * */
public class CloudStreamsServiceFactory implements IServiceFactory
{
    /**
     *  Bean name
     */
	public static final String BEAN_NAME = "pgServiceFactory";

    /**
     * Logging Resources.
     */
    protected static final PGLoggingResources LOG_RES = new PGLoggingResources(CloudStreamsServiceFactory.class,
                                                                               PGLoggingResources.LoggingFacility.CORE_RUNTIME);

	protected static WmJournalLogger logger = LOG_RES.logger();

	/**
	 * XPath for section: <in> <send> ... </send> <in>
	 */
	protected static AXIOMXPath inSeqSendXPath = null;

	/**
	 * XPath for section: <endpoint> ... </endpoint>
	 */
	protected static AXIOMXPath endpointXPath = null;

	/**
	 * XPath for section: <out> ... </out>
	 */
	protected static AXIOMXPath outSeqXPath = null;

	/**
	 * Compiles the three validation XPaths once per class load. On a JaxenException the error is
	 * only logged and the failing field stays null. The validators then catch the resulting
	 * exception and report the definition as invalid, so every service creation fails.
	 */
	static
	{
		try
		{
			inSeqSendXPath = new AXIOMXPath("//syn:" + ServiceConstants.Q_DEFINITION_ELEMENT.getLocalPart() + "//syn:"
					+ ServiceConstants.Q_INSEQUENCE_ELEMENT.getLocalPart() + "//syn:send");
			// The syn prefix is bound to the Synapse namespace. These paths therefore match only
			// elements in that namespace, whatever prefix the VSD itself uses.
			inSeqSendXPath.addNamespace("syn", "http://ws.apache.org/ns/synapse");

			endpointXPath = new AXIOMXPath("//syn:" + ServiceConstants.Q_DEFINITION_ELEMENT.getLocalPart() +
								"//syn:" + ServiceConstants.Q_ENDPOINT_ELEMENT.getLocalPart());
			endpointXPath.addNamespace("syn", "http://ws.apache.org/ns/synapse");

			outSeqXPath = new AXIOMXPath("//syn:" + ServiceConstants.Q_DEFINITION_ELEMENT.getLocalPart()
											+ "//syn:" + ServiceConstants.Q_OUTSEQUENCE_ELEMENT.getLocalPart());
			outSeqXPath.addNamespace("syn", "http://ws.apache.org/ns/synapse");
		}
		catch (JaxenException je)
		{
		    logger.error("0050.0209",new Object[] { je.getMessage() }, je); 
		}
	}

	/**
	 * An object which knows how to get the appropriate Mediator to place on a
	 * sequence based on the elements qname from the XML form.
	 */
	private IMediatorProvider mediatorProvider;

	/**
	 * An object which knows how to get the appropriate mediator factory for a
	 * given QName to be used for parsing the xml to create the respective
	 * mediator object
	 */
	private  IMediatorFactoryProvider mediatorFactoryProvider;

	public void setMediatorProvider(IMediatorProvider mediatorProvider)
	{
		this.mediatorProvider = mediatorProvider;
	}

	public void setMediatorFactoryProvider(IMediatorFactoryProvider mediatorFactoryProvider)
	{
	    this.mediatorFactoryProvider = mediatorFactoryProvider;
	}
	/**
	 * Clear out state for shutdown.
	 */
	private void shutdown()
	{
	    this.mediatorFactoryProvider = null;
        this.mediatorProvider = null;
	}

	/**
	 * Creates a PGService object from the specified VSD XML.
	 *
	 * @param inXml
	 *            The VSD XML to create the service from.
	 *
	 * @return The new PGService object.
	 *
	 * @throws PGException
	 *             Thrown if the proxy could not be constructed.
	 */
	@Override
	public PGService createService(String inXml)
	{
		// handleException always throws, so a null input never reaches the parser.
		if (inXml == null)
		{
			handleException("0050.0031", "vsd XML");
		}

		OMElement vsdElement = null;
		try
		{
			vsdElement = XMLUtils.createOMElement(inXml);
		}
		catch (XMLStreamException xmle)
		{
			handleException("0050.0035", xmle.getMessage());
		}
		catch (UnsupportedEncodingException uee)
		{
			handleException("0050.0035", uee.getMessage());
		}

		// Reached only when parsing returned null without throwing; parse errors have already
		// thrown above.
		if (vsdElement == null)
		{
			handleException("0050.0036", null);
		}

		return createService(vsdElement);
	}

	/**
	 * Creates a PGService object from the specified
	 * OMElement representing a VSD.
	 *
	 * @param elem
	 *            The VSD OMElement to create the service from.
	 *
	 * @return The new PGService object.
	 *
	 * @throws PGException
	 *             Thrown if the proxy could not be constructed.
	 */
	@Override
	public PGService createService(OMElement elem)
	{
		PGService proxy = null;
		OMAttribute name = null;
		try
		{
			// check the namespace of the top level element
		    // obs: using equal here is OK because default namespace has to match
			if (!PGService.SERVICE_ELEMENT.equals(elem.getQName()))
			{
				this.handleException("0050.0029", elem.getDefaultNamespace().getNamespaceURI());
			}

			name = extractName(elem);

			String typeString = extractServiceType(elem);
			String serviceName = name.getAttributeValue();
			proxy = new PGService(serviceName, typeString);
			proxy.setVSDElement(elem);

			addStyleTag(proxy, elem);
			executeCreationHandlers(proxy, elem, serviceName);
			extractTransports(proxy, elem);
			extractTraceAttribute(proxy, elem);
			extractDescription(proxy, elem);
			// Resources must be read before policy, WSDL, XSLT and parameters, which are looked up
			// inside it. The policy must also be set before the sequences are built, because the
			// out and fault sequences check it to decide whether to add EncryptResponseMediator.
			OMElement resources = extractResources(proxy, elem);
			extractPolicy(proxy, resources);
			OMElement wsdl = extractWsdl(proxy, resources);
			extractXslt(proxy, resources);
			extractParameters(proxy, resources, name);

			// A missing definition aborts creation. Inside it the in and out sequences are
			// mandatory, while the fault sequence and endpoint are optional.
			OMElement definition = elem.getFirstChildWithName(ServiceConstants.Q_DEFINITION_ELEMENT);
			if (definition != null)
			{
			    // The consumers element is parsed and then detached. The same tree was stored with
			    // setVSDElement, so afterwards the stored VSD no longer contains it.
			    extractConsumers(definition);
				setUpInOutFaultSequences(proxy, definition, serviceName);
				extractEndpoint(proxy, definition);
				// the following checks are used to make sure the user is guided with valid config
                if (!validateInSequence(definition))     this.handleException("0050.0033", proxy.getName());
                if (!validateOutSequence(definition))    this.handleException("0050.0034", proxy.getName());
			}
			else
			{
				this.handleException("0050.0031", "definition");
			}

			if (wsdl != null)
			{
				// May replace the WSDL set from resources with the embedded definitions or
				// description element.
				handleWsdlVariations(proxy, wsdl);
			}

			// Built from the resources wsdl element, not from any embedded element that
			// handleWsdlVariations may have set.
			proxy.setResourceMap(ResourceMapFactory.createResourceMap(wsdl));

			// add the package name as a parameter
            int iPkgEndIdx = serviceName.indexOf(".");
            if(iPkgEndIdx != -1)
            {
                String pkgName = serviceName.substring(0, iPkgEndIdx);
                proxy.addParameter(Constants.TARGET_PACKAGE, pkgName);
            }

            proxy.addParameter(Constants.IS_CLOUDSTREAMS_VS, true);
            proxy.setProduct(ProductType.CLS);
		}
		catch (Exception e)
		{
			// Every failure above, including the PGExceptions thrown by handleException, is logged
			// again and rethrown as 0050.0039. Before the proxy exists, the name attribute's
			// value is reported, or "unknown" if even the name was not read.
			String serviceName = proxy == null ? (name != null ? name.getAttributeValue() : "unknown") : proxy.getName();
			handleException("0050.0039",
								new Object[] {e.getLocalizedMessage(), serviceName},
								e);
		}

		return proxy;
	}

	private OMAttribute extractName(OMElement elem)
	{
		// Returns only non-null values, because a missing name attribute throws.
		OMAttribute name = elem.getAttribute(ServiceConstants.Q_NAME_ATTRIBUTE);
		if (name == null)
		{
			handleException("0050.0031", null);
		}
		return name;
	}

	private String extractServiceType(OMElement elem)
	{
		OMAttribute type = elem.getAttribute(ServiceConstants.Q_TYPE_ATTRIBUTE);
		// default to virtual if not set
		return type == null ? ServiceConstants.SERVICE_VIRTUAL : type.getAttributeValue();
	}

	private void addStyleTag(PGService inProxy, OMElement elem)
	{
		OMAttribute style = elem.getAttribute(ServiceConstants.Q_STYLE_ATTRIBUTE);
		if (style != null)
		{
			// The style is stored under the VSDStyle class name as the parameter key.
			VSDStyle vsStyle = VSDStyle.get(style.getAttributeValue());
			inProxy.addParameter(VSDStyle.class.getName(), vsStyle);
		}
	}

	private void executeCreationHandlers(PGService proxy, OMElement elem, String serviceName)
	{
		// When no deployer bean is registered, the creation handlers are skipped. A false result
		// from them aborts creation.
		IPGServiceDeployer pgSvcDeployer =  (IPGServiceDeployer)ConfigUtil.getInstance().getBean("pgservicedeployer");
		if (pgSvcDeployer != null)
		{
			if (pgSvcDeployer.executeCreationHandlers(elem, proxy) == false)
			{
				handleException("servicefactory.creationhandlerfailed", serviceName);
			}
		}
	}

	private void extractTransports(PGService proxy, OMElement elem)
	{
		OMAttribute trans = elem.getAttribute(ServiceConstants.Q_TRANSPORTS_ATTRIBUTE);
		if (trans != null)
		{
			String transports = trans.getAttributeValue();
			// An absent attribute or the value "all" leaves exposed transports unset. Otherwise
			// the value is split on spaces and commas, e.g. "http, https" gives [http, https].
			if (transports != null && ! "all".equals(transports))
			{
				StringTokenizer st = new StringTokenizer(transports, " ,");
				ArrayList<String> transportList = new ArrayList<String>();
				while (st.hasMoreTokens())
				{
					String token = st.nextToken();
					if (token.length() != 0)
					{
						transportList.add(token);
					}
				}
				proxy.setExposedTransports(transportList);
			}
		}
	}

	private void extractTraceAttribute(PGService proxy, OMElement elem)
	{
		OMAttribute trace = elem.getAttribute(ServiceConstants.Q_TRACE_ATTRIBUTE);
		if (trace != null)
		{
			String traceValue = trace.getAttributeValue();
			if (traceValue != null)
			{
				// Only the exact lowercase values change the state: enable sets 1 and disable sets
				// 0. Any other value leaves it untouched.
				if (traceValue.equals("enable"))
				{
					proxy.setTraceState(1);
				}
				else if (traceValue.equals("disable"))
				{
					proxy.setTraceState(0);
				}
			}
		}
	}

	private void extractDescription(PGService proxy, OMElement elem)
	{
		OMElement descriptionElement = elem.getFirstChildWithName(ServiceConstants.Q_DESCRIPTION_ELEMENT);
		if (descriptionElement != null)
		{
			proxy.setDescription(descriptionElement.getText().trim());
		}
	}

	private OMElement extractResources(PGService proxy, OMElement elem)
	{
		OMElement resources = elem.getFirstChildWithName(ServiceConstants.Q_RESOURCES_ELEMENT);
		if (resources == null)
		{
			handleException("0050.0031", "resources");
		}
		// handleException throws above, so resources is never null here.
		proxy.setResources(resources);
		return resources;
	}

	private void extractPolicy(PGService proxy, OMElement elem)
	{
		OMElement policy = elem.getFirstChildWithName(ServiceConstants.Q_POLICY_ELEMENT);
		// this can be undefined
		proxy.setPolicyElement(policy);
	}

	private OMElement extractWsdl(PGService proxy, OMElement elem)
	{
		OMElement wsdl = elem.getFirstChildWithName(ServiceConstants.Q_WSDL_ELEMENT);
		if (wsdl == null)
		{
		    handleException("0050.0031", "resources/wsdl");
		}
		proxy.setWSDL(wsdl);
		return wsdl;
	}

	private void extractXslt(PGService proxy, OMElement elem)
	{
		Iterator<?> xslts = elem.getChildrenWithName(ServiceConstants.Q_XSLT_ELEMENT);
		if (xslts != null)
		{

			while (xslts.hasNext())
			{
				// Each entry is keyed by its id attribute and stores only its first child element.
				OMElement xsltEntry = (OMElement) xslts.next();
				String key = xsltEntry.getAttributeValue(ServiceConstants.Q_ID_ATTR);

				OMElement xslt = xsltEntry.getFirstElement();
				if (xslt == null)
				{
				    handleException("0050.0031", "resources/xslt");
				}

				xslt.declareDefaultNamespace("");
				proxy.addXsltEntry(key, xslt);
			}
		}
	}

	private void extractParameters(PGService proxy, OMElement elem, OMAttribute nameAttr)
	{
		Iterator<?> props = elem.getChildrenWithName(ServiceConstants.Q_PARAMETER_ELEMENT);
		// A child element as value takes precedence over trimmed text. A parameter without a name
		// attribute aborts the whole service, and the service name is reported.
		while (props.hasNext())
		{
			Object o = props.next();
			if (o instanceof OMElement)
			{
				OMElement prop = (OMElement) o;

				OMAttribute pname = prop.getAttribute(ServiceConstants.Q_NAME_ATTRIBUTE);
				OMElement propertyValue = prop.getFirstElement();

				if (pname != null)
				{
					if (propertyValue != null)
					{
						proxy.addParameter(pname.getAttributeValue(), propertyValue);
					}
					else
					{
						proxy.addParameter(pname.getAttributeValue(), prop.getText().trim());
					}
				}
				else
				{
					this.handleException("0050.0038", nameAttr.getAttributeValue());
				}
			}
			else
			{
				this.handleException("0050.0038", nameAttr.getAttributeValue());
			}
		}
	}

	private void extractConsumers(OMElement elem)
	{
		OMElement consEl = elem.getFirstChildWithName(ServiceConstants.Q_CONSUMERS_EL);
		if (consEl != null)
		{
			setupServiceConsumers(consEl);
		}
	}

	private void setUpInOutFaultSequences(PGService proxy, OMElement definition, String serviceName)
	{
		PGOutboundMediator outboundMediator = new PGOutboundMediator();

		// One outbound mediator instance is shared by the in, out and fault sequences.
		SequenceMediatorFactory seqMedFact = (SequenceMediatorFactory) this.mediatorFactoryProvider.getMediatorFactory(ServiceConstants.Q_SEQUENCE);

		setUpInSequence(proxy, definition, outboundMediator, seqMedFact, serviceName);
		setUpOutSequence(proxy, definition, outboundMediator, seqMedFact);
		setUpFaultSequence(proxy, definition, outboundMediator, seqMedFact);
	}

	private void setUpInSequence(	PGService proxy,
									OMElement elem,
									PGOutboundMediator outboundMediator,
									SequenceMediatorFactory medFact,
									String serviceName)
	{
		OMElement inSequenceElement = elem.getFirstChildWithName(ServiceConstants.Q_INSEQUENCE_ELEMENT);
		if (inSequenceElement != null)
		{
			SequenceMediator inSeq = (SequenceMediator) medFact.createMediator(inSequenceElement,
																				new Properties());

			// place the outbound mediator right before the send mediator (in the in sequence)
			prependMediatorToSequence(outboundMediator, inSeq, SendMediator.class);

			// place the enforcing mediator right before the outbound mediator
			EnforcingMediator enforcer = new EnforcingMediator(serviceName);
			// Must run after the outbound insertion, since the enforcer goes before the first
			// PGOutboundMediator, giving [..., enforcer, outbound, send]. If the sequence has no
			// send, neither mediator is added.
			prependMediatorToSequence(enforcer, inSeq, PGOutboundMediator.class);

			proxy.setTargetInLineInSequence(inSeq);
		}
		else{
		    // Unlike the fault sequence, a missing in or out sequence aborts creation.
		    handleException("0050.0032", "in");
		}
	}

	private void setUpOutSequence(	PGService proxy,
									OMElement elem,
									PGOutboundMediator outboundMediator,
									SequenceMediatorFactory medFact)
	{
		OMElement outSequenceElement = elem.getFirstChildWithName(ServiceConstants.Q_OUTSEQUENCE_ELEMENT);
        if(outSequenceElement !=null)
        {
			SequenceMediator outSeq = (SequenceMediator) medFact.createMediator(outSequenceElement,
																				new Properties());

			/**
			 * place the outbound mediator right before the send mediator
			 * of the OutSequence.
			 */
			prependMediatorToSequence(outboundMediator, outSeq, SendMediator.class);
			proxy.setTargetInLineOutSequence(outSeq);

			if(proxy.getPolicyElement() != null)
			{
				// Prepended before RemoveAddressingHeadersMediator, so the final head order is
				// RemoveAddressingHeaders, EncryptResponse, then the configured mediators.
				prependMediatorToSequence(new EncryptResponseMediator(), outSeq);
			}
			/**
	    	 * Insert remove addressing header mediator at the top of the out sequence
	    	 */
	    	prependMediatorToSequence(new RemoveAddressingHeadersMediator(), outSeq);
        }
        else{
            handleException("0050.0032", "out");
        }
	}

	private void setUpFaultSequence(	PGService proxy,
										OMElement elem,
										PGOutboundMediator outboundMediator,
										SequenceMediatorFactory medFact)
	{
		OMElement faultSequenceElement = elem.getFirstChildWithName(ServiceConstants.Q_FAULTSEQUENCE_ELEMENT);
		/**
		 * Create the Fault sequence if it was specified
		 */
		if (faultSequenceElement != null)
		{
			SequenceMediator faultSeq = (SequenceMediator) medFact.createMediator(faultSequenceElement,
																					new Properties());

			/**
			 * place the outbound mediator right before the send mediator
			 * of the FaultSequence.
			 */
			prependMediatorToSequence(outboundMediator, faultSeq, SendMediator.class);
			proxy.setTargetInLineFaultSequence(faultSeq);

			if(proxy.getPolicyElement() != null)
			{
				prependMediatorToSequence(new EncryptResponseMediator(), faultSeq);
			}

	    	/**
	    	 * Insert remove addressing header mediator at the top of the fault sequence
	    	 */
	    	prependMediatorToSequence(new RemoveAddressingHeadersMediator(), faultSeq);
		}
	}

	private void extractEndpoint(PGService proxy, OMElement elem)
	{
		OMElement endpointElement = elem.getFirstChildWithName(ServiceConstants.Q_ENDPOINT_ELEMENT);
		if (endpointElement != null)
		{
			PGEndpointFactory epFact = PGEndpointFactory.get();
			Endpoint endPoint = epFact.getEndpointFromElement(endpointElement, true);
			proxy.setTargetInLineEndpoint(endPoint);
		}
	}

	/**
	 * A uri attribute takes precedence over embedded content. Without one, an embedded WSDL 1.1
	 * definitions element is preferred over a WSDL 2.0 description. If neither is present, the
	 * resources wsdl element stays set.
	 */
	private void handleWsdlVariations(PGService proxy, OMElement wsdl)
	{
		// there are a three cases to handle: WSDL defined by URI, embedded WSDL 1.1, and
		// embedded WSDL 2.0

		OMAttribute wsdlURI = wsdl.getAttribute(ServiceConstants.Q_URI_ATTRIBUTE);

		if (wsdlURI != null)
		{
			// we have a URI attribute. Validate that it is indeed a URI and store it.
			try
			{
				proxy.setWsdlURI(new URI(wsdlURI.getAttributeValue()));
			}
			catch (URISyntaxException e)
			{
				handleException("0050.0037", e.getLocalizedMessage());
			}
		}
		else
		{
			OMElement wsdl11 = wsdl.getFirstChildWithName(new QName(
																"http://schemas.xmlsoap.org/wsdl/",
																"definitions"));
			if (wsdl11 != null)
			{
				// handle WSDL 1.1 use case
				proxy.setWSDL(wsdl11);
			}
			else
			{
				OMElement wsdl20 = wsdl.getFirstChildWithName(new QName(
																	"http://www.w3.org/ns/wsdl",
																	"description"));
				if (wsdl20 != null)
				{
					// handle WSDL 2.0 use case
					proxy.setWSDL(wsdl20);
				}
			}
		}
	}

	/**
	 * Inserts at the head only when the sequence already holds mediators; an empty or null list is
	 * left unchanged.
	 */
	private void prependMediatorToSequence(Mediator mediator, SequenceMediator seq)
	{
		if (seq != null && mediator != null)
		{
			List list = seq.getList();

			if (list != null && list.size() > 0)
			{
				list.add(0, mediator);
			}
		}
	}

	/**
	 * Inserts before the first mediator of classType. If a mediator of mediatorToAdd's class or a
	 * subclass comes first, the scan stops and adds nothing, so repeated calls do not duplicate
	 * it. When nothing matches, the sequence is unchanged.
	 */
	@SuppressWarnings("unchecked")
	private void prependMediatorToSequence(Mediator mediatorToAdd, SequenceMediator seq, Class<?> classType)
	{
		if (seq != null && mediatorToAdd != null && classType != null)
		{
			List list = seq.getList();
			Object medObj = null;

			if (list != null)
			{
				for (int idx = 0; idx < list.size(); idx++)
				{
					medObj = list.get(idx);

					if (mediatorToAdd.getClass().isAssignableFrom(medObj.getClass()))
					{
						/**
						 * We have already add the mediator to the list no need
						 * to add it again
						 */
						break;
					}
					else if (classType.isAssignableFrom(medObj.getClass()))
					{
						list.add(idx, mediatorToAdd);
						break;
					}
				}
			}
		}
	}

    //---------------------------------------------------------------------------------
	// XPath Validator Helpers
    //---------------------------------------------------------------------------------

    // Expected XML structure:
    //
    //  <definition >
    //      <in trace='enable | disable'>
    //          <send>
    //          <endpoint name='endpoint:DSO_Request_OUT'/>
    //          </send>
    //      </in>
    //  </definition>
    //
    // The section:
    //
    // <in trace='enable | disable'> <send> ... </send> <in>
    //
    // is optional; without it an endpoint element has to be present in the definition
    protected boolean validateInSequence(OMElement definition)
    {
        //IF we get 'send' let's check the endpoint
        Object sendEl = null;
        boolean isValid = true;
        try
        {
            // Only the first matching send is examined. If it lacks an endpoint child, any
            // endpoint element under a definition is accepted instead.
            sendEl = inSeqSendXPath.selectSingleNode(definition);
            if ((sendEl != null) && (sendEl instanceof OMElement))
            {
                OMElement endpoint =
                     ((OMElement) sendEl).getFirstChildWithName(ServiceConstants.Q_ENDPOINT_ELEMENT);
                if (endpoint != null)
                {
                    return true;
                }
            }
            // no send with an endpoint, let's check the endpoint
            Object endpointEl = endpointXPath.selectSingleNode(definition);
            isValid = endpointEl != null && endpointEl instanceof OMElement;
        }
        catch (Exception e)
        {
            // Any evaluation error, including a null XPath, counts as invalid.
            logger.error("0050.0037",e.getMessage());
            isValid = false;
        }
        return isValid;
    }

    // Validate OUT sequence in VSD
    // Expected XML structure:
    //
    //  <definition >
    //      <out trace='enable | disable'>
    //          <send>
    //          <endpoint name='endpoint:DSO_Request_OUT'/>
    //          </send>
    //      </out>
    //  </definition>
    //
    // The section:
    //
    // <out trace='enable | disable'> <send> ... </send> <out>
    //
    // This section is a MUST have and below is an excerpt how that section can be checked
    protected boolean validateOutSequence(OMElement definition)
    {
        try
        {
            Object outSeq = outSeqXPath.selectSingleNode(definition);
            if ((outSeq != null) && (outSeq instanceof OMElement))
            {
               // Only a send that is a direct child of the first out element counts; a send nested
               // deeper fails validation.
               OMElement sendEl = ((OMElement) outSeq).getFirstChildWithName(ServiceConstants.Q_SEND_ELEMENT);
               return sendEl!=null;
            }
        }
        catch (Exception e)
        {
            logger.error("0050.0037",e.getMessage());
        }
        return false;
    }


    //---------------------------------------------------------------------------------
    // Utility Methods
    //---------------------------------------------------------------------------------

	/**
	 * Handles a parsing exception. Logs the error.
	 *
	 * @param key
	 *            The String key of the message.
	 * @param msg
	 *            The String argument used in the message.
	 *
	 * @throws PGException
	 *             Thrown at the end of the error processing. Contains the key and argument.
	 */
	private void handleException(String key, String msg)
	{
		handleException(key, new Object[] {msg}, null);
	}

    /**
    * Handles an error situation.  Logs the error.
    *  @param key
    *           The String key of the message.
    * @param msg
    *           The Object array used as arguments in the message.
    * @param t
    *           The Throwable object to log
    */
    private void handleException(String key, Object[] msg, Throwable t){

        if(t == null){
            logger.error(key,msg);
        }else{
            logger.error(key,msg,t);
        }
        // Always throws, so callers never continue past a handleException call. The cause t is
        // logged but not attached to the PGException.
        throw new PGException(CloudStreamsServiceFactory.class, key, msg);
    }
    /**
     * Parses the consumers element of the VSD
     *
     * @param consEl
     *            The consumers element
     */
    private void setupServiceConsumers(OMElement consEl)
    {
        RegisteredConsumersParser consumersParser = new RegisteredConsumersParser();

        consumersParser.parseXML(consEl);

        // the XML is parsed, there is no reason to keep it in the VSD
        if (consEl != null)
        {
            // Detached after parsing, so the consumers element no longer stays in the VSD tree
            // stored on the service.
            consEl.detach();
        }
    }

}
