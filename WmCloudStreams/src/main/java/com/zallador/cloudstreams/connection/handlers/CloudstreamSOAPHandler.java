package com.zallador.cloudstreams.connection.handlers;

import com.zallador.cloudstreams.conn.api.IClientConnection;
import com.zallador.cloudstreams.conn.api.IConnectionConfiguration;
import com.zallador.cloudstreams.conn.api.IConnectionManager;
import com.zallador.cloudstreams.conn.api.IRequest;
import com.zallador.cloudstreams.conn.api.IResponse;
import com.zallador.cloudstreams.exception.DetailedException;
import com.zallador.cloudstreams.exception.MappingException;
import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.zallador.cloudstreams.metadata.CloudStreamsConnectionMetadataService;
import com.zallador.cloudstreams.metadata.handler.CloudstreamModelAccessor;
import com.zallador.cloudstreams.metadata.handler.model.CloudStreamsConnectorType;
import com.zallador.cloudstreams.metadata.handler.model.InteractionType;
import com.zallador.cloudstreams.metadata.handler.model.MapType;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.app.b2b.server.soap.AbstractSOAPServices;
import com.wm.app.b2b.server.soap.handler.MessageContextType;
import com.wm.app.b2b.server.wss.WSStackUtils;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.flow.IDataWmPathProcessor;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSRecord;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;
import java.util.StringTokenizer;

import javax.xml.stream.XMLStreamReader;

import org.apache.axiom.om.impl.builder.StAXBuilder;
import org.apache.axiom.om.util.StAXUtils;
import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.axiom.soap.impl.builder.StAXSOAPModelBuilder;

/**
 * 
 * This class is the implementation of <code>ICloudstreamHandler </code> for
 * SOAP Connectors
 * 
 */

public class CloudstreamSOAPHandler extends CloudStreamsHandler {

	/**
	 * Set once in the constructor for the Axis2 message context. Every envelope built or parsed by
	 * this handler goes through it.
	 */
	AbstractSOAPServices soapServices = null;
	private static final String CONTEXT_IN = "IN";
	private static final String CONTEXT_OUT = "OUT";
	/**
	 * All body, header and fault blocks are written and read as document/literal, whatever the
	 * interaction metadata declares.
	 */
	private static final String STYLE="document";
	private static final String USE="literal";
	/**
	 * Keys of the interaction signature map. constructMessageStructure treats any key other than
	 * these two as a fault block.
	 */
	private static final String HEADERS="headers";
	private static final String BODY="body";

	/**
	 * Package scope, so only ICloudstreamHandlerFactory in this package creates instances.
	 */
	CloudstreamSOAPHandler() {
		// package scope, instances are created by the handler factory
		// obtain the SOAP services for the Axis2 message context
		soapServices = (AbstractSOAPServices) AbstractSOAPServices
				.getSOAPServices(MessageContextType.AXIS2_MESSAGE_CONTEXT);

	}

	/**
	 * This method creates a new SOAP request document structure from the
	 * interaction metadata.
	 * 
	 * @param providerInstance
	 *            the connector of interest
	 * @param operation
	 *            the interaction, named <servicename>:<operationName>
	 * @return a <code>CloudstreamSOAPMessage</code> encapsulating the request
	 *         structure
	 * @throws DetailedException
	 */

