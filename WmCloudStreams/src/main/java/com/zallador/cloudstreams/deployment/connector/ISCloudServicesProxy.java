/*
 * Wraps Integration Server cloud services behind static methods. Each method builds a fresh IData
 * input and calls Service.doInvoke with an interface and service name from
 * ISCloudServicesConstants. It then turns the returned IData into plain strings, lists, maps or
 * booleans, and no state is kept between calls. ConnectorBundleDeployer chains
 * getActiveConnections, disableConnections, disableConnector and removeConnector to undeploy a
 * connector, and CloudProviderPackageManager uses getRegisteredCloudProviders.
 */
package com.zallador.cloudstreams.deployment.connector;

import static com.zallador.cloudstreams.deployment.connector.ISCloudServicesConstants.*;

import com.wm.app.b2b.server.Service;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Proxy class to call IS cloud services.
 */
public class ISCloudServicesProxy {
	
	/**
	 * Returns the registered cloud providers in ISCloudServices.
	 */
	public static Collection<String> getRegisteredCloudProviders() throws Exception{
		Collection<String> providers = new ArrayList<>();
		
		IData input = IDataFactory.create();
		IData output = Service.doInvoke(IFC_PROVIDER_LIFECYCLE_UI, SVC_PROVIDER_LIFECYCLE_UI_LIST, input);
		// A missing array leaves the result empty. An element without providerName adds a null
		// entry to the list.
		IData[] providersArray = IDataUtil.getIDataArray( output.getCursor(), PARAM_PROVIDER_LIFECYCLE_UI_PROVIDERS );		
		if(providersArray!=null){
			for (int i = 0; i < providersArray.length; i++) {
				IData providerValue = providersArray[i];
		        String provider = IDataUtil.getString( providerValue.getCursor(), PARAM_PROVIDER_LIFECYCLE_UI_PROVIDERNAME );
		        providers.add(provider);			
			}			   
		}		
		return providers;
	}
	
	/**
	 * Gets the connector details from ISCloudServices.
	 */
	public static Map<String, String>  getConnectorInfo(String providerName, String connectorID) throws Exception{
 
		Map<String, String> connectorInfo = new HashMap<String, String>();
		IData input = IDataFactory.create();
		IDataCursor cursor = input.getCursor();
		IDataUtil.put( cursor, PARAM_CONNECTOR_LIFECYCLE_UI_CONNECTORID, connectorID );
		IDataUtil.put( cursor, PARAM_CONNECTOR_LIFECYCLE_UI_PROVIDERNAME, providerName );
		
		IData output = Service.doInvoke(IFC_CONNECTOR_LIFECYCLE_UI, SVC_CONNECTOR_LIFECYCLE_UI_VIEW, input);
		// With no connectorInfo, or with no properties inside it, the returned map is empty rather
		// than null.
		IData connectorInfoIData = IDataUtil.getIData( output.getCursor(), PARAM_CONNECTOR_LIFECYCLE_UI_CONNECTORINFO);

		if(connectorInfoIData!=null){			
			IData[] connectorProperties = IDataUtil.getIDataArray( connectorInfoIData.getCursor(), PARAM_CONNECTOR_LIFECYCLE_UI_CONNECTORINFO_PROPS);
			if(connectorProperties!=null && connectorProperties.length >0 ){			
				for (IData connectorProperty : connectorProperties) {	
					IDataCursor connectorCursor = connectorProperty.getCursor();  
					String key = (String)IDataUtil.get(connectorCursor, PARAM_CONNECTOR_LIFECYCLE_UI_CONNECTORINFO_NAME);
					String value = (String)IDataUtil.get(connectorCursor, PARAM_CONNECTOR_LIFECYCLE_UI_CONNECTORINFO_VALUE);
					// In a HashMap, a repeated property name keeps the later value, and a null
					// name is stored as a null key.
					connectorInfo.put(key, value);
					connectorCursor.destroy();
				}
	 		}
			
		}
	  return connectorInfo;
	}
	
	/**
	 * Removes the specific connector from ISCloudServices.
	 */
	public static boolean removeConnector(String providerName, String connectorID, String cleanAllFlag) throws Exception{
		
		IData input = IDataFactory.create();
		IDataCursor  cursor = input.getCursor();
		IDataUtil.put( cursor, PARAM_CONNECTOR_LIFECYCLE_UI_CONNECTORID , connectorID);
		IDataUtil.put( cursor, PARAM_CONNECTOR_LIFECYCLE_UI_PROVIDERNAME , providerName);
		IDataUtil.put( cursor, PARAM_CONNECTOR_LIFECYCLE_UI_CLEANALL, cleanAllFlag);

		IData output = Service.doInvoke(IFC_CONNECTOR_LIFECYCLE_UI,SVC_CONNECTOR_LIFECYCLE_UI_REMOVE, input);
		String removalStatus = IDataUtil.getString( output.getCursor(), PARAM_CONNECTOR_LIFECYCLE_UI_CONNECTORINFO_STATUS );
		// Boolean.parseBoolean is true only for "true" in any letter case. A missing, null or
		// other status gives false.
		return Boolean.parseBoolean(removalStatus);
	}
	
