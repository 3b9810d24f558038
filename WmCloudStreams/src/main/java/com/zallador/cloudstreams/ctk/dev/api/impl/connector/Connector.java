/*
 * Manages a connector stored as a directory under its provider and project, holding manifest.cpd
 * and a <connectorId>.xml model. create and update build a manifest through createConnectorInfo
 * and write the model through ModelReaderWriter. update relocates files with a ConnectorUpdater
 * and restores its backup on failure. delete removes the directory, then prunes Integration Server
 * namespace folders that no other connector's services still use. The deleteNodes and
 * retainNamespace preferences read at construction decide whether pruning happens and which
 * folders it spares.
 */
package com.zallador.cloudstreams.ctk.dev.api.impl.connector;

import static com.zallador.cloudstreams.logging.ICloudStreamsLogger.ctkLogger;

import com.zallador.cloudstreams.ctk.dev.api.Resource;
import com.zallador.cloudstreams.ctk.dev.api.ResourceData;
import com.zallador.cloudstreams.ctk.dev.api.ResourceException;
import com.zallador.cloudstreams.ctk.dev.api.ResourceResolver;
import com.zallador.cloudstreams.ctk.dev.api.impl.ResourceType;
import com.zallador.cloudstreams.ctk.dev.api.impl.provider.Provider;
import com.zallador.cloudstreams.ctk.dev.api.impl.provider.ProviderResolver;
import com.zallador.cloudstreams.ctk.dev.api.impl.service.ServiceData;
import com.zallador.cloudstreams.ctk.dev.api.impl.service.ServiceFilter;
import com.zallador.cloudstreams.ctk.dev.api.impl.util.ResourceUtil;
import com.zallador.cloudstreams.metadata.MetadataHandlerException;
import com.zallador.cloudstreams.metadata.handler.model.ConnectorType;
import com.zallador.cloudstreams.metadata.handler.model.PropertyType;
import com.zallador.cloudstreams.plm.provider.Attribute;
import com.zallador.cloudstreams.plm.provider.ConnectorInfo;
import com.zallador.cloudstreams.plm.provider.ConnectorManifest;
import com.zallador.cloudstreams.proxy.ISServiceProxy;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.data.ValuesEmulator;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Connector implements Resource {

  public static final String CONNECTORS_ROOT_DIR = "dev/connectors";
  public static final String CONNECTOR_MANIFEST = "manifest.cpd";
  public static final String PROJECTS = "projects";

  private String providerName;
  private String connectorId;
  private Path connectorDirPath;
  /**
   * Set to false only when the deleteNodes preference is "no", which skips namespace pruning in
   * delete.
   */
  private boolean deleteNs = true;
  /**
   * Text whose substrings are never pruned; it stays null unless deleteNodes is "yes".
   */
  private String nsToRetain;

  private String project;

  /**
   * The provider name comes from the resolver's context id, and the provider must already exist.
   * The project is taken only from a ConnectorResolver; for any other resolver type it stays null
   * when the directory path is computed.
   */
  public Connector(ResourceResolver resourceResolver) throws ResourceException {

    this.providerName = resourceResolver.getContext().getId();

    Provider provider = new Provider(resourceResolver.getContext());

    if (!provider.exists()) {
      throw ResourceException.createResourceNotFoundException(
        provider.getType(),
        provider.getId()
      );
    }

    if (resourceResolver instanceof ConnectorResolver) {
      final ConnectorResolver connRes = (ConnectorResolver) resourceResolver;
      project = connRes.getProject();
    }

    initialize(resourceResolver.getId());

    setPreferences(resourceResolver);
  }

  private void initialize(final String id) throws ResourceException {
    connectorId = id;
    connectorDirPath = ConnectorUtil.getConnectorDir(providerName, project, connectorId);
  }

  /**
   * Also switches project, so connectorDirPath points at the new location, as update needs after a
   * rename or move.
   */
  private void initialize(final String id, final String project) throws ResourceException {
    connectorId = id;
    this.project = project;
    connectorDirPath = ConnectorUtil.getConnectorDir(providerName, project, connectorId);
  }

  @Override
  public ResourceType getType() {
    return ResourceType.CONNECTOR;
  }

  @Override
  public String getId() {
    return this.connectorId;
  }

  @Override
  public void create(ResourceData resourceData) throws ResourceException {
    ConnectorData connectorData = null;
    Object[] logMessageArgs = new Object[] { resourceData.getName() };
    try {
      ctkLogger.debug("0550.0048", logMessageArgs);
      connectorData = (ConnectorData) resourceData;

      // 1. create connectorInfo
      ConnectorInfo connectorInfo = createConnectorInfo((ConnectorData) resourceData, project);

      // 2. instantiate modelReader
      ModelReaderWriter modelReader = new ModelReaderWriter(connectorInfo);

      // 3. update the writable model
      ConnectorType writableModel = modelReader.getWritableModel();
      // Mutates and returns the same model object. Only non-empty optional fields are copied, and
      // version defaults to "1.0".
      writableModel = updateWritableModelForCreate(
        writableModel,
        connectorData
      );

      // 4. save writable model
      modelReader.save();

      ctkLogger.debug("0550.0049", logMessageArgs);
    } catch (ServiceException | MetadataHandlerException | IOException e) {
      ctkLogger.error("0550.0007", connectorId, e);
      throw ResourceException.createResourceInternalErrorException(
        getType(),
        getId(),
        "create"
      );
    }
  }

  @Override
  public void update(ResourceData resourceData) throws ResourceException {

    ConnectorData newConnectorData = (ConnectorData) resourceData;
    String newConnectorId = newConnectorData.getId();
    String oldConnectorId = this.connectorId;

    final String newProject = newConnectorData.getProject();
    final String oldProject = this.project;

    Object[] logMessageArgs = new Object[] { resourceData.getName() };

    // Given both the old and new coordinates, so it can move the connector and keep a backup for
    // restoreBackup.
    final ConnectorUpdater connectorUpdater = new ConnectorUpdater(
      providerName,
      oldConnectorId,
      oldProject,
      newConnectorId,
      newProject);

    try {
      ctkLogger.debug("0550.0053", logMessageArgs);
      // 1. set this.connectorId to new connector.

      if ((!newConnectorId.equals(oldConnectorId)
        || !ConnectorUtil.getConnectorDir(providerName, newProject, newConnectorId).equals(connectorDirPath))
        && exists(newProject, newConnectorId)) {
        throw ResourceException.createResourceAlreadyExistsException(
          this.getType(),
          newConnectorId);
      }

      // Must run before createConnectorInfo, which writes the manifest into connectorDirPath, so
      // the manifest goes to the new location.
      initialize(newConnectorId, newProject);

      // 2. instantiate model handler with the old connector info
      ModelReaderWriter modelReader = new ModelReaderWriter(providerName, oldConnectorId, oldProject);

      // 3. back up the connector directory
      connectorUpdater.update();

      // 4. set the new connector info in the model reader
      modelReader.setConnectorInfo(createConnectorInfo(newConnectorData, newProject));

      // 5. do all the necessary updates on the writable model
      ConnectorType writableModel = modelReader.getWritableModel();
      writableModel =
        updateWritableModelForUpdate(writableModel, newConnectorData);

      // 6. save the changes
      modelReader.save();
      ctkLogger.debug("0550.0054", logMessageArgs);
    } catch (ServiceException | IOException | MetadataHandlerException e) {
      try {
        connectorUpdater.restoreBackup();
      } catch (IOException e1) {
        ctkLogger.error("0550.0010", connectorId, e);
        throw ResourceException.createResourceInternalErrorException(
          getType(),
          getId(),
          "update");
      }
      ctkLogger.error("0550.0010", connectorId, e);
      throw ResourceException.createResourceInternalErrorException(
        getType(),
        getId(),
        "update");
    } catch (ResourceException e) {
      try {
        connectorUpdater.restoreBackup();
      } catch (IOException e1) {
        ctkLogger.error("0550.0010", connectorId, e);
        throw ResourceException.createResourceInternalErrorException(
          getType(),
          getId(),
          "update");
      }
      ctkLogger.error("0550.0010", connectorId, e);
      throw e;
    } finally {
      try {
        connectorUpdater.cleanUp();
      } catch (IOException e1) {
        ctkLogger.error("0550.0010", connectorId, e1);
        throw ResourceException.createResourceInternalErrorException(
          getType(),
          getId(),
          "update");
      }
    }
  }

  @Override
  public void delete() throws ResourceException {
    try {
      ctkLogger.debug("0550.0050", new Object[] { connectorId });
      ConnectorResolver connectorResolver =
        new ConnectorResolver(providerName, connectorId, project);
      ServiceFilter serviceFilter = new ServiceFilter(connectorResolver);
      // The service list is taken before the directory is removed, so namespace pruning works from
      // the services this connector had.
      List<ResourceData> serviceList = serviceFilter.list();

      // 1. delete connector directory
      ResourceUtil.deleteDirectories(connectorDirPath);

      // 2. delete connector node and namespace
      if (deleteNs) {
        deleteConnectorNamespace(serviceList);
      }
      ctkLogger.debug("0550.0051", new Object[] { connectorId });
    } catch (Exception e) {
      ctkLogger.error("0550.0008", connectorId, e);
      throw ResourceException.createResourceInternalErrorException(
        getType(),
        getId(),
        "delete"
      );
    }
  }

  @Override
  public ResourceData retrieve() throws ResourceException {
    ctkLogger.debug("0550.0052", new Object[] { connectorId });
    ModelReaderWriter modelReader = new ModelReaderWriter(providerName, connectorId, project);
    // Pairs the manifest-derived ConnectorInfo with a read-only model; later changes need a
    // writable model and save.
    return new ConnectorData(
      modelReader.getConnectorInfo(),
      modelReader.getReadOnlyModel()
    );
  }

  @Override
  public boolean exists() {
    ctkLogger.debug("0550.0055", new Object[] { connectorId });
    final Path manifestPath = connectorDirPath.resolve(CONNECTOR_MANIFEST);
    // True only when both the directory and its manifest.cpd exist; a directory without a manifest
    // counts as absent.
    return (connectorDirPath != null && Files.exists(connectorDirPath) && manifestPath != null && Files.exists(manifestPath));
  }

  /**
   * Replaces this connector's connections and services with those of the parent connector's model,
   * then saves. It returns true or throws, never false.
   */
  public boolean copy(String parentConnectorId, String parentConnectorProject) throws ResourceException {
    final ModelReaderWriter reader = new ModelReaderWriter(providerName, parentConnectorId, parentConnectorProject);
    final ModelReaderWriter writer = new ModelReaderWriter(providerName, connectorId, project);
    try {
      writer.getWritableModel().setConnections(reader.getConnections());
      writer.getWritableModel().setServices(reader.getServices());
      writer.save();
    } catch (MetadataHandlerException | IOException e) {
      throw ResourceException.createResourceInternalErrorException(ResourceType.CONNECTOR, connectorId, "COPY");
    }
    return true;
  }

  /**
   * Same test as exists(), applied to another project and id, so update can check a rename target.
   */
  public boolean exists(String project, String connectorId) {
    Path connectorPath = ConnectorUtil.getConnectorDir(providerName, project, connectorId);
    ctkLogger.debug("0550.0055", new Object[] { this.connectorId });
    final Path manifestPath = connectorPath.resolve(CONNECTOR_MANIFEST);
    return (connectorPath != null && Files.exists(connectorPath) && manifestPath != null && Files.exists(manifestPath));
  }

  public Path getConnectorDirPath() {
    return connectorDirPath;
  }

  public String getProviderName() {
    return providerName;
  }

  public String getProject() {
    return project;
  }

  public String getModelContent() throws ResourceException {
    try {
      return getFileContent(this.getModelPath().toAbsolutePath());
    } catch (Exception e) {
      ctkLogger.error("0550.0009", connectorId, e);
      throw ResourceException.createResourceInternalErrorException(
        getType(),
        getId(),
        "describe");
    }
  }

  public String getManifestContent() throws ResourceException {
    try {
      return getFileContent(this.getManifestPath().toAbsolutePath());
    } catch (Exception e) {
      ctkLogger.error("0550.0011", connectorId, e);
      throw ResourceException.createResourceInternalErrorException(
        getType(),
        getId(),
        "describe");
    }
  }

  Path getModelPath() {
    // For connectorId "abc", this resolves to <connectorDirPath>/abc.xml.
    return connectorDirPath.resolve(connectorId + ".xml");
  }

  Path getManifestPath() {
    return connectorDirPath.resolve(CONNECTOR_MANIFEST);
  }

  private static ConnectorType updateWritableModelForCreate(ConnectorType writableModel, ConnectorData connectorData)
    throws ResourceException {
    writableModel.setId(connectorData.getId());
    writableModel.setName(connectorData.getName());
    String displayName = connectorData.getDisplayName();
    if (displayName != null && !displayName.isEmpty()) {
      writableModel.setDisplayName(displayName);
    }
    String description = connectorData.getDescription();
    if (description != null && !description.isEmpty()) {
      writableModel.setDescription(description);
    }
    String group = connectorData.getGroup();
    if (group != null && !group.isEmpty()) {
      writableModel.setGroup(group);
    }
    String version = connectorData.getVersion();
    if (version == null || version.isEmpty()) {
      version = "1.0";
    }
    writableModel.setVersion(version);
    List<PropertyType> properties = connectorData.getProperties();
    if (properties != null) {
      writableModel.setProperties(properties);
    }
    return writableModel;
  }

  /**
   * Unlike the create variant, this copies every field, including null or empty ones, so clearing
   * a value in the update data clears it in the model. Version still falls back to "1.0".
   */
  private static ConnectorType updateWritableModelForUpdate(ConnectorType writableModel, ConnectorData connectorData)
    throws ResourceException {
    writableModel.setId(connectorData.getId());
    writableModel.setName(connectorData.getName());
    String displayName = connectorData.getDisplayName();
    writableModel.setDisplayName(displayName);
    writableModel.setDescription(connectorData.getDescription());
    writableModel.setGroup(connectorData.getGroup());
    String version = connectorData.getVersion();
    if (version == null || version.isEmpty()) {
      version = "1.0";
    }
    writableModel.setVersion(version);
    writableModel.setProperties(connectorData.getProperties());
    return writableModel;
  }

  private ConnectorInfo createConnectorInfo(ConnectorData connectorData, String project)
    throws ResourceException, ServiceException {
    String type = connectorData.getType();
    String id = connectorData.getId();
    String name = connectorData.getName();
    String version = connectorData.getVersion();
    String group = connectorData.getGroup();
    String vendor = connectorData.getVendor();
    String image = connectorData.getImage();
    ConnectorInfo connectorInfo = null;
    String displayName = connectorData.getDisplayName();
    // The display name falls back to the plain name when missing.
    if (displayName == null || displayName.isEmpty()) {
      displayName = name;
    }
    File connectorDirFile = connectorDirPath.toFile();
    try {
      ConnectorManifest connectorManifest = null;
      // Only the exact type "REST" gets a REST manifest; any other value, null included, produces
      // a SOAP manifest.
      if ("REST".equals(type)) {
        connectorManifest =
          ConnectorManifest.createRESTManifest(
            connectorDirFile,
            id,
            displayName,
            version,
            group,
            vendor,
            image,
            connectorData.getCustomManifestAttrs()
          );
      } else {
        connectorManifest =
          ConnectorManifest.createSOAPManifest(
            connectorDirFile,
            id,
            displayName,
            version,
            group,
            vendor,
            image,
            connectorData.getCustomManifestAttrs()
          );
      }
      // The project is stored as an empty string when there is none, so the attribute is always
      // set.
      connectorManifest.setAttribute(Attribute.PROJECT, (project != null ? project : ""));
      connectorInfo = new ConnectorInfo(connectorManifest);
      connectorInfo.setProviderPackage(providerName);
      connectorInfo.setConnectorPath(connectorDirFile);
      connectorInfo.setTypeName(type);
    } catch (IOException e) {
      throw new ServiceException(e);
    }
    return connectorInfo;
  }

  private void deleteConnectorNamespace(List<ResourceData> serviceList)
    throws Exception {
    
    ProviderResolver providerResolver = new ProviderResolver(this.providerName, this.project);
    ConnectorFilter connectorFilter = new ConnectorFilter(providerResolver);
    List<ResourceData> connectorList = connectorFilter.list();

    // Maps each service namespace name, across every connector the filter lists for this provider
    // and project, to its data. recursiveNsDelete and isDelete use this map to spare folders still
    // in use.
    Map<String, ResourceData> serviceMap = new HashMap<String, ResourceData>();

    for (ResourceData resourceData : connectorList) {
      ConnectorData cData = ((ConnectorData) resourceData);
      ConnectorResolver connectorResolver =
        new ConnectorResolver(providerName, cData.getId(), project);
      ServiceFilter serviceFilter = new ServiceFilter(connectorResolver);
      List<ResourceData> connectorServiceList = serviceFilter.list();
      for (ResourceData data : connectorServiceList) {
        ServiceData serviceData = (ServiceData) data;
        serviceMap.put(serviceData.getDocumentModel().getNsName(), data);
      }
    }

    // First delete all the doctypes and service for the connection.
    for (ResourceData serviceData : serviceList) {
      String nsName = ((ServiceData) serviceData).getDocumentModel().getNsName();
      // Drops the last segment: for "a.b.c.svc" it yields "a.b.c". That folder's .doctypes and
      // .services children are removed, then "a.b.c", "a.b" and "a" are tried in turn.
      nsName = nsName.substring(0, nsName.lastIndexOf("."));
      deleteNode(nsName + ".doctypes", providerName);
      deleteNode(nsName + ".services", providerName);
      recursiveNsDelete(nsName, serviceMap);
    }

    // if connection is not mapped to any service, but folder exists.
    if (ISServiceProxy.folderExistsInPackage(connectorId, providerName)) {
      recursiveNsDelete(connectorId, serviceMap);
    }
  }

  /**
   * Returns the parent namespace: "a.b.c" gives "a.b", and "a" gives null, which ends the
   * recursion.
   */
  private String getNextNode(String folderName) {
    if (folderName.indexOf(".") != -1) {
      return folderName.substring(0, folderName.lastIndexOf("."));
    }
    return null;
  }

  private void deleteNode(String folderName, String packageName)
    throws Exception {

    // Invokes wm.server.ns:deleteNode only if the folder exists in the package, so repeated or
    // already-removed folders are skipped quietly.
    if (ISServiceProxy.folderExistsInPackage(folderName, packageName)) {
      IData in = IDataFactory.create();
      IDataUtil.put(in.getCursor(), "node_nsName", folderName);
      IDataUtil.put(in.getCursor(), "node_pkg", packageName);

      Service.doInvoke("wm.server.ns", "deleteNode", in);
    }
  }

  private String getFileContent(Path filePath) throws Exception {
    IData getFileInput = IDataFactory.create();
    ValuesEmulator.put(getFileInput, "filename", filePath);
    ValuesEmulator.put(getFileInput, "loadAs", "string");
    // Calls pub.file:getFile with loadAs "string" and returns the text found at body/string.
    IData getFileOutput = Service.doInvoke("pub.file", "getFile", getFileInput);
    IData body = (IData) ValuesEmulator.get(getFileOutput, "body");
    return ValuesEmulator.getString(body, "string");
  }

  private void recursiveNsDelete(String folderName, Map<String, ResourceData> serviceMap)
    throws Exception {

    // Stops at the root (null), at a folder that exactly matches a service's namespace name, or at
    // any folder that is a substring of nsToRetain. With nsToRetain "a.b", both "a.b" and "a" are
    // kept.
    if (folderName == null || serviceMap.get(folderName) != null
      || (nsToRetain != null && nsToRetain.contains(folderName))) {
      return;
    }

    if (isDelete(serviceMap, folderName)) {
      deleteNode(folderName, providerName);
    }
    // Climbs to the parent even when this folder was kept because services still live under it.
    recursiveNsDelete(getNextNode(folderName), serviceMap);
  }

  /**
   * Returns true when the map is empty or no mapped service name starts with folderName. The test
   * is a plain string prefix, so folder "a.b" is also kept when a service "a.bc.svc" exists.
   */
  private boolean isDelete(Map<String, ResourceData> serviceMap, String folderName)
    throws ResourceException {

    boolean isDelete = true;
    if (serviceMap.size() == 0) {
      return isDelete;
    }
    for (String id : serviceMap.keySet()) {
      // check of existing connector, which is represented by service.
      if (id.startsWith(folderName)) {
        if (serviceMap.get(id) != null) {
          isDelete = false;
          break;
        }
      }
    }
    return isDelete;
  }

  private void setPreferences(ResourceResolver resourceResolver) {
    // check for connector preference
    Object deleteNodes = resourceResolver.getPreference("deleteNodes", "yes");
    // The value is compared case-insensitively. "no" turns off pruning; "yes" (the default) loads
    // retainNamespace; any other value keeps pruning on with nothing retained.
    if ("no".equalsIgnoreCase(deleteNodes.toString())) {
      this.deleteNs = false;
    } else if ("yes".equalsIgnoreCase(deleteNodes.toString())) {
      this.nsToRetain = (String) resourceResolver.getPreference("retainNamespace", "");
    }
  }
}
