/*
 * Holds the configuration of one listener and converts it to and from a nested IData: connection
 * settings, subscriber request details, custom headers and parameters, and the service and log
 * actions for an event. setModelIData reads the flat keys, then passes the "subscriber" and
 * "event" sub-documents to setCloudStreamsSubscriberData and setCloudStreamsActionData.
 * getModelIData builds the same shape back from getCloudStreamsSubscriberData and
 * getCloudStreamsActionData. As a ParameterProvider it reports the System type and adds its active
 * custom parameters to the inherited parameter values.
 */
package com.zallador.cloudstreams.client.common;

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

public class ListenerNodeModel extends ParameterProvider
{
  /**
   * The four subscriber fields are written only inside the "subscriber" sub-document, never as
   * top-level keys.
   */
  private String subscriberDisplayName;
  private String subscriberMethod;
  private String subscriberPath;
  /**
   * Not part of the serialized layout; it is set only through its setter or initializeEventDocRef.
   */
  private String eventDocRef;
  private String eventNamespace;
  private String listenerEnabled;

  private String connectionType;
  /**
   * Read and written under the key "connectionGroupProperties" and may be null.
   */
  private IData connectionGroupProperties = null;
  protected String listenerName;
  protected String subscriberName;
  protected String connectorID;
  /**
   * Serialized under the key "connectionAlias", not under its own name.
   */
  protected String defaultConnectionName;
  protected String providerName;
  /**
   * Neither setModelIData nor getModelIData touches this field, so it lives only on this instance.
   */
  protected String runtimeConnectionName;
  protected CustomHeader[] customHeaders;
  protected CustomParameter[] customParameters;
  protected ListenerServiceAction listenerServiceAction;
  protected ListenerLogAction listenerLogAction;

  public String getListenerName()
  {
    return this.listenerName;
  }

  public void setListenerName(String listenerName)
  {
    this.listenerName = listenerName;
  }
  public String getSubscriberDisplayName() {
    return this.subscriberDisplayName;
  }

  public void setSubscriberDisplayName(String subscriberDisplayName) {
    this.subscriberDisplayName = subscriberDisplayName;
  }
  public String getSubscriberPath() {
    return this.subscriberPath;
  }

  public void setSubscriberPath(String subscriberPath) {
    this.subscriberPath = subscriberPath;
  }

  public String getSubscriberMethod() {
    return this.subscriberMethod;
  }

  public void setSubscriberMethod(String subscriberMethod) {
    this.subscriberMethod = subscriberMethod;
  }
  public String getDefaultConnectionName() {
    return this.defaultConnectionName;
  }

  public void setDefaultConnectionName(String defaultConnectionName) {
    this.defaultConnectionName = defaultConnectionName;
  }

  public String getRuntimeConnectionName() {
    return this.runtimeConnectionName;
  }

  public void setRuntimeConnectionName(String runtimeConnectionName) {
    this.runtimeConnectionName = runtimeConnectionName;
  }

  public String getConnectorID() {
    return this.connectorID;
  }

  public void setConnectorID(String connectorID) {
    this.connectorID = connectorID;
  }

  public String getSubscriberName() {
    return this.subscriberName;
  }

  public void setSubscriberName(String subscriberName) {
    this.subscriberName = subscriberName;
  }
  public CustomHeader[] getCustomHeaders() {
    return this.customHeaders;
  }

  public void setCustomHeaders(CustomHeader[] customHeaders) {
    this.customHeaders = customHeaders;
  }

  public CustomParameter[] getCustomParameters() {
    return this.customParameters;
  }

  public void setCustomParameters(CustomParameter[] customParameters) {
    this.customParameters = customParameters;
  }

  public String getEventDocRef() {
    return this.eventDocRef;
  }

  public void setEventDocRef(String eventDocRef) {
    this.eventDocRef = eventDocRef;
  }

  public String getEventNamespace() {
    return this.eventNamespace;
  }

