/*
 * Helpers that gather CloudStreams connection and service nodes from a package's namespace and
 * filter them by connection alias or connector ID. They also rebuild SOAP or REST interaction
 * metadata from a connector's metadata exporter, compare two document records field by field,
 * query namespace dependencies through built-in server services, and archive a package. Every
 * method is static, and none keeps state between calls. The package-scoped lookups all go through
 * getNodes, so they see whatever namespace is current when they are called. compareRecords,
 * getDependents, getReferences and archivePackage depend on namespace lookups and on invoking
 * server services.
 */
package com.zallador.cloudstreams.update.util;

import com.zallador.cloudstreams.cdk.api.HandlersUserOptions;
import com.zallador.cloudstreams.client.common.InteractionMetadata;
import com.zallador.cloudstreams.client.common.InteractionStyle;
import com.zallador.cloudstreams.client.common.InteractionWrapper;
import com.zallador.cloudstreams.client.common.MappingsModel;
import com.zallador.cloudstreams.client.common.MultiInteraction;
import com.zallador.cloudstreams.client.common.RESTInteractionMetaData;
import com.zallador.cloudstreams.client.common.SOAPInteractionMetadata;
import com.zallador.cloudstreams.client.common.ServiceNodeModel;
import com.zallador.cloudstreams.client.common.util.StringUtil;
import com.zallador.cloudstreams.client.controller.ServiceManager;
import com.zallador.cloudstreams.exception.DetailedServiceException;
import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.zallador.cloudstreams.metadata.handler.CloudstreamMetadataHandler;
import com.zallador.cloudstreams.metadata.handler.ConnectorResourceType;
import com.zallador.cloudstreams.metadata.handler.InteractionTypeFilter;
import com.zallador.cloudstreams.metadata.handler.MetadataModelExporter;
import com.zallador.cloudstreams.metadata.handler.model.DocumentModelType;
import com.zallador.cloudstreams.metadata.handler.model.ServiceType;
import com.zallador.cloudstreams.ns.CloudstreamConnectionDataNode;
import com.zallador.cloudstreams.ns.CloudstreamRESTServiceNode;
import com.zallador.cloudstreams.ns.CloudstreamSOAPServiceNode;
import com.zallador.cloudstreams.ns.CloudstreamServiceNode;
import com.zallador.cloudstreams.plm.CloudStreamsProviderManager;
import com.zallador.util.IDataMap;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Package;
import com.wm.app.b2b.server.PackageManager;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSRecordWmPathProcessor;
import com.wm.lang.ns.WmPathInfo;
import com.wm.lang.ns.WmPathItem;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.Vector;

/**
 * This class provides the util methods for updating CloudStreams nodes.
 */
public class UpdateUtil {

    /**
     * The private constructor blocks instantiation from outside, since the class only exposes
     * static helpers.
     */
    private UpdateUtil() {
    }

    /**
     * Each package-scoped lookup below gets its node list here, from the namespace that is current
     * at call time, and then iterates that Vector by index.
     */
    private static Vector<NSNode> getNodes(Package pkg) {
        return Namespace.current().getNodes(pkg);
    }

    /**
     * For a null or blank name this passes null to PackageNodesInfo rather than returning null, so
     * callers always get an object back. Otherwise it wraps every node of the package, of any
     * kind, without filtering.
     */
    public static PackageNodesInfo getAllCloudStreamsNodes(String packageName) {

        if (packageName == null || packageName.trim().length() <= 0) {
            return new PackageNodesInfo(null);
        }

        // The Package object is built directly from the name instead of being fetched through
        // PackageManager, as archivePackage does. Nothing here checks that a package with that
        // name exists.
        Package pkg = new Package(packageName);
        Vector<NSNode> nodes = getNodes(pkg);
        PackageNodesInfo info = new PackageNodesInfo(nodes);
        return info;
    }

    /**
     * Keeps only the nodes that pass isCloudStreamsConnectionNode, in namespace order. A null or
     * blank name gives an empty LinkedList that the caller may add to.
     */
    public static List<NSNode> getAllCloudStreamsConnectionNodes(String packageName) {
        List<NSNode> connectionNodes = new LinkedList<NSNode>();
        if (packageName == null || packageName.trim().length() <= 0) {
            return connectionNodes;
        }

        Package pkg = new Package(packageName);
        Vector<NSNode> nodes = getNodes(pkg);
        for (int i = 0; i < nodes.size(); i++) {
            NSNode node = nodes.get(i);
            if (isCloudStreamsConnectionNode(node)) {
                connectionNodes.add(node);
            }
        }
        return connectionNodes;
    }

