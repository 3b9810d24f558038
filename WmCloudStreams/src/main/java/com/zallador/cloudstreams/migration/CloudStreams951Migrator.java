/*
 * Upgrades the CloudStreams service nodes of one Integration Server package and reports a
 * MigrationResult. migrate passes every REST node and then every SOAP node to migrateService.
 * migrateService checks the connector, loads the interaction metadata, normalizes and merges the
 * node model's custom headers and parameters, then rewrites the input and output signature:
 * document references become local records, schema domains and field defaults are filled in, and
 * header and parameter records are rebuilt when entries are absent. A node is written back only
 * when its model or signature changed, and the counters of written nodes drive the summary and the
 * package reload. Connection, connector-model and doc-type lookups are cached in instance maps
 * kept for the object's lifetime.
 */
package com.zallador.cloudstreams.migration;

import com.zallador.cloudstreams.client.common.AbstractInteractionMetadata;
import com.zallador.cloudstreams.client.common.CustomDocType;
import com.zallador.cloudstreams.client.common.CustomHeader;
import com.zallador.cloudstreams.client.common.CustomParameter;
import com.zallador.cloudstreams.client.common.InteractionConfiguration;
import com.zallador.cloudstreams.client.common.InteractionMetadata;
import com.zallador.cloudstreams.client.common.MappingsModel;
import com.zallador.cloudstreams.client.common.ServiceNodeModel;
import com.zallador.cloudstreams.client.common.util.StringUtil;
import com.zallador.cloudstreams.exception.CloudStreamsConnectorException;
import com.zallador.cloudstreams.exception.DetailedException;
import com.zallador.cloudstreams.exception.DetailedServiceException;
import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.zallador.cloudstreams.metadata.handler.CloudstreamModelAccessor;
import com.zallador.cloudstreams.metadata.handler.model.CloudStreamsConnectorType;
import com.zallador.cloudstreams.metadata.handler.model.DocumentModelType;
import com.zallador.cloudstreams.metadata.handler.model.RESTRequestType;
import com.zallador.cloudstreams.metadata.handler.model.RESTResourceType;
import com.zallador.cloudstreams.metadata.handler.model.RESTResponseType;
import com.zallador.cloudstreams.metadata.handler.model.SOAPOperationType;
import com.zallador.cloudstreams.metadata.handler.model.ServiceType;
import com.zallador.cloudstreams.metadata.model.CloudstreamsInteraction;
import com.zallador.cloudstreams.ns.CloudstreamConnectionDataNode;
import com.zallador.cloudstreams.ns.CloudstreamConnectionDataNodeManager;
import com.zallador.cloudstreams.ns.CloudstreamRESTServiceNode;
import com.zallador.cloudstreams.ns.CloudstreamSOAPServiceNode;
import com.zallador.cloudstreams.ns.CloudstreamServiceManager;
import com.zallador.cloudstreams.ns.CloudstreamServiceNode;
import com.zallador.cloudstreams.plm.CloudStreamsProviderManager;
import com.zallador.cloudstreams.plm.provider.ConnectorInfo;
import com.wm.app.b2b.server.PackageManager;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.data.IDataUtil;
import com.wm.lang.flow.MapWmPathInfo;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSRecordRef;
import com.wm.lang.ns.NSSchema;
import com.wm.lang.ns.NSSignature;
import com.wm.lang.ns.WmPathItem;
import com.wm.lang.schema.ContentType;
import com.wm.lang.schema.datatype.InterDatatype;
import com.wm.util.Values;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Migrates a CloudStreams package to the latest version for CloudStreams 9.5.1.
 * <br>
 * This migrates input/output signature to always use local document types for both Body and Headers
 * Also it adds Custom headers and parameters for both input/output, adds active, fixed metadata.
 */
public class CloudStreams951Migrator implements Migrator {
    /**
     * Shared singletons captured once when the class loads. The service manager resolves node
     * names to service nodes, and the provider manager supplies connector info and connector
     * models.
     */
    private static final CloudstreamServiceManager csServiceManager = CloudstreamServiceManager.getInstance();
    private static final CloudStreamsProviderManager csProviderManager = CloudStreamsProviderManager.getInstance();

    /**
     * These counters grow only when migrateService actually writes a node back. Nodes that are
     * already up to date, or that fail, are not counted. migrate compares them with the counts of
     * nodes found when it builds the summary and decides whether to reload.
     */
    private int migratedSOAPServiceNodeCount = 0;
    private int migratedRESTServiceNodeCount = 0;
    /**
     * Read with the two service counters in the summary, in the final log line and in the reload
     * check.
     */
    private int migratedConnectionNodeCount = 0;

    /**
     * Cache keyed by connection name and filled by getConnectionNode. Service nodes that share a
     * default connection therefore resolve it once per migrator instance.
     */
    private Map<String, CloudstreamConnectionDataNode> connectionNodes = new HashMap<String, CloudstreamConnectionDataNode>();
    /**
     * Two-level cache: provider name to connector ID to connector model. Several nodes on the same
     * connector reuse one parsed model.
     */
    private Map<String, Map<String, CloudStreamsConnectorType>> connectorModels = new HashMap<String, Map<String, CloudStreamsConnectorType>>();

    /**
     * Doc type infos for REST request and response documents. They are keyed by the document's
     * name, not by its namespace path, because flattenRESTField and updateRESTFieldValues match
     * signature records by field name. When two interactions use the same name, the first entry
     * created is kept.
     */
    private Map<String, DocTypeInfo> restDocTypeInfos = new HashMap<String, DocTypeInfo>();
    /**
     * Doc type infos for SOAP custom headers, keyed by the header's nsName. Filled on demand by
     * isActiveHeaderIncluded and includeHeader.
     */
    private Map<String, DocTypeInfo> soapDocTypeInfos = new HashMap<String, DocTypeInfo>();
    /**
     * Doc type infos for record-typed custom parameters, keyed by the parameter's documentRef.
     * Filled on demand by isActiveParameterIncluded and includeParameter.
     */
    private Map<String, DocTypeInfo> parameterDocTypeInfos = new HashMap<String, DocTypeInfo>();


    /**
     * No setup is done here; every cache above starts empty and fills during migrate.
     */
    public void prepare() throws Exception {
    }

