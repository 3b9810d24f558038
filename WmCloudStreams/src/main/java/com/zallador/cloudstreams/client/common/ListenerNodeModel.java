/*
 * Holds the settings of one event listener (provider, connector, connection alias and type,
 * subscriber request details, custom headers and parameters, event namespace and cluster mode,
 * service and log actions, and error-handler settings) and converts them to and from a nested
 * IData form. setModelIData and getModelIData are the two directions of that round trip and use
 * the same keys, for example connectionAlias for defaultConnectionName. Each of them hands the
 * subscriber and event-action parts to the paired get/set CloudStreams methods. The error handler
 * is derived state: it is rebuilt from eh.* properties whenever node or connection group
 * properties are loaded, and it is built lazily on first request through
 * getListenerErrorHandlerConfig.
 */
package com.zallador.cloudstreams.client.common;

import com.zallador.cloudstreams.client.common.util.StringUtil;
import com.zallador.cloudstreams.client.ns.CloudstreamNodeUtils;
import com.zallador.util.IDataMap;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.data.ValuesEmulator;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSRecordRef;
import com.wm.lang.ns.NSSignature;
import com.wm.util.Values;

import java.util.Collection;

public class ListenerNodeModel extends ParameterProvider {

	private String subscriberDisplayName;
	private String subscriberMethod;
	private String subscriberPath;
	private String eventDocRef;
	private String eventNamespace;
	/**
	 * Kept as the raw string read from the enabled key and written back unchanged;
	 * isListenerEnabled returns it without parsing it into a boolean.
	 */
	private String listenerEnabled;

	private String connectionType;

	/**
	 * Besides being written to the model IData, this is where the error handler looks for eh.*
	 * settings when it is built lazily.
	 */
	private IData connectionGroupProperties = null;

	protected String listenerName;
	protected String subscriberName;
	protected String connectorID;
	protected String defaultConnectionName;
	protected String providerName;
	protected String runtimeConnectionName;
	/**
	 * Derived from eh.* properties rather than stored in the model IData; getModelIData does not
	 * write it.
	 */
	protected ListenerErrorHandler listenerErrorHandler;

	protected CustomHeader[] customHeaders;
	protected CustomParameter[] customParameters;
	protected ListenerServiceAction listenerServiceAction;
	protected ListenerLogAction listenerLogAction;
	protected ListenerClusterMode eventClusterMode;

	public String getListenerName() {
		return listenerName;
	}

	public void setListenerName(String listenerName) {
		this.listenerName = listenerName;
	}

	public String getSubscriberDisplayName() {
		return subscriberDisplayName;
	}

	public void setSubscriberDisplayName(String subscriberDisplayName) {
		this.subscriberDisplayName = subscriberDisplayName;
	}

	public String getSubscriberPath() {
		return subscriberPath;
	}

	public void setSubscriberPath(String subscriberPath) {
		this.subscriberPath = subscriberPath;
	}

	public String getSubscriberMethod() {
		return subscriberMethod;
	}

	public void setSubscriberMethod(String subscriberMethod) {
		this.subscriberMethod = subscriberMethod;
	}

	public String getDefaultConnectionName() {
		return defaultConnectionName;
	}

	public void setDefaultConnectionName(String defaultConnectionName) {
		this.defaultConnectionName = defaultConnectionName;
	}

	public String getRuntimeConnectionName() {
		return runtimeConnectionName;
	}

	public void setRuntimeConnectionName(String runtimeConnectionName) {
		this.runtimeConnectionName = runtimeConnectionName;
	}

	public String getConnectorID() {
		return connectorID;
	}

	public void setConnectorID(String connectorID) {
		this.connectorID = connectorID;
	}

	public String getSubscriberName() {
		return subscriberName;
	}

	public void setSubscriberName(String subscriberName) {
		this.subscriberName = subscriberName;
	}

	public CustomHeader[] getCustomHeaders() {
		return customHeaders;
	}