  public void setEventNamespace(String eventNamespace) {
    this.eventNamespace = eventNamespace;
  }

  public String getProviderName()
  {
    return this.providerName;
  }

  void setProviderName(String providerName) {
    this.providerName = providerName;
  }

  /**
   * Parameters from this provider are tagged System, while getParameterValues tags the added
   * custom ones Custom.
   */
  public ParameterValue.Type getParameterType()
  {
    return ParameterValue.Type.System;
  }

  public IData getConnectionGroupProperties()
  {
    return this.connectionGroupProperties;
  }

  public void setConnectionGroupProperties(IData connectionGroupProperties)
  {
    this.connectionGroupProperties = connectionGroupProperties;
  }

  public String getConnectionType()
  {
    return this.connectionType;
  }

  public void setConnectionType(String connectionType)
  {
    this.connectionType = connectionType;
  }

  public ListenerLogAction getListenerLogAction() {
    return this.listenerLogAction;
  }

  public void setListenerLogAction(ListenerLogAction listenerLogAction) {
    this.listenerLogAction = listenerLogAction;
  }

  public ListenerServiceAction getListenerServiceAction() {
    return this.listenerServiceAction;
  }

  public void setListenerServiceAction(ListenerServiceAction listenerServiceAction) {
    this.listenerServiceAction = listenerServiceAction;
  }

  /**
   * Returns the text stored under "enabled" rather than a boolean, or null when that key was
   * absent.
   */
  public String isListenerEnabled() {
    return this.listenerEnabled;
  }

  public void setListenerEnabled(String listenerEnabled) {
    this.listenerEnabled = listenerEnabled;
  }

  /**
   * Sets only the provider, connector, default connection, listener name and connection type.
   * Subscriber data, event data, actions and the enabled state stay null until they are set
   * separately or loaded through setModelIData.
   */
  public static ListenerNodeModel create(String providerName, String connectorID, String defaultConnectionName, String listenerName, String listenerConnectionType)
  {
    ListenerNodeModel model = new ListenerNodeModel();
    model.setProviderName(providerName);
    model.setConnectorID(connectorID);
    model.setDefaultConnectionName(defaultConnectionName);

    model.setListenerName(listenerName);

    model.setConnectionType(listenerConnectionType);

    return model;
  }
  public static ListenerNodeModel create() {
    return new ListenerNodeModel();
  }

  /**
   * Each flat field is overwritten, so a key missing from nodeProperties sets that field to null.
   */
  public void setModelIData(IData nodeProperties) {
    IDataCursor c = nodeProperties.getCursor();

    this.listenerName = IDataUtil.getString(c, "listenerName");
    this.defaultConnectionName = IDataUtil.getString(c, "connectionAlias");
    this.connectorID = IDataUtil.getString(c, "connectorID");
    this.providerName = IDataUtil.getString(c, "providerName");
    this.connectionType = IDataUtil.getString(c, "connectionType");
    this.connectionGroupProperties = IDataUtil.getIData(c, "connectionGroupProperties");
    this.listenerEnabled = IDataUtil.getString(c, "enabled");

    // Without a "subscriber" entry, the subscriber fields, headers and parameters keep their
    // previous values.
    IData subscriberData = IDataUtil.getIData(c, "subscriber");
    if (subscriberData != null) setCloudStreamsSubscriberData(subscriberData);

    IData eventData = IDataUtil.getIData(c, "event");
    // Without an "event" entry, eventNamespace and both actions keep their previous values.
    if (eventData != null) {
      this.eventNamespace = ValuesEmulator.getString(eventData, "namespace");
      setCloudStreamsActionData(eventData);
    }
    c.destroy();
  }

