/*
 * Passes a connector's load events to the handler class it declares. The constructor turns the
 * connector model into an IData record wrapped in a ConnectorInfo, then uses it to build the
 * handler through the base class. preLoad and postLoad hand that same ConnectorInfo to the
 * handler. Any exception from the handler is logged rather than thrown.
 */
package com.zallador.cloudstreams.lifecycle.api.connector;

import com.zallador.cloudstreams.cdk.lifecycle.api.connector.ConnectorInfo;
import com.zallador.cloudstreams.cdk.lifecycle.api.connector.ConnectorLifecycleHandler;
import com.zallador.cloudstreams.lifecycle.LifecycleComponent;
import com.zallador.cloudstreams.lifecycle.api.LifecycleManager;
import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.zallador.cloudstreams.metadata.MetadataHandlerException;
import com.zallador.cloudstreams.metadata.handler.ConnectorResourceType;
import com.zallador.cloudstreams.metadata.handler.model.CloudStreamsConnectorType;
import com.zallador.cloudstreams.metadata.handler.model.PropertyType;
import com.zallador.util.IDataMap;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;

import java.util.List;

public class ConnectorLifecycleManager extends LifecycleManager{

	/**
	 * Null when no usable handler could be built; both hooks check for this before calling it.
	 */
	ConnectorLifecycleHandler lifecycleHandler;
	ConnectorResourceType connectorModel;
	/**
	 * Built once in the constructor and passed unchanged to the handler's constructor, preLoad and
	 * postLoad.
	 */
	ConnectorInfo connectorInfo;
	
	public ConnectorLifecycleManager(LifecycleComponent component, String packageName){
		// This must run before getHandlerInst, because connectorInfo is the argument to the
		// handler's constructor. Called in the other order, the handler would receive null.
		initComponent(component);
		lifecycleHandler = (ConnectorLifecycleHandler) getHandlerInst(component, packageName, connectorInfo);
	}

	private void initComponent(LifecycleComponent component) {
		if (component != null && component instanceof ConnectorResourceType) {
			connectorModel = (ConnectorResourceType) component;
		}
		connectorInfo = new ConnectorInfo(prepareIData(connectorModel));
	}
	
	/**
	 * Copies the connector's basic details under fixed keys. The doctypePackages list becomes a
	 * String array, so an empty list gives a zero-length array. Model properties go under
	 * "properties" as a nested IData keyed by property name.
	 */
	private IData prepareIData(ConnectorResourceType connectorModel) {
		ICloudStreamsLogger.connectorLogger.debug("0501.0296", new Object[]{connectorModel.getKey()});
		com.zallador.cloudstreams.plm.provider.ConnectorInfo coreConnectorInfo = connectorModel.getConnectorInfo();
		IData connectorData =  IDataFactory.create();
		ValuesEmulator.put(connectorData, "connectorType", coreConnectorInfo.getConnectorType());
		ValuesEmulator.put(connectorData, "connectorId", coreConnectorInfo.getKey());
		ValuesEmulator.put(connectorData, "name", coreConnectorInfo.getName());
		ValuesEmulator.put(connectorData, "packageName", coreConnectorInfo.getProviderPackage());
		ValuesEmulator.put(connectorData, "doctypePackages", coreConnectorInfo.getDoctypePackages().toArray(new String[0]));
		ValuesEmulator.put(connectorData, "groupName", coreConnectorInfo.getGroupName());
		ValuesEmulator.put(connectorData, "state", coreConnectorInfo.getState());
		
		IDataMap propsMap = new IDataMap();
		try {
			CloudStreamsConnectorType connectorType = connectorModel.getModel();
			List<PropertyType> props = connectorType.getProperties();
			// A model with no property list still gets an empty "properties" entry.
			if (props != null) {
				for (PropertyType prop : props) {
					propsMap.put(prop.getName(), prop.getValue());
				}
			}
			ValuesEmulator.put(connectorData, "properties",  propsMap.getIData());
		} catch (MetadataHandlerException e) {
			ICloudStreamsLogger.connectorLogger.error("0501.0288", new Object[]{coreConnectorInfo.getKey(), e.getMessage()}, e);
		}
		return connectorData;
	}

	/**
	 * A handler exception is logged with the handler class and connector id, so the connector load
	 * goes on.
	 */
	@Override
	public void preLoad() {
		if (lifecycleHandler != null) {
			try {
				ICloudStreamsLogger.connectorLogger.debug("0501.0297", new Object[]{lifecycleHandler.getClass().getName(), connectorInfo.getConnectorId()});
				lifecycleHandler.preLoad(connectorInfo);
			} catch (Exception e) {
				ICloudStreamsLogger.connectorLogger.error("0501.0286", new Object[]{lifecycleHandler.getClass().getName(), connectorInfo.getConnectorId(), e.getMessage()}, e);
			}
		}
	}
	/**
	 * Receives the same ConnectorInfo instance as preLoad, so anything preLoad changed in it is
	 * visible here.
	 */
	@Override
	public void postLoad() {
		if (lifecycleHandler != null) {
			try {
				ICloudStreamsLogger.connectorLogger.debug("0501.0298", new Object[]{lifecycleHandler.getClass().getName(), connectorInfo.getConnectorId()});
				lifecycleHandler.postLoad(connectorInfo);
			} catch (Exception e) {
				ICloudStreamsLogger.connectorLogger.error("0501.0287", new Object[]{lifecycleHandler.getClass().getName(), connectorInfo.getConnectorId(), e.getMessage()}, e);
			}
		}
	}

	/**
	 * The covariant return lets getHandlerInst look up a constructor taking ConnectorInfo.
	 */
	@Override
	public Class<ConnectorInfo> getComponentInfoType() {
		return ConnectorInfo.class;
	}
}
