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

/**
 * Helper class to deal with CloudStreams SDK for SOAP interactions.
 */
public  class SOAPServiceDispatcherBridge extends ServiceDispatcherBridge
{


	/**
	 * Shared by prepare() and populateIDataDetails(). prepare() may swap it for the object the
	 * handler returns.
	 */
	SOAPDispatcherMetadata dispatcherMetadata = null;

	/**
	 *
	 * @param serviceNode - Cloudstream service node.
	 * @param cloudConnectionDataNode - cloudstream connection node.
	 * @param backendConnection - connection configured.
	 * @param messageMappings - Scope configured.
	 * @param pipeline - pass through pipeline.
	 * @param idataDetails - details used to populate the dispatcher metadata.
	 * @throws CloudStreamsConnectorException if any exception occurs.
	 */
	public SOAPServiceDispatcherBridge(CloudstreamServiceNode serviceNode,
			CloudstreamConnectionDataNode cloudConnectionDataNode,
			IClientConnection backendConnection,
			MessageMappings messageMappings,
			IData pipeline ,
			IDataDetails idataDetails)
					throws CloudStreamsConnectorException
					{
		super(serviceNode, cloudConnectionDataNode, backendConnection, messageMappings, pipeline);
		dispatcherMetadata = new SOAPDispatcherMetadata();
		// The metadata object must exist before it is populated; super() has already built the
		// handler proxy that prepare() and postExecute() use.
		populateSOAPDispatcherMetadata(idataDetails);
					}

	/**
	 * Prepares fills dispatchermetadata by invoking pre handler function in dispatcher handler.
	 * @return - populated dispatchermetadata with details.
	 * @throws InteractionException If any exception occurs.
	 * @throws CloudStreamsConnectorException If any exception occurs.
	 */
	public SOAPDispatcherMetadata prepare() throws InteractionException, CloudStreamsConnectorException{

		Message customMessage = new Message();

		// Request data sits under a document named after the service's input signature. The body
		// is read from "requestBody" and the transport headers from "<signature>/requestHeaders".
		IData pipeData = (IData)ValuesEmulator.get(inputPipeline,serviceNode.getInputSignatureName());

		IData requiredPipeline = (IData)ValuesEmulator.get(pipeData,"requestBody");
		dispatcherMetadata.setRequestBody(requiredPipeline);

		IData inputHeadersIData = (IData)IDataWmPathProcessor.getNode(inputPipeline, serviceNode.getInputSignatureName()+"/requestHeaders");
		dispatcherMetadata.setRequestTransportHeaders(inputHeadersIData);


		customMessage.set(dispatcherMetadata);

		Message updatedCustomMessage = ihProxy.preExecute(customMessage);
		// The pre handler may return a different metadata object. The field is replaced so that
		// populateIDataDetails() reads the handler's result.
		dispatcherMetadata=(SOAPDispatcherMetadata)updatedCustomMessage.get();

		return dispatcherMetadata;

	}

	/**
	 * will be invoked on completion of SOAP interaction call.
	 * @param customMetdata - metadata object.
	 * @return - postexecuted metadata object.
	 * @throws InteractionException - if any exception occurs.
	 */
	public SOAPDispatcherMetadata postExecute(SOAPDispatcherMetadata customMetdata) throws InteractionException{

		Message customMessage = new Message();
		customMessage.set(customMetdata);
		Message updatedCustomMessage = ihProxy.postExecute(customMessage);

		// If the post handler returns null, the metadata passed in is returned unchanged.
		if(updatedCustomMessage != null){
			customMetdata=(SOAPDispatcherMetadata)updatedCustomMessage.get();
		}
		return customMetdata;
	}

	/**
	 * populates dispatchermetadata object with IDataDetails.
	 * @param idataDetails
	 * @throws CloudStreamsConnectorException
	 */
	public void populateSOAPDispatcherMetadata(IDataDetails idataDetails) throws CloudStreamsConnectorException{

		dispatcherMetadata.setRequestSoapHeadersMetadata(idataDetails.getRequestSoapHeadersMetadata());
		dispatcherMetadata.setRequestBodyMetadata(idataDetails.getRequestBodyMetadata());
		dispatcherMetadata.setResponseSoapHeadersMetadata(idataDetails.getResponseSoapHeadersMetadata());
		dispatcherMetadata.setResponseBodyMetadata(idataDetails.getResponseBodyMetadata());
		dispatcherMetadata.setFaultResponseDetailMetadata(idataDetails.getFaultResponseDetailMetadata());

	}

	/**
	 * populates IDataDetails object with DispatcherMetadata.
	 * @param idataDetails
	 * @throws CloudStreamsConnectorException
	 */
	public void populateIDataDetails(IDataDetails idataDetails) throws CloudStreamsConnectorException{

		// Transport headers are always reset to an empty IData. The other fields are copied only
		// when non-null, so values already in idataDetails survive when the metadata leaves them
		// null.
		idataDetails.setRequestTransportHeaders(IDataFactory.create());
		if(dispatcherMetadata.getRequestSoapHeadersMetadata()!= null){
			idataDetails.setRequestSoapHeadersMetadata(dispatcherMetadata.getRequestSoapHeadersMetadata());
		}

		if(dispatcherMetadata.getRequestSoapHeaders()!= null){
			idataDetails.setRequestSoapHeaders(dispatcherMetadata.getRequestSoapHeaders());
		}

		if(dispatcherMetadata.getRequestBodyMetadata()!=null){
			idataDetails.setRequestBodyMetadata(dispatcherMetadata.getRequestBodyMetadata());
		}

		if(dispatcherMetadata.getRequestBody()!= null){
			idataDetails.setRequestBody(dispatcherMetadata.getRequestBody());
		}
		// Set to true on every call, whatever the metadata holds.
		idataDetails.setIncludeXsiNillAttr(true);

		if(dispatcherMetadata.getResponseBodyMetadata()!=null){
			idataDetails.setResponseBodyMetadata(dispatcherMetadata.getResponseBodyMetadata());
		}

		if(dispatcherMetadata.getResponseSoapHeadersMetadata()!=null){
			idataDetails.setResponseSoapHeadersMetadata(dispatcherMetadata.getResponseSoapHeadersMetadata());
		}

		if(dispatcherMetadata.getFaultResponseDetailMetadata()!=null){
			idataDetails.setFaultResponseDetailMetadata(dispatcherMetadata.getFaultResponseDetailMetadata());
		}
	}

}