  /**
   * Sets eventDocRef from a namespace node. A null node leaves it untouched.
   */
  public void initializeEventDocRef(NSNode node)
  {
    if (node != null) {
      String nodeType = node.getNodeTypeObj().getType();
      // For a service, the event document is the record reference in the first output field of the
      // service signature.
      if ("service".equals(nodeType)) {
        IData nodeIData = node.getAsData();
        IDataMap nodeIDataMap = new IDataMap(nodeIData);
        NSSignature svcSig = (NSSignature)nodeIDataMap.get("svc_sig");
        NSRecord svcSigOutput = svcSig.getOutput();
        NSField nsField = svcSigOutput.getFieldCount() > 0 ? svcSigOutput.getField(0) : null;
        // Only a first field whose type code equals 4 is cast to NSRecordRef. A service with no
        // output fields, or with any other first field type, leaves eventDocRef unchanged.
        if (nsField != null && 4 == nsField.getType())
          this.eventDocRef = ((NSRecordRef)nsField).getTargetName().getFullName();
      }
      else
      {
        // Any node that is not a service is taken as the event document itself, so its own full
        // name is used.
        this.eventDocRef = node.getNSName().getFullName(); } 
    } 
  }

  /**
   * Produces the layout that setModelIData reads; eventDocRef and runtimeConnectionName are not
   * included.
   */
  public IData getModelIData() {
    IData data = IDataFactory.create();
    IDataCursor cursor = data.getCursor();

    IDataUtil.put(cursor, "providerName", this.providerName);
    IDataUtil.put(cursor, "connectorID", this.connectorID);
    IDataUtil.put(cursor, "connectionAlias", this.defaultConnectionName);
    IDataUtil.put(cursor, "listenerName", this.listenerName);
    IDataUtil.put(cursor, "connectionType", this.connectionType);
    IDataUtil.put(cursor, "connectionGroupProperties", this.connectionGroupProperties);

    // getCloudStreamsSubscriberData always builds a new IData, so "subscriber" is written even
    // when every subscriber field is null.
    IData subscriberData = getCloudStreamsSubscriberData();
    if (subscriberData != null) {
      IDataUtil.put(cursor, "subscriber", CloudstreamNodeUtils.iDataToValues(subscriberData));
    }
    // The namespace and the action are nested under "event", the shape that setModelIData and
    // setCloudStreamsActionData read.
    IData eventData = IDataFactory.create();
    IDataCursor eventCursor = eventData.getCursor();
    IDataUtil.put(eventCursor, "namespace", this.eventNamespace);
    IData actionData = getCloudStreamsActionData();
    if (actionData != null) {
      IDataUtil.put(eventCursor, "action", CloudstreamNodeUtils.iDataToValues(actionData));
      IDataUtil.put(cursor, "event", CloudstreamNodeUtils.iDataToValues(eventData));
    }
    // Only the event sub-cursor is released here; the main cursor stays open so "enabled" can
    // still be written.
    eventCursor.destroy();
    IDataUtil.put(cursor, "enabled", this.listenerEnabled);

    cursor.destroy();

    return data;
  }

  /**
   * setCloudStreamsSubscriberData calls this for the "headers" array. Being protected, a subclass
   * can change how header entries become CustomHeader objects.
   */
  protected CustomHeader[] prepareCustomHeaders(IData[] customHeaders) {
    return (CustomHeader[])CloudstreamNodeUtils.iDataToObject(customHeaders, CustomHeader.class);
  }

  /**
   * Starts from the collection built by ParameterProvider and appends one Custom value for each
   * active custom parameter, using its name and default value. Inactive ones are skipped, so three
   * custom parameters of which two are active add two values.
   */
  public Collection<ParameterValue> getParameterValues()
  {
    Collection<ParameterValue> values = super.getParameterValues();
    if (this.customParameters != null) {
      for (CustomParameter customParameter : this.customParameters)
      {
        if (customParameter.isActive()) {
          ParameterValue parameterValue = new ParameterValue(customParameter.getName(), customParameter.getDefaultValue(), ParameterValue.Type.Custom);

          values.add(parameterValue);
        }
      }
    }
    return values;
  }

