/*
 * Identifies one connector for the resource API: its provider, through a ProviderResolver that
 * getContext returns as the parent, plus the connector ID, an optional project and a preference
 * map. Each constructor rejects a null or empty provider name or connector ID before anything is
 * stored; they differ only in where the ID, project and preferences come from.
 */
package com.zallador.cloudstreams.ctk.dev.api.impl.connector;

import com.zallador.cloudstreams.ctk.dev.api.ResourceException;
import com.zallador.cloudstreams.ctk.dev.api.ResourceResolver;
import com.zallador.cloudstreams.ctk.dev.api.impl.ResourceContext;
import com.zallador.cloudstreams.ctk.dev.api.impl.ResourceType;
import com.zallador.cloudstreams.ctk.dev.api.impl.provider.ProviderResolver;
import com.wm.data.IData;
import com.wm.data.ValuesEmulator;

import java.util.HashMap;
import java.util.Map;

public class ConnectorResolver implements ResourceResolver {

  ProviderResolver providerResolver;

  String id;
  Map<String, Object> preferences;
  String project;

  /**
   * ConnectorFilter.list uses this constructor. project may be null, and preferences start empty,
   * so getPreference returns the default for every key.
   */
  public ConnectorResolver(String providerName, String id, String project) throws ResourceException {
    if (providerName == null || providerName.isEmpty())
      throw ResourceException.createMissingRequiredInputException(getResourceType(), "providerName");
    if (id == null || id.isEmpty())
      throw ResourceException.createMissingRequiredInputException(getResourceType(), "id");

    this.providerResolver = new ProviderResolver(providerName);
    this.id = id;
    this.project = project;
    this.preferences = new HashMap<String, Object>();
  }

  /**
   * Project and preferences are taken from the context as given, and the ID comes from the
   * context's connectorId.
   */
  public ConnectorResolver(ResourceContext context) throws ResourceException {
    String providerName = context.getProviderName();
    if (providerName == null || providerName.isEmpty())
      throw ResourceException.createMissingRequiredInputException(getResourceType(), "context/providerName");
    String connectorId = context.getConnectorId();
    if (connectorId == null || connectorId.isEmpty())
      throw ResourceException.createMissingRequiredInputException(getResourceType(), "context/connectorId");

    this.providerResolver = new ProviderResolver(providerName);
    this.id = connectorId;
    this.project = context.getProject();
    this.preferences = context.getPreferences();
  }

  /**
   * For creation the ID comes from the connectorInfo document's "id" entry rather than from the
   * context. The missing-provider error names the path given by the context.
   */
  public ConnectorResolver(ResourceContext context, IData connectorInfoIData) throws ResourceException {
    String providerName = context.getProviderName();
    if (providerName == null || providerName.isEmpty())
      throw ResourceException.createMissingRequiredInputException(getResourceType(), context.getProviderNamePath());
    if (connectorInfoIData == null)
      throw ResourceException.createMissingRequiredInputException(getResourceType(), "connectorInfo");
    String connectorId = ValuesEmulator.getString(connectorInfoIData, "id");
    if (connectorId == null || connectorId.isEmpty())
      throw ResourceException.createMissingRequiredInputException(getResourceType(), "connectorInfo/id");

    this.project = context.getProject();
    this.providerResolver = new ProviderResolver(providerName);
    this.id = connectorId;
    this.preferences = context.getPreferences();
  }

  public String getProject() {
    return project;
  }

  @Override
  public String getId() {
    return id;
  }

  @Override
  public ResourceResolver getContext() {
    return providerResolver;
  }

  @Override
  public ResourceType getResourceType() {
    return ResourceType.CONNECTOR;
  }

  @Override
  public Object getPreference(String key, String defVal) {
      return preferences.get(key) != null ? preferences.get(key) : defVal;
  }

}