    /**
     * Collects info, warning and error texts while it migrates each service node. A failure inside
     * one node is caught by migrateService and recorded in errors, so the remaining nodes are
     * still processed. Only failures outside those per-node calls reach the outer catch.
     */
    public MigrationResult migrate(String packageName) throws Exception {
        boolean success = false;
        String message = null;
        List<String> info = new LinkedList<String>();
        List<String> warnings = new LinkedList<String>();
        List<String> errors = new LinkedList<String>();

        try {
            // A null, blank or unknown package is rejected before any node lookup. The thrown
            // exception is handled by the outer catch, so success stays false and the text is
            // reported as an error.
            if (packageName == null || packageName.trim().length() == 0 || PackageManager.getPackage(packageName) == null) {
                String s = ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0503.0245").getMessage();
                throw new Exception(s);
            }

            // Get all cloudstreams related nodes from this package
            com.zallador.cloudstreams.common.model.PackageNodesInfo pkgNodeinfo = CloudStreamsMigrationUtil.getAllCloudStreamsNodes(packageName);
            // Logs the counts of nodes found, by kind, before any migration so they can be
            // compared with the migrated counts logged at the end.
            ICloudStreamsLogger.cloudServiceLogger.info("0503.0258", new Object[] {pkgNodeinfo.getServiceNodeCount(), pkgNodeinfo.getSoapServiceNodeCount(), pkgNodeinfo.getRestServiceNodeCount(), pkgNodeinfo.getConnectionNodeCount()});

            // Migrate Rest Service Nodes
            List<CloudstreamRESTServiceNode> restServiceNodes = pkgNodeinfo.getRESTServiceNodes();
            // Each REST node is looked up again by its full namespace name inside migrateService.
            // A failure is added to errors, and the loop continues with the next node.
            for (NSNode serviceNode : restServiceNodes) {
                String serviceNodeName = serviceNode.getNSName().getFullName();
                migrateService(serviceNodeName, packageName, info, warnings, errors);
            }

            // Migrate SOAP Service Nodes
            List<CloudstreamSOAPServiceNode> soapServiceNodes = pkgNodeinfo.getSOAPServiceNodes();
            // SOAP nodes are handled the same way after all REST nodes. They share the instance
            // caches filled by the REST pass.
            for (NSNode serviceNode : soapServiceNodes) {
                String serviceNodeName = serviceNode.getNSName().getFullName();
                migrateService(serviceNodeName, packageName, info, warnings, errors);
            }

            // Handle Connection Nodes
            List<CloudstreamConnectionDataNode> connectionNodes = pkgNodeinfo.getConnectionNodes();
            // Connection nodes are not changed. Each one is reported in info with the same message
            // used for a service node that needed no update.
            for (NSNode connectionNode : connectionNodes) {
                String connectionNodeName = connectionNode.getNSName().getFullName();
                String s = ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0503.0250", new Object[] {connectionNodeName}).getMessage();
                info.add(s);
                ICloudStreamsLogger.cloudServiceLogger.info("0503.0260", new String[] {s});
            }

            // Consolidate info
            ICloudStreamsLogger.cloudServiceLogger.info("0503.0261", new Object[] {migratedSOAPServiceNodeCount + migratedRESTServiceNodeCount, migratedSOAPServiceNodeCount, migratedRESTServiceNodeCount, migratedConnectionNodeCount});
            // The summary pairs the found counts with the migrated counts, so a run where every
            // node was already current still shows the found totals with zero migrated.
            String nodeSummary = CloudStreamsMigrationUtil.nodesSummary(pkgNodeinfo.getSoapServiceNodeCount(), pkgNodeinfo.getRestServiceNodeCount(), pkgNodeinfo.getConnectionNodeCount(), migratedSOAPServiceNodeCount, migratedRESTServiceNodeCount, migratedConnectionNodeCount);
            // Success states
            if (errors.isEmpty()) {
                success = true;
                if (warnings.isEmpty()) {
                    message = ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0503.0246", new Object[] {nodeSummary}).getMessage();
                } else {
                    message = ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0503.0247", new Object[] {nodeSummary}).getMessage();
                }
            } else {
                // At least one node failed, so success stays false. The summary still covers nodes
                // that did migrate.
                message = ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0503.0248", new Object[] {nodeSummary}).getMessage();
            }
            // This nested try keeps a reload problem from turning the result into a failure; it is
            // logged as a warning only.
            try {
                // If there is any succesful migration, reload the package
                if (migratedConnectionNodeCount > 0 || migratedSOAPServiceNodeCount > 0 || migratedRESTServiceNodeCount > 0) {
                    // Try reload the target package for the changes so that Designer can pick up changes without needing manual reload
                    ICloudStreamsLogger.cloudServiceLogger.debug("0503.0291", new String[] {packageName});
                    // A reload is requested only when some node was written. loadPackage returning
                    // false is logged but does not change success or message.
                    if (!PackageManager.loadPackage(packageName, true)) {
                        ICloudStreamsLogger.cloudServiceLogger.warn("0503.0292", new String[] {packageName});
                    }
                }
            } catch (Exception e) {
                ICloudStreamsLogger.cloudServiceLogger.warn("0503.0293", new String[] {packageName, e.getMessage()}, e);
            }
        } catch (Exception e) {
            // System errors
            message = ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0503.0248", new Object[] {""}).getMessage();
            // System-level failure: the message gets an empty summary and the exception's
            // localized text goes into errors. Info and warning entries gathered before the
            // failure are still returned.
            String s = ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0503.0249", new Object[] {e.getLocalizedMessage()}).getMessage();
            errors.add(s);
        }
        // Empty lists are passed as null rather than zero-length arrays, so callers see null when
        // there is nothing of a kind to report.
        return new MigrationResult(
                packageName,
                success,
                message,
                info.size() > 0 ? info.toArray(new String[info.size()]) : null,
                warnings.size() > 0 ? warnings.toArray(new String[warnings.size()]) : null,
                errors.size() > 0 ? errors.toArray(new String[errors.size()]) : null
        );
    }