	/**
	 * Retrieves the list of all active connections
	 */
	public static Collection<String> getActiveConnections(String connectorID) throws Exception{
		return getConnections(connectorID, PARAM_CONNECTION_LIFECYCLE_UI_CONNECTIONSTATE_ENABLED);
	}
	
	
	/**
	 * Retrieves the list of all connections having specific connection state
	 */
	public static Collection<String> getConnections(String connectorID, String connectionState) throws Exception{
		
		Collection<String> connections = new ArrayList<>();
		IData input = IDataFactory.create();
		IDataCursor  cursor = input.getCursor();
		IDataUtil.put( cursor, PARAM_CONNECTION_LIFECYCLE_UI_CONNECTORID , connectorID);
		// With a null state, the connectionState key is left out of the input entirely instead of
		// being sent as null.
		if(connectionState!=null){
			IDataUtil.put( cursor, PARAM_CONNECTION_LIFECYCLE_UI_CONNECTIONSTATE , connectionState);
		}
		IData output = Service.doInvoke( IFC_CONNECTION_LIFECYCLE_UI , SVC_CONNECTION_LIFECYCLE_UI_LIST, input);

		IData[] retVal = IDataUtil.getIDataArray(output.getCursor(), PARAM_CONNECTION_LIFECYCLE_UI_CONNECTIONALIASLIST);
		if( retVal!=null && retVal.length >0 ){			
			// Aliases are added in the order the service returns them. An element without an alias
			// adds null.
			for (IData connection : retVal) {
				IDataCursor connectionCursor = connection.getCursor();
				String connectionAlias = (String)IDataUtil.get(connectionCursor, PARAM_CONNECTION_LIFECYCLE_UI_CONNECTIONALIAS);
				connections.add(connectionAlias);
				connectionCursor.destroy();
			}
		}
		
		return connections;
	}
	
	public static void disableConnections(Collection<String> connections) throws Exception{
		
		// One service call per alias, in iteration order, and the outputs are ignored. An
		// exception from any call ends the loop, leaving later aliases untouched.
		for (String connection : connections) {
			IData input  = IDataFactory.create();
			IDataCursor cursor = input.getCursor();
			IDataUtil.put( cursor, PARAM_CONNECTION_LIFECYCLE_UI_CONNECTIONALIAS , connection);
			Service.doInvoke(IFC_CONNECTION_ADMIN_UI, SVC_CONNECTION_ADMIN_UI_DISABLE, input);
			cursor.destroy();
		}
	}
	
	/**
	 * Disables a specific connector from ISCloudServices.
	 */
	public static boolean disableConnector(String connectorID, String providerName) throws Exception{
		
		IData input = IDataFactory.create();
		IDataCursor  cursor = input.getCursor();
		IDataUtil.put( cursor, PARAM_CONNECTOR_LIFECYCLE_UI_CONNECTORID , connectorID);
		IDataUtil.put( cursor, PARAM_CONNECTOR_LIFECYCLE_UI_PROVIDERNAME , providerName);
		IData output = Service.doInvoke(IFC_CONNECTOR_LIFECYCLE_UI,SVC_CONNECTOR_LIFECYCLE_UI_DISABLE, input);

		String disableStatus = IDataUtil.getString( output.getCursor(), PARAM_CONNECTOR_LIFECYCLE_UI_CONNECTORINFO_STATUS );
		// Same parsing as removeConnector: only "true", ignoring case, gives true.
		return Boolean.parseBoolean(disableStatus);
	}

	
	/**
	 * Retrieves the Connector Id list for a specific provider.
	 */
	public static List<String> getConnectors(String providerName) throws Exception{
		ArrayList<String> connectors = new ArrayList<>();
		IData input = IDataFactory.create();
		IDataCursor  cursor = input.getCursor();
		IDataUtil.put( cursor, PARAM_CONNECTOR_LIFECYCLE_UI_PROVIDERNAME , providerName);
		IData output = Service.doInvoke(IFC_CONNECTOR_LIFECYCLE_UI,SVC_CONNECTOR_LIFECYCLE_UI_LIST, input);
		
		// A missing or empty connector list gives an empty list, so callers can iterate without a
		// null check.
		IData[] iDataArray = IDataUtil.getIDataArray( output.getCursor(), PARAM_CONNECTOR_LIFECYCLE_UI_CONNECTORLIST);
		if( iDataArray!=null && iDataArray.length >0 ){			  
			for (IData connectorIData : iDataArray) {
				IDataCursor connectorCursor = connectorIData.getCursor();
				String connectorID = IDataUtil.getString(connectorCursor, PARAM_CONNECTOR_LIFECYCLE_UI_ID);
				connectors.add(connectorID);
				connectorCursor.destroy();
			}
		}
		return connectors;
	}
}
