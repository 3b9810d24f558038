package com.zallador.cloudstreams.axis2.idata;

import com.zallador.cloudstreams.Constants;
import com.zallador.cloudstreams.logging.CloudStreamsLoggingResources;
import com.zallador.cloudstreams.vs.impl.MessageUtils;
import com.webmethods.sc.LocalizedMessage;
import com.wm.app.b2b.services.RecordToDocumentService;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.lang.ns.Namespace;
import com.wm.util.coder.IDataBinCoder;
import com.wm.util.coder.IDataXMLCoder;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;

import org.apache.axiom.om.OMDocument;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMNamespace;
import org.apache.axiom.om.OMNode;
import org.apache.axiom.soap.SOAP11Constants;
import org.apache.axiom.soap.SOAP12Constants;
import org.apache.axiom.soap.SOAPBody;
import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.axiom.soap.SOAPFactory;
import org.apache.axiom.soap.SOAPHeader;
import org.apache.axiom.soap.SOAPHeaderBlock;
import org.apache.axiom.soap.impl.llom.soap11.SOAP11Factory;
import org.apache.axiom.soap.impl.llom.soap12.SOAP12Factory;
import org.apache.axis2.AxisFault;
import org.apache.axis2.builder.Builder;
import org.apache.axis2.context.MessageContext;

/**
 * Builder for Service "Canonical" Records represented as IData
 */
@SuppressWarnings( { "unchecked" })
public class IDataBuilder implements Builder, IDataConstants {

    /** The logger object */
    private static CloudStreamsLoggingResources logRes = new CloudStreamsLoggingResources(
            IDataBuilder.class, Constants.CLS_LOGGING_IDATA_TRANSLATION);

    public IDataBuilder() {
    }

    public OMElement processDocument(InputStream inputStream,
            String contentTypeHeader, MessageContext messageContext)
            throws AxisFault {

        SOAPEnvelope envelope = null;
        final String soapVersion = ((messageContext.isDoingREST()) || messageContext
                .isSOAP11()) ? "SOAP 1.1 Protocol" : "SOAP 1.2 Protocol";

        try {
            // NB: An empty IData object is legal
            IData idata = null;
            IData metadata = (IData) messageContext
                    .getProperty(IDATA_METADATA);
            if (metadata == null) {
                // If both are null, then we have a problem
                if (inputStream == null) {
                    logRes.logger().debug("0301.0001", new Object[0]);
                    LocalizedMessage lm = logRes.newMessage("0301.0001", new Object[0]);
                    throw new AxisFault(lm.getMessage());
                }
                metadata = IDataFactory.create();
                messageContext.setProperty(IDATA_METADATA, metadata);
            } else {
                // XML or Bin Stream can be ignored as we have IData obj in
                // metadata
                idata = MessageUtils
                        .getPayloadFromBuilderMetadata(metadata);
            }

            if ((idata == null) && (inputStream != null)) {
                // If contentTypeHeader not as expected, exception from
                // IDataxmlCoder is reasonable

                String encoding = getEncoding(contentTypeHeader);

                if (IDATA_BINARY_CONTENT_TYPE.equals(getContentType(contentTypeHeader))) {
                    IDataBinCoder binCoder = new IDataBinCoder(Thread
                            .currentThread().getContextClassLoader());
                    idata = binCoder.decode(inputStream);
                } else {
                    IDataXMLCoder xmlCoder = new IDataXMLCoder(encoding);
                    idata = xmlCoder.decode(inputStream);
                }

                // Save the decoded IData in the metadata IData so we have it
                MessageUtils
                        .addPayloadToBuilderMetadata(metadata, idata);
            }

            if (idata == null) {
                logRes.logger().debug("0301.0003", new Object[0]);
                LocalizedMessage lm = logRes.newMessage("0301.0003", new Object[0]);
                throw new AxisFault(lm.getMessage());
            }

            if (logRes.logger().isTraceEnabled()) {
                logRes.logger().trace(
                        "0301.0004",
                        new Object[] { idata == null ? "" : idata.toString() });
            }

            OMElement omElement = null;

            /*
             * Service metadata flags.
             */
            boolean isDeprecated = false;
            boolean isInvokedFromWSCoder = false;
            boolean isInvokedFromProviderSideWSCoder = false;
            boolean isInvokedForWSDLFirstProvider = false;
            Namespace altNs = null;
            OMDocument omDoc = null;

            omDoc = RecordToDocumentService.getAxiomDocument(metadata,
                    isDeprecated, isInvokedFromWSCoder,
                    isInvokedFromProviderSideWSCoder,
                    isInvokedForWSDLFirstProvider, soapVersion, altNs);
            omElement = omDoc.getOMDocumentElement();

            envelope = addToEnvelope(omElement, messageContext);

            messageContext.setEnvelope(envelope);

        } catch (Exception e) {
            logRes.logger().debug("0301.0002", new Object[] { e.getMessage() }, e);
            throw AxisFault.makeFault(e);
        }
        return envelope;
    }