    /**
     * Uses the same filter pattern with an instanceof test on CloudstreamServiceNode, so any
     * subclass of that type is also collected. A null or blank name gives an empty list.
     */
    public static List<NSNode> getAllCloudStreamsServiceNodes(String packageName) {
        List<NSNode> serviceNodes = new LinkedList<NSNode>();
        if (packageName == null || packageName.trim().length() <= 0) {
            return serviceNodes;
        }

        Package pkg = new Package(packageName);
        Vector<NSNode> nodes = getNodes(pkg);
        for (int i = 0; i < nodes.size(); i++) {
            NSNode node = nodes.get(i);
            if (isCloudStreamsServiceNode(node)) {
                serviceNodes.add(node);
            }
        }
        return serviceNodes;
    }

    /**
     * Uses the same filter pattern, keeping only CloudstreamSOAPServiceNode instances.
     */
    public static List<NSNode> getAllCloudStreamsSOAPServiceNodes(String packageName) {
        List<NSNode> serviceNodes = new LinkedList<NSNode>();
        if (packageName == null || packageName.trim().length() <= 0) {
            return serviceNodes;
        }

        Package pkg = new Package(packageName);
        Vector<NSNode> nodes = getNodes(pkg);
        for (int i = 0; i < nodes.size(); i++) {
            NSNode node = nodes.get(i);
            if (isCloudStreamsSOAPServiceNode(node)) {
                serviceNodes.add(node);
            }
        }
        return serviceNodes;
    }

    /**
     * Uses the same filter pattern, keeping only CloudstreamRESTServiceNode instances.
     */
    public static List<NSNode> getAllCloudStreamsRESTServiceNodes(String packageName) {
        List<NSNode> serviceNodes = new LinkedList<NSNode>();
        if (packageName == null || packageName.trim().length() <= 0) {
            return serviceNodes;
        }

        Package pkg = new Package(packageName);
        Vector<NSNode> nodes = getNodes(pkg);
        for (int i = 0; i < nodes.size(); i++) {
            NSNode node = nodes.get(i);
            if (isCloudStreamsRESTServiceNode(node)) {
                serviceNodes.add(node);
            }
        }
        return serviceNodes;
    }

    /**
     * instanceof is false for null, so a null node is never classed as a connection node, and the
     * same holds for the three checks below.
     */
    public static boolean isCloudStreamsConnectionNode(NSNode node) {
        return node instanceof CloudstreamConnectionDataNode;
    }

    public static boolean isCloudStreamsServiceNode(NSNode node) {
        return node instanceof CloudstreamServiceNode;
    }

    public static boolean isCloudStreamsSOAPServiceNode(NSNode node) {
        return node instanceof CloudstreamSOAPServiceNode;
    }

    public static boolean isCloudStreamsRESTServiceNode(NSNode node) {
        return node instanceof CloudstreamRESTServiceNode;
    }

