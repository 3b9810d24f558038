/*
 * Moves message bodies between raw streams and Axis2 messages for resources that use stream
 * content. onRequest parses the request input stream from idataDetails into an OM element, using
 * the builder picked by the context's builder-type variable, and wraps that element in a SOAP
 * envelope. onResponse serializes the response context with its message formatter and hands the
 * bytes to ResponseHandler as an input stream. When large-stream support is on, both directions
 * work through data sources when the builder or formatter supports them, instead of buffering the
 * whole message.
 */
package com.zallador.cloudstreams.vs.impl;

import com.zallador.cloudstreams.vs.api.HttpMethods;
import com.zallador.cloudstreams.vs.api.IDataDetails;
import com.zallador.cloudstreams.vs.api.ResourceDetails;
import com.zallador.cloudstreams.vs.api.VirtualServiceRuntimeException;
import com.zallador.mediator.api.MediatorRuntimeFacade;
import com.zallador.pg.axis2.PGAxisOperationClient;
import com.zallador.pg.axis2.StreamDataSource;
import com.zallador.pg.ctxvar.MediatorContextVariableType;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMOutputFormat;
import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.axis2.AxisFault;
import org.apache.axis2.builder.Builder;
import org.apache.axis2.builder.BuilderUtil;
import org.apache.axis2.context.MessageContext;
import org.apache.axis2.format.BinaryBuilder;
import org.apache.axis2.format.MessageFormatterEx;
import org.apache.axis2.transport.MessageFormatter;
import org.apache.axis2.transport.TransportUtils;

class StreamMessageDataHandler extends MessageTypeDataHandler {

	StreamMessageDataHandler(ResourceDetails resourceDetails, IDataDetails idataDetails) {
		super(resourceDetails, idataDetails);
	}

	@Override
	protected SOAPEnvelope onRequest(RequestHandler requestHandler, MessageContext msgCtx) throws AxisFault {
        // A null request stream yields a null element, and that null is passed on to
        // createSOAPEnvelope.
        OMElement omElement = createMessageFromInputStream(this.idataDetails.getRequestInputStream(), msgCtx);
        SOAPEnvelope envelope = TransportUtils.createSOAPEnvelope(omElement);
        return envelope;
	}

	/**
	 * Returns null for a null stream. If no builder matches the context's builder type, it logs
	 * and throws an AxisFault wrapping a VirtualServiceRuntimeException. Any parsing exception is
	 * rethrown wrapped as an AxisFault.
	 */
	private OMElement createMessageFromInputStream(InputStream inputStream, MessageContext msgCtx) throws AxisFault {
        OMElement omElement  = null;
        if (inputStream != null) {
            String builderType = (String)MediatorRuntimeFacade.getContextVariableValue(MediatorContextVariableType.BUILDER_TYPE.toQName(), msgCtx);
            Builder builder = BuilderUtil.getBuilderFromSelector (builderType, msgCtx);
            if (builder == null) {
                msgTransLogger.error("0301.0037",
                        new Object[]{builderType});
                VirtualServiceRuntimeException vsre = new VirtualServiceRuntimeException("0301.0037",
                        new Object[]{builderType},
                        msgTransLogger.getBundleName(),
                        msgTransLogger.getResourceClassLoader());
                throw AxisFault.makeFault(vsre);
            }
            omElement = null;
            try {
                if (inputStream != null) {
               	 // A binary builder with large-stream support gets a StreamDataSource limited by
               	 // the configured threshold, so the body does not have to be read fully into
               	 // memory.
               	 if (PGAxisOperationClient.isLargeStreamEnabled() && builder instanceof BinaryBuilder)
               	 {
               		 StreamDataSource ds = new StreamDataSource (inputStream,resourceDetails.getRequestBuilderType(),PGAxisOperationClient.getThreholdValue());
               		 omElement = ((BinaryBuilder) builder).processDocument(ds, resourceDetails.getRequestBuilderType(),msgCtx);
               	 }
               	 else
	                    omElement = builder.processDocument(inputStream, resourceDetails.getRequestBuilderType(), msgCtx);
                }
            } catch (Exception e) {
                throw AxisFault.makeFault(e);
            }
        }
        
        return omElement;
    }
    
   
	@Override
	protected void onResponse(ResponseHandler responseHandler, MessageContext msgCtx, OMOutputFormat format) throws AxisFault {
        // Fails on an unknown HTTP method name
        HttpMethods.valueOf(this.resourceDetails.getMethod().getName());
        InputStream responseStream = null;
        MessageFormatter formatter = TransportUtils.getMessageFormatter(msgCtx);
        try {
       	 // With large-stream support and an extended formatter, the response is read from the
       	 // formatter's data source rather than being written out first.
       	 if (PGAxisOperationClient.isLargeStreamEnabled() && formatter instanceof MessageFormatterEx)
       	 {
       		 
       		 responseStream = ((MessageFormatterEx)formatter).getDataSource(msgCtx,format,msgCtx.getSoapAction()).getInputStream();
       	 }
       	 else
       	 {
            // Otherwise the whole serialized message is buffered in memory and exposed as a
            // byte-array stream. preserve is false, so the formatter may consume the message while
            // writing.
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            boolean preserve = false;
            formatter.writeTo(msgCtx, format, baos, preserve);
            responseStream = new ByteArrayInputStream (baos.toByteArray());
       	 }
               
                // Callers read this through getResponseStream, which throws instead if the handler
                // has recorded a failure.
                responseHandler.setResponseStream(responseStream);
        } catch (IOException ioe) {
            throw AxisFault.makeFault(ioe);
        }
	}
    
}