    /**
     * Based on the value of the {@code request}, this method will install it in
     * a new envelope: if the {@code request} represents an
     * envelope, it will be used as is; if it represents a Header, it will be
     * installed in the envelope's Header container; otherwise, it will be
     * installed in the envelope's Body container.
     * 
     * @param request
     * @param messageContext
     */
    private SOAPEnvelope addToEnvelope(OMElement request,
            MessageContext messageContext) {
        SOAPEnvelope envelope = null;
        SOAPFactory factory = getSoapFactory(messageContext);
        if (request instanceof SOAPEnvelope) {
            envelope = (SOAPEnvelope) request;
        } else if (isSoapEnvelope(request)) {
            envelope = convertEnvelope(factory, request);
        } else {
            envelope = factory.getDefaultEnvelope();
            if (isSoapHeader(request)) {
                SOAPHeader soapHeader = null;
                if (request instanceof SOAPHeader) {
                    soapHeader = (SOAPHeader) request;
                } else {
                    soapHeader = convertHeader(factory, envelope, request);
                }
                envelope.addChild(soapHeader);
            } else {
                envelope.getBody().addChild(request);
            }
        }
        OMDocument doc = factory.createOMDocument();
        doc.addChild(envelope);
        return envelope;
    }

    /**
     * Return {@code true} if {@code omE} represents a SOAP Envelope element
     * 
     * @param omE -
     *            The element to be checked
     * @return {@code true} if {@code omE} represents a SOAP Envelope element.
     * 
     * @see javax.xml.soap.SOAPEnvelope
     */
    private static boolean isSoapEnvelope(OMElement omE) {
        boolean isEnv = false;
        if ("Envelope".equals(omE.getLocalName())) {
            OMNamespace omNS = omE.getNamespace();
            String uri = omNS.getNamespaceURI();
            isEnv = (SOAP11Constants.SOAP_ENVELOPE_NAMESPACE_URI.equals(uri)
                    || (SOAP12Constants.SOAP_ENVELOPE_NAMESPACE_URI.equals(uri)));
        }
        return isEnv;
    }

    /**
     * Return {@code true} if {@code omE} represents a SOAP Header element
     * 
     * @param omE -
     *            The element to be checked
     * @return {@code true} if {@code omE} represents a SOAP Header element.
     * 
     * @see javax.xml.soap.SOAPHeader
     */
    private static boolean isSoapHeader(OMElement omE) {
        boolean isHeader = false;
        if ("Header".equals(omE.getLocalName())) {
            OMNamespace omNS = omE.getNamespace();
            String uri = omNS.getNamespaceURI();
            isHeader = (SOAP11Constants.SOAP_ENVELOPE_NAMESPACE_URI.equals(uri)
                    || (SOAP12Constants.SOAP_ENVELOPE_NAMESPACE_URI.equals(uri)));
        }
        return isHeader;
    }

    /**
     * Return {@code true} if {@code omE} represents a SOAP Body element
     * 
     * @param omE -
     *            The element to be checked
     * @return {@code true} if {@code omE} represents a SOAP Body element.
     * 
     * @see javax.xml.soap.SOAPBody
     */
    private static boolean isSoapBody(OMElement omE) {
        boolean isBody = false;
        if ("Body".equals(omE.getLocalName())) {
            OMNamespace omNS = omE.getNamespace();
            String uri = omNS.getNamespaceURI();
            isBody = (SOAP11Constants.SOAP_ENVELOPE_NAMESPACE_URI.equals(uri)
                    || (SOAP12Constants.SOAP_ENVELOPE_NAMESPACE_URI.equals(uri)));
        }
        return isBody;
    }

