/*
 * Moves a stored cloud connection from one connector ID to another under the same provider.
 * update() first checks that both connectors are registered with the provider and share a
 * connector type, disables the connection if it is enabled, and then finds the connection model
 * matching the node's connection type in each connector. Groups and fields of the old model are
 * checked against the new one, and a missing one fails the update unless force is set. Last, the
 * node data gets the new connector ID, and its group properties are reconciled with the new
 * model's field defaults before being handed back to the node.
 */
package com.zallador.cloudstreams.update;

import com.zallador.cloudstreams.client.common.util.StringUtil;
import com.zallador.cloudstreams.exception.DetailedServiceException;
import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.zallador.cloudstreams.metadata.handler.ConnectorResourceType;
import com.zallador.cloudstreams.metadata.handler.model.CloudStreamsConnectorType;
import com.zallador.cloudstreams.metadata.handler.model.ConnectionType;
import com.zallador.cloudstreams.metadata.handler.model.FieldType;
import com.zallador.cloudstreams.metadata.handler.model.GroupType;
import com.zallador.cloudstreams.ns.CloudstreamConnectionDataNode;
import com.zallador.cloudstreams.ns.CloudstreamConnectionDataNodeManager;
import com.zallador.cloudstreams.plm.CloudStreamsProviderManager;
import com.zallador.cloudstreams.plm.exception.CloudStreamsConnectorException;
import com.zallador.cloudstreams.plm.provider.ConnectorInfo;
import com.zallador.util.IDataMap;
import com.wm.app.b2b.server.InvokeState;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.util.Values;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class ConnectionUpdater
{
  /**
   * Shared provider manager; every connector and resource lookup in this class goes through it.
   */
  private static final CloudStreamsProviderManager csProviderManager = CloudStreamsProviderManager.getInstance();

  private final CloudstreamConnectionDataNode connectionNode;
  private final String connectionAlias;
  private final String connectionType;
  private final String providerName;
  /**
   * Read from the node once at construction, so update() compares against the connector ID the
   * node had when this updater was built.
   */
  private final String oldConnectorID;
  private final String newConnectorID;
  /**
   * When true, group lists, groups and fields missing from the new connector are tolerated instead
   * of failing the update.
   */
  private final boolean force;

  /**
   * Only the node and the target ID are null-checked; alias, type, provider and old ID are copied
   * from the node here and are not re-read later.
   */
  ConnectionUpdater(CloudstreamConnectionDataNode connectionNode, String newConnectorID, boolean force)
  {
    if (connectionNode == null) {
      throw new NullPointerException("connectionNode can not be null");
    }
    if (newConnectorID == null) {
      throw new NullPointerException("newConnectorID can not be null");
    }
    this.connectionNode = connectionNode;
    this.connectionAlias = this.connectionNode.getNSName().getFullName();
    this.connectionType = this.connectionNode.getConnectionType();
    this.providerName = this.connectionNode.getProviderName();
    this.oldConnectorID = this.connectionNode.getConnectorID();
    this.newConnectorID = newConnectorID;
    this.force = force;
  }

  /**
   * Returns true on success or when the ID is unchanged; every failure, including the
   * NullPointerExceptions and plain Exceptions raised below, leaves through the catch as a
   * DetailedServiceException carrying the original localized message.
   */
  public boolean update() throws DetailedServiceException {
    boolean isEnabled = false;
    try
    {
      Locale locale = InvokeState.getCurrentLocale();

      // An unchanged ID returns before any validation or state change, so the connection is not
      // disabled in that case.
      if (this.oldConnectorID.equals(this.newConnectorID))
      {
        return true;
      }

      // Runs before the connection state is touched, so an unregistered connector or a connector
      // type mismatch fails with the node unchanged.
      validateConnector(locale);

      isEnabled = this.connectionNode.isConnectionEnabled();

      if (isEnabled)
      {
        // The state is switched by alias through the node manager, before the model checks and
        // before the node data is rewritten.
        CloudstreamConnectionDataNodeManager.setConnectionState(this.connectionAlias, "disabled");
      }

      // getConnectionModel yields null both for a null ID or type and for a connector with no
      // connection of this type; both cases end here.
      ConnectionType oldConnectionModel = getConnectionModel(this.oldConnectorID, this.connectionType, locale);
      if (oldConnectionModel == null) {
        throw new NullPointerException(
          ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0503.0435", new String[] { this.oldConnectorID, this.connectionType }).getMessage(locale));
      }

      ConnectionType newConnectionModel = getConnectionModel(this.newConnectorID, this.connectionType, locale);
      if (newConnectionModel == null) {
        throw new Exception(
          ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage(
          "0503.0436", new String[] { this.connectionType, this.newConnectorID }).getMessage(locale));
      }
      // Only checks what the old model has against the new one; extra groups or fields in the new
      // model pass.
      compareGroupsAndFields(oldConnectionModel, newConnectionModel, locale);

      IData nodeData = this.connectionNode.getAsData();
      IDataCursor cursor = nodeData.getCursor();

      // The connector ID lives inside cloudNodeProperties, and the per-field values live under its
      // connectionGroupProperties entry.
      IDataMap nodeProperties = new IDataMap(IDataUtil.getIData(cursor, "cloudNodeProperties"));
      nodeProperties.put("connectorID", this.newConnectorID);

      IDataMap groupProperties = new IDataMap(nodeProperties.getAsIData("connectionGroupProperties"));

      // take over the new connector's default values and drop fields it no longer defines
      Map<String, String> fields = getAllFields(newConnectionModel);
      // Keys are all named fields of the new model, mapped to their defaults. For a field already
      // stored with a String value, a non-null default that differs replaces it: stored "30" with
      // default "60" becomes "60". A null default or a non-String value leaves the stored value. A
      // field absent from the node is added only when its default is non-null.
      for (String fieldName : fields.keySet()) {
        String fieldValue = fields.get(fieldName);
        if (groupProperties.containsKey(fieldName))
        {
          if (fieldValue != null)
          {
            Object currentValue = groupProperties.get(fieldName);
            if ((currentValue instanceof String))
            {
              String oldValue = (String)currentValue;
              if (!oldValue.equals(fieldValue)) {
                groupProperties.put(fieldName, fieldValue);
              }
            }
          }
        }
        else if (fieldValue != null)
        {
          groupProperties.put(fieldName, fieldValue);
        }
      }

      // Second pass drops every property whose name no field of the new model defines; it goes
      // through the iterator so that entries can be removed during the walk.
      for (Iterator<Map.Entry<String, Object>> it = groupProperties.entrySet().iterator(); it.hasNext();) {
        Map.Entry<String,Object> entry = it.next();
        String fieldName = entry.getKey();
        if (!fields.containsKey(fieldName)) {
          it.remove();
        }
      }
      // The cursor is only needed to fetch cloudNodeProperties and is released before the data is
      // handed back.
      cursor.destroy();

      this.connectionNode.setValues(Values.use(nodeData));

      return true;
    }
    catch (Exception e) {
       throw new DetailedServiceException(e.getLocalizedMessage());
    }
  }

  /**
   * Both IDs must resolve through the provider. When both return the same ConnectorInfo instance,
   * no further check is needed; otherwise the connector types must be equal or 0503.0438 is
   * thrown. Any failure in the try, including that one, is rewrapped keeping only its message.
   */
  private void validateConnector(Locale locale) throws DetailedServiceException {
    try {
      ConnectorInfo oldCI = registeredConnectorInfo(this.oldConnectorID, locale);
      ConnectorInfo newCI = registeredConnectorInfo(this.newConnectorID, locale);

      if (oldCI == newCI)
      {
        return;
      }

      if (!oldCI.getConnectorType().equals(newCI.getConnectorType()))
      {
        throw new DetailedServiceException(
          ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0503.0438", new String[] { this.newConnectorID, this.connectionAlias }).getMessage(locale));
      }
    }
    catch (Exception e)
    {
      throw new DetailedServiceException(e.getMessage());
    }
  }

  /**
   * The provider's ConnectorInfo of the given connector; 0503.0437 when the provider has none.
   */
  private ConnectorInfo registeredConnectorInfo(String connectorID, Locale locale)
      throws DetailedServiceException, CloudStreamsConnectorException {
    ConnectorInfo connectorInfo = csProviderManager.getConnectorInfo(this.providerName, connectorID);
    if (connectorInfo == null) {
      throw new DetailedServiceException(
        ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0503.0437", new String[] { connectorID, this.providerName, this.connectionAlias }).getMessage(locale));
    }
    return connectorInfo;
  }

  /**
   * Returns the first non-null connection whose type equals connectionType, or null when either
   * argument is null or nothing matches; a connector without a resource, a model or any
   * connections throws instead.
   */
  private ConnectionType getConnectionModel(String connectorID, String connectionType, Locale locale) throws Exception {
    if ((connectorID == null) || (connectionType == null)) {
      return null;
    }

    ConnectorResourceType connectorResource = csProviderManager.getConnectorResourceType(connectorID);
    if (connectorResource == null) {
      throw new NullPointerException(ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0503.0439", new String[] { connectorID }).getMessage(locale));
    }

    CloudStreamsConnectorType connectorModel = connectorResource.getModel();
    if (connectorModel == null) {
      throw new NullPointerException(ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0503.0440", new String[] { connectorID }).getMessage(locale));
    }

    List<ConnectionType> connections = connectorModel.getConnections();
    if ((connections == null) || (connections.isEmpty())) {
      throw new Exception(ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0503.0441", new String[] { connectorID }).getMessage(locale));
    }

    for (ConnectionType connection : connections) {
      if ((connection != null) && (connectionType.equals(connection.getType()))) {
        return connection;
      }
    }
    return null;
  }

  /**
   * Old groups with a null type and old fields with a null name are skipped. With force, a new
   * model lacking all groups, a matching group, or fields in a matching group is accepted, and
   * that part is not checked further. Without force, these cases throw 0503.0442, 0503.0443 or
   * 0503.0444, and an old field name missing from the matching new group throws 0503.0445.
   */
  private void compareGroupsAndFields(ConnectionType oldConnectionModel, ConnectionType newConnectionModel, Locale locale) throws Exception {
    List<GroupType> oldGroups = oldConnectionModel.getGroups();

    List<GroupType> newGroups = newConnectionModel.getGroups();

    // An old model without groups has nothing that could go missing, so any new model passes.
    if ((oldGroups == null) || (oldGroups.isEmpty())) {
      return;
    }

    if ((newGroups == null) || (newGroups.isEmpty())) {
      if (!this.force)
      {
        throw new Exception(ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0503.0442", new String[] { this.newConnectorID }).getMessage(locale));
      }

    }
    else
    {
      for (GroupType group : oldGroups) {
        if (group != null)
        {
          String type = group.getType();

          if (type != null)
          {
            GroupType newGroup = getGroupByType(newGroups, type);
            if ((newGroup == null) && (!this.force))
            {
              throw new Exception(
                ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0503.0443", new String[] { type, this.oldConnectorID, this.newConnectorID }).getMessage(locale));
            }
            // Reached only with force; the missing group is skipped.
            if (newGroup == null) {
              continue;
            }

            List<FieldType> oldFields = group.getFields();

            List<FieldType> newFields = newGroup.getFields();

            if ((oldFields == null) || (oldFields.isEmpty())) {
              continue;
            }

            if ((newFields == null) || (newFields.isEmpty())) {
              if (!this.force)
              {
                throw new Exception(
                  ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0503.0444", new String[] { newGroup.getDisplayName(), this.newConnectorID }).getMessage(locale));
              }
            } else {
            for (FieldType field : oldFields) {
            if (field != null) {
              String name = field.getName();
              if (name != null) {
                FieldType newField = getFieldByName(newFields, name);

                if ((newField == null) && (!this.force))
                {
                  throw new Exception(ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0503.0445", new String[] { name, newGroup.getDisplayName(), this.newConnectorID })
                    .getMessage(locale));
                }
              }
            }
            }
            }
          }
        }
      }
    }
  }

  /**
   * Linear search that returns the first group with exactly this type, or null; null entries and
   * null types are skipped.
   */
  private GroupType getGroupByType(List<GroupType> groups, String type)
  {
    if ((groups == null) || (groups.isEmpty())) {
      return null;
    }
    for (GroupType group : groups) {
      if (group != null) {
        String t = group.getType();
        if ((t != null) && (t.equals(type))) {
          return group;
        }
      }
    }
    return null;
  }

  /**
   * Same first-match search as getGroupByType, keyed by field name.
   */
  private FieldType getFieldByName(List<FieldType> fields, String name)
  {
    if ((fields == null) || (fields.isEmpty())) {
      return null;
    }
    for (FieldType field : fields) {
      if (field != null) {
        String n = field.getName();
        if ((n != null) && (n.equals(name))) {
          return field;
        }
      }
    }
    return null;
  }

  /**
   * Collects field name to default value across all groups. Blank names are skipped and a default
   * may be null. A name repeated in a later group overwrites the earlier default, because
   * HashMap.put keeps the last value.
   */
  private Map<String, String> getAllFields(ConnectionType connectionModel)
  {
    Map<String, String> map = new HashMap<>();
    List<GroupType> groups = connectionModel.getGroups();
    if ((groups == null) || (groups.isEmpty())) {
      return map;
    }

    for (GroupType group : groups) {
      if (group != null) {
        List<FieldType> fields = group.getFields();
        if ((fields != null) && (!fields.isEmpty())) {
          for (FieldType field : fields)
            if ((field != null) && 
              (!StringUtil.isNullEmptyOrBlankString(field.getName())))
              map.put(field.getName(), field.getDefaultValue());
        }
      }
    }
    return map;
  }
}
