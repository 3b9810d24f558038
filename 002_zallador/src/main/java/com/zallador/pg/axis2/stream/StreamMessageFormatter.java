/*
 * Axis2 message formatter that writes the body child named ROOT_DATA_QNAME to the outgoing stream.
 * getBytes buffers writeTo's output in memory. writeTo picks one of two paths: an element with no
 * data source is serialized through a new StreamWriter between document start and end; an element
 * backed by an OMDataSource has that source write its own bytes. The content type comes from the
 * format, with a fixed fallback, and the target address and SOAP action pass through unchanged.
 */
package com.zallador.pg.axis2.stream;

import com.webmethods.sc.StringUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;

import javax.xml.stream.XMLStreamWriter;

import org.apache.axiom.om.OMDataSource;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMOutputFormat;
import org.apache.axiom.om.impl.llom.OMSourcedElementImpl;
import org.apache.axis2.AxisFault;
import org.apache.axis2.context.MessageContext;
import org.apache.axis2.transport.MessageFormatter;

public class StreamMessageFormatter implements MessageFormatter, StreamConstants{
    public StreamMessageFormatter() {
    }
    
    public byte[] getBytes(MessageContext messageContext, OMOutputFormat format) throws AxisFault {
      ByteArrayOutputStream baos = null;
        // Passing true makes writeTo use serialize rather than serializeAndConsume, so the element
        // tree is kept and can be written again after its bytes are taken.
        boolean preserve = true;
       try{
            // 4096 is only the starting capacity; the buffer grows for larger messages.
            baos = new ByteArrayOutputStream(4096);
            writeTo(messageContext, format, baos, preserve);
            baos.flush();
            return baos.toByteArray();
        }catch(Exception e){
            // Every failure, including an AxisFault from writeTo, is wrapped again through
            // AxisFault.makeFault.
            throw AxisFault.makeFault(e);
        }finally {
            try {
                if (baos != null) {
                    baos.close();
                }
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
    }
    
    public void writeTo(MessageContext messageContext, OMOutputFormat format, OutputStream outputStream, boolean preserve) throws AxisFault {
        try {
            // If the body has no such child, or it is not a sourced element, nothing is written,
            // but the stream is still flushed below.
            OMElement omRootElement = ((OMElement)messageContext.getEnvelope().getBody().getFirstChildWithName(ROOT_DATA_QNAME));
            
            if (omRootElement != null && omRootElement instanceof OMSourcedElementImpl) {
                OMSourcedElementImpl omSourceImpl = (OMSourcedElementImpl)omRootElement;
                
                // With no data source, the element's content is written as XML through the
                // StreamWriter.
                if (omSourceImpl.getDataSource() == null) {
                    XMLStreamWriter streamWriter = getStreamWriter(outputStream, format);
                    streamWriter.writeStartDocument();
                 
                    if (preserve) {
                        omRootElement.serialize(streamWriter);
                    } else {
                        omRootElement.serializeAndConsume(streamWriter);
                    }
                    
                    streamWriter.writeEndDocument();
                } else if (omSourceImpl.getDataSource() instanceof OMDataSource) {
                    OMDataSource omDS = (OMDataSource)omSourceImpl.getDataSource();
                    // The data source writes straight to the raw stream, without the start and end
                    // document calls of the other branch.
                    omDS.serialize(outputStream, format);
                }
            }
            
            //flush the stream
            try {
                if (outputStream != null) {
                    outputStream.flush();
                    // The stream is closed only when the format asks for it; otherwise the caller
                    // still owns it.
                    if (format.isAutoCloseWriter()) {
                        outputStream.close();
                    }
                }
            } catch (IOException e) {
                throw AxisFault.makeFault(e);
            }
        } catch (AxisFault af) {
            // AxisFault is rethrown as-is so the generic catch below does not wrap it a second
            // time.
            throw af;
        } catch (Exception e) {
            throw AxisFault.makeFault(e);
        }
    }
    
    /**
     * Example: with a format whose content type StringUtils.isEmpty treats as empty and whose
     * charset is UTF-8, the result is "vnd.sag.cloudstreams; charset=UTF-8"; with no charset, no
     * parameter is appended.
     */
    public String getContentType(MessageContext messageContext, OMOutputFormat format, String soapAction){
        String contentType = (format != null) ? format.getContentType() : null;
        
        if (StringUtils.isEmpty(contentType)) {
           contentType = "vnd.sag.cloudstreams";
        }
        
        String encoding = null;
        if (format != null) {
            encoding = format.getCharSetEncoding();
        }

        if (encoding != null) {
           contentType +=  "; charset=" + encoding;
     }

       return contentType;
    }

    /**
     * The target URL is returned unchanged.
     */
    public URL getTargetAddress(MessageContext messageContext, OMOutputFormat format, URL targetURL) throws AxisFault {
        return targetURL;
    }
    
    /**
     * The SOAP action is returned unchanged.
     */
    public String formatSOAPAction(MessageContext messageContext, OMOutputFormat format, String soapAction) {
        return soapAction;
    }

    /**
     * Each call builds a new StreamWriter over the given stream and format.
     */
    private StreamWriter getStreamWriter(OutputStream outStream, OMOutputFormat outputFormat)  throws UnsupportedEncodingException {
        return new StreamWriter(outStream, outputFormat);
    }
}
