/*
 * Deploys a CloudStreams listener node. The node constructor flattens the alias, the enabled flag,
 * the event action settings and the connection group properties into one ordered list of
 * substitutable values, and marks their origin with the prefixes "_EVENT_" and "_CONN_". varSub
 * rebuilds the nested listener input from that list, disables the listener, calls the admin update
 * service, and enables the listener again only when the enabled value is "true". delete also
 * disables the listener before removing the node, and each admin call is followed by a status
 * check that raises a CloudStreamsDeployerException on a reported failure.
 */
package com.zallador.cloudstreams.deployer.ns.assets.dt;

import com.zallador.cloudstreams.deployer.ns.assets.CloudStreamsAssetReference;
import com.zallador.cloudstreams.deployer.ns.assets.exception.CloudStreamsDeployerException;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.deployer.config.ComponentConfig;
import com.wm.app.b2b.server.deployer.config.PropertyConfig;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;
import com.wm.lang.ns.NSNode;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

public class CloudStreamsListenerServiceAsset extends CloudStreamsNodeAsset {

	private static final String DISPLAY_KEY_SUFFIX = ".displayName";
	private String connectionStateVal;

	CloudStreamsListenerServiceAsset(ComponentConfig componentConfig) {
		super(componentConfig);
	}

	CloudStreamsListenerServiceAsset(NSNode cloudNode) throws CloudStreamsDeployerException {
		super(cloudNode, CloudStreamsDesignTimeAssetType.CLOUDSTREAMS_LISTENER_SERVICE.getImplementationType());
		setPropertiesForVarSub();
		setAssetReferences();
	}

	@Override
	public void delete() throws CloudStreamsDeployerException {
		IData listenerData = IDataFactory.create();
		ValuesEmulator.put(listenerData, "node_nsName", name);
		// The listener is disabled before its node is removed. If disabling fails, the exception
		// stops the method and the node is not deleted.
		disableListener(name);
		try {
			Service.doInvoke("wm.server.ns",
					"deleteNode", listenerData);
		} catch (Exception e) {
			throw new CloudStreamsDeployerException(e);
		}

		throwExceptionForServiceError(listenerData);
	}

	@Override
	protected void setAssetReferences() {
		// Listener nodes keep the connection under "connectionAlias", where connector services use
		// "connectionName". The dependency with that name is retagged as a connection.
		String connectionAlias = ValuesEmulator.getString(cloudNodeProperties,
				"connectionAlias");
		for (CloudStreamsAssetReference cloudStreamsAssetReference : assetReferences) {
			if (connectionAlias.equals(cloudStreamsAssetReference.getName()))
				cloudStreamsAssetReference.setImplementationType(CloudStreamsDesignTimeAssetType.CLOUDSTREAMS_CONNECTION
						.getImplementationType());
		}
	}

	@Override
	protected void setPropertiesForVarSub() throws CloudStreamsDeployerException {
		// Order matters here. The alias must be at index 0 and enabled at index 1, because varSub
		// reads those two slots directly and subFromProps starts at index 2. Event values come
		// next, then connection values.
		propertiesForVarSub.add(new PropertyConfig("connectionAlias", ValuesEmulator.getString(
				cloudNodeProperties, "connectionAlias"),
				"Connection Pool"));
		connectionStateVal = ValuesEmulator.getString(cloudNodeProperties, "enabled");
		PropertyConfig connectionState = new PropertyConfig("enabled", connectionStateVal,
				"Listener Enabled");
		propertiesForVarSub.add(connectionState);
		// If the messages resource is not found, the display names come out null instead of
		// raising an error. Only a failure while reading the file throws.
		Properties propertyDisplayNames = loadDisplayNames();
		propertiesForVarSub.addAll(loadEventData(cloudNodeProperties));
		propertiesForVarSub.addAll(loadConnectionData(cloudNodeProperties, propertyDisplayNames));
	}