    /**
     * Migrates one service node in a fixed order: checks, node-model edits, change detection,
     * signature edits, then a conditional write. Every exception, including the checks thrown as
     * plain Exceptions below, ends in the catch at the bottom. There the node is recorded in
     * errors and no counter is incremented.
     */
    private void migrateService(String nodeName, String packageName, List<String> info, List<String> warnings, List<String> errors) {
        try {
            ICloudStreamsLogger.cloudServiceLogger.debug("0503.0259", new Object[] {nodeName});
            // The node is fetched by name from the service manager rather than reusing the node
            // object from the package scan.
            CloudstreamServiceNode serviceNode = csServiceManager.getCloudstreamServiceNode(nodeName);

            // Get Info from the service node
            String serviceSubType = serviceNode.getServiceType().getSubtype();
            ServiceNodeModel serviceNodeModel = serviceNode.getServiceNodeModel();
            // Clone the old service node for processing changes
            IData oldServiceNodeModelData = IDataUtil.deepClone(serviceNodeModel.getModelIData());

            String connectorID = serviceNodeModel.getConnectorID();
            String providerName = null;
            // The provider is not stored in the node model. It is read from the node's default
            // connection, which getConnectionNode caches and whose lookup failure surfaces as a
            // DetailedServiceException.
            String connectionName = serviceNodeModel.getDefaultConnectionName();
            CloudstreamConnectionDataNode connectionNode = getConnectionNode(connectionName);
            providerName = connectionNode.getProviderName();
            // Check the connector is valid
            ConnectorInfo connectorInfo = csProviderManager.getConnectorInfo(providerName, connectorID);
            // An unknown connector for this provider makes the node fail with a message naming the
            // connector, provider and node.
            if (connectorInfo == null) {
                String s = ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0503.0294", new String[] {connectorID, providerName, nodeName}).getMessage();
                throw new Exception(s);
            }
            // A connector that exists but is not enabled also fails the node, before any metadata
            // is loaded.
            if (!connectorInfo.isEnabledState()) {
                String s = ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0503.0295", new String[] {connectorID, providerName, nodeName}).getMessage();
                throw new Exception(s);
            }

            String serviceName = serviceNodeModel.getServiceName();
            String interactionName = serviceNodeModel.getInteractionName();
            ICloudStreamsLogger.cloudServiceLogger.debug("0503.0281");
            // The interaction metadata supplies the current headers, parameters, configuration and
            // mappings that the rest of this method merges into the node. A missing interaction
            // fails the node.
            InteractionMetadata metadata = CloudStreamsMigrationUtil.getInteractionMetadata(providerName, connectorID, serviceName, interactionName, serviceSubType);
            if (metadata == null) {
                String s = ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0503.0280", new String[] {interactionName, serviceSubType, serviceName, connectorID, providerName}).getMessage();
                throw new Exception(s);
            }

            CloudStreamsConnectorType connectorType = getConnectorModel(providerName, connectorID);
            // The service definition is taken from the cached connector model. Its interactions
            // are searched next for the one this node was generated from.
            ServiceType serviceType = CloudstreamModelAccessor.getService(connectorType, serviceName);
            Collection<CloudstreamsInteraction> serviceInteractions = serviceType.getServiceInteractions();
            if (serviceInteractions == null || serviceInteractions.isEmpty()) {
                String s = ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0503.0282", new String[] {serviceName, connectorID, providerName}).getMessage();
                throw new Exception(s);
            }

            CloudstreamsInteraction serviceInteraction = null;
            // Picks the first non-null interaction whose name equals the node's interaction name;
            // null entries are skipped.
            for (CloudstreamsInteraction si : serviceInteractions) {
                if (si != null && interactionName.equals(si.getName())) {
                    serviceInteraction = si;
                    break;
                }
            }
            if (serviceInteraction == null) {
                String s = ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0503.0283", new String[] {interactionName, serviceSubType, serviceName, connectorID, providerName}).getMessage();
                throw new Exception(s);
            }

            // Headers/params DO NOT need NS Refs
            ICloudStreamsLogger.cloudServiceLogger.debug("0503.0284");
            // REST nodes have their stored parameter types and header defaults normalized before
            // the merge with the metadata. Whatever these edits change in the model is picked up
            // by the comparison further down.
            if (serviceNode instanceof CloudstreamRESTServiceNode) {
                // Custom parameters in REST service nodes
                CustomParameter[] customParameters = serviceNodeModel.getCustomParameters();
                if (customParameters != null) {
                    for (CustomParameter parameter : customParameters) {
                        if (parameter != null) {
                            ICloudStreamsLogger.cloudServiceLogger.debug("0503.0285", new String[] {parameter.getIData().toString()});
                            String type = parameter.getType();
                            // Modify URI_CONTEXT wrongly interpreted as REST parameters
                            if (type == null || type.equals("REST")) {
                                parameter.setType("URI_CONTEXT");
                            }
                        }
                    }
                }
                // Custom headers in REST service nodes
                CustomHeader[] customInputHeaders = serviceNodeModel.getCustomInputHeaders();
                if (customInputHeaders != null) {
                    for (CustomHeader header : customInputHeaders) {
                        if (header != null) {
                            ICloudStreamsLogger.cloudServiceLogger.debug("0503.0286", new String[] {header.getIData().toString()});
                            Object o = header.getDefaultValue();
                            // A header default stored as a Values object is replaced by that
                            // object's "defaultValue" string entry. Later merging and comparison
                            // then see a plain string.
                            if (o instanceof Values) {
                                Values v = (Values) o;
                                String defaultValue = v.getString("defaultValue");
                                header.setDefaultValue(defaultValue); // Fix defaultValue if its a Values
                            }
                        }
                    }
                }
            } else if (serviceNode instanceof CloudstreamSOAPServiceNode) {
                // Custom doc types in SOAP service nodes
                if (serviceNodeModel.getCustomInputDocTypes() == null) {
                    // SOAP models get empty arrays where custom doc type arrays are absent. This
                    // alone can make the model differ from the snapshot and cause the node to be
                    // written.
                    serviceNodeModel.setCustomInputDocTypes(new CustomDocType[0]);
                }
                if (serviceNodeModel.getCustomOutputDocTypes() == null) {
                    serviceNodeModel.setCustomOutputDocTypes(new CustomDocType[0]);
                }
            }
            // Header merging runs after the REST normalization above, so rectifyHeaders sees
            // string defaults rather than Values objects.
            updateHeaders(serviceNodeModel, metadata.getInputHeaders(), metadata.getOutputHeaders());
            // Parameters are merged only when the metadata is an AbstractInteractionMetadata.
            // Otherwise the node's parameters stay as they are.
            if (metadata instanceof AbstractInteractionMetadata) {
                updateParameters(serviceNodeModel, ((AbstractInteractionMetadata) metadata).getParameters());
            }

            // Check if the service node model is modified and update it later
            IData newServiceNodeModelData = serviceNodeModel.getModelIData();
            // True when any of the edits above changed the model data. The flag also decides
            // whether the signature update methods rebuild the header and parameter records.
            boolean updateServiceNodeModel =  !IDataUtil.equals(oldServiceNodeModelData, newServiceNodeModelData);
            boolean updateSignature = false;

            // Migrate the NSSignature
            ICloudStreamsLogger.cloudServiceLogger.debug("0503.0287");
            // The signature update depends on the interaction kind. An interaction that is neither
            // a SOAP operation nor a REST resource leaves updateSignature false, so only a model
            // change can cause a write.
            if (serviceInteraction instanceof SOAPOperationType) {
                // Update Input/Output Signatures
                String docTypeNSPath = null;
                // The service's document model namespace path is used as a prefix. Only record
                // references under it are inlined as local records. With no document model the
                // path stays null and SOAP flattening is skipped.
                DocumentModelType documentModelType = serviceType.getDocumentModel();
                if (documentModelType != null) {
                    docTypeNSPath = documentModelType.getNsName();
                }
                NSSignature signature = serviceNode.getSignature();
                if (signature != null) {
                    updateSignature = updateSOAPSignature(signature, serviceNode.getInputSignatureName(), serviceNode.getOutputSignatureName(), docTypeNSPath, metadata, updateServiceNodeModel, serviceNodeModel);
                }
            } else if (serviceInteraction instanceof RESTResourceType) {
                // Maps document name to document reference for the request and for each response.
                // A response with the same name as the request, or as an earlier response,
                // overwrites that entry.
                Map<String, String> docTypes = new HashMap<String, String>();
                RESTResourceType restResource = (RESTResourceType) serviceInteraction;
                RESTRequestType request = restResource.getRequest();
                if (request != null) {
                    String inputDocRef = request.getDocumentRef();
                    String inputDocRefName = request.getName();
                    if (!StringUtil.isNullEmptyOrBlankString(inputDocRef) && !StringUtil.isNullEmptyOrBlankString(inputDocRefName)) {
                        docTypes.put(inputDocRefName, inputDocRef);
                    }
                }
                List<RESTResponseType> response = restResource.getResponse();
                if (response != null && !response.isEmpty()) {
                    for (RESTResponseType rt : response) {
                        if (rt != null) {
                            String outputDocRef = rt.getDocumentRef();
                            String outputDocRefName = rt.getName();
                            if (!StringUtil.isNullEmptyOrBlankString(outputDocRef) && !StringUtil.isNullEmptyOrBlankString(outputDocRefName)) {
                                docTypes.put(outputDocRefName, outputDocRef);
                            }
                        }
                    }
                }

                // Get DocumentTypeInfo of the required documentRefNames
                for (String docRefName : docTypes.keySet()) {
                    // Only names not yet cached are created. A failed creation logs a warning and
                    // leaves the name uncached, so flattening and schema-domain updates skip
                    // records of that name, and a later node tries again.
                    if (!restDocTypeInfos.containsKey(docRefName)) {
                        try {
                            DocTypeInfo dtInfo = DocTypeInfo.create(docTypes.get(docRefName), docRefName);
                            restDocTypeInfos.put(docRefName, dtInfo);
                        } catch (Exception e) {
                            ICloudStreamsLogger.cloudServiceLogger.warn("0503.0288", e);
                        }
                    }
                }

                // Update Input/Output Signatures
                NSSignature signature = serviceNode.getSignature();
                if (signature != null) {
                    updateSignature = updateRESTSignature(signature, serviceNode.getInputSignatureName(), serviceNode.getOutputSignatureName(), metadata, updateServiceNodeModel, serviceNodeModel);
                }
            }

            // Update the service node if it is modified
            ICloudStreamsLogger.cloudServiceLogger.debug("0503.0289");
            // The node is first written to the package's node.ndf store and then put into the live
            // namespace. The saved file and the running server then hold the same node.
            if (updateServiceNodeModel || updateSignature) {
                ICloudStreamsLogger.cloudServiceLogger.debug("0503.0290");
                PackageManager.getPackage(packageName).getStore().addToNode(serviceNode.getNSName(), "node.ndf", serviceNode.getNodeValues());
                Namespace.current().putNode(serviceNode);
            } else {
                // Service not modified. i.e. Service is already up-to-date
                String s = ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0503.0250", new Object[] {nodeName}).getMessage();
                info.add(s);
                ICloudStreamsLogger.cloudServiceLogger.info("0503.0260", new String[] {s});
                return; // No need to update the status codes
            }

            // Increment the success node counts
            if (serviceNode instanceof CloudstreamSOAPServiceNode) {
                migratedSOAPServiceNodeCount++;
            } else if (serviceNode instanceof CloudstreamRESTServiceNode) {
                migratedRESTServiceNodeCount++;
            }
        } catch (Exception e) {
            // The node name and the exception's localized message form the error entry. The
            // exception is not rethrown, so migrate continues with the next node.
            String s = ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0503.0251", new Object[] {nodeName, e.getLocalizedMessage()}).getMessage();
            errors.add(s);
            ICloudStreamsLogger.cloudServiceLogger.error("0503.0260", new String[] {s});
        }
    }

