/*
 * Writes an outgoing Axis2 message as IData, either in the binary IData encoding or as IData XML.
 * writeTo first binds the context's SOAP envelope back to an IData, using IData metadata that must
 * already be in the context under the metadata key. It records the result under the
 * object-reference key and then picks the coder from the content type. getContentType builds the
 * matching header value from the output format, falling back to the context's ContentType and
 * charset properties.
 */
package com.zallador.cloudstreams.axis2.idata;

import com.zallador.cloudstreams.Constants;
import com.zallador.cloudstreams.logging.CloudStreamsLoggingResources;
import com.webmethods.sc.LocalizedMessage;
import com.wm.app.b2b.services.DocumentToRecordService;
import com.wm.data.IData;
import com.wm.util.coder.IDataBinCoder;
import com.wm.util.coder.IDataXMLCoder;

import java.io.OutputStream;
import java.net.URL;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMOutputFormat;
import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.axiom.soap.SOAPFactory;
import org.apache.axiom.soap.SOAPFault;
import org.apache.axiom.soap.SOAPFaultDetail;
import org.apache.axiom.soap.impl.llom.soap11.SOAP11Factory;
import org.apache.axiom.soap.impl.llom.soap12.SOAP12Factory;
import org.apache.axis2.AxisFault;
import org.apache.axis2.addressing.EndpointReference;
import org.apache.axis2.context.MessageContext;
import org.apache.axis2.description.AxisOperation;
import org.apache.axis2.description.AxisService;
import org.apache.axis2.transport.MessageFormatter;

/**
 * Implementation of Axis2 MessageFormatter that writes the message as IData.
 */
@SuppressWarnings( { "unchecked" })
public class IDataMessageFormatter implements MessageFormatter, IDataConstants {

    // Shared by all formatter instances; supplies both debug/trace logging and the localized fault
    // messages.
    private static CloudStreamsLoggingResources logRes = new CloudStreamsLoggingResources(
            IDataMessageFormatter.class, Constants.CLS_LOGGING_IDATA_TRANSLATION);

    public IDataMessageFormatter() {
    }

    public String formatSOAPAction(MessageContext messageContext,
            OMOutputFormat outputFormat, String soapAction) {
        return soapAction;
    }

    // Always throws an AxisFault wrapping UnsupportedOperationException; output is produced only
    // by writeTo.
    public byte[] getBytes(MessageContext messageContext,
            OMOutputFormat outputFormat) throws AxisFault {
        throw AxisFault.makeFault(new UnsupportedOperationException(
                "IDataMessageFormatter#getBytes()"));
    }

    // outputFormat is dereferenced without a null check here, unlike in writeTo, so it must be
    // non-null.
    public String getContentType(MessageContext messageContext,
            OMOutputFormat outputFormat, String soapAction) {

        String contentType = outputFormat.getContentType();

        // Falls back to the context's ContentType property with its parameters removed, e.g.
        // "application/x-wmidatabin; charset=UTF-8" becomes "application/x-wmidatabin".
        if (contentType == null) {
            String contentTypeHeader = (String) messageContext
                    .getProperty("ContentType");
            contentType = getContentType(contentTypeHeader);
        }

        // Just in case the above is not right, set to IDataBin
        if (contentType == null) {
            contentType = IDataConstants.IDATA_BINARY_CONTENT_TYPE;
        }

        // Encoding (much simpler at this point)
        String encoding = outputFormat.getCharSetEncoding();
        // The charset comes from the output format, else from the context's CHARACTER_SET_ENCODING
        // property; if both are null, no charset parameter is appended and the result is the bare
        // type.
        if (encoding == null) {
            encoding = (String) messageContext
                    .getProperty(MessageContext.CHARACTER_SET_ENCODING);
        }

        if (encoding != null) {
            contentType += ("; charset=" + encoding);
        }

        return contentType;
    }

    // Ignores targetUrl and derives the URL from the context's To endpoint. With no To endpoint it
    // returns null, and an address that is null or not a valid URL raises an AxisFault after a
    // debug log.
    public URL getTargetAddress(MessageContext messageContext,
            OMOutputFormat outputFormat, URL targetUrl) throws AxisFault {
        URL eprUrl = null;
        EndpointReference epr = null;
        String address = null;
        try {
            epr = messageContext.getTo();
            if (epr != null) {
                address = epr.getAddress();
                eprUrl = new URL(address);
            }
        } catch (Exception e) {
            logRes.logger().debug("0301.0008", new Object[] { address }, e);
            throw AxisFault.makeFault(e);
        }
        return eprUrl;
    }

