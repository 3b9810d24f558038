/*
 * Identifies one SOAP operation of a connection for the resource API by checking the caller's
 * inputs and holding them for later lookups. Each constructor checks its required values in a
 * fixed order and throws a ResourceException that names the first missing or invalid one.
 * sequenceType must be exactly START or STOP. The connection coordinates are wrapped in a
 * ConnectionResolver, which is returned as the context. The operation name serves as the id, and
 * preferences answer getPreference with a fallback default.
 */
package com.zallador.cloudstreams.ctk.dev.api.impl.connection.interaction;

import com.zallador.cloudstreams.ctk.dev.api.ResourceException;
import com.zallador.cloudstreams.ctk.dev.api.ResourceResolver;
import com.zallador.cloudstreams.ctk.dev.api.impl.ResourceContext;
import com.zallador.cloudstreams.ctk.dev.api.impl.ResourceType;
import com.zallador.cloudstreams.ctk.dev.api.impl.connection.ConnectionResolver;
import com.wm.data.IData;
import com.wm.data.ValuesEmulator;

import java.util.HashMap;
import java.util.Map;

public class ConnectionSOAPOperationResolver implements ResourceResolver {

  /**
   * Parent connection resolver built from the provider, connector, connection and project;
   * getContext returns it.
   */
  ConnectionResolver connectionId;
  String name;
  String sequenceType;
  /**
   * Keyed preference values. The string constructor starts with an empty map; the context
   * constructors take the context's map.
   */
  private Map<String, Object> preferences;
  
  public String getSequenceType() {
    return sequenceType;
  }

  public void setSequenceType(String sequenceType) {
    this.sequenceType = sequenceType;
  }

  /**
   * The order of the checks decides which error is reported: if both providerName and name are
   * empty, the exception names providerName. getResourceType works before any field is assigned
   * because it returns a constant.
   */
  public ConnectionSOAPOperationResolver(
    String providerName,
    String connectorId,
    String connectionName, String sequenceType, String name, String project
  ) throws ResourceException {
    if (providerName == null || providerName.isEmpty()) {
      throw ResourceException.createMissingRequiredInputException(
        getResourceType(),
        "providerName"
      );
    }
    if (connectorId == null || connectorId.isEmpty()) {
      throw ResourceException.createMissingRequiredInputException(
        getResourceType(),
        "connectorId"
      );
    }
    if (connectionName == null || connectionName.isEmpty()) {
      throw ResourceException.createMissingRequiredInputException(
        getResourceType(),
        "connectionName"
      );
    }
    if (sequenceType == null || sequenceType.isEmpty()) {
      throw ResourceException.createMissingRequiredInputException(
        getResourceType(),
        "sequenceType"
      );
    }
    // The comparison is case-sensitive, so "start" passes the non-empty check and is then rejected
    // as invalid rather than missing.
    if (!"START".equals(sequenceType) && !"STOP".equals(sequenceType)) {
      throw ResourceException.createInvalidInputException(
        getResourceType(),
        "sequenceType",
        sequenceType,
        "'START' or 'STOP'"
      );
    }
    if (name == null || name.isEmpty()) {
      throw ResourceException.createMissingRequiredInputException(
        getResourceType(),
        "name"
      );
    }
    this.connectionId =
      new ConnectionResolver(providerName, connectorId, connectionName, project);
    this.sequenceType = sequenceType;
    this.name = name; 
    this.preferences = new HashMap<String, Object>();
  }

  public ConnectionSOAPOperationResolver(
    ResourceContext context,
    IData operationInfoIData
  ) throws ResourceException {
    // Delegating first means context errors (provider, connector, connection, sequenceType) are
    // reported before a missing operationInfo. The name is then read from the operationInfo entry
    // "name".
    this(context);
    if(operationInfoIData == null) {
      throw ResourceException.createMissingRequiredInputException(
        getResourceType(),
        "operationInfo"
      );
    }
    this.name = ValuesEmulator.getString(operationInfoIData, "name");
    if (this.name == null || this.name.isEmpty()) {
      throw ResourceException.createMissingRequiredInputException(
        getResourceType(),
        "operationInfo/name"
      );
    }
  }
  /**
   * Leaves name unassigned, so getId returns null; the factory uses this form for LIST.
   * Missing-input errors here report the context's path for each value instead of a bare field
   * name.
   */
  public ConnectionSOAPOperationResolver(
    ResourceContext context
  ) throws ResourceException {
    String providerName = context.getProviderName();
    if (providerName == null || providerName.isEmpty()) {
      throw ResourceException.createMissingRequiredInputException(
        getResourceType(),
        context.getProviderNamePath()
      );
    }
    String connectorId = context.getConnectorId();
    if (connectorId == null || connectorId.isEmpty()) {
      throw ResourceException.createMissingRequiredInputException(
        getResourceType(),
        context.getConnectorIdPath()
      );
    }
    String connectionName = context.getConnectionName();
    if (connectionName == null || connectionName.isEmpty()) {
      throw ResourceException.createMissingRequiredInputException(
        getResourceType(),
        context.getConnectionNamePath()
      );
    }
    this.sequenceType = context.getAsString("sequenceType");
    if (sequenceType == null || sequenceType.isEmpty()) {
      throw ResourceException.createMissingRequiredInputException(
        getResourceType(),
        "sequenceType"
      );
    }
    if (!"START".equals(sequenceType) && !"STOP".equals(sequenceType)) {
      throw ResourceException.createInvalidInputException(
        getResourceType(),
        "sequenceType",
        sequenceType,
        "'START' or 'STOP'"
      );
    }
    this.connectionId =
      new ConnectionResolver(
        providerName,
        connectorId,
        connectionName,
        context.getProject()
      );
    this.preferences = context.getPreferences();
  }
  /**
   * Runs the same context checks, then requires a non-empty name, which becomes the id.
   */
  public ConnectionSOAPOperationResolver(
    ResourceContext context,
    String name
  ) throws ResourceException {
    this(context);
    if (name == null || name.isEmpty()) {
      throw ResourceException.createMissingRequiredInputException(
        getResourceType(),
        "name"
      );
    }
    this.name = name;
  }

  @Override
  public ConnectionResolver getContext() {
    return connectionId;
  }

  @Override
  public String getId() {
    return this.name;
  }

  @Override
  public ResourceType getResourceType() {
    return ResourceType.CONNECTION_OPERATION;
  }

  @Override
  public Object getPreference(String key, String defVal) {
    // Returns defVal both when the key is absent and when it maps to null. For example, with no
    // "deleteNodes" entry, getPreference("deleteNodes", "yes") returns "yes".
    return this.preferences.get(key) != null ? this.preferences.get(key) : defVal;
  }
  
}