    /**
     * Returns the cached connection node, or loads and caches it. A DetailedException from the
     * manager is rethrown as a DetailedServiceException carrying the same message.
     */
    private CloudstreamConnectionDataNode getConnectionNode(String connectionName) throws DetailedServiceException {
        CloudstreamConnectionDataNode connectionNode = connectionNodes.get(connectionName);
        if (connectionNode == null) {
            try {
                connectionNode = CloudstreamConnectionDataNodeManager.getConnectionDataNode(connectionName);
            } catch (DetailedException e) {
                throw new DetailedServiceException(e.getMessage());
            }
        }
        // The put happens only the first time a name is seen, so a name is cached once.
        if (!connectionNodes.containsKey(connectionName)) {
            connectionNodes.put(connectionName, connectionNode);
        }
        return connectionNode;
    }

    /**
     * Returns the connector model from the two-level cache, or loads it from the provider manager.
     * Any load failure is wrapped in a CloudStreamsConnectorException, which fails the current
     * node.
     */
    private CloudStreamsConnectorType getConnectorModel(String providerName, String connectorID) throws CloudStreamsConnectorException {
        Map<String, CloudStreamsConnectorType> models = connectorModels.get(providerName);
        if (models == null) {
            models = new HashMap<String, CloudStreamsConnectorType>();
        }

        CloudStreamsConnectorType connectorType = models.get(connectorID);
        if (connectorType == null) {
            try {
                connectorType = csProviderManager.getConnectorModel(providerName, connectorID);
            } catch (Exception e) {
                throw new CloudStreamsConnectorException(e);
            }
            // The inner map is stored in connectorModels below only after a successful load, so a
            // failed provider lookup leaves no empty entry behind.
            models.put(connectorID, connectorType);
        }
        if (!connectorModels.containsKey(providerName)) {
            connectorModels.put(providerName, models);
        }
        return connectorType;
    }

    /**
     * Replaces the model's input and output header arrays with the merged result. When the
     * metadata has no headers of a side, rectifyHeaders returns null and that side keeps its
     * stored headers unchanged.
     */
    private void updateHeaders(ServiceNodeModel serviceNodeModel, Collection<CustomHeader> newInputHeaders, Collection<CustomHeader> newOutputHeaders) {
        if (serviceNodeModel != null) {
            // Deal with input headers
            CustomHeader[] rectifiedInputHeaders = rectifyHeaders(serviceNodeModel.getCustomInputHeaders(), newInputHeaders);
            if (rectifiedInputHeaders != null) {
                serviceNodeModel.setCustomInputHeaders(rectifiedInputHeaders);
            }
            // Deal with output headers
            CustomHeader[] rectifiedOutputHeaders = rectifyHeaders(serviceNodeModel.getCustomOutputHeaders(), newOutputHeaders);
            if (rectifiedOutputHeaders != null) {
                serviceNodeModel.setCustomOutputHeaders(rectifiedOutputHeaders);
            }
        }
    }

    /**
     * Builds the header list in the order of the metadata headers; stored headers the metadata no
     * longer lists are dropped. Example: stored A (default "x") and B, metadata A (not fixed,
     * default "y") and C give A with default "x", then C. If A were fixed in the metadata, the
     * result would be A with default "y" and marked fixed.
     */
    private CustomHeader[] rectifyHeaders(CustomHeader[] oldHeaders, Collection<CustomHeader> newHeaders) {
        if (newHeaders == null || newHeaders.isEmpty()) {
            return null;
        }
        List<CustomHeader> headerList = new ArrayList<CustomHeader>();
        // Process the new headers against the old headers (i.e. those that are in Service Node Model)
        for (CustomHeader newHeader : newHeaders) {
            if (newHeader == null) continue;

            // These values are read from the metadata header and applied to the matching stored
            // header, which is kept so user settings on it survive.
            boolean isMandatory = newHeader.isMandatory();
            boolean isActive = newHeader.isActive();
            boolean isFixed = newHeader.isFixed();
            String nsName = newHeader.getNsName();
            Object defaultValue = newHeader.getDefaultValue();

            // Stored headers are matched by nsName. A metadata header with no match, or with a
            // null nsName, is added as is.
            CustomHeader oldHeader = findCustomHeader(nsName, oldHeaders);
            if (oldHeader == null) {
                // This is a new header, so this will not need any processing
                headerList.add(newHeader);
                continue;
            }

            // Process custom header
            if (isMandatory) {
                oldHeader.setMandatory(isMandatory);
                oldHeader.setActive(isActive);
            }

            // A fixed metadata header always imposes its default on the stored header. A non-fixed
            // one never clears a fixed flag already stored.
            if (isFixed) {
                oldHeader.setFixed(isFixed);
                oldHeader.setDefaultValue(defaultValue); // Use the default value from the interaction
            } else {
                // Check the default value of the old header
                Object oldDefaultValue = oldHeader.getDefaultValue();
                // The metadata default is used only when the stored header has none. For example,
                // stored null and metadata "json" gives "json".
                if (oldDefaultValue == null && defaultValue != null) {
                    oldHeader.setDefaultValue(defaultValue); // Old header does not have default value (so, use the one from Interaction)
                } else if (oldDefaultValue instanceof Values && ((Values) oldDefaultValue).isEmpty()) {
                    // An empty Values default counts as no default and is replaced by the metadata
                    // value, even when that value is null.
                    oldHeader.setDefaultValue(defaultValue); // Old header has an empty Values as default value (so, use the one from Interaction)
                }
                // Don't change the default value if the old header has a default value, because
                // that is what the user is using
            }
            // Update the header list with migrated header
            headerList.add(oldHeader);
        }

        return headerList.toArray(new CustomHeader[headerList.size()]);
    }

    /**
     * Linear search returning the first non-null header with an equal nsName, or null for a null
     * name or an empty or null array.
     */
    private CustomHeader findCustomHeader(String nsName, CustomHeader[] headers) {
        if (nsName == null || headers == null || headers.length <= 0) {
            return null;
        }
        // Find the header
        for (CustomHeader header : headers) {
            if (header != null) {
                if (nsName.equals(header.getNsName())) {
                    return header;
                }
            }
        }
        return null;
    }

    /**
     * Replaces the model's parameters with the merged result. When the metadata lists no
     * parameters, rectifyParameters returns null and the stored parameters remain.
     */
    private void updateParameters(ServiceNodeModel serviceNodeModel, Collection<CustomParameter> parameters) {
        if (serviceNodeModel != null) {
            // Deal with parameters
            CustomParameter[] rectifiedParameters = rectifyParameters(serviceNodeModel.getCustomParameters(), parameters);
            if (rectifiedParameters != null) {
                serviceNodeModel.setCustomParameters(rectifiedParameters);
            }
        }
    }