	private List<PropertyConfig> loadConnectionData(IData cloudNodeProperties, Properties propertyDisplayNames) {
		List<PropertyConfig> connProps = new LinkedList<PropertyConfig>();
		IData connectionProperties = ValuesEmulator.getValues(cloudNodeProperties,
				"connectionGroupProperties");
		// Each connection group key becomes "_CONN_" plus the key, with its value cast to String.
		// For the key "timeout", the display name is looked up under "0300.timeout.displayName"
		// and is null if the file lacks that entry.
		String[] propertyKeys = ValuesEmulator.getKeys(connectionProperties);
		for (String key : propertyKeys) {
			String value = (String) ValuesEmulator.get(connectionProperties, key);
			PropertyConfig propertyConfig = new PropertyConfig("_CONN_" + key,
					value);
			propertyConfig.setDisplayName(propertyDisplayNames.getProperty("0300."
					+ key + DISPLAY_KEY_SUFFIX));
			connProps.add(propertyConfig);
		}
		return connProps;
	}

	private List<PropertyConfig> loadEventData(IData cloudNodeProperties) {
		List<PropertyConfig> eventProps = new LinkedList<PropertyConfig>();
		// Walks event, then action, then service and log, and skips any level that is absent, so a
		// listener with no event gives an empty list. The service level produces _EVENT_name and
		// _EVENT_runAsUser, and the log level produces _EVENT_level.
		IData inputEventData = (IData) ValuesEmulator.get(cloudNodeProperties, "event");
		if (inputEventData != null) {
			IData eventActionData = (IData) ValuesEmulator.get(inputEventData, "action");
			if (eventActionData != null) {
				IData serviceProperties = (IData) ValuesEmulator.get(eventActionData, "service");
				if (serviceProperties != null) {
					String svcName = ValuesEmulator.getString(serviceProperties, "name");
					PropertyConfig actionServiceName = new PropertyConfig("_EVENT_name",
							svcName, "Event Service Name");
					eventProps.add(actionServiceName);
					String runAsUserName = ValuesEmulator.getString(serviceProperties,
							"runAsUser");
					PropertyConfig runAsUser = new PropertyConfig("_EVENT_runAsUser", runAsUserName,
							"Event Service Run-As User");
					eventProps.add(runAsUser);
				}
				IData loggingProperties = (IData) ValuesEmulator.get(eventActionData,
						"log");
				if (loggingProperties != null) {
					String loggingLevelVal = ValuesEmulator.getString(loggingProperties,
							"level");
					PropertyConfig loggingLevel = new PropertyConfig("_EVENT_level",
							loggingLevelVal, "Event Logging Level");
					eventProps.add(loggingLevel);
				}
			}
		}
		return eventProps;
	}

	private Properties loadDisplayNames() throws CloudStreamsDeployerException {
		Properties props = new Properties();

		try {
			// Loads through the system class loader. try-with-resources closes the stream even
			// when load fails.
			URL connGrpPropNamesURL = ClassLoader
					.getSystemResource("com/zallador/cloudstreams/conn/messages.properties");
			if (connGrpPropNamesURL != null) {
				try (InputStream in = connGrpPropNamesURL.openStream()) {
					props.load(in);
				}
			}
		} catch (IOException e) {
			throw new CloudStreamsDeployerException(e);
		}
		return props;
	}

	@Override
	public void varSub() throws CloudStreamsDeployerException {
		IData listenerData = IDataFactory.create();
		// Each fixed slot is copied only if its name matches, so an entry with another name leaves
		// that key out of the input.
		ValuesEmulator.put(listenerData, "listenerAlias", name);
		PropertyConfig connPropertyConfig = propertiesForVarSub.get(0); // CONN;
		if ("connectionAlias".equals(connPropertyConfig.getName())) {
			ValuesEmulator.put(listenerData, "connectionAlias",
					connPropertyConfig.getValue());
		}
		PropertyConfig enablePropertyConfig = propertiesForVarSub.get(1);
		if ("enabled".equals(enablePropertyConfig.getName())) {
			ValuesEmulator.put(listenerData, "enabled", enablePropertyConfig.getValue());
		}
		// The steps run in a fixed order: rebuild the nested input, disable, update, check status,
		// then enable. If the update or the status check fails, the listener stays disabled.
		subFromProps(listenerData, propertiesForVarSub);
		disableListener(name);
		try {
			Service.doInvoke("pub.cloudstreams.admin.listener",
					"update", listenerData);
		} catch (Exception e) {
			throw new CloudStreamsDeployerException(e);
		}
		throwExceptionForServiceError(listenerData);
		enableListener(listenerData);
	}

