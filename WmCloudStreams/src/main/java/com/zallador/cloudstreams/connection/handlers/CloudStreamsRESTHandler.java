/*
 * Runs one REST interaction through a fixed sequence of calls that all share the inherited
 * requestHeaders map. createRequest builds an empty message tied to the request document,
 * prepareMessageForInvocation fills it through value mappings and turns it into an XML request
 * stream, invokeOperation sends that stream and wraps the reply, and processResponse picks a
 * response document by status code, parses the body and maps values back. Headers exposed by
 * mappers are never cleared here, so later calls on the same handler instance send them again.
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
import com.zallador.cloudstreams.metadata.handler.model.CloudStreamsConnectorType;
import com.zallador.cloudstreams.metadata.handler.model.InteractionType;
import com.zallador.cloudstreams.metadata.handler.model.MapType;
import com.zallador.cloudstreams.metadata.handler.model.RESTResourceType;
import com.zallador.cloudstreams.metadata.handler.model.RESTResponseType;
import com.zallador.cloudstreams.proxy.ISServiceProxy;
import com.zallador.cloudstreams.vs.api.HttpMethods;
import com.zallador.cloudstreams.vs.api.ResponseCodeRange;
import com.wm.data.IData;
import com.wm.data.IDataFactory;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.List;
import java.util.Set;

public class CloudStreamsRESTHandler extends CloudStreamsHandler {

	@Override
	public CloudStreamsMessage createRequest(CloudStreamsConnectorType providerInstance,
			InteractionType interactionType) throws DetailedException {
		// The document reference is recorded only when the resource defines a request, so
		// otherwise it stays null; the IData starts empty and is filled later by the value
		// mappers.
		CloudStreamsRESTMessage request = new CloudStreamsRESTMessage();
		//Store the IS Document Reference of the Request
		if (((RESTResourceType)interactionType).getRequest() != null) {
			request.setRequestISDocumentReference(((RESTResourceType)interactionType).getRequest().getDocumentRef());
		}
		IData requestIData = IDataFactory.create();
		request.setMessageIData(requestIData);
		return request;
	}

	@Override
	public void prepareMessageForInvocation(IClientConnection connection,
			CloudStreamsMessage actualMessage,
			IConnectionConfiguration connCfg, Set<MapType> interactionMapping,
			CloudStreamsConnectionMetadataService metaService)
			throws DetailedException {
		try {
			
			// Only CloudStreamsRESTMessage instances are accepted; any other message type fails
			// this cast and is reported through the catch below.
			CloudStreamsRESTMessage restMessage = (CloudStreamsRESTMessage)actualMessage;
			
			// Mapping runs first so that values set on the message appear in the document
			// serialized on the next step.
			applyValueMapping(connection, connCfg, actualMessage, interactionMapping, metaService);
			
			//Once the values are mapped, set the input to the request
			restMessage.setInputStream(new ByteArrayInputStream(ISServiceProxy.documentToXMLString(restMessage.getMessagePart(), restMessage.getRequestISDocumentReference (), true).getBytes()));
		} catch (Exception e) {
			// Any failure in mapping or serialization, including a translator error, is wrapped
			// with the connection alias and the cause's message.
			throw new DetailedException (ICloudStreamsLogger.CONNECTION_LOG_RES.newMessage(
					"0502.0048", new String[]{connection.getConnectionAlias(), e.getMessage()}).getMessage(), e);
		}
	}

	@Override
	public CloudStreamsMessage invokeOperation(CloudStreamsMessage loginRequest,
			IClientConnection backendConnection,
			IConnectionManager connManager,
			InteractionType interactionType) throws DetailedException, IOException {
		try {
			IRequest request = backendConnection.createRequest();
			request.setRequestStream(((CloudStreamsRESTMessage)loginRequest).getInputStream());
			
			// Every header gathered by earlier value mappings on this handler is added, not only
			// those from this message.
			for (String headerName : requestHeaders.keySet()) {
				request.addProperty(headerName, requestHeaders.get(headerName));
			}
			
			IResponse response = null;
			
			
			//Check if there is any specific login URL specified.
			// If present, store the original properties, reset the connection properties with the new ServerUrl and provider
			// Service Context (Empty String) needs to be passed to make the connection with the new URL created.

			//Once connection is made, revert back to the older connection properties.
			String path = ((RESTResourceType)interactionType).getPath();
			String loginLogoutServerURL = null;
			String serviceContext = null;
			// A path starting with $ names a connection property that holds a full server URL; any
			// other non-empty path becomes the service context.
			if (path.startsWith("$")) {
				//Extract the String between the variable {}				
				//Used the parse method of Java Message Format class
				String serverURLProperty = (String)new MessageFormat("${0}").parse(path)[0];
				Object url = backendConnection.getProperty(serverURLProperty.substring(1 , serverURLProperty.length()-1 ));
				loginLogoutServerURL = url.toString();
			} else { //Its Service Context
				if(!StringUtil.isEmpty(path)) {
					serviceContext = path;
				}
			}
			// The original values are captured before any change so that the finally block can put
			// them back after the call.
			URL originalProviderURLFromConAlias = (URL)backendConnection.getProperty("cn.providerUrl");
			String originalServicecontext = (String) backendConnection.getProperty("cn.serviceContext");
			
			try {
				
				if (loginLogoutServerURL != null) {
					
					backendConnection.setProperty("cn.providerUrl", new URL(loginLogoutServerURL));
					backendConnection.setProperty("cn.serviceContext", "");
						
					
				}
				
				if (serviceContext != null) {
					backendConnection.setProperty("cn.serviceContext", serviceContext);
				}
				// The HTTP method named by the resource is resolved through the connection
				// manager, and the call runs while the overrides above are in effect.
				response = backendConnection.invoke(connManager.getMethod(((RESTResourceType)interactionType).getMethod()), request);
				
			} finally {
				// Restoring mirrors the overrides: the provider URL is reset only if a server URL
				// was set, and the service context whenever either override touched it, so a
				// failed invoke still leaves the connection as configured.
				if (loginLogoutServerURL != null) {
					backendConnection.setProperty("cn.providerUrl", originalProviderURLFromConAlias);
					
				}
				
				if (serviceContext != null || loginLogoutServerURL != null) {
					backendConnection.setProperty("cn.serviceContext", originalServicecontext);
				}
				
			}
			
			CloudStreamsRESTMessage responseMessage = new CloudStreamsRESTMessage();
			responseMessage.setInputStream(response.getResponseStream());
			// The code is stored as text and turned back into an Integer by getResponseCode, which
			// processResponse compares against the configured code sets.
			responseMessage.setResponseCode(response.getResponseCode() + "");
			responseMessage.setResponseCodeReason(response.getResponseCodeReason());
			
			return responseMessage;
		} catch (Exception e) {
			// An exception whose cause is an IOException is rethrown as that IOException through
			// the declared throws clause; all others become a DetailedException carrying the
			// alias.
			if (e.getCause() instanceof IOException) {
				throw (IOException)e.getCause();
			} else {
				throw new DetailedException(ICloudStreamsLogger.CONNECTION_LOG_RES.newMessage(
						"0502.0049", new String[]{backendConnection.getConnectionAlias(), e.getMessage()}).getMessage(), e);
			
			}
			
		}
	}


	@Override
	public void processResponse(CloudStreamsMessage responseMessage,
			IClientConnection connection, IConnectionConfiguration connConfig, Set<MapType> interactionMapping,
			CloudStreamsConnectorType providerModel,
			InteractionType interactionType, CloudStreamsConnectionMetadataService metadataService) throws DetailedException  {
		try {
			CloudStreamsRESTMessage response = (CloudStreamsRESTMessage)responseMessage;
			
			final RESTResourceType resourceType = (RESTResourceType)interactionType;
			final List<RESTResponseType> responseList = resourceType.getResponse();
			String documentReference = null;
			// When several configured code ranges contain the status, all of them are recorded,
			// and the document used later is the one from whichever matching set the map returns
			// first.
			for(RESTResponseType restResponseType: responseList){
				// A resource without a method is treated as POST when its response code pattern is
				// turned into a set of codes.
				HttpMethods method = resourceType.getMethod() == null?HttpMethods.POST: HttpMethods.valueOf(resourceType.getMethod());
				ResponseCodeRange codeRange = new ResponseCodeRange(method, restResponseType.getCode());
				Set<Integer> codes = codeRange.getCodes();
				if(codes.contains(response.getResponseCode())){
					documentReference = restResponseType.getDocumentRef();
					
					response.setResponseCodeSetToMap(codes, documentReference);
					
				}
			}
			
			//Once the ISDocument Name is iterated and stored in a Map, get the IS document and get the metadata. 
			//Then create the IData of the Document with the metadata obtained. 
			
			response.setMessageIData(ISServiceProxy.streamToDocument(response.getInputStream(), response.getResponseDocumentFromMap(response.getResponseCode())));
			//Once the Message(IS Document) from the provider is set, do the ValueMapping for ISDocument to outbound
			applyValueMapping(connection, connConfig, responseMessage, interactionMapping, metadataService);
			// A fault is raised when the connection carries a CX_FAULT_STRING property or the
			// status is 300 or higher, and the property text takes precedence. For example, a 404
			// with reason Not Found and no property gives the fault string "404 : Not Found".
			if(connection!= null && connection.getProperty(CX_FAULT_STRING) != null || response.getResponseCode() >= 300) {
				response.setFault(true);
				if(connection!= null && connection.getProperty(CX_FAULT_STRING) != null){
					response.setFaultString((String)connection.getProperty(CX_FAULT_STRING)); 
				}else {
					response.setFaultString(response.getResponseCode() + " : " +response.getResponseCodeReason()); 
				}
			}
			
			
		}catch(Exception e) {
			// Failures in parsing, mapping or fault detection are wrapped with the cause's message
			// only, without the connection alias.
			throw new DetailedException(ICloudStreamsLogger.CONNECTION_LOG_RES.newMessage(
                    "0502.0050", new String[]{e.getMessage()}).getMessage(), e);

		}

	}

	

}