    /**
     * The metadata parameters form the base list and keep a stored non-empty default of the same
     * name. Stored parameters of type "CUSTOM", compared case-insensitively, that the metadata
     * does not list are then appended. Other stored parameters the metadata lacks are dropped.
     * Example: stored p (default "5") and u (CUSTOM), metadata p and q give p with default "5",
     * then q, then u.
     */
    private CustomParameter[] rectifyParameters(CustomParameter[] oldParameters, Collection<CustomParameter> newParameters) {
        if (newParameters == null || newParameters.isEmpty()) {
            return null;
        }
        List<CustomParameter> parameterList = new ArrayList<CustomParameter>();
        // Process the new parameters against the old parameters (i.e. those that are in Service Node Model)
        for (CustomParameter newParameter : newParameters) {
            if (newParameter == null) continue;

            String name = newParameter.getName();

            // Matching is by parameter name. A metadata parameter with no stored match keeps its
            // own default.
            CustomParameter oldParameter = findCustomParameter(name, oldParameters);
            if (oldParameter == null) {
                // do nothing
                // assume it to be a new custom parameter from the updated interactionmetadata
            } else {
                // retain the old default parameter
                String oldDefaultValue = oldParameter.getDefaultValue();
                // A null or empty stored default does not override the metadata default; any other
                // stored value, even whitespace, does.
                if (oldDefaultValue == null || oldDefaultValue.isEmpty()) {
                    // do nothing
                } else {
                    // retain the old default
                    newParameter.setDefaultValue(oldDefaultValue);
                }
            }
            // Update the parameter list with migrated parameter
            parameterList.add(newParameter);
        }
        // The metadata parameters are copied into an array so findCustomParameter can check
        // whether a stored CUSTOM parameter is already listed.
        CustomParameter[] newParameterArray = newParameters.toArray(new CustomParameter[newParameters.size()]);
        if (oldParameters != null && oldParameters.length > 0) {
            for (CustomParameter oldParameter : oldParameters) {
                if (oldParameter == null) {
                    continue;
                }
                String name = oldParameter.getName();
                String type = oldParameter.getType();
                // retain the custom parameters defined by the users
                if (!StringUtil.isNullEmptyOrBlankString(type) && type.equalsIgnoreCase("CUSTOM") && findCustomParameter(name, newParameterArray) == null) {
                    parameterList.add(oldParameter);
                }
            }
        }

        return parameterList.toArray(new CustomParameter[parameterList.size()]);
    }

    /**
     * Linear search returning the first non-null parameter with an equal name, or null for a null
     * name or an empty or null array.
     */
    private CustomParameter findCustomParameter(String name, CustomParameter[] parameters) {
        if (name == null || parameters == null || parameters.length <= 0) {
            return null;
        }
        // Find the parameter
        for (CustomParameter parameter : parameters) {
            if (parameter != null) {
                if (name.equals(parameter.getName())) {
                    return parameter;
                }
            }
        }
        return null;
    }

    /**
     * The AtomicInteger serves as a mutable counter shared by the recursive helpers, and any
     * increment makes this method return true. Flattening needs a document path and runs unless
     * the configuration allows namespace references; no configuration counts as not allowed.
     * Headers and parameters are added only when the model changed. Field hints are always
     * applied.
     */
    private boolean updateSOAPSignature(NSSignature signature, String inputSignatureName, String outputSignatureName, String docTypeNSPath, InteractionMetadata metadata, boolean modelUpdated, ServiceNodeModel serviceNodeModel) {

        NSRecord inputSignature = signature.getInput();
        NSRecord outputSignature = signature.getOutput();
        AtomicInteger modificationCounter = new AtomicInteger(0);
        if (!StringUtil.isNullEmptyOrBlankString(docTypeNSPath)) {
            boolean allowNSReference = false;
            InteractionConfiguration configuration = metadata.getConfiguration();
            if (configuration != null) {
                allowNSReference = configuration.isAllowNSReferenceInSignature();
            }
            if (!allowNSReference) {
                flattenSOAPField(inputSignature, modificationCounter, docTypeNSPath);
                flattenSOAPField(outputSignature, modificationCounter, docTypeNSPath);
            }
        }

        // Add the headers to the records
        if (inputSignature != null) {
            // The named input field must be a record for headers and parameters to be placed
            // inside it. Any other field type skips this step.
            NSField inputField = inputSignature.getFieldByName(inputSignatureName);
            if (inputField instanceof NSRecord && modelUpdated) {
                includeHeaders((NSRecord) inputField, "requestHeaders", serviceNodeModel.getCustomInputHeaders(), "SOAP", modificationCounter);
                // SOAP signatures hold parameters in a record named "$parameters", while the REST
                // variant uses "parameters".
                includeParameters((NSRecord) inputField, serviceNodeModel.getCustomParameters(), "$parameters", modificationCounter);
            }
        }
        if (outputSignature != null) {
            NSField outputField = outputSignature.getFieldByName(outputSignatureName);
            if (outputField instanceof NSRecord && modelUpdated) {
                // Only headers go into the output record. Parameters are request-side only.
                includeHeaders((NSRecord) outputField, "responseHeaders", serviceNodeModel.getCustomOutputHeaders(), "SOAP", modificationCounter);
            }
        }
        // Update the fields defaults and stuff
        applyFieldHints(inputSignature, metadata, modificationCounter);
        applyFieldHints(outputSignature, metadata, modificationCounter);

        return modificationCounter.intValue() > 0;
    }

    /**
     * Recursively replaces record references to doc types under docTypeNSPath with local copies of
     * the referenced record, then descends into them. Example: with path "pkg.docs", a reference
     * targeting "pkg.docs:Order" is inlined, while one targeting "other:Item" is left as a
     * reference and not descended into. Plain local records are always descended into.
     */
    private void flattenSOAPField(NSField field, AtomicInteger modificationCounter, String docTypeNSPath) {
        if (field instanceof NSRecord) {
            if (field instanceof NSRecordRef) {
                NSRecordRef recordRef = (NSRecordRef) field;
                String fieldName = recordRef.getName();
                NSName targetName = recordRef.getTargetName();
                boolean processed = false;
                // Check if the document ref comes from the referenced doc type
                if (targetName != null) {
                    String fullTargetName = targetName.getFullName();
                    if (fullTargetName != null && fullTargetName.startsWith(docTypeNSPath)) {
                        // Doc type reference found
                        NSRecord parent = recordRef.getParentRecord();
                        // The parent must exist to swap the field, and the referenced record must
                        // resolve. Otherwise the reference is kept and not descended into.
                        NSRecord child = recordRef.getNSRecord();
                        if (parent != null && child != null) {
                            // Copy information to child from recordref
                            child.setName(fieldName);
                            child.setNillable(recordRef.isNillable());
                            child.setNSName(recordRef.getNSName());
                            child.setOptional(recordRef.isOptional());
                            child.setPackage(recordRef.getPackage());
                            child.setXmlNamespace(recordRef.getXmlNamespace());
                            // Replace the fields
                            parent.removeField(recordRef);
                            parent.addField(child);
                            modificationCounter.incrementAndGet();
                            // Subsequently process the actual child now
                            field = child;
                            processed = true;
                        }
                    }
                }
                // References that were not inlined end the recursion here, so external doc types
                // are never changed.
                if (!processed) {
                    // Not a local reference
                    return;
                }
            }

            // Process all records in depth first if they are local nsrecords only
            NSRecord record = (NSRecord) field;
            NSField[] recordFields = record.getFields();
            if (recordFields != null) {
                for (NSField recordField : recordFields) {
                    flattenSOAPField(recordField, modificationCounter, docTypeNSPath);
                }
            }
        }
    }