	public void setCustomHeaders(CustomHeader[] customHeaders) {
		this.customHeaders = customHeaders;
	}

	public CustomParameter[] getCustomParameters() {
		return customParameters;
	}

	public void setCustomParameters(CustomParameter[] customParameters) {
		this.customParameters = customParameters;
	}

	public String getEventDocRef() {
		return this.eventDocRef;
	}

	public void setEventDocRef(String documentRef) {
		this.eventDocRef = documentRef;
	}

	public String getEventNamespace() {
		return this.eventNamespace;
	}

	public void setEventNamespace(String namespace) {
		this.eventNamespace = namespace;
	}

	public String getProviderName() {
		return providerName;
	}

	/**
	 * Package-private, so code outside this package sets the provider name only through create or
	 * setModelIData.
	 */
	void setProviderName(String providerName) {
		this.providerName = providerName;
	}

	/**
	 * These error-handler accessors call through listenerErrorHandler without a null check, so
	 * setModelIData, setConnectionGroupProperties or getListenerErrorHandlerConfig has to run
	 * before them.
	 */
	public void setErrorHandlerEnabled(boolean flag) {
		listenerErrorHandler.setEnabled(flag);
	}

	public boolean isErrorHandlerEnabled() {
		return listenerErrorHandler.isEnabled();
	}

	public int getErrorHandlerRetryCount() {
		return listenerErrorHandler.getRetryCount();
	}

	public String getErrorHandlerService() {
		return listenerErrorHandler.getErrorHandlerServiceName();
	}

	public String getErrorHandlerCallbackService() {
		return listenerErrorHandler.getCallbackServiceName();
	}

	public String getErrorHandlerRunAsUser() {
		return listenerErrorHandler.getRunAsUser();
	}

	@Override
	public ParameterValue.Type getParameterType() {
		// Parameters contributed by the listener node itself are classed as System, while
		// getParameterValues tags the custom ones as Custom.
		return ParameterValue.Type.System;
	}

	public IData getConnectionGroupProperties() {
		return connectionGroupProperties;
	}

	public void setConnectionGroupProperties(IData connectionGroupProperties) {
		this.connectionGroupProperties = connectionGroupProperties;
		// Replacing the properties rebuilds the error handler at once, so the handler follows the
		// new eh.* values.
		initListenerErrorHandlerConfig(connectionGroupProperties);
	}

	public String getConnectionType() {
		return connectionType;
	}

	public void setConnectionType(String connectionType) {
		this.connectionType = connectionType;
	}

	public ListenerLogAction getListenerLogAction() {
		return listenerLogAction;
	}

	public void setListenerLogAction(ListenerLogAction listenerLogAction) {
		this.listenerLogAction = listenerLogAction;
	}

	public ListenerServiceAction getListenerServiceAction() {
		return listenerServiceAction;
	}

	public void setListenerServiceAction(
			ListenerServiceAction listenerServiceAction) {
		this.listenerServiceAction = listenerServiceAction;
	}
	
	public String isListenerEnabled() {
		return listenerEnabled;
	}

	public void setListenerEnabled(String listenerEnabled) {
		this.listenerEnabled = listenerEnabled;
	}

	public ListenerClusterMode getEventClusterMode() {
		return eventClusterMode;
	}

	public void setEventClusterMode(ListenerClusterMode listenerClusterMode) {
		this.eventClusterMode = listenerClusterMode;
	}

	/**
	 * Instantiates a new listenerNodeModel.
	 */
	public static ListenerNodeModel create(String providerName, String connectorID,
			String connAlias, String listenerName, String listenerConnectionType) {
		ListenerNodeModel model = new ListenerNodeModel();
		// Only these five fields are set; subscriber, event and error-handler data stay unset
		// until setModelIData or the individual setters supply them.
		model.setProviderName(providerName);
		model.setConnectorID(connectorID);
		model.setDefaultConnectionName(connAlias);
		model.setListenerName(listenerName);
		model.setConnectionType(listenerConnectionType);
		return model;
	}