	public CloudStreamsMessage createRequest(CloudStreamsConnectorType providerInstance, InteractionType operation) throws DetailedException {
		// determine the SOAP message containment structure from the interaction
		// metadata. The interaction name is of the pattern
		// <servicename>:<operationName>
		StringTokenizer tokenizer = new StringTokenizer(operation.getName(), ":");
		// StringTokenizer skips empty tokens, so "svc::op" and ":svc:op" also give two tokens,
		// while "svc" or "a:b:c" is rejected.
		if (tokenizer.countTokens() != 2) {
			throw new DetailedException(
					ICloudStreamsLogger.CONNECTION_LOG_RES.newMessage("0502.0044").getMessage());
		}
		String serviceName = tokenizer.nextToken();
		String operationName = tokenizer.nextToken();

		// The interaction is checked first so that the signature lookup below only runs for a
		// known service/operation pair.
		if (!CloudstreamModelAccessor.isInteractionPresent(providerInstance,
				serviceName, operationName)) {
			throw new DetailedException(
					ICloudStreamsLogger.CONNECTION_LOG_RES.newMessage("0502.0063",
							new String[] { operationName, serviceName }).getMessage());
		}

		// Maps a block name to the record node names in that block. The IN context gives the
		// request shape.
		HashMap<String, String[]> inputSignature = CloudstreamModelAccessor
				.getInteractionSignature(providerInstance, serviceName, operationName,
						CONTEXT_IN);

		// construct the message metadata from the record metadata
		CloudstreamSOAPMessage request = new CloudstreamSOAPMessage();

		constructMessageStructure(request, providerInstance, inputSignature);

		return request;
	}

	
	/**
	 * Adds one block with fresh empty data for every record named in the signature. setBodyInfo
	 * keeps a single body, so a later body record replaces an earlier one.
	 */
	private void constructMessageStructure(CloudstreamSOAPMessage message, CloudStreamsConnectorType providerInstance, HashMap<String, String[]> signature) throws DetailedException
	{

		for (String blockName : signature.keySet()) {
			String[] recordNames = signature.get(blockName);
			// A null record array means the block has no records.
			if (recordNames == null) // there is no record in that block, so
										// skip it and continue to the next
										// block
				continue;
			for (String blockRecName : recordNames) {
				// create the nodes representing them
				IData blockData = IDataFactory.create();
				NSName blockNSName = NSName.create(blockRecName);
				// Record names are resolved against the current Namespace. One unknown name aborts
				// the whole structure with an error naming the connector and its version.
				NSNode blockRecNode = Namespace.current().getNode(blockNSName);
				if (blockRecNode == null) {
					throw new DetailedException(
							ICloudStreamsLogger.CONNECTION_LOG_RES.newMessage("0502.0042",
									new String[] { providerInstance.getName(),
											providerInstance.getVersion() }).getMessage());
				}
				// The node must be a record; any other node kind fails with ClassCastException.
				NSRecord blockRecord = (NSRecord) blockRecNode;
				if (blockName.equals(BODY)) {
					message.setBodyInfo(blockRecord, blockData);
				} else if (blockName.equals(HEADERS)) {
					message.addHeaderInfo(blockRecord, blockData);
				} else
					message.addFaultInfo(blockRecord, blockData);
			}
		}
		
	}

	/**
	 * Applies the value mapping of the interaction to the supplied message.
	 * 
	 * @param connection
	 *            the backend connection to use
	 * @param actualMessage
	 *            the message to map
	 * @param connCfg
	 *            <code>IConnectionConfiguration</code> object which
	 *            encapsulates the values for the metadata fields specified in
	 *            the custom connection factory for this connector
	 * @param interactionMapping
	 *            value map specified by the user when creating a new connector
	 * @param metadataService
	 *            the connection metadata service
	 * @throws DetailedException
	 *            if the mapping fails
	 */
	
	public void prepareMessageForInvocation(
			IClientConnection connection,
			CloudStreamsMessage actualMessage,
			IConnectionConfiguration connCfg,
			Set<MapType> interactionMapping,
			CloudStreamsConnectionMetadataService metadataService) throws DetailedException
	{
		
		try
		{
			// MappingException is wrapped so that callers only see DetailedException.
			applyValueMapping(connection, connCfg, actualMessage, interactionMapping, metadataService);
		} catch (MappingException e) {
			throw new DetailedException(e);
		}
		
	}