    /**
     * Same order as the SOAP variant, with three differences: flattening does not depend on a
     * document path, schema domains are filled from the REST doc type infos, and parameters go
     * into "parameters". The result is true when any helper incremented the counter.
     */
    private boolean updateRESTSignature(NSSignature signature, String inputSignatureName, String outputSignatureName, InteractionMetadata metadata, boolean modelUpdated, ServiceNodeModel serviceNodeModel) {

        NSRecord inputSignature = signature.getInput();
        NSRecord outputSignature = signature.getOutput();
        AtomicInteger modificationCounter = new AtomicInteger(0);
        boolean allowNSReference = false;
        InteractionConfiguration configuration = metadata.getConfiguration();
        if (configuration != null) {
            allowNSReference = configuration.isAllowNSReferenceInSignature();
        }
        if (!allowNSReference) {
            flattenRESTField(inputSignature, modificationCounter);
            flattenRESTField(outputSignature, modificationCounter);
        }
        // Update Schema Domains of all record fields
        updateRESTFieldValues(inputSignature, null, modificationCounter);
        updateRESTFieldValues(outputSignature, null, modificationCounter);

        // Add headers and params in the signature
        if (inputSignature != null) {
            NSField inputField = inputSignature.getFieldByName(inputSignatureName);
            if (inputField instanceof NSRecord && modelUpdated) {
                includeHeaders((NSRecord) inputField, "requestHeaders", serviceNodeModel.getCustomInputHeaders(), "REST", modificationCounter);
                includeParameters((NSRecord) inputField, serviceNodeModel.getCustomParameters(), "parameters", modificationCounter);
            }
        }
        if (outputSignature != null) {
            NSField outputField = outputSignature.getFieldByName(outputSignatureName);
            if (outputField instanceof NSRecord && modelUpdated) {
                includeHeaders((NSRecord) outputField, "responseHeaders", serviceNodeModel.getCustomOutputHeaders(), "REST", modificationCounter);
            }
        }
        // Update the fields defaults and stuff
        applyFieldHints(inputSignature, metadata, modificationCounter);
        applyFieldHints(outputSignature, metadata, modificationCounter);

        return modificationCounter.intValue() > 0;
    }

    /**
     * Like flattenSOAPField, but a reference is inlined only when its field name is a cached REST
     * document name and its target equals that doc type's namespace name exactly. References that
     * do not match are neither changed nor descended into.
     */
    private void flattenRESTField(NSField field, AtomicInteger modificationCounter) {
        if (field instanceof NSRecord) {
            if (field instanceof NSRecordRef) {
                NSRecordRef recordRef = (NSRecordRef) field;
                String fieldName = recordRef.getName();
                NSName targetName = recordRef.getTargetName();
                boolean processed = false;
                // Check if the document ref comes from the referenced doc type
                if (targetName != null) {
                    String fullTargetName = targetName.getFullName();
                    DocTypeInfo dtInfo = restDocTypeInfos.get(fieldName);
                    // Both conditions must hold, so a same-named reference that points to another
                    // doc type stays a reference.
                    if (dtInfo != null && dtInfo.getNSName().equals(fullTargetName)) {
                        // Doc type reference found
                        NSRecord parent = recordRef.getParentRecord();
                        NSRecord child = recordRef.getNSRecord();
                        if (parent != null && child != null) {
                            // Copy information to child from recordref
                            child.setName(fieldName);
                            child.setNillable(recordRef.isNillable());
                            child.setNSName(recordRef.getNSName());
                            child.setOptional(recordRef.isOptional());
                            child.setPackage(recordRef.getPackage());
                            child.setXmlNamespace(recordRef.getXmlNamespace());
                            // Replace the fields
                            parent.removeField(recordRef);
                            parent.addField(child);
                            modificationCounter.incrementAndGet();
                            // Subsequently process the actual child now
                            field = child;
                            processed = true;
                        }
                    }
                }
                if (!processed) {
                    // Not a local reference
                    return;
                }
            }

            // Process all records in depth first if they are local nsrecords only
            NSRecord record = (NSRecord) field;
            NSField[] recordFields = record.getFields();
            if (recordFields != null) {
                for (NSField recordField : recordFields) {
                    flattenRESTField(recordField, modificationCounter);
                }
            }
        }
    }

    /**
     * Walks the tree depth-first, passing down the doc type info of the nearest enclosing record
     * whose name is a cached REST document name. A matching record also gets that doc type's
     * schema domain when its own is blank. Each field is then checked against the current doc type
     * via updateRESTSchemaDomain after its children are processed.
     */
    private void updateRESTFieldValues(NSField field, DocTypeInfo currentDTInfo, AtomicInteger modificationCounter) {
        if (field != null) {
            // Process all records in depth first if they are local nsrecords only
            if (field instanceof NSRecord) {
                NSRecord record = (NSRecord) field;
                NSField[] recordFields = record.getFields();
                if (recordFields != null) {
                    // If this is the document then it is the current document now
                    String fieldName = record.getName();
                    // A named record that matches a cached document becomes the context for its
                    // whole subtree, so nested fields are looked up in that doc type.
                    if (!StringUtil.isNullEmptyOrBlankString(fieldName)) {
                        DocTypeInfo dtInfo = restDocTypeInfos.get(fieldName);
                        if (dtInfo != null) {
                            currentDTInfo = dtInfo;
                            // Update schema domain
                            if (StringUtil.isNullEmptyOrBlankString(record.getSchemaDomain())) {
                                String sd = currentDTInfo.getSchemaDomain();
                                if (!StringUtil.isNullEmptyOrBlankString(sd)) {
                                    record.setSchemaDomain(sd);
                                    modificationCounter.incrementAndGet();
                                }
                            }
                        }
                    }
                    // Process all fields
                    for (NSField recordField : recordFields) {
                        // Children inherit the current context. A deeper matching record switches
                        // it only for its own subtree.
                        updateRESTFieldValues(recordField, currentDTInfo, modificationCounter);
                    }
                }
            }
            // Check content type of this field (whether it is a record/interdatatype) and then update the schema data from the current doc type field value
            updateRESTSchemaDomain(field, currentDTInfo, modificationCounter);
        }
    }

    /**
     * Copies blank schema domains from the same-named field of the current doc type. This covers
     * the record itself and its content type when both sides are NSSchema or both are the same
     * InterDatatype kind. A target that already has a value is never overwritten, and each copy
     * counts once.
     */
    private void updateRESTSchemaDomain(NSField field, DocTypeInfo currentDTInfo, AtomicInteger modificationCounter) {
        if (field != null && currentDTInfo != null) {
            NSField dtField = currentDTInfo.getField(field.getName());
            if (dtField != null) {
                if (field instanceof NSRecord && dtField instanceof NSRecord) {
                    NSRecord record = (NSRecord) field;
                    // Update schema domain
                    if (StringUtil.isNullEmptyOrBlankString(record.getSchemaDomain())) {
                        NSRecord dtRecord = (NSRecord) dtField;
                        String sd = dtRecord.getSchemaDomain();
                        if (!StringUtil.isNullEmptyOrBlankString(sd)) {
                            record.setSchemaDomain(sd);
                            modificationCounter.incrementAndGet();
                        }
                    }
                }
                // Try to update content type schema domain
                ContentType contentType = field.getContentType();
                ContentType dtContentType = dtField.getContentType();
                if (contentType instanceof NSSchema && dtContentType instanceof NSSchema) {
                    NSSchema schema = (NSSchema) contentType;
                    // Update schema domain
                    if (StringUtil.isNullEmptyOrBlankString(schema.getSchemaDomain())) {
                        NSSchema dtSchema = (NSSchema) dtContentType;
                        String sd = dtSchema.getSchemaDomain();
                        if (!StringUtil.isNullEmptyOrBlankString(sd)) {
                            schema.setSchemaDomain(sd);
                            modificationCounter.incrementAndGet();
                        }
                    }
                } else if (contentType instanceof InterDatatype && dtContentType instanceof InterDatatype) {
                    InterDatatype dataType = (InterDatatype) contentType;
                    // Update schema domain
                    if (StringUtil.isNullEmptyOrBlankString(dataType.getSchemaDomain())) {
                        InterDatatype dtDataType = (InterDatatype) dtContentType;
                        String sd = dtDataType.getSchemaDomain();
                        if (!StringUtil.isNullEmptyOrBlankString(sd)) {
                            dataType.setSchemaDomain(sd);
                            modificationCounter.incrementAndGet();
                        }
                    }
                } else if (contentType instanceof com.wm.lang.schema.datatypev2.InterDatatype && dtContentType instanceof com.wm.lang.schema.datatypev2.InterDatatype) {
                    com.wm.lang.schema.datatypev2.InterDatatype dataType = (com.wm.lang.schema.datatypev2.InterDatatype) contentType;
                    // Update schema domain
                    if (StringUtil.isNullEmptyOrBlankString(dataType.getSchemaDomain())) {
                        com.wm.lang.schema.datatypev2.InterDatatype dtDataType = (com.wm.lang.schema.datatypev2.InterDatatype) dtContentType;
                        String sd = dtDataType.getSchemaDomain();
                        if (!StringUtil.isNullEmptyOrBlankString(sd)) {
                            dataType.setSchemaDomain(sd);
                            modificationCounter.incrementAndGet();
                        }
                    }

                }
            }
        }
    }

