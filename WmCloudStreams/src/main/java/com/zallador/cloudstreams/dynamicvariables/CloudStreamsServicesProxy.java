/*
 * Calls the CloudStreams listing services through the Integration Server Service API and turns
 * their pipeline output into plain lists and arrays. listConnections() with no arguments chains
 * the other listers: provider names, then each provider's connectors, then each connector's
 * connection aliases, flattened into one array. Every lister swallows exceptions, so a caller gets
 * an empty or null result instead of an error; only invoke reports failures.
 */
package com.zallador.cloudstreams.dynamicvariables;

import com.zallador.is.dynamicvariables.DynamicVariablesConfigException;
import com.wm.app.b2b.server.Service;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;

import java.util.ArrayList;
import java.util.List;

public class CloudStreamsServicesProxy {

	/**
	 * Reads the providerName of each entry in the providers array. An exception part way through
	 * keeps the names gathered so far, and the returned list is never null.
	 */
	public static List<String> listProviders() {
		List<String> providersList = new ArrayList<String>();
		try {
			IData providerInfo = Service
					.doInvoke(
							NSName.create(DynamicVariablesConstants.SVC_LIST_PROV),
							IDataFactory.create());
			IDataCursor providerInfoCursor = providerInfo.getCursor();
			IData[] providerDataArray = IDataUtil.getIDataArray(
					providerInfoCursor,
					"providers");
			for (IData providerData : providerDataArray) {
				IDataCursor providerDataCursor = providerData.getCursor();
				providersList.add(IDataUtil.getString(providerDataCursor,
						"providerName"));
				providerDataCursor.destroy();
			}
			providerInfoCursor.destroy();
		} catch (Exception e) {

		}
		return providersList;
	}

	/**
	 * Returns the connectorList array from the service output, or null when the call or the
	 * reading of its output throws.
	 */
	public static IData[] listConnectors(String providerName) {
		IData[] connectors = null;
		IData input = IDataFactory.create();
		IDataCursor inputCursor = input.getCursor();
		IDataUtil.put(inputCursor, "providerName",
				providerName);
		try {
			IData connectorInfo = Service.doInvoke(
					NSName.create(DynamicVariablesConstants.SVC_LIST_CONNECTORS),
					input);

			IDataCursor connectorInfoCursor = connectorInfo.getCursor();
			connectors = IDataUtil.getIDataArray(
					connectorInfoCursor,
					"connectorList");
			connectorInfoCursor.destroy();
		} catch (Exception e) {

		}
		inputCursor.destroy();
		return connectors;
	}

	/**
	 * Passes providerName and connectorID (capital ID) as input and returns the
	 * connectionAliasList array, or null on any failure.
	 */
	public static IData[] listConnections(String connectorId, String providerName) {
		IData[] connections = null;
		try {
			IData input = IDataFactory.create();
			IDataCursor inputCursor = input.getCursor();
			IDataUtil.put(inputCursor,"providerName",providerName);
			IDataUtil.put(inputCursor,"connectorID",connectorId);
			IData output = Service.doInvoke(NSName.create(DynamicVariablesConstants.SVC_LIST_CONNECTIONS),input);
			
			inputCursor.destroy();
			IDataCursor outputCursor = output.getCursor();
			connections = IDataUtil.getIDataArray(outputCursor,"connectionAliasList");
			outputCursor.destroy();

		} catch (Exception e) {

		}
		return connections;
	}
	
	/**
	 * Each connector's id field feeds the per-connector lookup, and a lookup that returns null
	 * adds nothing. A failure anywhere keeps the connections collected before it, and the result
	 * is an empty array, not null, when nothing is found.
	 */
	public static IData[] listConnections() {
		List<IData> connections = new ArrayList<IData>();
		try {
			List<String> listProviders = listProviders();
			if(listProviders != null && !listProviders.isEmpty()) {
				for (String provider : listProviders) {
					IData[] connectors = listConnectors(provider);
					if(connectors != null && connectors.length > 0) {						
						for (IData connector : connectors) {
							IDataCursor connectorCursor = connector.getCursor();
							String connectorId = IDataUtil.getString(connectorCursor, "id");
							IData[] connectionsData = listConnections(connectorId, provider);
							if (connectionsData != null) {
								for (IData conn : connectionsData) {
									connections.add(conn);								
								}
							}
							connectorCursor.destroy();							
						}
					}
				}
			}
		} catch (Exception e) {
			
		}
		return connections.toArray(new IData[0]);
	}

	/**
	 * Returns the aliases array, or null on failure; the finally block destroys the cursor whether
	 * or not reading it succeeded.
	 */
	public static IData[] listOAutTokens() {
		IData[] oauthTokens = null;
		IDataCursor cursor = null;
		try {
			IData output = Service
					.doInvoke(
							NSName.create(DynamicVariablesConstants.SVC_LIST_OAUTH),
							IDataFactory.create());
			cursor = output.getCursor();
			oauthTokens = IDataUtil.getIDataArray(cursor, "aliases");
		} catch (Exception e) {
		} finally {
			if (cursor != null) {
				cursor.destroy();
			}
		}

		return oauthTokens;
	}

	/**
	 * Invokes the service by its full name; a failure of the call becomes a configuration
	 * exception carrying its message.
	 */
	public static IData invoke(String serviceName, IData input) throws DynamicVariablesConfigException {
		try {
			return Service.doInvoke(NSName.create(serviceName), input);
		} catch (Exception e) {
			// The original exception is kept as the cause, so its stack trace survives the
			// wrapping.
			throw new DynamicVariablesConfigException("Invoking " + serviceName + " failed: " + e.getMessage(), e);
		}
	}
}