    /**
     * Return {@code true} if {@code omE} represents a SOAP Fault element
     * 
     * @param omE -
     *            The element to be checked
     * @return {@code true} if {@code omE} represents a SOAP Fault element.
     * 
     * @see javax.xml.soap.SOAPFault
     */
    private static boolean isSoapFault(OMElement omE) {
        boolean isFault = false;
        if ("Fault".equals(omE.getLocalName())) {
            OMNamespace omNS = omE.getNamespace();
            String uri = omNS.getNamespaceURI();
            isFault = (SOAP11Constants.SOAP_ENVELOPE_NAMESPACE_URI.equals(uri)
                    || (SOAP12Constants.SOAP_ENVELOPE_NAMESPACE_URI.equals(uri)));
        }
        return isFault;
    }

    private static String getContentType(String contentTypeHeader) {
        String contentType = null;
        if (contentTypeHeader != null) {
            int index = contentTypeHeader.indexOf(';');
            if (index > 0) {
                contentType = contentTypeHeader.substring(0, index);
            } else {
                contentType = contentTypeHeader;
            }
        }

        return contentType;
    }

    private static String getEncoding(String contentTypeHeader) {
        String encoding = null;
        if (contentTypeHeader != null) {
            int idx = contentTypeHeader.indexOf("charset=");
            if (idx > 0) {
                encoding = contentTypeHeader
                        .substring(idx + 8);
                int end = encoding.indexOf(';');
                if (end >= 0) {
                    encoding = encoding.substring(0, end).trim();
                }
            }
        }
        if (encoding == null) {
            encoding = "UTF-8";
        }
        return encoding;
    }

    private static SOAPEnvelope convertEnvelope(SOAPFactory factory,
            OMElement omEnvelope) {
        SOAPEnvelope soapEnvelope = factory.createSOAPEnvelope();
        OMElement omKid = null;
        Iterator<OMElement> omKids = omEnvelope.getChildElements();
        while (omKids.hasNext()) {
            omKid = omKids.next();
            if (isSoapHeader(omKid)) {
                convertHeader(factory, soapEnvelope, omKid);
            } else if (isSoapBody(omKid)) {
                convertBody(factory, soapEnvelope, omKid);
            }
        }
        return soapEnvelope;
    }

    private static SOAPHeader convertHeader(SOAPFactory factory,
            SOAPEnvelope envelope, OMElement omHeader) {
        SOAPHeader soapHeader = null;
        if (omHeader instanceof SOAPHeader) {
            soapHeader = (SOAPHeader) omHeader;
        } else {
            soapHeader = factory.createSOAPHeader(envelope);
            Iterator<OMElement> omKids = omHeader.getChildElements();
            OMElement omKid = null;
            while (omKids.hasNext()) {
                omKid = omKids.next();
                SOAPHeaderBlock headerBlock = soapHeader.addHeaderBlock(omKid
                        .getLocalName(), omKid.getNamespace());
                Iterator<OMNode> omGrandKids = omKid.getChildren();

                /*
                 * Moving an OMNode to a new parent while iterating over its
                 * siblings disturbs the iterator, so the nodes are collected
                 * in a list first and added after iteration.
                 */
                ArrayList<OMNode> nodes = new ArrayList<OMNode>();
                OMNode omGrandChild = null;
                while (omGrandKids.hasNext()) {
                    omGrandChild = omGrandKids.next();
                    nodes.add(omGrandChild);
                }

                for (OMNode node : nodes) {
                    headerBlock.addChild(node);
                }
            }
        }
        return soapHeader;
    }

    private static SOAPBody convertBody(SOAPFactory factory,
            SOAPEnvelope envelope, OMElement omBody) {
        SOAPBody soapBody = null;
        if (omBody instanceof SOAPBody) {
            soapBody = (SOAPBody) omBody;
        } else {
            soapBody = factory.createSOAPBody(envelope);
            Iterator<OMElement> omKids = omBody.getChildElements();
            OMElement omKid = null;
            while (omKids.hasNext()) {
                omKid = omKids.next();
                soapBody.addChild(omKid.cloneOMElement());
            }
        }
        return soapBody;
    }

    static SOAPFactory getSoapFactory(MessageContext messageContext) {
        SOAPFactory factory = null;
        factory = (messageContext.isSOAP11()) ? new SOAP11Factory()
                : new SOAP12Factory();
        return factory;
    }
}