    /**
     * Makes sure the named headers record holds every active header. If any is missing, or the
     * record does not exist, the record is emptied and all active headers are added again, so the
     * result follows the array order. Inactive headers are never added. A null or empty headers
     * array returns early and leaves an existing record unchanged.
     */
    private void includeHeaders(NSRecord parentRecord, String headersRecordName, CustomHeader[] headers, String type, AtomicInteger modificationCounter) {
        if (parentRecord == null || headers == null || headers.length == 0) {
            return;
        }
        boolean missingHeaders = false;
        // Check custom headers against the headers in the NS record
        NSRecord headersRecord = (NSRecord) parentRecord.getFieldByName(headersRecordName);
        if (headersRecord != null) {
            // Check if all the Active headers are included in this header record
            for (CustomHeader header : headers) {
                if (header == null) continue;
                if (header.isActive()) {
                    // The check stops at the first missing active header, since one gap is enough
                    // to trigger a full rebuild.
                    if (isActiveHeaderIncluded(headersRecord, header.getNsName(), type) == false) {
                        missingHeaders = true;
                        break;
                    }
                }
            }
        } else {
            // A missing headers record is created as a single record field (dimension 0) and
            // counted as a modification.
            headersRecord = (NSRecord) parentRecord.addField(headersRecordName, NSField.FIELD_RECORD, 0);
            missingHeaders = true;
            modificationCounter.incrementAndGet();
        }
        if (missingHeaders) {
            // Remove all existing headers
            headersRecord.removeAllFields();
            // Include all the header fields
            for (CustomHeader header : headers) {
                if (header == null) continue;
                if (header.isActive()) {
                    includeHeader(headersRecord, header, type, modificationCounter);
                }
            }
        }
    }

    /**
     * SOAP headers name a doc type and count as present only when every top-level field of that
     * doc type exists in the record by name; a doc type without fields counts as present. A doc
     * type that cannot be loaded counts as absent and triggers a rebuild. REST headers are a
     * single field named by nsName. Any other type returns false.
     */
    private boolean isActiveHeaderIncluded(NSRecord headersRecord, String nsName, String type) {
        if (headersRecord == null || nsName == null || type == null) {
            return false;
        }
        if (type.equalsIgnoreCase("SOAP")) {
            DocTypeInfo dtInfo = soapDocTypeInfos.get(nsName);
            if (dtInfo == null) {
                try {
                    dtInfo = DocTypeInfo.create(nsName);
                    soapDocTypeInfos.put(nsName, dtInfo);
                } catch (Exception e) {
                    ICloudStreamsLogger.cloudServiceLogger.warn("0503.0288", e);
                }
            }
            if (dtInfo != null) {
                NSField[] dtiFields = dtInfo.getFields();
                if (dtiFields != null && dtiFields.length > 0) {
                    for (NSField dtiField : dtiFields) {
                        NSField field = headersRecord.getFieldByName(dtiField.getName());
                        if (field == null) {
                            return false; // headers record does not contain this field
                        }
                    }
                }
                return true; // headers record contains all the fields
            }
        } else if (type.equalsIgnoreCase("REST")) {
            NSField field = headersRecord.getFieldByName(nsName);
            return field != null; // headers record contains the field otherwise false;
        }
        // Reached for an unknown type, or for a SOAP doc type that failed to load.
        return false; // invalid parameters
    }

    /**
     * For SOAP, every top-level field of the header's doc type is added; a doc type that cannot be
     * loaded adds nothing. For REST, one string field named by nsName is added.
     */
    private void includeHeader(NSRecord headersRecord, CustomHeader header, String type, AtomicInteger modificationCounter) {
        if (headersRecord == null || header == null || type == null) {
            return;
        }
        String nsName = header.getNsName();
        if (type.equalsIgnoreCase("SOAP")) {
            // The SOAP doc type is looked up in the same cache as isActiveHeaderIncluded, so it is
            // loaded once for both the check and the rebuild.
            DocTypeInfo dtInfo = soapDocTypeInfos.get(nsName);
            if (dtInfo == null) {
                try {
                    dtInfo = DocTypeInfo.create(nsName);
                    soapDocTypeInfos.put(nsName, dtInfo);
                } catch (Exception e) {
                    ICloudStreamsLogger.cloudServiceLogger.warn("0503.0288", e);
                }
            }
            if (dtInfo != null) {
                NSField[] dtiFields = dtInfo.getFields();
                if (dtiFields != null && dtiFields.length > 0) {
                    for (NSField dtiField : dtiFields) {
                        // The optional flag follows the header's mandatory setting: a mandatory
                        // header yields required fields.
                        dtiField.setOptional(!header.isMandatory()); // Custom headers have this configuration
                        headersRecord.addField(dtiField);
                        modificationCounter.incrementAndGet();
                    }
                }
            }
        } else if (type.equalsIgnoreCase("REST")) {
            // A REST header becomes one string field of dimension 0, optional unless the header is
            // mandatory.
            NSField field = headersRecord.addField(nsName, NSField.FIELD_STRING, 0);
            field.setOptional(!header.isMandatory()); // Custom headers have this configuration
            modificationCounter.incrementAndGet();
        }
    }

    /**
     * Applies the pattern of includeHeaders to parameters. Any missing active parameter, or a
     * missing record, empties the parameters record and adds every active parameter again in array
     * order. A null or empty array leaves the record untouched.
     */
    private void includeParameters(NSRecord parentRecord, CustomParameter[] parameters, String parametersRecordName, AtomicInteger modificationCounter) {
        if (parentRecord == null || parameters == null || parameters.length == 0) {
            return;
        }
        boolean missingParameters = false;
        // Check custom parameters against the parameters in the NS record
        NSRecord parametersRecord = (NSRecord) parentRecord.getFieldByName(parametersRecordName);
        if (parametersRecord != null) {
            // Check if all the Active parameters are included in this parameters record
            for (CustomParameter parameter : parameters) {
                if (parameter == null) continue;
                if (parameter.isActive()) {
                    if (isActiveParameterIncluded(parametersRecord, parameter) == false) {
                        missingParameters = true;
                        break;
                    }
                }
            }
        } else {
            // A missing parameters record is created as a single record field and counted as one
            // modification.
            parametersRecord = (NSRecord) parentRecord.addField(parametersRecordName, NSField.FIELD_RECORD, 0);
            missingParameters = true;
            modificationCounter.incrementAndGet();
        }

        if (missingParameters) {
            // Remove all existing parameters
            parametersRecord.removeAllFields();
            // Include all the parameter fields
            for (CustomParameter parameter : parameters) {
                if (parameter == null) continue;
                if (parameter.isActive()) {
                    includeParameter(parametersRecord, parameter, modificationCounter);
                }
            }
        }
    }