    /**
     * Returns true only when packageName exactly matches an entry from
     * PackageManager.getPredecessors("WmCloudStreams"). The match is case-sensitive, so "MyPkg"
     * does not match "mypkg". An empty name or a null result gives false.
     */
    public static boolean isCloudStreamsDependent(String packageName) {
        if (StringUtil.isEmpty(packageName)) {
            return false;
        }
        String[] dependents = PackageManager.getPredecessors("WmCloudStreams");
        if (dependents != null) {
            for (int i = 0; i < dependents.length; i++) {
                if (packageName.equals(dependents[i])) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * A null result from PackageManager becomes an empty array, so callers can loop over it
     * without a null check.
     */
    public static String[] getAllCloudStreamsDependentPackages() {
        String[] dependents = PackageManager.getPredecessors("WmCloudStreams");
        return dependents == null ? new String[0] : dependents;
    }

    /**
     * These are public string constants for parameter types and a header key. LS holds the
     * platform line separator, read once when the class loads.
     */
    public static final String PARAMETER_TYPE_REST = "REST";
    public static final String PARAMETER_TYPE_URI_CONTEXT = "URI_CONTEXT";
    public static final String PARAMETER_TYPE_CUSTOM = "CUSTOM";
    public static final String HEADER_KEY_DEFAULT_VALUE = "defaultValue";
    public static final String LS = System.getProperty("line.separator");

    /**
     * Picks one of two message keys based on simulate and fills it with six numbers in this order:
     * total nodes, SOAP nodes, REST nodes, total updated, updated SOAP, updated REST. For example,
     * soapNodes=3, restNodes=2, updatedSOAPNodes=1 and updatedRESTNodes=2 give {5, 3, 2, 3, 1, 2},
     * rendered in the current invoke locale.
     */
    public static String nodesSummary(int soapNodes, int restNodes, int updatedSOAPNodes, int updatedRESTNodes,
            boolean simulate) {
        String message = ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage(simulate ? "0503.0355"
                : "0503.0301", new Object[] { soapNodes + restNodes, soapNodes, restNodes,
                        updatedSOAPNodes + updatedRESTNodes, updatedSOAPNodes, updatedRESTNodes })
                .getMessage(InvokeState.getCurrentLocale());
        return message;
    }

    /**
     * Method which returns a {@link InteractionMetadata}, specific to given type.
     * 
     * @param providerName
     * @param connectorID
     * @param serviceName
     * @param interactionName
     * @param type
     * @return InteractionMetadata
     * @throws Exception
     */
    public static InteractionMetadata getInteractionMetadata(String providerName, String connectorID, String serviceName,
            String interactionName, String type)
                    throws Exception {
        // If any of the five arguments is null, empty or blank, this returns null straight away,
        // before the provider manager is consulted.
        if (StringUtil.isNullEmptyOrBlankString(providerName)
                || StringUtil.isNullEmptyOrBlankString(connectorID)
                || StringUtil.isNullEmptyOrBlankString(serviceName)
                || StringUtil.isNullEmptyOrBlankString(interactionName)
                || StringUtil.isNullEmptyOrBlankString(type)) {
            return null;
        }
        InteractionMetadata interactionMetadata = null;

        // Any exception in the lookup chain is logged with all five identifiers and not rethrown.
        // The method then returns interactionMetadata, which is still null unless a branch
        // finished assigning it.
        try {
            // Resolution runs as a chain: connector resource from the provider manager, then that
            // resource's metadata handler, then a model exporter bound to the same resource.
            ConnectorResourceType connectorResource = CloudStreamsProviderManager.getInstance().getConnectorResourceType(connectorID);
            CloudstreamMetadataHandler metadataHandler = connectorResource.getMetadataHandler();
            MetadataModelExporter exporter = metadataHandler.getModelExporter(connectorResource);
            // Hidden interactions are included, so a name that refers to a hidden interaction
            // still matches below.
            InteractionTypeFilter filter = new InteractionTypeFilter();
            filter.setIncludeHidden(true);
            IData interactions = exporter.getServiceInteractions(serviceName, filter);
            IDataMap interactionsMap = new IDataMap(interactions);
            // Global mappings are read once and used by both branches. getGlobalMappings tags each
            // one with the source that matches the type.
            IData[] mappings = interactionsMap.getAsIDataArray("mappings");
            // The type is compared without regard to case. A type other than SOAP or REST skips
            // both branches and leaves the result null.
            if (type.equalsIgnoreCase("SOAP")) {
                IData input = null;
                IData[] operations = interactionsMap.getAsIDataArray("operations");
                // Takes the first operation whose "name" equals interactionName, ignoring case;
                // later entries with the same name are ignored.
                for (IData operation : operations) {
                    IDataMap operationMap = new IDataMap(operation);
                    String name = operationMap.getAsString("name");
                    if (interactionName.equalsIgnoreCase(name)) {
                        input = operation;
                        break;
                    }
                }
                // When no operation matches, this returns null without logging, because it leaves
                // the method before the catch block is involved.
                if (input == null)
                    return null;
                interactionMetadata = new SOAPInteractionMetadata(input, getGlobalMappings(mappings,
                        MappingsModel.SOURCE.SOAP));

            } else if (type.equalsIgnoreCase("REST")) {
                IData input = null;
                // The REST branch looks in the "resources" array instead of "operations", but
                // otherwise matches names in the same way.
                IData[] resources = interactionsMap.getAsIDataArray("resources");
                for (IData resource : resources) {
                    IDataMap resourceMap = new IDataMap(resource);
                    String name = resourceMap.getAsString("name");
                    if (interactionName.equalsIgnoreCase(name)) {
                        input = resource;
                        break;
                    }
                }
                if (input == null)
                    return null;
                interactionMetadata = new RESTInteractionMetaData(input, getGlobalMappings(mappings,
                        MappingsModel.SOURCE.REST));
            }
        } catch (Exception e) {
            ICloudStreamsLogger.cloudServiceLogger.error(
                    "0503.0280",
                    new String[] { interactionName, type, serviceName, connectorID,
                            providerName }, e);
        }

        return interactionMetadata;
    }

    /**
     * This method collects all sub-interaction metadata (if any) from a multiInteraction, for a given
     * {@link CloudstreamServiceNode} and returns it.
     * 
     * @param cloudServiceNode
     * @param connectionDataNode
     * @param userOptions
     * @return
     * @throws Exception
     */
    public static HashMap<String, InteractionMetadata> getSubInteractionMetadata(CloudstreamServiceNode cloudServiceNode,
            CloudstreamConnectionDataNode connectionDataNode, HandlersUserOptions userOptions) throws Exception {
        // The result is keyed by interaction name. It comes back empty, never null, when the node
        // or options are null, when the style is not MULTI_INTERACTION, or when no
        // MultiInteraction is set.
        HashMap<String, InteractionMetadata> subInteractionMetadata = new HashMap<String, InteractionMetadata>();
        if (cloudServiceNode == null || userOptions == null) {
            return subInteractionMetadata;
        }
        if (InteractionStyle.MULTI_INTERACTION != userOptions.getInteractionStyle()
                || userOptions.getMultiInteraction() == null) {
            return subInteractionMetadata;
        }

        // With no connection passed in, this resolves the node named by the service model's
        // default connection. The cast requires that name to refer to a
        // CloudstreamConnectionDataNode.
        if (connectionDataNode == null) {
            connectionDataNode = (CloudstreamConnectionDataNode) Namespace.current()
                    .getNode(
                            NSName.create(cloudServiceNode.getServiceNodeModel()
                                    .getDefaultConnectionName()));
        }
        MultiInteraction multiInteraction = userOptions.getMultiInteraction();
        Set<String> abstractObjectNames = multiInteraction.getAbstractObjectNames();
        // Walks every abstract object and every wrapper in its list. Only the first occurrence of
        // each interaction name is fetched, so wrappers A, B, A lead to two metadata lookups, not
        // three.
        for (String abstractObjectName : abstractObjectNames) {
            LinkedList<InteractionWrapper> list = multiInteraction.getList(abstractObjectName);
            for (InteractionWrapper interactionWrapper : list) {
                if (subInteractionMetadata.containsKey(interactionWrapper.getInteractionName())) {
                    continue;
                }

                // The provider comes from the connection, the connector ID and service name from
                // the service model, and the type from the service type's subtype. If
                // getInteractionMetadata returns null, the key is still stored with a null value.
                subInteractionMetadata.put(
                        interactionWrapper.getInteractionName(),
                        getInteractionMetadata(
                                connectionDataNode.getProviderName(),
                                cloudServiceNode.getServiceNodeModel().getConnectorID(),
                                cloudServiceNode.getServiceNodeModel().getServiceName(), interactionWrapper
                                .getInteractionName(), cloudServiceNode.getServiceType()
                                .getSubtype()));

            }
        }
        return subInteractionMetadata;
    }

    /**
     * Wraps each non-null entry in a MappingsModel tagged with source. A null array gives null
     * rather than an empty list, and null entries are skipped, so the list can be shorter than the
     * array.
     */
    private static List<MappingsModel> getGlobalMappings(IData[] mappings, MappingsModel.SOURCE source) {
        List<MappingsModel> globalMappings = null;
        if (mappings != null) {
            globalMappings = new ArrayList<MappingsModel>();
            for (int i = 0; i < mappings.length; i++) {
                IData mapData = mappings[i];
                if (mapData != null) {
                    MappingsModel mappingsModel = new MappingsModel(mapData, source);
                    globalMappings.add(mappingsModel);
                }
            }
        }
        return globalMappings;
    }

    /**
     * Utility method for obtaining NSField from a given NSRecord fields via path.
     * 
     * @param record
     * @param pathInfo
     * @return
     */
    public static NSField getFieldFromPath(NSRecord record, WmPathItem[] pathInfo) {
        // Returns null for a null record, a null path, or an empty path.
        if (record == null || pathInfo == null || pathInfo.length == 0) {
            return null;
        }
        // Every item except the last must name a record field to descend into, and the last item
        // is resolved by the private overload. For the path a/b/c, it descends into a, then into
        // b, then looks up c inside b.
        int len = pathInfo.length - 1;
        for (int i = 0; i < len; i++) {
            NSField[] fields = record.getFields();
            boolean found = false;
            for (int j = 0; j < fields.length; j++) {
                NSField field = fields[j];
                // Field names are matched exactly and case-sensitively against the path item's
                // name.
                if (!field.getName().equals(pathInfo[i].getName())) {
                    continue;
                }
                // A field with the right name but the wrong type or dimensions is skipped, and the
                // search goes on to later fields. A field that matches on name, type and
                // dimensions but is not an NSRecord ends the whole lookup with null.
                if (NSRecordWmPathProcessor.typeCheck(field, pathInfo[i])
                        && NSRecordWmPathProcessor.dimCheck(field, pathInfo[i])) {
                    if (field instanceof NSRecord) {
                        record = (NSRecord) field;
                        found = true;
                        break;
                    } else {
                        return null; // not a record !!
                    }
                }
            }
            // If no field at this level qualified, the path cannot be followed, and the result is
            // null.
            if (!found) {
                return null;
            }
        }
        // The final segment is matched with both the type check and the dimension check turned on.
        return getFieldFromPath(record, pathInfo[len], true);
    }

    /**
     * Returns the first field whose name matches. When checkTypeAndDim is true, that field must
     * also pass both NSRecordWmPathProcessor checks. It returns null if nothing qualifies.
     */
    private static NSField getFieldFromPath(NSRecord record, WmPathItem wmPathItem, boolean checkTypeAndDim) {
        NSField[] fields = record.getFields();
        for (int j = 0; j < fields.length; j++) {
            NSField field = fields[j];
            if (!field.getName().equals(wmPathItem.getName())) {
                continue;
            }

            if (!checkTypeAndDim
                    || (NSRecordWmPathProcessor.typeCheck(field, wmPathItem) && NSRecordWmPathProcessor
                            .dimCheck(field, wmPathItem))) {
                return field;
            }
        }
        return null;
    }

    /**
     * Gets matched connection from list for given connection alias
     * 
     * @param connectionNodes
     * @param connectionAlias
     * @return
     */
    public static CloudstreamConnectionDataNode getMatchedConnectionForConnectionAlias(List<CloudstreamConnectionDataNode> connectionNodes,
            String connectionAlias) {

        // Returns null for a null or empty list or a blank alias.
        if (connectionNodes == null || connectionNodes.isEmpty() || StringUtil.isNullEmptyOrBlankString(connectionAlias)) {
            return null;
        }

        for (CloudstreamConnectionDataNode connectionNode : connectionNodes) {
            if (connectionNode == null) {
                continue;
            }

            // The alias is compared with the node's full namespace name, exactly and
            // case-sensitively. The first matching node is returned, and null entries are skipped.
            String ca = connectionNode.getNSName().getFullName();
            if (connectionAlias.equals(ca)) {
                return connectionNode;
            }

        }

        return null;
    }

    /**
     * Gets matched connections for given connectorID.
     * 
     * @param connectionNodes
     * @param connectorID
     * @return
     */
    public static List<CloudstreamConnectionDataNode> getMatchedConnectionsForConnectorID(
            List<CloudstreamConnectionDataNode> connectionNodes,
            String connectorID) {

        // For a null or empty list or a blank connectorID, this returns the input list itself,
        // possibly null, not a new list. A blank ID therefore means no filtering.
        if (connectionNodes == null || connectionNodes.isEmpty() || StringUtil.isNullEmptyOrBlankString(connectorID)) {
            return connectionNodes;
        }

        List<CloudstreamConnectionDataNode> matchedConnectionNodes = new ArrayList<CloudstreamConnectionDataNode>();
        for (CloudstreamConnectionDataNode connectionNode : connectionNodes) {
            if (connectionNode == null) {
                continue;
            }

            // Null entries are skipped, and a connection whose connector ID is null never matches.
            // The result is a new ArrayList in input order.
            String cid = connectionNode.getConnectorID();
            if (connectorID.equals(cid)) {
                matchedConnectionNodes.add(connectionNode);
            }
        }

        return matchedConnectionNodes;
    }

    /**
     * Gets matched services for given connection alias.
     * 
     * @param serviceNodes
     * @param connectionAlias
     * @return
     */
    public static List<CloudstreamServiceNode> getMatchedServicesForConnectionAlias(List<CloudstreamServiceNode> serviceNodes,
            String connectionAlias) {
        // Uses the same pattern as the connector filter: bad input returns the original list.
        // Otherwise it keeps services whose model's default connection name equals the alias
        // exactly.
        if (serviceNodes == null || serviceNodes.isEmpty() || StringUtil.isNullEmptyOrBlankString(connectionAlias)) {
            return serviceNodes;
        }

        List<CloudstreamServiceNode> matchedServiceNodes = new ArrayList<CloudstreamServiceNode>();
        for (CloudstreamServiceNode serviceNode : serviceNodes) {
            if (serviceNode == null) {
                continue;
            }

            ServiceNodeModel nodeModel = serviceNode.getServiceNodeModel();
            String connectionName = nodeModel.getDefaultConnectionName();
            if (connectionAlias.equals(connectionName)) {
                matchedServiceNodes.add(serviceNode);
            }
        }

        return matchedServiceNodes;
    }

    /**
     * Gets matched services for given connectorID.
     * 
     * @param serviceNodes
     * @param connectorID
     * @return
     */
    public static List<CloudstreamServiceNode> getMatchedServicesForConnectorID(List<CloudstreamServiceNode> serviceNodes, String connectorID) {

        // Uses the same pattern again, matching each service model's connector ID against
        // connectorID. Invalid input returns the list unchanged.
        if (serviceNodes == null || serviceNodes.isEmpty() || StringUtil.isNullEmptyOrBlankString(connectorID)) {
            return serviceNodes;
        }

        List<CloudstreamServiceNode> matchedServiceNodes = new ArrayList<CloudstreamServiceNode>();
        for (CloudstreamServiceNode serviceNode : serviceNodes) {
            if (serviceNode == null) {
                continue;
            }

            ServiceNodeModel nodeModel = serviceNode.getServiceNodeModel();
            String cid = nodeModel.getConnectorID();
            if (connectorID.equals(cid)) {
                matchedServiceNodes.add(serviceNode);
            }
        }

        return matchedServiceNodes;
    }

    /**
     * Gets doc type record NS name/Path from given service type.
     * 
     * @param serviceType
     * @return
     */
    public static String getDocTypeNSPath(ServiceType serviceType) {
        // Returns the document model's NS name, or null when the service type or its document
        // model is null.
        String docTypeNSPath = null;
        if (serviceType == null) {
            return docTypeNSPath;
        }

        DocumentModelType documentModelType = serviceType.getDocumentModel();
        if (documentModelType == null) {
            return docTypeNSPath;
        }

        docTypeNSPath = documentModelType.getNsName();
        return docTypeNSPath;
    }

    /**
     * Compares source and target records
     * 
     * @param sourceNSName
     * @param targetNSName
     * @return
     * @throws DetailedServiceException
     */
    public static boolean compareRecords(String sourceNSName, String targetNSName) throws DetailedServiceException {
        // Both names are resolved in the current namespace. If both resolve to the same node,
        // including when both lookups return null, the records count as equal without inspecting
        // any fields.
        try {
            NSNode sourceNode = Namespace.current().getNode(sourceNSName);
            NSNode targetNode = Namespace.current().getNode(targetNSName);
            if (sourceNode == targetNode) {
                return true; // Same record is compared
            }

            // If either node is not an NSRecord, the result is false rather than an exception.
            if (!(sourceNode instanceof NSRecord) || !(targetNode instanceof NSRecord)) {

                return false; // There's at least one that isn't record. Obviously
                // they can't match.
            }

            // Both records go through ServiceManager.constructConcreteRecord before the
            // field-by-field comparison.
            NSRecord sourceRecord = ServiceManager.constructConcreteRecord((NSRecord) sourceNode);
            NSRecord targetRecord = ServiceManager.constructConcreteRecord((NSRecord) targetNode);

            return compareRecords(sourceRecord, sourceNSName, targetRecord, targetNSName);
        } catch (Exception e) {
            // Any exception, including a DetailedServiceException carrying a mismatch message from
            // the recursive check, is wrapped again in a new DetailedServiceException that keeps
            // only its localized message.
            throw new DetailedServiceException(e.getLocalizedMessage());
        }
    }

    /**
     * Recursive util method to validate target with source comprehensively.
     */
    private static boolean compareRecords(NSRecord sourceRecord, String sourceRecordName, NSRecord targetRecord,
            String targetRecordName) throws DetailedServiceException {
        // The check runs in one direction only: each source field must exist in the target by
        // name, with the same type and dimensions, while extra target fields are accepted. A
        // missing field, a type mismatch or a dimension mismatch throws with a localized message
        // naming the field, its path and both records. Null records give false.
        if (sourceRecord == null || targetRecord == null) {
            return false;
        }

        Locale locale = InvokeState.getCurrentLocale();
        NSField[] sourceFields = sourceRecord.getFields();

        // When the source has no fields, the records match only if both report the same
        // getFieldCount.
        if (sourceFields != null && sourceFields.length > 0) {
            NSField sourceField;
            for (int i = 0; i < sourceFields.length; i++) {
                sourceField = sourceFields[i];
                String sourceFieldName = sourceField.getName();
                String sourceFieldPath = getWmPath(sourceField.getPath());
                NSField targetField = targetRecord.getFieldByName(sourceFieldName);
                String message = null;
                if (targetField == null) {
                    message = ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0503.0302", new String[] {
                            sourceFieldName, sourceFieldPath, sourceRecordName, targetRecordName })
                            .getMessage(locale);
                    throw new DetailedServiceException(message);
                }
                // Types are compared with !=, so a field that is a record on one side and not on
                // the other is rejected here before recursion.
                if (sourceField.getType() != targetField.getType()) {
                    message = ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0503.0303", new String[] {
                            sourceFieldName, sourceFieldPath, sourceRecordName, targetRecordName })
                            .getMessage(locale);
                    throw new DetailedServiceException(message);
                }
                if (sourceField.getDimensions() != targetField.getDimensions()) {
                    message = ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0503.0304", new String[] {
                            sourceFieldName, sourceFieldPath, sourceRecordName, targetRecordName })
                            .getMessage(locale);
                    throw new DetailedServiceException(message);
                }