	private void subFromProps(IData listenerData, List<PropertyConfig> propertiesForVarSub) {
		IData connPropsIData = IDataFactory.create();
		IData eventPropsIData = IDataFactory.create();
		IData actionIData = IDataFactory.create();

		// Skips the alias and enabled entries already placed. Prefixes are stripped, so
		// "_EVENT_level" becomes key "level". Event values go back where loadEventData read them:
		// name and runAsUser under event/action/service, level under event/action/log.
		for (int i = 2; i < propertiesForVarSub.size(); i++) {
			PropertyConfig propertyConfig = propertiesForVarSub.get(i);
			String propName = propertyConfig.getName();
			if (propName.startsWith("_EVENT_")) {
				// Only _EVENT_level goes under "log". Every other event key goes under "service".
				// Each sub-IData is created on first use and then reused for later keys.
				String action = "_EVENT_level".equals(propName) ? "log" : "service";
				if (ValuesEmulator.get(actionIData, action) == null)
					ValuesEmulator.put(actionIData, action, IDataFactory.create());
				ValuesEmulator.put((IData) ValuesEmulator.get(actionIData, action),
						propName.substring("_EVENT_".length(),
								propName.length()), propertyConfig.getValue());
			} else if (propName.startsWith("_CONN_")) {
				ValuesEmulator.put(connPropsIData,
						propName.substring("_CONN_".length(),
								propName.length()), propertyConfig.getValue());
			}
		}
		// event and connectionGroupProperties are always put into the input, even when they are
		// empty.
		ValuesEmulator.put(eventPropsIData, "action", actionIData);
		ValuesEmulator.put(listenerData, "connectionGroupProperties", connPropsIData);
		ValuesEmulator.put(listenerData, "event", eventPropsIData);
	}

	private void disableListener(String listenerName) throws CloudStreamsDeployerException {
		IData listenerData = IDataFactory.create();
		ValuesEmulator.put(listenerData, "listenerAlias", listenerName);
		try {
			IData output = Service.doInvoke("pub.cloudstreams.admin.listener",
					"queryListenerState", listenerData);
			// Disables the listener only when the queried state is "enabled", ignoring case. Any
			// other state leaves the listener as it is.
			String enabled = ValuesEmulator.getString(output, "listenerState");
			if ("enabled".equalsIgnoreCase(enabled)) {
				Service.doInvoke("pub.cloudstreams.admin.listener",
						"disable", listenerData);
			}
		} catch (Exception e) {
			throw new CloudStreamsDeployerException(e);
		}
		throwExceptionForServiceError(listenerData);
	}

	private void enableListener(IData listenerData) throws CloudStreamsDeployerException {
		String connectionStateVal = ValuesEmulator.getString(listenerData, "enabled");
		// Enables the listener only when the value is exactly "true". The match is case-sensitive,
		// so "TRUE" leaves the listener disabled.
		if (Boolean.toString(true).equals(connectionStateVal)) {
			try {
				Service.doInvoke("pub.cloudstreams.admin.listener",
						"enable", listenerData);
			} catch (Exception e) {
				throw new CloudStreamsDeployerException(e);
			}
			throwExceptionForServiceError(listenerData);
		}
	}

	private void throwExceptionForServiceError(IData serviceData) throws CloudStreamsDeployerException {
		// A missing status, a status other than "false", or a null or empty message counts as
		// success.
		String status = ValuesEmulator.getString(serviceData, "status");
		String statusMessage = ValuesEmulator.getString(serviceData, "statusMessage");
		if ("false".equalsIgnoreCase(status) && statusMessage != null && !statusMessage.isEmpty()) {
			throw new CloudStreamsDeployerException(statusMessage);
		}
	}
}