	/**
	 * Builds a SOAP envelope from the supplied <code>CloudstreamSOAPMessage</code>,
	 * posts it to the backend system represented by the
	 * <code>IClientConnection</code> and parses the response into a new
	 * <code>CloudstreamSOAPMessage</code>.
	 * 
	 * @param loginRequest
	 *            the <code>CloudstreamSOAPMessage</code> to send
	 * @param backendConnection
	 *            the backend connection to use
	 * @param connManager
	 *            the associated <code>IConnectionManager</code> object
	 * @param interactionType
	 *            the interaction being invoked
	 * @return <code>CloudstreamSOAPMessage</code> representing the service's response
	 * @throws DetailedException
	 * @throws IOException
	 */
	public CloudStreamsMessage invokeOperation(CloudStreamsMessage loginRequest, IClientConnection backendConnection, IConnectionManager connManager, InteractionType interactionType) throws DetailedException, IOException  {
		try {
			// The message must be a CloudstreamSOAPMessage. A ClassCastException is caught below
			// and wrapped in DetailedException.
			CloudstreamSOAPMessage originalRequest = (CloudstreamSOAPMessage) loginRequest;
			
			// Get the actual soap envelope and turn it to a input stream that will be sent to the backend
			// by the IRequest of the connection 
			
			SOAPEnvelope soapEnvelope = createSoapEnvelope(originalRequest);
		
			
			ByteArrayOutputStream soapStream = new ByteArrayOutputStream(); // this is the stream we will write into
			// The envelope is serialized into memory and handed to the request as a byte stream.
			soapEnvelope.serialize(soapStream);
			ICloudStreamsLogger.connectionLogger.debug("0502.0113", soapEnvelope.toString());
			
			byte[] soapRequestBytes = soapStream.toByteArray();
	
			// provide an input stream to the connection request
			ByteArrayInputStream bais = new ByteArrayInputStream(soapRequestBytes);
		
			// create a request object and feed to the connection invoke()
			// call
			IRequest request = backendConnection.createRequest();
	
			request.setRequestStream(bais);
			// add the request headers as request properties
			for (String headerName : requestHeaders.keySet()) {
				request.addProperty(headerName, requestHeaders.get(headerName));
			}
			// The envelope is always posted, whatever the interaction type.
			IResponse response = backendConnection.invoke(connManager.getMethod("POST"), request);
			
			SOAPEnvelope responseEnvelope = null;
			
			// create the <code>SOAPEnvelope<code> from the response stream

			XMLStreamReader xmlreader = StAXUtils.createXMLStreamReader(response.getResponseStream());
			// The response is parsed as a SOAP envelope even when it carries a fault; faults are
			// only raised later in processResponse.
			StAXBuilder builder = new StAXSOAPModelBuilder(xmlreader);
			responseEnvelope = (SOAPEnvelope) builder.getDocumentElement();
			ICloudStreamsLogger.connectionLogger.debug("0502.0114", new Object[] {(responseEnvelope != null ? responseEnvelope.toString() : "<???>")});
			
			CloudstreamSOAPMessage responseMessage = new CloudstreamSOAPMessage(responseEnvelope);
		
			return responseMessage;
			
		} catch (Exception e) {
			// Only the cause is checked. An IOException caught directly is wrapped in
			// DetailedException unless its own cause is also an IOException.
			if (e.getCause() instanceof IOException) {
				throw (IOException) e.getCause();
			}
			throw new DetailedException(ICloudStreamsLogger.CONNECTION_LOG_RES.newMessage("0502.0033").getMessage(), e);
		}

			
	}