	public static ListenerNodeModel create() {
		return new ListenerNodeModel();
	}

	public void setModelIData(IData nodeProperties) {
		// Reads the keys that getModelIData writes; a missing top-level key leaves the matching
		// field null.
		IDataCursor c = nodeProperties.getCursor();

		this.listenerName = IDataUtil.getString(c, "listenerName");
		this.defaultConnectionName = IDataUtil.getString(c, "connectionAlias");
		this.connectorID = IDataUtil.getString(c, "connectorID");
		this.providerName = IDataUtil.getString(c, "providerName");
		this.connectionType = IDataUtil.getString(c, "connectionType");
		this.connectionGroupProperties = IDataUtil.getIData(c,
				"connectionGroupProperties");
		this.listenerEnabled = IDataUtil.getString(c, "enabled");
		
		IData subscriberData = IDataUtil.getIData(c, "subscriber");
		if (subscriberData != null) {
			// Subscriber data is applied only when present, so input without a subscriber block
			// keeps any subscriber fields already set.
			setCloudStreamsSubscriberData(subscriberData);
		}
		
		IData eventData = IDataUtil.getIData(c, "event");
		if (eventData != null) {
			String eventClusterModeStr = ValuesEmulator.getString(eventData, "clusterMode");
			// An empty or missing cluster mode defaults to SINGLENODE; otherwise the text is
			// upper-cased before valueOf, so singlenode and SingleNode both map to SINGLENODE, and
			// a name with no matching constant throws IllegalArgumentException.
			this.eventClusterMode = StringUtil.isEmpty(eventClusterModeStr) ? ListenerClusterMode.SINGLENODE : 
				ListenerClusterMode.valueOf(eventClusterModeStr.toUpperCase());
			this.eventNamespace = ValuesEmulator.getString(eventData, "namespace");
			setCloudStreamsActionData(eventData);
		}
		
		// Passes the whole node data, so the eh.* keys are looked up at top level first and only
		// then inside the nested connectionGroupProperties.
		initListenerErrorHandlerConfig(nodeProperties);

		c.destroy();
	}

	public void initializeEventDocRef(NSNode node) {
		// A null node leaves eventDocRef unchanged.
		if (node != null) {
			String nodeType = node.getNodeTypeObj().getType();

			// For a service, the event document comes from the service signature's output; any
			// other node type is taken to be the document itself, and its full namespace name is
			// used.
			if ("service".equals(nodeType)) {
				IData nodeIData = node.getAsData();
				IDataMap nodeIDataMap = new IDataMap(nodeIData);

				NSSignature svcSig = (NSSignature) nodeIDataMap
						.get("svc_sig");
				NSRecord svcSigOutput = svcSig.getOutput();
				// An output record with no fields yields no reference, and eventDocRef keeps its
				// earlier value.
				NSField nsField = svcSigOutput.getFieldCount() > 0 ? svcSigOutput
						.getField(0) : null;
				/*
				 * Use the first output field if it is a reference to a
				 * document (field type 4)
				 */
				if (nsField != null && 4 == nsField.getType()) {
					eventDocRef = ((NSRecordRef) nsField).getTargetName()
							.getFullName();
				}
			} else { /* Suppose it's a document */
				eventDocRef = node.getNSName().getFullName();
			}
		}
	}

