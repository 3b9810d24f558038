package com.zallador.cloudstreams.vs.impl;

import com.zallador.cloudstreams.logging.ICloudStreamsLogger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Iterator;

import javax.activation.DataHandler;

import org.apache.axiom.mime.Header;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMNode;
import org.apache.axiom.om.OMOutputFormat;
import org.apache.axiom.om.OMText;
import org.apache.axiom.om.impl.OMMultipartWriter;
import org.apache.axiom.soap.SOAPBody;
import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.axis2.AxisFault;
import org.apache.axis2.context.MessageContext;
import org.apache.axis2.transport.http.MultipartFormDataFormatter;

/**
 * Extends the MuliptartFormDataFormatter
 * 
 * It supports the transportation of multipart/form-data payload via CloudStreams  
 *
 */
public class CloudStreamsMultipartFormatter extends MultipartFormDataFormatter implements ICloudStreamsLogger{

	/**
	 * Read the message context and write out to the returned byte array.
	 * 
	 * @param messageContext
	 *            the message context that contains the message ready for
	 *            serialization.
	 * @param format
	 *            the format to use for serializing.
	 * @return the serialized message as a byte [].
	 * @throws AxisFault
	 */
	public byte[] getBytes(MessageContext messageContext,
			OMOutputFormat format) throws AxisFault {
		
		SOAPEnvelope envelope = messageContext.getEnvelope();
		msgTransLogger.trace("0301.0072","CloudStreamsMultipartFormatter getBytes is called with envelope " + envelope);
		
		// A null body is rejected before its first element is read.
		SOAPBody body = messageContext.getEnvelope().getBody();
        if (body == null) {
        	String error = "Soap body of a mulitpart can not be null";
        	msgTransLogger.error("0301.0072", error);
            throw new AxisFault(error);
        }        
        
        // Only the first child element of the body is serialized, and each of its child elements
        // becomes one part.
        OMElement omElement = messageContext.getEnvelope().getBody().getFirstElement();
        if (omElement == null) {
        	
        	String error = "Soap body of a mulitpart does not contain any child OMElement to serialize";
        	msgTransLogger.error("0301.0072", error);
        	throw new AxisFault(error);
        }
        // The whole multipart payload is built in memory and returned as a single array.
        ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
        
        try {
        	createMultipartFormDataRequest(omElement, bytesOut, format, messageContext);
        	return bytesOut.toByteArray();
        } catch (IOException e) {
            // Any IOException, including an unsupported document content type, is rethrown as an
            // AxisFault that carries only its message.
            throw new AxisFault(e.getMessage());
        }	
		
	}

	
	/**
	 * Serialize the out going message in multipart form data format. 
	 * 
	 * @param dataOut
	 *            the actual content of the message as an <code>OMElement</code>
	 * @param bytesOut
	 *            the <code>OutputStream</code> in which this will be sent out
	 * @param format
	 *            format of the message
	 * @param msgCtx
	 *            The message context that can be used to get details about the
	 *            message
	 * @throws IOException
	 */
	private void createMultipartFormDataRequest(final OMElement dataOut,
			ByteArrayOutputStream bytesOut, final OMOutputFormat format,
			final MessageContext msgCtx) throws IOException {

		Iterator partIterator = dataOut.getChildElements();
		// All parts are written through this one writer, which owns the boundary for the whole
		// message.
		OMMultipartWriter writer = new OMMultipartWriter(bytesOut, format);
		
		while(partIterator.hasNext()) {
			OMElement partOMElement = (OMElement)partIterator.next();
			Iterator partChildIterator = partOMElement.getChildElements();
			OMNode firstChildOfPart = partOMElement.getFirstOMChild();
			
			// A part with child elements including one named "type" is a document part. Any other
			// part whose first node is an element is treated as a stream, file or text part, and
			// any other part is skipped.
			if (partChildIterator.hasNext() && partOMElement.getChildrenWithLocalName("type").hasNext()) {
				// These defaults stand when the matching child is missing. The default content
				// type matches neither branch below, so a missing contentType ends in an
				// IOException.
				String contentType = "default_ContentType";
				String name = "default_name";
				String content = "";

				// for each child of document part OMElement
				while(partChildIterator.hasNext()) {
					Object eachChild = partChildIterator.next();
					
					if (eachChild instanceof OMElement) {

						OMElement childEl = (OMElement) eachChild;
						
						// add the "Content-Type" header to the actual 
						// part of the mime message using the "contentType" 
	                    // provided by the user, and set the value of the 
						// document part to the mime payload in the 
						// message
						switch (childEl.getLocalName()) {
							case "contentType":
								contentType = childEl.getText();
								break;
							case "name":
								name = childEl.getText();
								break;
							case "value":
								// Only the first element under "value" is kept, as its XML string,
								// so an empty value gives an empty part body.
								content = (childEl.getFirstElement() == null) ? "" : childEl.getFirstElement().toString();
								break;
							default:
								break;
						}
					}
				}

				// Only exact, case-sensitive matches are accepted, so "application/json;
				// charset=UTF-8" is rejected. JSON content comes from the message context, not
				// from the "value" child.
				if ("application/json".equals(contentType)) {
					writeJSONPart(msgCtx, writer, name); 
				} else if ("application/xml".equals(contentType)) {
					writeXMLPart(content, writer, name); 
				} else {
					// Ends the whole message, and no further parts are written.
					throw new IOException("Content type " + contentType + " not supported in Document part ");
				}
			} else if (firstChildOfPart instanceof OMElement) {
				// for Stream / File parts
				OMElement partOM = (OMElement) firstChildOfPart;

				// The form field name is the local name of the part's first child element.
				OMNode partChild = partOM.getFirstOMChild();
				
				// if stream or file part exists
				if ((partChild != null) && (partChild instanceof OMText)
						&& ((OMText) partChild).isBinary()) {
					// binary stream or file part: write the data handler with its file name
					OMText omText = (OMText) partChild;
					DataHandler dh = (DataHandler) omText
							.getDataHandler();
					// A binary node without a data handler writes no part at all.
					if (dh != null) {
						// Example: element "upload" whose handler is named "a.txt" gives
						// form-data; name="upload"; filename="a.txt". With no handler name, the
						// filename attribute is left out.
						Header header = new Header(
								"Content-Disposition",
								"form-data; name=\""
										+ partOM.getLocalName()
										+ "\""
										+ ((dh.getName() != null) ? ("; filename=\""
												+ dh.getName() + "\"")
												: ""));
						
						writer.writePart(dh, null,
								Collections.singletonList(header));
					}

				} else { // otherwise treated as a plain text part
					// Any non-binary content is sent as UTF-8 plain text holding the element's
					// text.
					OutputStream partOutputStream = writer.writePart(
							"text/plain; charset=UTF-8", null,
							Collections.singletonList(new Header(
									"Content-Disposition", "form-data; name=\""
											+ partOM.getLocalName() + "\"")));
					partOutputStream.write(partOM.getText().getBytes(StandardCharsets.UTF_8));
					// Each part stream is closed before the next part is started.
					partOutputStream.close();
				} 				
			}
		}

		// Writes the closing boundary, so it must come after the last part.
		writer.complete();
	}
    


