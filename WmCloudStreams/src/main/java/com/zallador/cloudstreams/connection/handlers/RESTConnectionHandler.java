/*
 * Carries a REST interaction through its stages. createRequest records the IS document that
 * describes the request body; prepare maps values and serializes the mapped document to XML as the
 * request stream; execute sends that stream with the collected headers, temporarily pointing the
 * connection at another URL or service context taken from the resource path; processResponse picks
 * the response document by status code, parses the body into it, maps values and flags faults.
 * Header values come from the requestHeaders filled by value mapping on the same instance.
 */
package com.zallador.cloudstreams.connection.handlers;

import com.zallador.cloudstreams.client.common.util.StringUtil;
import com.zallador.cloudstreams.conn.api.IClientConnection;
import com.zallador.cloudstreams.conn.api.IConnectionConfiguration;
import com.zallador.cloudstreams.conn.api.IConnectionManager;
import com.zallador.cloudstreams.conn.api.IRequest;
import com.zallador.cloudstreams.conn.api.IResponse;
import com.zallador.cloudstreams.exception.DetailedException;
import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.zallador.cloudstreams.metadata.CloudStreamsConnectionMetadataService;
import com.zallador.cloudstreams.metadata.ConnectionMetadataService;
import com.zallador.cloudstreams.metadata.handler.model.CloudStreamsConnectorType;
import com.zallador.cloudstreams.metadata.handler.model.InteractionType;
import com.zallador.cloudstreams.metadata.handler.model.MapType;
import com.zallador.cloudstreams.metadata.handler.model.RESTResourceType;
import com.zallador.cloudstreams.metadata.handler.model.RESTResponseType;
import com.zallador.cloudstreams.proxy.ISServiceProxy;
import com.zallador.cloudstreams.vs.api.HttpMethods;
import com.zallador.cloudstreams.vs.api.ResponseCodeRange;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.List;
import java.util.Set;

class RESTConnectionHandler extends AbstractConnectionHandler{

	@Override
	public CloudStreamsMessage createRequest(
			CloudStreamsConnectorType providerInstance,InteractionType interactionType) throws DetailedException {
		RESTMessage request = new RESTMessage();
		if(((RESTResourceType)interactionType).getRequest()!=null)
			request.setRequestISDocumentReference(((RESTResourceType)interactionType).getRequest().getDocumentRef());
		return request;
	}

	@Override
	public void prepare(IClientConnection connection,
			CloudStreamsMessage actualMessage, IConnectionConfiguration connCfg,
			Set<MapType> interactionMapping, ConnectionMetadataService metadataService)
			throws DetailedException {
		try {
			RESTMessage restMessage = (RESTMessage)actualMessage;
			applyValueMapping(connection, connCfg, actualMessage,interactionMapping,metadataService);
			// Mapping must run before serialization because it fills the message part that is
			// converted; the XML text is turned into bytes with the platform default charset.
			restMessage.setInputStream(new ByteArrayInputStream(ISServiceProxy.documentToXMLString(restMessage.getMessagePart(), restMessage.getRequestISDocumentReference(), true).getBytes()));
		} catch (Exception e) {
			throw new DetailedException(ICloudStreamsLogger.CONNECTION_LOG_RES.newMessage("0502.0048", new String[]{connection.getConnectionAlias(),e.getMessage()}).getMessage(),e);
		}
	}