                // Nested records are compared recursively. The top-level record names are passed
                // down unchanged, so messages from any depth name the outer records, while
                // sourceFieldPath identifies the field.
                if (sourceField instanceof NSRecord && targetField instanceof NSRecord) {
                    if (!compareRecords((NSRecord) sourceField, sourceRecordName, (NSRecord) targetField,
                            targetRecordName)) {
                        // A false result from a nested record stops the loop, and false propagates
                        // to the caller.
                        return false;
                    }
                }
            }
        } else {
            if (targetRecord.getFieldCount() != sourceRecord.getFieldCount()) {
                return false;
            }
        }
        return true;
    }

    /**
     * This delimiter joins path item names in getWmPath.
     */
    public static final String WMPATH_DELIMITER = "/";

    /**
     * Rebuilds a path from the names of the items WmPathInfo.parsePath returns, joined by the
     * delimiter and keeping only each item's name. For example, items a, b and c give "a/b/c". A
     * blank path, or one that parses to no items, is returned as it was given.
     */
    private static String getWmPath(String path) {
        if (!StringUtil.isNullEmptyOrBlankString(path)) {
            // converts the path into WmPath style.

            WmPathItem[] pathItems = WmPathInfo.parsePath(path);
            if (pathItems != null && pathItems.length > 0) {
                StringBuffer sb = new StringBuffer();
                for (WmPathItem pathItem : pathItems) {
                    if (pathItem != null) {
                        sb.append(pathItem.getName());
                        sb.append(WMPATH_DELIMITER);
                    }
                }
                String s = sb.toString();
                // The loop appends a delimiter after every name, so the trailing one is removed
                // here. Null items are skipped, so they leave no empty segments.
                if (s.length() > 0 && s.endsWith(WMPATH_DELIMITER)) {
                    s = s.substring(0, s.length() - WMPATH_DELIMITER.length());
                }

                return s;
            }
        }

        return path;
    }

    /**
     * Utility method to collect node names.
     * 
     * @param nodes
     * @return
     */
    public static Collection<String> getNodeNSNames(Collection<? extends NSNode> nodes) {
        // Collects the full NS names of non-null nodes in iteration order, keeping duplicates.
        // Null or empty input gives an empty list.
        List<String> nsNameList = new ArrayList<String>();

        if (nodes == null || nodes.isEmpty()) {
            return nsNameList;
        }
        for (NSNode node : nodes) {
            if (node != null) {
                nsNameList.add(node.getNSName().getFullName());
            }
        }

        return nsNameList;
    }

    /**
     * Does the same as getNodeNSNames, but for NSName objects, skipping nulls.
     */
    public static Collection<String> getFullNames(Collection<NSName> names) {
        List<String> fullNameList = new ArrayList<String>();

        if (names == null || names.isEmpty()) {
            return fullNameList;
        }
        for (NSName name : names) {
            if (name != null) {
                fullNameList.add(name.getFullName());
            }
        }

        return fullNameList;
    }

    /**
     * Utility method to identify if given {@link CloudstreamServiceNode} object is a complete object populated with properties like
     * interactionName etc..
     * 
     * @param serviceNode
     * @return
     */
    public static boolean isCompleteCloudServiceNode(CloudstreamServiceNode serviceNode) {

        // A service node counts as complete when it has a model whose interaction name is not
        // null, empty or blank.
        if (serviceNode != null) {
            ServiceNodeModel serviceNodeModel = serviceNode.getServiceNodeModel();
            if (serviceNodeModel != null) {
                String interactionName = serviceNodeModel.getInteractionName();
                if (!StringUtil.isNullEmptyOrBlankString(interactionName)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Invoke service
     * 
     * @param serviceName
     * @param input
     * @return
     * @throws Exception
     */
    public static IData invokeService(NSName serviceName, IData input) throws Exception {
        // A thin wrapper around Service.doInvoke. Any exception from the invoked service
        // propagates to the caller.
        return Service.doInvoke(serviceName, input);
    }

    /**
     * Gets node dependents.
     * 
     * @param nsName
     * @return
     */
    public static List<NSName> getDependents(NSName nsName) {
        // Asks the built-in getDependent service for the nodes that reference nsName, then reads
        // "dependent", its "referencedBy" array and each entry's "name". A node that is missing or
        // null gives an empty list. Exceptions are caught, so the caller gets whatever was added
        // before the failure.
        List<NSName> dependents = new ArrayList<NSName>();

        try {
            if (nsName != null) {
                if (Namespace.current().nodeExists(nsName)) {

                    IData input = IDataFactory.create();
                    ValuesEmulator.put(input, "node", nsName.getFullName());
                    IData dependencies = invokeService(NSName.create("wm.server.ns.dependency:getDependent"), input);
                    if (dependencies != null) {

                        IDataMap map = new IDataMap(dependencies);
                        IDataMap depMap = new IDataMap(map.getAsIData("dependent"));
                        IData[] referencers = depMap.getAsIDataArray("referencedBy");
                        if (referencers != null) {
                            for (IData referencer : referencers) {
                                IDataMap individualRefMap = new IDataMap(referencer);
                                String name = individualRefMap.getAsString("name");
                                // the name may be prefixed with the package name
                                if (name.indexOf("/") != -1) {
                                    // A name that has a package prefix is split on "/", and the
                                    // second segment becomes the NSName. For example,
                                    // "PkgA/folder:svc" yields folder:svc.
                                    String[] names = name.split("/");
                                    PackageManager.getPackage(names[0]);
                                    NSName nsNameRef = NSName.create(names[1]);
                                    dependents.add(nsNameRef);
                                } else {
                                    NSName nsNameRef = NSName.create(name);
                                    dependents.add(nsNameRef);
                                }
                            }
                        }
                    }
                }
            }

        } catch (Exception e) {
        }
        return dependents;
    }

    /**
     * Gets node references
     * 
     * @param nsName
     * @return
     */
    public static List<NSName> getReferences(NSName nsName) {
        // Mirrors getDependents, but calls getReferenced and reads "referenced" and its
        // "reference" array. It returns the nodes that nsName itself refers to, with the same
        // empty-list and exception behaviour.
        List<NSName> references = new ArrayList<NSName>();

        try {
            if (nsName != null) {
                if (Namespace.current().nodeExists(nsName)) {

                    IData input = IDataFactory.create();
                    ValuesEmulator.put(input, "node", nsName.getFullName());
                    IData dependencies = invokeService(NSName.create("wm.server.ns.dependency:getReferenced"), input);
                    if (dependencies != null) {

                        IDataMap map = new IDataMap(dependencies);
                        IDataMap depMap = new IDataMap(map.getAsIData("referenced"));
                        IData[] referencers = depMap.getAsIDataArray("reference");
                        if (referencers != null) {
                            for (IData referencer : referencers) {
                                IDataMap individualRefMap = new IDataMap(referencer);
                                String name = individualRefMap.getAsString("name");
                                // the name may be prefixed with the package name
                                if (name.indexOf("/") != -1) {
                                    // As in getDependents, "PkgA/folder:svc" is reduced to
                                    // folder:svc, keeping only the segment after the first slash.
                                    String[] names = name.split("/");
                                    PackageManager.getPackage(names[0]);
                                    NSName nsNameRef = NSName.create(names[1]);
                                    references.add(nsNameRef);
                                } else {
                                    NSName nsNameRef = NSName.create(name);
                                    references.add(nsNameRef);
                                }
                            }
                        }
                    }
                }
            }

        } catch (Exception e) {
        }
        return references;
    }

    /**
     * Archives the given package under a timestamped name.
     * 
     * @param packageName
     * @return
     */
    public static boolean archivePackage(String packageName) {
        // Archives by calling the replicator's packageRelease service with archive=true,
        // release=false and filter=includeall. The archive name is the package name followed by a
        // local-time stamp, so "MyPkg" at 14:05:09 becomes "MyPkg_" plus the date, "_140509_" and
        // the zone. A blank name gives false.
        if (!StringUtil.isNullEmptyOrBlankString(packageName)) {
            // Only a package that PackageManager returns, meaning it is known to the server, is
            // archived; otherwise the result is false.
            Package pkg = PackageManager.getPackage(packageName);
            if (pkg != null) {
                IData data = IDataFactory.create();
                ValuesEmulator.put(data, "package", packageName);
                DateFormat dateFormat = new SimpleDateFormat("_yyyy-MM-dd_HHmmss_z");
                String timestamp = dateFormat.format(new Date());
                ValuesEmulator.put(data, "name", packageName + timestamp);
                ValuesEmulator.put(data, "archive", "true");
                ValuesEmulator.put(data, "release", "false");
                ValuesEmulator.put(data, "filter", "includeall");
                try {
                    invokeService(NSName.create("wm.server.replicator:packageRelease"), data);
                    // true means the service returned without throwing. A failure is logged as a
                    // warning with the package name and the exception message, and the method then
                    // returns false.
                    return true;
                } catch (Exception e) {
                    ICloudStreamsLogger.cloudServiceLogger.warn(
                            "0503.0434",
                            new String[] { packageName, e.getLocalizedMessage() });
                }

                return false;

            }
        }

        return false;
    }
}