	/**
	 * Write out the JSON document part, taken as a JSON string from the
	 * message context, or an empty JSON object if none is set.
	 * 
	 * @param msgCtx
	 * @param writer
	 * @param partName
	 * @throws IOException
	 */
	private void writeJSONPart(MessageContext msgCtx, OMMultipartWriter writer, String partName) throws IOException {
		
		Object jsonObj = msgCtx.getProperty("jsonString");
		// A missing property gives an empty JSON object, and a non-String value fails the cast.
		String content = (jsonObj != null)? (String) jsonObj : "{}";
		
		msgTransLogger.trace("0301.0072", "Document part content type is: application/json, and it is serialized as: " + content);	
    	OutputStream partOutputStream = writer.writePart("application/json",
    			null, Collections.singletonList(new Header(
				"Content-Disposition","form-data; name=\""+partName+"\"")));
    	partOutputStream.write(content.getBytes(StandardCharsets.UTF_8));
		partOutputStream.close(); 	
	}	
	
	/**
	 * Write out the XML document part
	 *  
	 * @param content
	 * @param writer
	 * @param partName
	 * @throws IOException
	 */
	private void writeXMLPart(String content, OMMultipartWriter writer, String partName) throws IOException {
		
		msgTransLogger.trace("0301.0072","Document part content type is: application/xml, and it is serialized as: " + content);	
    	OutputStream partOutputStream = writer.writePart("application/xml",
    			null, Collections.singletonList(new Header(
				"Content-Disposition","form-data; name=\""+partName+"\"")));
    	partOutputStream.write(content.getBytes(StandardCharsets.UTF_8));
		partOutputStream.close(); 
		
	}
}
