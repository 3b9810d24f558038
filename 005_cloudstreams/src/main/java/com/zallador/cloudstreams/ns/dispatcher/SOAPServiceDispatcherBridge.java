package com.zallador.cloudstreams.ns.dispatcher;

import com.zallador.cloudstreams.cdk.api.InteractionException;
import com.zallador.cloudstreams.cdk.api.Message;
import com.zallador.cloudstreams.cdk.api.soap.SOAPDispatcherMetadata;
import com.zallador.cloudstreams.conn.api.IClientConnection;
import com.zallador.cloudstreams.exception.CloudStreamsConnectorException;
import com.zallador.cloudstreams.ns.CloudstreamConnectionDataNode;
import com.zallador.cloudstreams.ns.CloudstreamServiceNode;
import com.zallador.cloudstreams.vs.api.IDataDetails;
import com.zallador.cloudstreams.vs.api.MessageMappings;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;
import com.wm.lang.flow.IDataWmPathProcessor;

public class SOAPServiceDispatcherBridge extends ServiceDispatcherBridge 
{
	SOAPDispatcherMetadata dispatcherMetadata= null;

	/**
	 * The base constructor runs first and builds the handler proxy. The SOAP metadata is filled
	 * afterwards, so prepare and populateIDataDetails can rely on the fields set here.
	 */
	public SOAPServiceDispatcherBridge(CloudstreamServiceNode serviceNode, CloudstreamConnectionDataNode cloudConnectionDataNode, IClientConnection backendConnection, MessageMappings messageMappings, IData pipeline, IDataDetails idataDetails) throws CloudStreamsConnectorException{
		super(serviceNode, cloudConnectionDataNode, backendConnection, messageMappings, pipeline);
		dispatcherMetadata = new SOAPDispatcherMetadata();
		populateSOAPDispatcherMetadata(idataDetails);
	}

	/*
	 * This method is used to set request headers and body into SOAPDispatcherMetadata
	 */
	public SOAPDispatcherMetadata prepare() throws InteractionException, CloudStreamsConnectorException {
		// prepare the Custom Message for pre and post send operations
		Message customMessage = new Message();

		// input pipeline has soap headers and body in it
		IData pipeData = (IData)ValuesEmulator.get(inputPipeline, serviceNode.getInputSignatureName());//SOAPRequest
		// The body sits under "requestBody" inside the input-signature document. If either level
		// is absent, a null body is passed on.
		IData requiredPipeline = (IData)ValuesEmulator.get(pipeData, "requestBody"); 
		
		//set request body
		dispatcherMetadata.setRequestBody(requiredPipeline);

		//set request transport headers
		IData inputHeadersIData = (IData)IDataWmPathProcessor.getNode(inputPipeline, serviceNode.getInputSignatureName() + "/" + "requestHeaders"); //SOAPRequest/requestHeaders
		// Transport headers come from the path "<inputSignatureName>/requestHeaders", for example
		// "SOAPRequest/requestHeaders".
		dispatcherMetadata.setRequestTransportHeaders(inputHeadersIData);

		// The handler may replace the metadata, so the field is overwritten with what preExecute
		// returns. Later calls such as populateIDataDetails see the handler's version.
		customMessage.set(dispatcherMetadata);
		// invoke preExecute on the interaction handler
		Message updatedCustomMessage = ihProxy.preExecute(customMessage);		
		// get the prepared message sent update to IS
		dispatcherMetadata = (SOAPDispatcherMetadata)updatedCustomMessage.get();

		return dispatcherMetadata;
	}

	/*
	 * This method used after receiving response from Web Service
	 */
	public SOAPDispatcherMetadata postExecute(SOAPDispatcherMetadata customMetdata) throws InteractionException{
		Message customMessage = new Message();
		customMessage.set(customMetdata);
		Message updatedCustomMessage = ihProxy.postExecute(customMessage);
		if (updatedCustomMessage != null){
			customMetdata = (SOAPDispatcherMetadata)updatedCustomMessage.get();
		}

		return customMetdata;
	}


	/*
	 *	Setting request/response SOAP metadata details into SOAPDispatcherMetadata
	 */
	public void populateSOAPDispatcherMetadata(IDataDetails idataDetails) throws CloudStreamsConnectorException
	{
		dispatcherMetadata.setRequestSoapHeadersMetadata(idataDetails.getRequestSoapHeadersMetadata());
		dispatcherMetadata.setRequestBodyMetadata(idataDetails.getRequestBodyMetadata());
		dispatcherMetadata.setResponseSoapHeadersMetadata(idataDetails.getResponseSoapHeadersMetadata());
		dispatcherMetadata.setResponseBodyMetadata(idataDetails.getResponseBodyMetadata());
		dispatcherMetadata.setFaultResponseDetailMetadata(idataDetails.getFaultResponseDetailMetadata());
	}

	/*
	 * set fields in IDataDetails object
	 */
	public  void populateIDataDetails(IDataDetails idataDetails) throws CloudStreamsConnectorException
	{
		//Request Transport headers
		idataDetails.setRequestTransportHeaders(IDataFactory.create());

		//Request SOAP Headers (Metadata)
		if (dispatcherMetadata.getRequestSoapHeadersMetadata() != null){
			idataDetails.setRequestSoapHeadersMetadata(dispatcherMetadata.getRequestSoapHeadersMetadata());
		}

		// Request SOAP headers		
		if (dispatcherMetadata.getRequestSoapHeaders() != null) {
			idataDetails.setRequestSoapHeaders(dispatcherMetadata.getRequestSoapHeaders());
		}

		// Request Body (Metadata)		
		if (dispatcherMetadata.getRequestBodyMetadata() != null)  {
			idataDetails.setRequestBodyMetadata(dispatcherMetadata.getRequestBodyMetadata());
		}

		// SOAP body		
		if (dispatcherMetadata.getRequestBody() != null)  {
			idataDetails.setRequestBody(dispatcherMetadata.getRequestBody());
		}
		// The nil attribute flag is set to true whatever the metadata holds.
		idataDetails.setIncludeXsiNillAttr(true);

		// Response Body (Metadata)
		if (dispatcherMetadata.getResponseBodyMetadata() != null) {
			idataDetails.setResponseBodyMetadata(dispatcherMetadata.getResponseBodyMetadata());
		}

		// Response SOAP headers		
		if (dispatcherMetadata.getResponseSoapHeadersMetadata() != null){
			idataDetails.setResponseSoapHeadersMetadata(dispatcherMetadata.getResponseSoapHeadersMetadata());
		}

		//Fault Response Detail
		if (dispatcherMetadata.getFaultResponseDetailMetadata() != null){
			idataDetails.setFaultResponseDetailMetadata(dispatcherMetadata.getFaultResponseDetailMetadata());
		}
	}
}