	@Override
	public CloudStreamsMessage execute(CloudStreamsMessage loginRequest,
			IClientConnection backendConnection, IConnectionManager connManager,InteractionType interactionType)throws DetailedException, IOException {

			try{
				IRequest request = backendConnection.createRequest();
				request.setRequestStream(((RESTMessage)loginRequest).getInputStream());
	
				//Add the connection specific request headers (if we have any set)
				for (String headerName : requestHeaders.keySet()) {
					request.addProperty(headerName,requestHeaders.get(headerName));
	
				}
				IResponse response = null;
	  	        String path = ((RESTResourceType) interactionType).getPath();
	  	        String loginLogoutServerURL = null;
	  	        String serviceContext = null;
	  	        // A path of the form ${name} names a connection property holding a full server
	  	        // URL. For example, "${loginUrl}" parses to "{loginUrl}", the braces are stripped
	  	        // to give loginUrl, and that property's value becomes the URL. Any other non-empty
	  	        // path is used as the service context instead.
	  	        if(path.startsWith("$"))
	  	        {
	  	        	String serverURLProperty = (String) new MessageFormat("${0}").parse(path)[0];
	  	        	Object url = backendConnection.getProperty(serverURLProperty.substring(1,serverURLProperty.length()-1));
	  	        	loginLogoutServerURL = url.toString();
	  	        }else if(!StringUtil.isEmpty(path))
	  	        {
	  	        	serviceContext = path;
	  	        }
	  
	
	  	        // The connection's URL and service context are saved so the finally block can
	  	        // restore them whether or not the invoke throws, leaving the connection's own
	  	        // settings for later calls.
	  	        URL originalProviderURLFromConAlias= (URL)backendConnection.getProperty("cn.providerUrl");
	  	        String originalServicecontext = (String)backendConnection.getProperty("cn.serviceContext");
	  	        try{
		  	        if(loginLogoutServerURL != null)
		  	        {
		  	        	// The service context is set to empty while the override URL is in use.
		  	        	backendConnection.setProperty("cn.providerUrl",new URL(loginLogoutServerURL));					
						backendConnection.setProperty("cn.serviceContext","");
		  	        }
		  	        if(serviceContext != null)
	  	        		backendConnection.setProperty("cn.serviceContext",serviceContext);	  	        	  	        
					response = backendConnection.invoke( connManager.getMethod(((RESTResourceType)interactionType).getMethod()), request);
	  	        }finally{
	  	        	if(loginLogoutServerURL != null)
	  	        		backendConnection.setProperty("cn.providerUrl",originalProviderURLFromConAlias);
	  	        	if(loginLogoutServerURL != null || serviceContext != null)
	  	        		backendConnection.setProperty("cn.serviceContext",originalServicecontext);
	  	        }
				RESTMessage responseMessage = new RESTMessage();
				responseMessage.setInputStream(response.getResponseStream());
				// The numeric status is stored as a string; getResponseCode parses it back to an
				// Integer.
				responseMessage.setResponseCode(""+response.getResponseCode());
				responseMessage.setResponseCodeReason(response.getResponseCodeReason());
				return responseMessage;
			}catch (Exception e) {
				// An IOException wrapped by the connection is unwrapped and rethrown as-is, so
				// callers can tell transport failures apart from other errors, which become
				// DetailedException.
				if(e.getCause() instanceof IOException)
	  	    	{
					throw (IOException)e.getCause(); 
		    	}
				throw new DetailedException(ICloudStreamsLogger.CONNECTION_LOG_RES.newMessage("0502.0049", new String[]{backendConnection.getConnectionAlias(),e.getMessage()}).getMessage(),e);
			}
	}

	@Override
	public void processResponse(CloudStreamsMessage responseMessage,
			IClientConnection connection, IConnectionConfiguration connConfig,
			Set<MapType> interactionMapping, InteractionType interactionType, CloudStreamsConnectionMetadataService metadataService)
			throws DetailedException {
		try {
			RESTMessage response = (RESTMessage) responseMessage;
			RESTResourceType resourceType = ((RESTResourceType) interactionType);
			List<RESTResponseType> responseList = resourceType.getResponse();
			String documentReference =null;
			for (RESTResponseType restResponseType : responseList) {
				// A resource without a method is treated as POST when expanding the declared code
				// into a set of codes.
				HttpMethods method= resourceType.getMethod()==null?HttpMethods.POST: HttpMethods.valueOf(resourceType.getMethod());
				ResponseCodeRange codeRange = new ResponseCodeRange(method, restResponseType.getCode());
				Set<Integer> codes = codeRange.getCodes();
				// Every response entry whose code range contains the status is recorded; the
				// lookup below returns the document of the first matching set in the map's
				// iteration order, and null when none matches.
				if(codes.contains(response.getResponseCode())){
					documentReference=restResponseType.getDocumentRef();
					response.setResponseCodeSetToMap(codes, documentReference);
				}
			}
			response.setMessageIData(ISServiceProxy.streamToDocument(response.getInputStream(),response.getResponseDocumentFromMap(response.getResponseCode())));
			
			applyValueMapping(connection, connConfig, responseMessage,interactionMapping,metadataService);
			// A fault string on the connection takes precedence for the text; otherwise any status
			// of 300 or more is a fault described as code and reason, for example "404 : Not
			// Found" when the server's reason is Not Found.
			if( (connection != null && connection.getProperty(IConnectionHandler.CX_FAULT_STRING)!= null) || (response.getResponseCode() >= 300)) {
				response.setFault(true);

				if(connection != null && connection.getProperty(IConnectionHandler.CX_FAULT_STRING)!= null)
					response.setFaultString((String)connection.getProperty(IConnectionHandler.CX_FAULT_STRING));
				else
					response.setFaultString(response.getResponseCode()+" : "+response.getResponseCodeReason());
			}

		} catch (Exception e) {
			throw new DetailedException(ICloudStreamsLogger.CONNECTION_LOG_RES.newMessage("0502.0050", new String[]{e.getMessage()}).getMessage(),e);
		}
	}
}
