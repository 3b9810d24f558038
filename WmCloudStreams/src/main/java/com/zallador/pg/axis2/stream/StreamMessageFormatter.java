/*
 * Serializes the outgoing message for the Axis2 transport by writing the body child named
 * ROOT_DATA_QNAME. writeTo handles that element only when it is an OMSourcedElementImpl: without a
 * data source it writes the in-memory tree through a StreamWriter, and otherwise the data source
 * writes straight to the stream. getBytes runs writeTo into an in-memory buffer. getContentType
 * falls back to a fixed vendor type and appends the charset, while target address and SOAP action
 * pass through unchanged.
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

/**
 * The class <code>StreamMessageFormatter</code> formats the outgoing message
 * during the @link(org.apache.axis2.transport.MessageFormatter) phase
 */
public class StreamMessageFormatter implements MessageFormatter, StreamConstants
{

    /**
     * default constructor
     *
     */
    public StreamMessageFormatter()
    {
    }


    /**
     * {@inheritDoc}
     */
    public byte[] getBytes(MessageContext messageContext, OMOutputFormat format)
            throws AxisFault
    {
        ByteArrayOutputStream baos = null;
        // With preserve set, the tree is serialized without being consumed, so the message can
        // still be written again after getBytes.
        boolean preserve = true;
        try
        {
            // 4096 is only an initial capacity; the buffer grows for larger messages.
            baos = new ByteArrayOutputStream(4096);
            writeTo(messageContext, format, baos, preserve);
            baos.flush();
            return baos.toByteArray();
        } catch (Exception e)
        {
            // Any failure during serialization reaches the caller as an AxisFault.
            throw AxisFault.makeFault(e);
        } finally
        {
            try
            {
                if (baos != null)
                {
                    baos.close();
                }
            } catch (IOException ioe)
            {
                ioe.printStackTrace();
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    public void writeTo(MessageContext messageContext, OMOutputFormat format,
                        OutputStream outputStream, boolean preserve)
            throws AxisFault
    {
        try
        {
            OMElement omRootElement = messageContext.getEnvelope().getBody()
                    .getFirstChildWithName(StreamConstants.ROOT_DATA_QNAME);

            // A missing or non-sourced root element writes nothing, but the stream is still
            // flushed and possibly closed below.
            if (omRootElement != null && omRootElement instanceof OMSourcedElementImpl)
            {
                OMSourcedElementImpl omSourceImpl = (OMSourcedElementImpl) omRootElement;

                // Without a data source the element is serialized from its tree, wrapped in a
                // document start and end.
                if (omSourceImpl.getDataSource() == null)
                {
                    XMLStreamWriter streamWriter = getStreamWriter(outputStream, format);

                    streamWriter.writeStartDocument();
                    if (preserve)
                    {
                        omRootElement.serialize(streamWriter);
                    } else
                    {
                        // serializeAndConsume may stream the content without building the tree, so
                        // the element cannot be serialized again afterwards.
                        omRootElement.serializeAndConsume(streamWriter);
                    }

                    streamWriter.writeEndDocument();
                } else if (omSourceImpl.getDataSource() instanceof OMDataSource)
                {
                    OMDataSource omDS = omSourceImpl.getDataSource();
                    // The data source writes directly to the stream, with no document start or end
                    // added around it.
                    omDS.serialize(outputStream, format);
                }
            }
            try
            {
                if (outputStream != null)
                {
                    outputStream.flush();
                    // The stream is closed only when the output format asks for it; otherwise the
                    // caller keeps ownership.
                    if (format.isAutoCloseWriter())
                    {
                        outputStream.close();
                    }
                }
            } catch (IOException e)
            {
                throw AxisFault.makeFault(e);
            }
        } catch (AxisFault af)
        {
            // AxisFault is rethrown as is, so the general catch below does not wrap it a second
            // time.
            throw af;
        } catch (Exception e)
        {
            throw AxisFault.makeFault(e);
        }
    }

    /**
     * {@inheritDoc}
     */
    public String getContentType(MessageContext messageContext,
                                 OMOutputFormat format, String soapAction)
    {
        String contentType = format.getContentType();
        if (StringUtils.isEmpty(contentType))
        {
            contentType = "vnd.sag.cloudstreams";
        }

        String encoding = null;
        if (format != null)
        {
            encoding = format.getCharSetEncoding();
        }
        // Example: with an empty format content type and UTF-8 encoding, the result is
        // "vnd.sag.cloudstreams; charset=UTF-8".
        if (encoding != null)
        {
            contentType += "; charset="
                    + encoding;
        }
        return contentType;
    }

    /**
     * {@inheritDoc}
     */
    public URL getTargetAddress(MessageContext messageContext,
                                OMOutputFormat format, URL targetURL)
            throws AxisFault
    {
        return targetURL;
    }

    /**
     * {@inheritDoc}
     */
    public String formatSOAPAction(MessageContext messageContext,
                                   OMOutputFormat format, String soapAction)
    {
        return soapAction;
    }

    /**
     * returns a @link(com.zallador.pg.axis2.stream.StreamWriter) instance
     *
     * @param outStream
     * @param outputFormat
     * @return writer the @link(com.zallador.pg.axis2.stream.StreamWriter) instance created
     * @throws java.io.UnsupportedEncodingException
     */
    private StreamWriter getStreamWriter(OutputStream outStream, OMOutputFormat outputFormat) throws UnsupportedEncodingException
    {
        // The writer is built over the raw stream and the output format, and the declared
        // exception covers a charset that cannot be used.
        return new StreamWriter(outStream, outputFormat);
    }
}