    /**
     * A parameter that is not a "Record" with a documentRef counts as present when a field of its
     * name exists. A record parameter counts as present when the first field of its doc type
     * exists; a doc type with no fields counts as present, and one that cannot be loaded counts as
     * absent.
     */
    private boolean isActiveParameterIncluded(NSRecord parametersRecord, CustomParameter parameter) {
        if (parametersRecord == null || parameter == null) {
            return false;
        }
        String dataType = parameter.getDataType();
        String documentRef = parameter.getDocumentRef();
        if (dataType == null || !dataType.equalsIgnoreCase("Record") || documentRef == null) {
            NSField field = parametersRecord.getFieldByName(parameter.getName());
            return field != null; // parameters record contains the field otherwise false;
        } else {
            // In case of document ref parameter, parameters record will have the first field of the documentref in parameter list
            DocTypeInfo dtInfo = parameterDocTypeInfos.get(documentRef);
            if (dtInfo == null) {
                try {
                    dtInfo = DocTypeInfo.create(documentRef);
                    parameterDocTypeInfos.put(documentRef, dtInfo);
                } catch (Exception e) {
                    ICloudStreamsLogger.cloudServiceLogger.warn("0503.0288", e);
                }
            }
            if (dtInfo != null) {
                NSField[] dtiFields = dtInfo.getFields();
                if (dtiFields != null && dtiFields.length > 0) {
                    // Only the first doc type field is checked, because includeParameter adds only
                    // that field for a record parameter.
                    NSField field = parametersRecord.getFieldByName(dtiFields[0].getName());
                    if (field == null) {
                        return false; // parameters record does not contain this field
                    }
                }
                return true; // parameters record contains the field
            }
        }
        return false; // invalid parameters
    }

    /**
     * Adds one field per parameter: a string field named after the parameter, or the first field
     * of its doc type for a "Record" parameter with a documentRef. Either way the field then takes
     * the parameter's optional flag (not required means optional) and its default value.
     */
    private void includeParameter(NSRecord parametersRecord, CustomParameter parameter, AtomicInteger modificationCounter) {
        if (parametersRecord == null || parameter == null) {
            return;
        }
        NSField parameterField = null;
        String dataType = parameter.getDataType();
        String documentRef = parameter.getDocumentRef();
        if (dataType == null || !dataType.equalsIgnoreCase("Record") || documentRef == null) {
            // Direct field
            parameterField = parametersRecord.addField(parameter.getName(), NSField.FIELD_STRING, 0);
            modificationCounter.incrementAndGet();
        } else {
            // In case of document ref parameter, parameters record will have the first field of the documentref in parameter list
            DocTypeInfo dtInfo = parameterDocTypeInfos.get(documentRef);
            if (dtInfo == null) {
                try {
                    dtInfo = DocTypeInfo.create(documentRef);
                    parameterDocTypeInfos.put(documentRef, dtInfo);
                } catch (Exception e) {
                    ICloudStreamsLogger.cloudServiceLogger.warn("0503.0288", e);
                }
            }
            if (dtInfo != null) {
                NSField[] dtiFields = dtInfo.getFields();
                if (dtiFields != null && dtiFields.length > 0) {
                    // Only the doc type's first field is placed in the parameters record, matching
                    // what isActiveParameterIncluded checks.
                    parameterField = parametersRecord.addField(dtiFields[0]);
                    modificationCounter.incrementAndGet();
                }
            }
        }
        // Null when a record parameter's doc type could not be loaded or had no fields. In that
        // case nothing was added and nothing is set.
        if (parameterField != null) {
            // Set custom parameter wide values instead of individual docref values
            parameterField.setOptional(!parameter.isRequired());
            parameterField.setDefaultValue(parameter.getDefaultValue());
        }
    }

    /**
     * Searches records for ones named requestHeaders, requestBody, responseHeaders or
     * responseBody. At such a record it applies the metadata mappings and does not descend
     * further, and other records are searched recursively. Non-record fields are ignored at this
     * level.
     */
    private void applyFieldHints(NSField field, InteractionMetadata metadata, AtomicInteger modificationCounter) {
        if (field instanceof NSRecord) {
            String fieldName = field.getName();
            if (fieldName != null) {
                if (fieldName.equals("requestHeaders") || fieldName.equals("requestBody") || fieldName.equals("responseHeaders") || fieldName.equals("responseBody")) {
                    applyFieldHints(field, metadata.getMappingModels(), modificationCounter);
                    return;
                }
            }
            // Process other nested records
            NSRecord record = (NSRecord) field;
            NSField[] recordFields = record.getFields();
            if (recordFields != null) {
                for (NSField recordField : recordFields) {
                    applyFieldHints(recordField, metadata, modificationCounter);
                }
            }
        }
    }

    /**
     * For a record, each mapping name is parsed as a path resolved inside that record. A target
     * field with no hints takes the mapping's fixed flag and value. A field that has hints gets
     * its value and fixed flag brought in line with the mapping, counting each change. Example:
     * hints present, default "xml", mapping fixed with "json": default becomes "json" and fixed is
     * set, two modifications.
     */
    private void applyFieldHints(NSField field, List<MappingsModel> mappings, AtomicInteger modificationCounter) {
        if (field != null && mappings != null) {
            for (MappingsModel model : mappings) {
                if (model != null) {
                    if (field instanceof NSRecord) {
                        // The mapping name is parsed as a path relative to the record passed in,
                        // so mapping names are expected to start below that record.
                        MapWmPathInfo sourcePathInfo = MapWmPathInfo.create(model.getName());
                        WmPathItem[] newSourcePathItems = sourcePathInfo.getPathItems();
                        // Add default value goes every mapping path, but add fixed goes every record field
                        NSField targetField = CloudStreamsMigrationUtil.getFieldFromPath((NSRecord) field, newSourcePathItems);
                        if (targetField != null) {
                            Values hints = targetField.getHints();
                            boolean fixed = model.isFixed();
                            String value = model.getValue();
                            // With no hints yet, both the fixed flag and the default are set
                            // unconditionally and counted once.
                            if (hints == null || hints.isEmpty()) {
                                targetField.setFixedField(fixed);
                                targetField.setDefaultValue(value); // set this value only if the hint is not already picked
                                modificationCounter.incrementAndGet();
                            } else {
                                // If the default value has changed, update the field value
                                if (!hints.isEmpty()) {
                                    Object defaultValue = targetField.getDefaultValue();
                                    // Only a String default that differs is replaced. A null or
                                    // non-string default stays as it is.
                                    if (defaultValue instanceof String && !((String) defaultValue).equals(value)) {
                                        targetField.setDefaultValue(value);
                                        modificationCounter.incrementAndGet();
                                    }
                                    // Also if the modification is done earlier by this migrator
                                    if ((fixed && !targetField.isFixedField()) || (!fixed && targetField.isFixedField())) {
                                        targetField.setFixedField(fixed);
                                        modificationCounter.incrementAndGet();
                                    }
                                }
                            }
                        }
                    } else {
                        // For a non-record field, the mapping name must equal the field's own
                        // name, and values are set only when the field has no hints yet.
                        Values hints = field.getHints();
                        if ((hints == null || hints.isEmpty()) && field.getName().equals(model.getName())) {
                            field.setFixedField(model.isFixed());
                            field.setDefaultValue(model.getValue());
                            modificationCounter.incrementAndGet();
                        }
                    }
                }
            }
        }
    }

    /**
     * No cleanup is done here; the caches live until this migrator instance is discarded.
     */
    public void finish() throws Exception {
    }

    /**
     * Reports the version constant this migrator is associated with.
     */
    public String getVersion() {
        return MigratorVersion.VERSION_951.version();
    }
}