	/**
	 * Builds a SOAP 1.1 envelope: the body first, then each header. The message needs a body
	 * block, because its metadata is dereferenced.
	 */
	private SOAPEnvelope createSoapEnvelope(CloudstreamSOAPMessage request)
			throws Exception {
		
		SOAPEnvelope soapEnvelope=null;
	
		
		NSRecord bodyMetadata = request.getBodyMetadata();
		IData bodyData = request.getBodyData();
		CloudstreamSoapBlock[] allHeaders = request.getHeaderInfo();
		String soapVersion = "SOAP 1.1 Protocol";

		

		// create an empty envelope
		soapEnvelope = WSStackUtils.createEmptySOAPEnvelope(soapVersion);

		try {

			// Only the first field of the body record is treated as the root element.
			NSField rootField = bodyMetadata.getField(0);

			// the body is handled by the AbstractSOAPServices method
			if (rootField != null) {
				Object rootNode= IDataUtil.get(bodyData.getCursor(), rootField.getName());
				IData blankData= IDataFactory.create();
				// The blank root is put into the message's own body data, so it stays there after
				// this call.
				if(rootNode==null)
				{
					// in case the body data structure contained in this CloudstreamSOAPMessage
					// is null, create an empty data root node, else WmPublic AbstractSOAPServices will
					// complain that the IData structure passed in is null
					IDataUtil.put(bodyData.getCursor(), rootField.getName(), blankData);
				}
				soapServices.addBodyBlock(soapEnvelope, STYLE,
						USE, soapVersion,
						bodyMetadata, bodyData, null, true);

			}
				
				
			// add each header block
			for (int i = 0; i < allHeaders.length; i++) {
				// Header blocks follow the body, in the order they were added to the message.
				soapServices.addHeaderBlock(soapEnvelope, STYLE,
						USE,
						allHeaders[i].getMetadata(),
						allHeaders[i].getData(), false, null, true);
			}
			
			

		} catch (ServiceException se) {
			// Only the message text is passed on; the ServiceException is not set as cause.
			throw new DetailedException(ICloudStreamsLogger.CONNECTION_LOG_RES.newMessage(
					"0502.0064").getMessage());
		}
		
		return soapEnvelope;
	}

	/**
	 * This method has two responsibilities: <br>
	 * 1. parse the response arriving from the backend system into the body
	 * and header blocks of the <code>CloudstreamSOAPMessage</code> with the
	 * help of the <code>AbstractSOAPServices</code> class and apply the value
	 * mapping. <br>
	 * 2. if the SOAP Envelope of the response has a fault -> wrap the fault
	 * reason into a <code>DetailedException</code>.
	 * 
	 * @param responseMessage
	 *            the <code>CloudstreamSOAPMessage</code> returned by the backend
	 * @param connection
	 *            the connection to use
	 * @param connConfig
	 *            the associated <code>IConnectionConfiguration</code> object
	 * @param interactionMetadata
	 *            value map specified by the user when creating a new connector
	 * @param providerInstance
	 *            the associated connector
	 * @param operation
	 *            the operation being invoked
	 * @param metadataService
	 *            the connection metadata service
	 * @throws DetailedException
	 */
	
	public void processResponse(CloudStreamsMessage responseMessage,
			IClientConnection connection,
			IConnectionConfiguration connConfig,
			Set<MapType> interactionMetadata,
			CloudStreamsConnectorType providerInstance,
			InteractionType operation,
			CloudStreamsConnectionMetadataService metadataService) throws DetailedException {
		try 
		{
			
			CloudstreamSOAPMessage response = (CloudstreamSOAPMessage) responseMessage;
			// Same two-token rule as in createRequest.
			StringTokenizer tokenizer = new StringTokenizer(operation.getName(), ":");
			if (tokenizer.countTokens() != 2) {
				throw new DetailedException(
						ICloudStreamsLogger.CONNECTION_LOG_RES.newMessage("0502.0044").getMessage());
			}
			String serviceName = tokenizer.nextToken();
			String operationName = tokenizer.nextToken();
			
			if (!CloudstreamModelAccessor.isInteractionPresent(providerInstance, serviceName, operationName)) {
				throw new DetailedException(
						ICloudStreamsLogger.CONNECTION_LOG_RES.newMessage("0502.0063",
								new String[] { operationName, serviceName }).getMessage());
			}
		
			// Fills the data and then applies the mapping. A SOAP fault in the envelope throws
			// here, before any mapping runs.
			fillResponseData(response, providerInstance, serviceName, operationName);
		
			applyValueMapping(connection, connConfig, response, interactionMetadata, metadataService);
		
			// A fault string set on the connection marks the response as a fault instead of
			// throwing, unlike a fault in the envelope.
			if (connection.getProperty(CX_FAULT_STRING) != null) {
				response.setFault(true);
				response.setFaultString((String) connection.getProperty(CX_FAULT_STRING));
			}

		} catch (MappingException e) {
			throw new DetailedException(ICloudStreamsLogger.CONNECTION_LOG_RES.newMessage("0502.0035").getMessage(), e);
		}catch (ServiceException se) {
			throw new DetailedException(ICloudStreamsLogger.CONNECTION_LOG_RES.newMessage("0502.0035").getMessage(), se);
		}
	}
	
