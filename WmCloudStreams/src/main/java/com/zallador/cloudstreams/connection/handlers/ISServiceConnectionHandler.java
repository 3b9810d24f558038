/*
 * Runs an Integration Server service as if it were a backend connection. createRequest resolves
 * the service from the interaction name and stores it in isService, and execute relies on that
 * field, so both calls must use the same instance in that order. execute invokes the service with
 * the request pipeline and turns any failure into a fault response instead of an exception;
 * processResponse maps values from the result and marks a fault when the connection carries a
 * fault string.
 */
package com.zallador.cloudstreams.connection.handlers;

import com.zallador.cloudstreams.conn.api.IClientConnection;
import com.zallador.cloudstreams.conn.api.IConnectionConfiguration;
import com.zallador.cloudstreams.conn.api.IConnectionManager;
import com.zallador.cloudstreams.exception.DetailedException;
import com.zallador.cloudstreams.exception.DetailedServiceException;
import com.zallador.cloudstreams.exception.MappingException;
import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.zallador.cloudstreams.metadata.CloudStreamsConnectionMetadataService;
import com.zallador.cloudstreams.metadata.handler.model.CloudStreamsConnectorType;
import com.zallador.cloudstreams.metadata.handler.model.InteractionType;
import com.zallador.cloudstreams.metadata.handler.model.MapType;
import com.zallador.cloudstreams.util.ServiceUtils;
import com.wm.app.b2b.server.BaseService;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.Service;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSRecord;

import java.io.IOException;
import java.util.Set;

class ISServiceConnectionHandler extends AbstractConnectionHandler{

	private BaseService isService;
	
	@Override
	public CloudStreamsMessage createRequest(
			CloudStreamsConnectorType providerInstance, InteractionType interactionType) throws DetailedException {
		try {
			isService = ServiceUtils.asServiceNode(interactionType.getName());
		} catch (DetailedServiceException e) {
			throw new DetailedException("Unable to create request for '"+interactionType.getName()+"'",e);
		}
		// When the service has no signature, the message carries a null record instead of failing
		// here.
		NSRecord inputRecord=(isService.getSignature()==null)?null:isService.getSignature().getInput();
		return new ISServiceMessage(inputRecord);
	}

	@Override
	public CloudStreamsMessage execute(CloudStreamsMessage request,
			IClientConnection backendConnection, IConnectionManager connManager,
			InteractionType interactionType) throws DetailedException, IOException {
		
		NSRecord outputRecord = (isService.getSignature() == null) ? null : isService.getSignature().getOutput();
		ISServiceMessage response = new ISServiceMessage(outputRecord);

		try {
			IData idata = IDataFactory.create();
			//To get ns name
			NSName nsName = NSName.create(interactionType.getName());

			//If the thread is a server one, then turn off access check
			if ((Object) Thread.currentThread() instanceof Server) {

				//Use the current invoke state, creating one if none exists
				InvokeState currentState = InvokeState.getCurrentState();
				if (currentState == null)
					currentState = InvokeState.create();

				boolean needCheck = currentState.needAccessCheck();
				currentState.setCheckAccess(false);
				try {
					idata = Service.doInvoke(nsName, request.getMessagePart());
				} finally {
					currentState.setCheckAccess(needCheck);
				}
			} else //Otherwise execute the service normally
				idata = Service.doInvoke(nsName, request.getMessagePart());

			response.setMessagePart(idata);
		} catch (Exception e) {
			// Exceptions are not rethrown: the caller receives a response flagged as a fault with
			// the exception's message, and its message part stays the empty pipeline created by
			// the constructor.
			response.setFault(true);
			response.setFaultString(e.getMessage());
		}
		return response;
	
	}

	@Override
	public void processResponse(CloudStreamsMessage response,IClientConnection connection, IConnectionConfiguration connConfig,Set<MapType> interactionMapping, InteractionType interactionType, CloudStreamsConnectionMetadataService metadataService) throws DetailedException {
		try {
			applyValueMapping(connection, connConfig, response,
					interactionMapping, metadataService);
		} catch (MappingException e) {
			throw new DetailedException(ICloudStreamsLogger.CONNECTION_LOG_RES.newMessage("0502.0050", new String[]{e.getMessage()}).getMessage(),e);
		}
		
		// Checked after mapping; any non-null cx.faultString property on the connection marks the
		// response as a fault and becomes its fault string, in addition to any fault set during
		// execute.
		if (connection.getProperty(IConnectionHandler.CX_FAULT_STRING) != null) {
	    	    response.setFault(true);
	    	    response.setFaultString((String)connection.getProperty(IConnectionHandler.CX_FAULT_STRING));
	    }
	}

}
