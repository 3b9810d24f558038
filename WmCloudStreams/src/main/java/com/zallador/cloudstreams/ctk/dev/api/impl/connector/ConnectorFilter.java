/*
 * Lists the connectors of one provider by walking the provider package's connector directory tree,
 * reading each manifest.cpd found, and grouping connector keys by the project named in the
 * manifest. The constructor takes the provider, plus an optional project and connector ID list
 * when the resolver is a ProviderResolver, and it fails if the provider does not exist. list then
 * picks IDs from that grouping according to the project and IDs set, and loads each chosen
 * connector in full through Connector.retrieve.
 */
package com.zallador.cloudstreams.ctk.dev.api.impl.connector;

import com.zallador.cloudstreams.client.common.util.StringUtil;
import com.zallador.cloudstreams.ctk.dev.api.ResourceData;
import com.zallador.cloudstreams.ctk.dev.api.ResourceException;
import com.zallador.cloudstreams.ctk.dev.api.ResourceFilter;
import com.zallador.cloudstreams.ctk.dev.api.ResourceResolver;
import com.zallador.cloudstreams.ctk.dev.api.impl.ResourceType;
import com.zallador.cloudstreams.ctk.dev.api.impl.provider.Provider;
import com.zallador.cloudstreams.ctk.dev.api.impl.provider.ProviderResolver;
import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.zallador.cloudstreams.plm.provider.Attribute;
import com.zallador.cloudstreams.plm.provider.ConnectorManifest;

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.FileVisitResult;
import java.nio.file.FileVisitor;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class ConnectorFilter implements ResourceFilter {
  /**
   * project and connectorIds stay null unless the constructor receives a ProviderResolver. A null
   * project makes list return the connectors of every project.
   */
  Provider provider;
  String project;
  String[] connectorIds;

  public ConnectorFilter(ResourceResolver contextResolver) throws ResourceException {
    provider = new Provider(contextResolver);
    if(contextResolver instanceof ProviderResolver) {
        ProviderResolver prvResolver = (ProviderResolver) contextResolver;
        this.project = prvResolver.getProject();
        this.connectorIds = prvResolver.getConnectorIds();
    }

    if (!provider.exists())
      throw ResourceException.createResourceNotFoundException(provider.getType(), provider.getId());
  }
    /**
     * Returns project name to connector keys, with connectors whose manifest has no, empty or
     * blank project filed under "default". For example, directories holding manifests (key a, no
     * project) and (key b, project p) give {default=[a], p=[b]}. A manifest whose project is
     * literally "default" joins the same list.
     */
    private Map<String, List<String>> getConnectorIds(Path providerPkgDir) throws IOException {
        final Map<String, List<String>> connectorMap = new HashMap<>();
        List<String> givenConnectorIdList = (Objects.nonNull(connectorIds) ? Arrays.asList(connectorIds) : Collections.EMPTY_LIST);
        // Every directory in the tree, the root included, is tested for a manifest, so connector
        // directories are found at any depth.
        Files.walkFileTree(ConnectorUtil.getConnectorRootDirPath(providerPkgDir, this.project), new FileVisitor<Path>() {

            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                return FileVisitResult.CONTINUE;
            }


            @Override
            public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
                String connectorName = dir.getFileName().toString();
                // With a project and connector IDs set, a directory whose name is not among the given IDs is not
                // read. CONTINUE still lets the walk descend into its subdirectories.
                if(Objects.nonNull(project) && !givenConnectorIdList.isEmpty() && !givenConnectorIdList.contains(connectorName) ){
                    return FileVisitResult.CONTINUE;
                }
                // The connector key comes from the manifest, not the directory name, so the key
                // listed can differ from the name that was matched against the given IDs above.
                if (Files.exists(dir.resolve("manifest.cpd"))) {
                    File manifestFile = new File(dir.toFile(), "manifest.cpd");
                    ConnectorManifest manifest = new ConnectorManifest(manifestFile);
                    String connectorId = manifest.getAttribute(Attribute.CONNECTOR_KEY);
                    String projectName = manifest.getAttribute(Attribute.PROJECT);
                    if (StringUtil.isNullEmptyOrBlankString(projectName)) {
                        List<String> list = connectorMap.get("default");
                        if(list==null)
                            list = new ArrayList<>();
                        list.add(connectorId);
                        connectorMap.put("default", list);
                    } else {
                        List<String> list = connectorMap.get(projectName);
                        if(list==null)
                            list = new ArrayList<>();
                        list.add(connectorId);
                        connectorMap.put(projectName, list);
                    }
                }
                return FileVisitResult.CONTINUE;
            }


            @Override
            public FileVisitResult visitFileFailed(Path file, IOException exc) throws IOException {
                return FileVisitResult.CONTINUE;
            }
        });
        return connectorMap;
    }
  @Override
    public List<ResourceData> list() throws ResourceException {

    ICloudStreamsLogger.ctkLogger.debug("0550.0056");
    String providerName = provider.getId();
    List<ResourceData> connectorDataList = new LinkedList<>();
    DirectoryStream<Path> connectorDirs = null;

    try {
        Map<String, List<String>> connectorIdMap = getConnectorIds(Provider.getProviderPackageDir(providerName));
        if(this.project == null) {
            for (String projectName : connectorIdMap.keySet()) {
                List<String> connectorIds = connectorIdMap.get(projectName);
                for (String connectorId : connectorIds) {
                    Connector connector;
                    // The "default" bucket maps back to a null project for the resolver, so
                    // connectors without a project are resolved without one.
                    if ("default".equals(projectName)) {
                        connector = new Connector(new ConnectorResolver(provider.getId(), connectorId, null));
                    } else {
                        connector = new Connector(new ConnectorResolver(provider.getId(), connectorId, projectName));
                    }
                    // Each ID is loaded in full through its own Connector and resolver.
                    connectorDataList.add(connector.retrieve());
                }
            }
        }else{
            // With a project set, only that project's bucket is used; a project with no connectors
            // leaves the result empty.
            List<String> connectorList = connectorIdMap.get(this.project);
            if(connectorList==null || connectorList.isEmpty()){
            }else{
                // Given IDs are kept in their own order, and only if the project holds them; for
                // example IDs [x, y] against the project's [y, z] return just y.
                if(this.connectorIds!=null && this.connectorIds.length > 0) {
                    for (String connectorId : this.connectorIds) {
                        if(connectorList.contains(connectorId)) {
                            Connector connector = new Connector(new ConnectorResolver(provider.getId(), connectorId, this.project));
                            connectorDataList.add(connector.retrieve());
                        }
                    }
                }else{
                    for (String connectorId : connectorList) {
                        Connector connector = new Connector(new ConnectorResolver(provider.getId(), connectorId, this.project));
                        connectorDataList.add(connector.retrieve());
                    }
                }
            }

        }
    } catch (IOException e) { //NOSONAR
        // An IOException from the walk or from the manifest reads is logged and turned into a list
        // error for the connector type.
        ICloudStreamsLogger.ctkLogger.error("0550.0012", e);
        throw ResourceException.createResourceListInternalErrorException(getResourceType());
    } finally {
      try {
        if (null != connectorDirs) {
          connectorDirs.close();
        }
      } catch (IOException e) {//NOSONAR
        ICloudStreamsLogger.ctkLogger.error("0550.0012", e);
        throw ResourceException.createResourceListInternalErrorException(getResourceType());
      }
    }
    return connectorDataList;
  }

  public ResourceType getResourceType() {
    return ResourceType.CONNECTOR;
  }
}