	public IData getModelIData() {
		// Builds a fresh IData on each call; the nested subscriber and event blocks are converted
		// to Values through CloudstreamNodeUtils before they are stored.
		IData data = IDataFactory.create();
		IDataCursor cursor = data.getCursor();
		IDataUtil.put(cursor, "providerName", this.providerName);
		IDataUtil.put(cursor, "connectorID", this.connectorID);
		IDataUtil.put(cursor, "connectionAlias", this.defaultConnectionName);
		IDataUtil.put(cursor, "listenerName", this.listenerName);
		IDataUtil.put(cursor, "connectionType", this.connectionType);
		IDataUtil.put(cursor, "connectionGroupProperties",
				this.connectionGroupProperties);

		IData subscriberData = getCloudStreamsSubscriberData();
		if (subscriberData != null)
			IDataUtil.put(cursor, "subscriber", CloudstreamNodeUtils.iDataToValues(subscriberData));

		IData eventData = IDataFactory.create();
		IDataCursor eventCursor = eventData.getCursor();
		IDataUtil.put(eventCursor, "namespace", this.eventNamespace);
		// A null cluster mode is written as null rather than given a default.
		String eventClusterModeStr = this.eventClusterMode != null? this.eventClusterMode.toString() : null;
		IDataUtil.put(eventCursor, "clusterMode", eventClusterModeStr);
		
		IData actionData = getCloudStreamsActionData();
		// The event block, namespace and cluster mode included, is stored only inside this branch,
		// that is only when action data is returned.
		if (actionData != null) {
			IDataUtil.put(eventCursor, "action", CloudstreamNodeUtils.iDataToValues(actionData));
			IDataUtil.put(cursor, "event", CloudstreamNodeUtils.iDataToValues(eventData));
		}
		eventCursor.destroy();
		
		IDataUtil.put(cursor, "enabled", this.listenerEnabled);
		cursor.destroy();
		return data;
	}

	protected CustomHeader[] prepareCustomHeaders(IData[] customHeaders) {
		// setCloudStreamsSubscriberData calls this, so a subclass override changes how incoming
		// header IData becomes CustomHeader objects.
		return (CustomHeader[]) CloudstreamNodeUtils.iDataToObject(
				customHeaders, CustomHeader.class);
	}

	@Override
	public Collection<ParameterValue> getParameterValues() {
		// Starts from the parent's values and appends one Custom entry per active custom
		// parameter, carrying its name and default value; for example, two parameters with one
		// inactive add one entry.
		Collection<ParameterValue> values = super.getParameterValues();
		if (customParameters != null) {
			for (CustomParameter customParameter : customParameters) {
				if (!customParameter.isActive()) {
					continue;
				}
				ParameterValue parameterValue = new ParameterValue(
						customParameter.getName(),
						customParameter.getDefaultValue(), ParameterValue.Type.Custom);
				values.add(parameterValue);
			}
		}

		return values;
	}

	public IData getCloudStreamsSubscriberData() {
		// Rebuilds the subscriber block from the fields on each call; every header and parameter
		// is converted from its own IData to Values, keeping array order.
		IData subscriberData = IDataFactory.create();
		IDataCursor cursor = subscriberData.getCursor();
		IDataUtil.put(cursor, "name", subscriberName);
		IDataUtil.put(cursor, "displayName", subscriberDisplayName);
		IDataUtil.put(cursor, "method", subscriberMethod);
		IDataUtil.put(cursor, "path", subscriberPath);

		Values[] headerList = null;
		if (this.customHeaders != null) {
			headerList = new Values[this.customHeaders.length];
			for (int i = 0; i < customHeaders.length; i++)
				headerList[i] = CloudstreamNodeUtils
						.iDataToValues(customHeaders[i].getIData());
		}

		Values[] parameterList = null;
		if (this.customParameters != null) {
			parameterList = new Values[this.customParameters.length];
			for (int i = 0; i < customParameters.length; i++)
				parameterList[i] = CloudstreamNodeUtils
						.iDataToValues(customParameters[i].getIData());
		}

		// headers and parameters are always set, even when null
		IDataUtil.put(cursor, "headers", headerList);
		IDataUtil.put(cursor, "parameters", parameterList);

		cursor.destroy();
		return subscriberData;
	}

