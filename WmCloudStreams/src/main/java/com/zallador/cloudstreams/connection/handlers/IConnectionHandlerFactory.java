/*
 * Chooses the handler implementation for an interaction: the ISSERVICE interaction type goes
 * straight to the IS service handler without any provider lookup, otherwise the registered
 * connector's type picks SOAP or REST, compared case-insensitively. It returns null when the
 * connector is unknown or its type is neither, and wraps any lookup failure in
 * CloudStreamsConnectorException.
 */
package com.zallador.cloudstreams.connection.handlers;

import com.zallador.cloudstreams.exception.CloudStreamsConnectorException;
import com.zallador.cloudstreams.plm.CloudStreamsProviderManager;
import com.zallador.cloudstreams.plm.provider.ConnectorInfo;

public final class IConnectionHandlerFactory {
	
	private IConnectionHandlerFactory()
	{
	//	private constructor
	}
	
	public static final IConnectionHandler createConnectionHandler(String providerName,String connectorID, String interactionType) throws CloudStreamsConnectorException{
		try{
			if("ISSERVICE".equals(interactionType))
				return new ISServiceConnectionHandler();
			ConnectorInfo connectorInfo = CloudStreamsProviderManager
			.getInstance().getConnectorInfo(providerName,connectorID);
			if(connectorInfo == null)
				return null;
			String providerType = connectorInfo.getConnectorType();
			if(providerType.equalsIgnoreCase("SOAP"))
				return new SOAPConnectionHandler();
			else if(providerType.equalsIgnoreCase("REST"))
				return new RESTConnectionHandler();
		}catch(Exception e)
		{
			throw new CloudStreamsConnectorException(e);
		}
		//returns null if providerType provided  is not recognized
        return null;  

	}
}