    // The IData is extracted before the stream is checked, so the object-reference property is set
    // and extraction failures surface even when outputStream is null and nothing is written.
    public void writeTo(MessageContext messageContext,
            OMOutputFormat outputFormat, OutputStream outputStream,
            boolean preserve) throws AxisFault {
        String encoding = null;
        String contentType = null;

        IData idata = null;
        try {
            idata = extractMessageToIData(messageContext);

            if (outputStream != null) {
                if (outputFormat != null) {
                    // Unlike in getContentType, outputFormat may be null here; both values then
                    // come from the context.
                    contentType = outputFormat.getContentType();
                    encoding = outputFormat.getCharSetEncoding();
                }

                if (contentType == null) {
                    String contentTypeHeader = (String) messageContext
                            .getProperty("ContentType");
                    // If the header is also absent, contentType stays null and the XML coder is
                    // used below.
                    contentType = getContentType(contentTypeHeader);
                }

                if (encoding == null) {
                    encoding = (String) messageContext
                            .getProperty(MessageContext.CHARACTER_SET_ENCODING);
                    if (encoding == null) {
                        // Only the XML coder takes this encoding, which defaults to UTF-8; the
                        // binary coder is not given one.
                        encoding = "UTF-8";
                    }
                }

                // Exact equality: a content type from the output format that still carries
                // parameters does not match and selects the XML coder.
                if (IDataConstants.IDATA_BINARY_CONTENT_TYPE.equals(contentType)) {
                    IDataBinCoder coder = new IDataBinCoder(Thread
                            .currentThread().getContextClassLoader());
                    coder.encode(outputStream, idata);
                } else {
                    IDataXMLCoder xmlCoder = new IDataXMLCoder(encoding);
                    xmlCoder.encode(outputStream, idata);
                }
            }
        } catch (Exception e) {
            // Faults already raised, such as those from extraction, are rethrown as is; other
            // exceptions are logged with the service and operation names (blank when absent) and
            // wrapped.
            if (e instanceof AxisFault) {
                throw (AxisFault) e;
            }
            AxisService as = messageContext.getAxisService();
            AxisOperation ao = messageContext.getAxisOperation();
            logRes.logger().debug("0301.0006", new Object[] { as == null ? "" : as.getName(),
                    ao == null ? "" : ao.getName(),
                    e.getMessage() }, e);
            throw AxisFault.makeFault(e);
        }
    }

    /*
     * Extracts an IData message, ala IDataBuilder
     */
    private IData extractMessageToIData(MessageContext messageContext)
            throws AxisFault {
        IData idata = null;
        boolean isDeprecated = false;
        boolean isInvokedFromWSCoder = false;
        boolean isInvokedForWSDLFirstProvider = false;
        
        IData metadata = null;

        // Trace the fault detail when writing on the outgoing fault flow
        if (logRes.logger().isTraceEnabled()
                && (messageContext.getFLOW() == MessageContext.OUT_FAULT_FLOW)) {
            // Runs only with trace enabled on the outgoing fault flow and assumes the envelope
            // body holds a Fault; a fault without detail logs an empty string.
            SOAPFault fault = messageContext.getEnvelope().getBody().getFault();
            SOAPFaultDetail soapFaultDetail = fault.getDetail();
            OMElement omElement = soapFaultDetail == null ? null : soapFaultDetail.getFirstElement();
            AxisService as = messageContext.getAxisService();
            AxisOperation ao = messageContext.getAxisOperation();
            logRes.logger().trace("0301.0007", new Object[] { as == null ? "" : as.getName(),
                    ao == null ? "" : ao.getName(),
                    omElement == null ? "" : omElement.toString() });
        }

        try {
            metadata = (IData) messageContext.getProperty(IDATA_METADATA);
            
            // Without the metadata the envelope cannot be bound, so this is a hard failure;
            // IDataBuilder stores this property when it processes a message.
            if (metadata == null) {
                // The metadata is needed to bind the envelope
                logRes.logger().debug("0301.0001", new Object[] { (idata == null ? "" : idata.toString()) });
                LocalizedMessage lm = logRes.newMessage("0301.0001",
                        new Object[] { (idata == null ? "" : idata.toString()) });
                throw new AxisFault(lm.getMessage());
            }

            DocumentToRecordService dtrs =
                new DocumentToRecordService(metadata, isDeprecated,
                        isInvokedFromWSCoder, isInvokedFromWSCoder,
                        isInvokedForWSDLFirstProvider);
            dtrs.setIsXTD(true);
            SOAPEnvelope env = messageContext.getEnvelope();
            // With no envelope, idata stays null, and null is stored and later passed to the
            // coder.
            if (env != null) {
                idata = (IData) dtrs.bind(env);
            }
            // Stored under the object-reference key even when null, replacing any earlier value.
            messageContext.setProperty(IDataConstants.IDATA_OREF, idata);
        } catch (Exception e) {
            AxisService as = messageContext.getAxisService();
            AxisOperation ao = messageContext.getAxisOperation();
            logRes.logger().debug("0301.0005",
                    new Object[] { as == null ? "" : as.getName(),
                    ao == null ? "" : ao.getName(),
                    e.getMessage() }, e);
            // Any failure, including the missing-metadata AxisFault, is logged with the service
            // and operation names and passed to makeFault.
            throw AxisFault.makeFault(e);
        }

        return idata;
    }

    // Returns a new SOAP 1.1 factory when the context is SOAP 1.1, otherwise a SOAP 1.2 factory.
    static SOAPFactory getSoapFactory(MessageContext messageContext) {
        return (messageContext.isSOAP11()) ? new SOAP11Factory()
                : new SOAP12Factory();
    }

    // Strips parameters after the first ';'. A ';' at index 0 is not treated as a separator, so
    // the whole header is returned, and null gives null.
    private static String getContentType(String contentTypeHeader) {
        String contentType = null;
        if (contentTypeHeader != null) {
            int index = contentTypeHeader
                    .indexOf(';');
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
            }
        }
        if (encoding == null) {
            encoding = "UTF-8";
        }
        return encoding;
    }

}