	public void setCloudStreamsSubscriberData(IData subscriberData) {
		if (subscriberData == null)
			return;
		else {
			IDataCursor cursor = subscriberData.getCursor();
			// Headers and parameters are replaced only when the incoming block has them, so absent
			// arrays keep the current ones, while name, display name, path and method are always
			// overwritten and become null when missing.
			IData[] headers = IDataUtil.getIDataArray(cursor, "headers");
			if (headers != null)
				this.customHeaders = prepareCustomHeaders(headers);

			IData[] parameters = IDataUtil.getIDataArray(cursor, "parameters");
			if (parameters != null)
				this.customParameters = (CustomParameter[]) CloudstreamNodeUtils
						.iDataToObject(parameters,
								CustomParameter.class);

			this.subscriberName = IDataUtil.getString(cursor, "name");
			this.subscriberDisplayName = IDataUtil.getString(cursor,
					"displayName");
			this.subscriberPath = IDataUtil.getString(cursor, "path");
			this.subscriberMethod = IDataUtil.getString(cursor, "method");
			cursor.destroy();
		}
	}

	public IData getCloudStreamsActionData() {
		// Writes the service and log entries from each action's IData; an action that is not set
		// is passed as its null field.
		IData actionData = IDataFactory.create();
		IDataCursor cursor = actionData.getCursor();
		
		if (this.listenerServiceAction != null)	
			IDataUtil.put(cursor, "service", listenerServiceAction.getIData());
		else
			IDataUtil.put(cursor, "service", listenerServiceAction);
			
		if (this.listenerLogAction != null)
			IDataUtil.put(cursor, "log", listenerLogAction.getIData());
		else
			IDataUtil.put(cursor, "log", listenerLogAction);

		cursor.destroy();

		return actionData;
	}

	public void setCloudStreamsActionData(IData eventData) {
		// Expects the event block to hold action, which in turn holds service and log;
		// CloudstreamNodeUtils.iDataToObject turns each one into its action object.
		IData actionData = (IData) ValuesEmulator.get(eventData, "action");
		IData serviceAction = (IData) ValuesEmulator.get(actionData, "service");
		IData logAction = (IData) ValuesEmulator.get(actionData, "log");
		
		this.listenerServiceAction = (ListenerServiceAction) CloudstreamNodeUtils
				.iDataToObject(serviceAction, ListenerServiceAction.class);
		this.listenerLogAction = (ListenerLogAction) CloudstreamNodeUtils
		.iDataToObject(logAction, ListenerLogAction.class);
	}

	public ListenerErrorHandler getListenerErrorHandlerConfig() {
		// Returns the cached handler, or first builds it from connectionGroupProperties.
		if (listenerErrorHandler != null)
			return listenerErrorHandler;

		initListenerErrorHandlerConfig(connectionGroupProperties);

		return listenerErrorHandler;
	}


	public void setListenerErrorHandlerConfig(
			ListenerErrorHandler listenerErrorHandler) {
		// Sets the handler directly; the next setModelIData, setConnectionGroupProperties or
		// initListenerErrorHandlerConfig call replaces it.
		this.listenerErrorHandler = listenerErrorHandler;
	}

	public void initListenerErrorHandlerConfig(IData node) {
		/*
		 * Read the eh.* settings from the given properties; if they are not
		 * there, fall back to the nested connectionGroupProperties.
		 */
		
		IDataMap connectionMap = new IDataMap(node);
		
		// The nested map is used only when eh.isEnabled is absent at top level; when it is
		// present, top-level keys win even if the nested group also has eh.* settings.
		if(!connectionMap.containsKey("eh.isEnabled") 
				&& connectionMap.containsKey("connectionGroupProperties")) {
			connectionMap = connectionMap.getAsIDataMap("connectionGroupProperties");
		}
			
		// The retry count is read with 1 passed as its default, and the three service and user
		// names are read through getAsNonEmptyString.
		this.listenerErrorHandler = new ListenerErrorHandler(
				connectionMap.getAsBoolean("eh.isEnabled")
				, connectionMap.getAsInteger("eh.retryCount", 1)
				, connectionMap.getAsNonEmptyString("eh.errorHandlerServiceName")
				, connectionMap.getAsNonEmptyString("eh.callbackServiceName")
				, connectionMap.getAsNonEmptyString("eh.runAsUser")
				);
	}

}