  /**
   * Each header and parameter is turned into IData by its own getIData, then passed through
   * CloudstreamNodeUtils.iDataToValues. When there are no headers or parameters, that array is
   * written as null.
   */
  public IData getCloudStreamsSubscriberData() {
    IData subscriberData = IDataFactory.create();
    IDataCursor cursor = subscriberData.getCursor();

    IDataUtil.put(cursor, "name", this.subscriberName);
    IDataUtil.put(cursor, "displayName", this.subscriberDisplayName);
    IDataUtil.put(cursor, "method", this.subscriberMethod);
    IDataUtil.put(cursor, "path", this.subscriberPath);

    Values[] headerList = null;
    if (this.customHeaders != null) {
      headerList = new Values[this.customHeaders.length]; int i = 0;
      for (i = 0; i < this.customHeaders.length; i++) {
        headerList[i] = CloudstreamNodeUtils.iDataToValues(this.customHeaders[i].getIData());
      }
    }

    Values[] parameterList = null;
    if (this.customParameters != null) {
      parameterList = new Values[this.customParameters.length]; int i = 0;
      for (i = 0; i < this.customParameters.length; i++) {
        parameterList[i] = CloudstreamNodeUtils.iDataToValues(this.customParameters[i].getIData());
      }
    }

    IDataUtil.put(cursor, "headers", headerList);
    IDataUtil.put(cursor, "parameters", parameterList);

    cursor.destroy();

    return subscriberData;
  }

  /**
   * Headers and parameters are replaced only when their arrays are present. Name, display name,
   * path and method are overwritten on every call and become null when missing.
   */
  public void setCloudStreamsSubscriberData(IData subscriberData)
  {
    if (subscriberData == null) return;
    IDataCursor cursor = subscriberData.getCursor();

    IData[] headers = IDataUtil.getIDataArray(cursor, "headers");
    if (headers != null) {
      this.customHeaders = prepareCustomHeaders(headers);
    }

    IData[] parameters = IDataUtil.getIDataArray(cursor, "parameters");
    if (parameters != null) {
      this.customParameters = ((CustomParameter[])CloudstreamNodeUtils.iDataToObject(parameters, CustomParameter.class));
    }

    this.subscriberName = IDataUtil.getString(cursor, "name");
    this.subscriberDisplayName = IDataUtil.getString(cursor, "displayName");
    this.subscriberPath = IDataUtil.getString(cursor, "path");
    this.subscriberMethod = IDataUtil.getString(cursor, "method");

    cursor.destroy();
  }

  /**
   * Builds the "action" sub-document with a "service" and a "log" entry. Each entry holds that
   * action's own getIData, or null when the action is unset.
   */
  public IData getCloudStreamsActionData() {
    IData actionData = IDataFactory.create();
    IDataCursor cursor = actionData.getCursor();
    if (this.listenerServiceAction != null) {
      IDataUtil.put(cursor, "service", this.listenerServiceAction.getIData());
    }
    else {
      IDataUtil.put(cursor, "service", this.listenerServiceAction);
    }if (this.listenerLogAction != null) {
      IDataUtil.put(cursor, "log", this.listenerLogAction.getIData());
    }
    else {
      IDataUtil.put(cursor, "log", this.listenerLogAction);
    }
    cursor.destroy();
    return actionData;
  }

  /**
   * Reads "action" from eventData, then its "service" and "log" entries, and replaces both actions
   * on every call through CloudstreamNodeUtils.iDataToObject.
   */
  public void setCloudStreamsActionData(IData eventData) {
    IData actionData = (IData)ValuesEmulator.get(eventData, "action");
    IData serviceAction = (IData)ValuesEmulator.get(actionData, "service");

    IData logAction = (IData)ValuesEmulator.get(actionData, "log");

    this.listenerServiceAction = ((ListenerServiceAction)CloudstreamNodeUtils.iDataToObject(serviceAction, ListenerServiceAction.class));

    this.listenerLogAction = ((ListenerLogAction)CloudstreamNodeUtils.iDataToObject(logAction, ListenerLogAction.class));
  }
}