	/**
	 * Rebuilds the output block structure on the response, then replaces each block's empty data
	 * with what is read from the envelope.
	 */
	private void fillResponseData(CloudstreamSOAPMessage responseMessage, CloudStreamsConnectorType providerInstance, String serviceName, String operationName) throws DetailedException, ServiceException
	{
		
		SOAPEnvelope responseEnvelope = responseMessage.getEnvelope();
		HashMap<String, String[]> outputSignature = 
				CloudstreamModelAccessor.getInteractionSignature(providerInstance, serviceName, operationName, CONTEXT_OUT);
		
		constructMessageStructure(responseMessage, providerInstance, outputSignature);
		
		try {

			String soapVersion = "SOAP 1.1 Protocol";
			
			// Responses are always read as SOAP 1.1.
			if (responseEnvelope.hasFault()) {

				// handling a SOAP 1.1/1.2 Fault

				CloudstreamSoapBlock[] faultInfo = responseMessage.getFaultInfo();
				ArrayList<NSRecord> faultMetadata = new ArrayList<NSRecord>();
				for(CloudstreamSoapBlock fault : faultInfo)
				{
					faultMetadata.add(fault.getMetadata());
				}
				
				NSRecord[] faultMetadataArray = faultMetadata.toArray(new NSRecord[faultMetadata.size()]);
				String faultReason=null;
				IData faultBlock=null;
				// With declared fault records, the reason comes from the first reason entry;
				// without them, the plain faultstring is read.
				if(faultMetadataArray.length>0)
				{
					faultBlock = soapServices.getFaultBlock(responseEnvelope, STYLE, USE,soapVersion, faultMetadataArray, true, true);
					faultReason = (String)IDataWmPathProcessor.getNode(faultBlock,"reasons[0]/*body");
				}
				else// no fault metadata defined, read the plain fault string
				{
					faultBlock = soapServices.getFaultBlock(responseEnvelope, STYLE, USE,soapVersion, faultMetadataArray, false, false);
					faultReason = (String)IDataWmPathProcessor.getNode(faultBlock,"faultstring");
					
				}
				
				
		
				// throw an exception
				throw new DetailedException(ICloudStreamsLogger.CONNECTION_LOG_RES.newMessage("0502.0043",  new String[] {faultReason}).getMessage() );
			} else {
				// no fault occurred, so get the Body contents and header
				// contents

				// retrieve the body metadata name and data
				NSRecord bodyMetadata = responseMessage.getBodyMetadata();
				// The parsed body replaces the empty data created by constructMessageStructure.
				IData bodyBlock = soapServices.getBodyBlock(responseEnvelope, STYLE, USE, soapVersion, bodyMetadata, true);
				// set the body metadata and <i>new </i> data
				responseMessage.setBodyInfo(bodyMetadata, bodyBlock);

				// retrieve the header info
				CloudstreamSoapBlock[] allHeaders = responseMessage.getHeaderInfo();

				// read out all the headers and stuff their contents into the
				// Cloudstream SOAP
				// message freshly with input data from the backend call response
				for (int i = 0; i < allHeaders.length; i++) {
					IData[] headerBlocks = soapServices.getHeaderBlock(responseEnvelope, STYLE, USE,allHeaders[i].getMetadata(), true);
					// Only the first block returned for each header record is kept.
					allHeaders[i].setData(headerBlocks[0]);
				}

			}

		} catch (ServiceException se) {
			// rethrow the exception in a new DetailedException
			
			throw new DetailedException(ICloudStreamsLogger.CONNECTION_LOG_RES.newMessage("0502.0065").getMessage());
		}

		
	}
	
	

}
