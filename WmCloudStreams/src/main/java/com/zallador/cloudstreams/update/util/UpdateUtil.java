/*
 * Static helpers for updating CloudStreams nodes in a package. They collect a package's namespace
 * nodes by CloudStreams type and filter connection, service and listener nodes by connection alias
 * or connector ID. They also look up interaction metadata under a connection-type filter, compare
 * two document records field by field, and query the server's dependency services for a node's
 * references. Further helpers archive a package and build localized summary messages from update
 * counts. No field changes after class loading and every method is static, so calls may come in
 * any order.
 */
package com.zallador.cloudstreams.update.util;

import com.zallador.cloudstreams.client.common.InteractionMetadata;
import com.zallador.cloudstreams.client.common.ListenerNodeModel;
import com.zallador.cloudstreams.client.common.ServiceNodeModel;
import com.zallador.cloudstreams.client.common.util.StringUtil;
import com.zallador.cloudstreams.client.controller.ServiceManager;
import com.zallador.cloudstreams.common.model.PackageNodesInfo;
import com.zallador.cloudstreams.conn.api.ConnectionType;
import com.zallador.cloudstreams.exception.DetailedServiceException;
import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.zallador.cloudstreams.metadata.CloudstreamInteractionMetadataService;
import com.zallador.cloudstreams.metadata.handler.InteractionTypeFilter;
import com.zallador.cloudstreams.metadata.handler.RelationTypeFilter;
import com.zallador.cloudstreams.metadata.handler.model.DocumentModelType;
import com.zallador.cloudstreams.metadata.handler.model.ServiceType;
import com.zallador.cloudstreams.ns.CloudStreamsListenerNode;
import com.zallador.cloudstreams.ns.CloudstreamConnectionDataNode;
import com.zallador.cloudstreams.ns.CloudstreamConnectionDataNodeManager;
import com.zallador.cloudstreams.ns.CloudstreamRESTServiceNode;
import com.zallador.cloudstreams.ns.CloudstreamSOAPServiceNode;
import com.zallador.cloudstreams.ns.CloudstreamServiceNode;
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
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

public class UpdateUtil {

	public static final String PARAMETER_TYPE_REST = "REST";

	public static final String PARAMETER_TYPE_URI_CONTEXT = "URI_CONTEXT";

	public static final String PARAMETER_TYPE_CUSTOM = "CUSTOM";

	public static final String HEADER_KEY_DEFAULT_VALUE = "defaultValue";

	/**
	 * Line separator of the running JVM, read once when the class loads.
	 */
	public static final String LS = System.getProperty("line.separator");

	/**
	 * Joins the item names that getWmPath builds and is trimmed from the end of its result.
	 */
	public static final String WMPATH_DELIMITER = "/";

	/**
	 * All members are static, so the private constructor keeps the class from being instantiated.
	 */
	private UpdateUtil() {

	}

	/**
	 * Shared by every getAll* method: asks the current Namespace for the nodes that belong to the
	 * given package.
	 */
	private static Vector<NSNode> getNodes(Package pkg) {
		return Namespace.current().getNodes(pkg);
	}

	/**
	 * A null or blank name gives a PackageNodesInfo built from null rather than a null result, so
	 * callers always get an object back.
	 */
	public static PackageNodesInfo getAllCloudStreamsNodes(String packageName) {
		if (packageName != null && packageName.trim().length() > 0) {
			Package pkg = new Package(packageName);
			Vector<NSNode> nodes = getNodes(pkg);
			PackageNodesInfo info = new PackageNodesInfo(nodes);
			return info;
		}
		return new PackageNodesInfo(null);
	}

	/**
	 * Returns every node of the package that passes isCloudStreamsConnectionNode, in the order the
	 * namespace returns them. A null or blank name gives an empty list and no namespace lookup.
	 */
	public static List<NSNode> getAllCloudStreamsConnectionNodes(String packageName) {
		List<NSNode> connectionNodes = new LinkedList<NSNode>();
		if (packageName != null && packageName.trim().length() > 0) {
			Package pkg = new Package(packageName);
			Vector<NSNode> nodes = getNodes(pkg);

			for (int i = 0; i < nodes.size(); i++) {
				NSNode node = nodes.get(i);
				if (UpdateUtil.isCloudStreamsConnectionNode(node)) {
					connectionNodes.add(node);
				}
			}
		}
		return connectionNodes;
	}

	/**
	 * Same scan as the connection variant, keeping nodes that pass isCloudStreamsServiceNode; a
	 * blank name gives an empty list.
	 */
	public static List<NSNode> getAllCloudStreamsServiceNodes(String packageName) {
		List<NSNode> serviceNodes = new LinkedList<NSNode>();
		if (packageName != null && packageName.trim().length() > 0) {
			Package pkg = new Package(packageName);
			Vector<NSNode> nodes = getNodes(pkg);

			for (int i = 0; i < nodes.size(); i++) {
				NSNode node = nodes.get(i);
				if (UpdateUtil.isCloudStreamsServiceNode(node)) {
					serviceNodes.add(node);
				}
			}
		}
		return serviceNodes;
	}

	/**
	 * Same scan, keeping only nodes that pass the SOAP service test.
	 */
	public static List<NSNode> getAllCloudStreamsSOAPServiceNodes(String packageName) {
		List<NSNode> serviceNodes = new LinkedList<NSNode>();
		if (packageName != null && packageName.trim().length() > 0) {
			Package pkg = new Package(packageName);
			Vector<NSNode> nodes = getNodes(pkg);

			for (int i = 0; i < nodes.size(); i++) {
				NSNode node = nodes.get(i);
				if (UpdateUtil.isCloudStreamsSOAPServiceNode(node)) {
					serviceNodes.add(node);
				}
			}
		}
		return serviceNodes;
	}

	/**
	 * Same scan, keeping only nodes that pass the REST service test.
	 */
	public static List<NSNode> getAllCloudStreamsRESTServiceNodes(String packageName) {
		List<NSNode> serviceNodes = new LinkedList<NSNode>();
		if (packageName != null && packageName.trim().length() > 0) {
			Package pkg = new Package(packageName);
			Vector<NSNode> nodes = getNodes(pkg);

			for (int i = 0; i < nodes.size(); i++) {
				NSNode node = nodes.get(i);
				if (UpdateUtil.isCloudStreamsRESTServiceNode(node)) {
					serviceNodes.add(node);
				}
			}
		}
		return serviceNodes;
	}

	/**
	 * Type tests use instanceof, so a null node always yields false.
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
	 * A null or empty name returns false before PackageManager is queried.
	 */
	public static boolean isCloudStreamsDependent(String packageName) {
		if (StringUtil.isEmpty(packageName)) {
			return false;
		}

        // The match is an exact, case-sensitive comparison against the names getPredecessors
        // returns for the WmCloudStreams package; a null array means no match.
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

	public static String[] getAllCloudStreamsDependentPackages() {
		// A null result from PackageManager becomes an empty array, so callers can iterate without
		// a null check.
		String[] dependents = PackageManager.getPredecessors("WmCloudStreams");
		if (dependents == null) {
			dependents = new String[0];
		}
		return dependents;
	}

	/**
	 * The simulate flag picks which of two message keys is used. Totals are derived before
	 * formatting, for example soapNodes 3 and restNodes 2 give 5 service nodes, and updated counts
	 * 1 and 1 give 2 updated. The text is rendered in the locale of the current invoke state.
	 */
	public static String nodesSummary(
			int soapNodes, int restNodes,
			int matchedServiceNodes,
			int updatedSOAPNodes, int updatedRESTNodes, boolean simulate) {

		String message = ICloudStreamsLogger.CLOUDSERVICE_LOG_RES
				.newMessage(simulate ? "0503.0355" : "0503.0301",
						new Object[] {
								soapNodes + restNodes,
								soapNodes,
								restNodes,
								matchedServiceNodes,
								updatedSOAPNodes + updatedRESTNodes,
								updatedSOAPNodes,
								updatedRESTNodes
						}).getMessage(InvokeState.getCurrentLocale());

		return message;
	}


    /**
     * Same seven leading arguments as the shorter overload, followed by the three listener counts,
     * under a different pair of message keys.
     */
    public static String nodesSummary(
            int soapNodes, int restNodes,
            int matchedServiceNodes,
            int updatedSOAPNodes, int updatedRESTNodes,
            int listenerNodes, int matchedListenerNodes, int updatedListenerNodes,
    		boolean simulate) {

        String message = ICloudStreamsLogger.CLOUDSERVICE_LOG_RES
                .newMessage(simulate ? "0503.0546" : "0503.0547",
                        new Object[] {
	                            soapNodes + restNodes,
	                            soapNodes,
	                            restNodes,
	                            matchedServiceNodes,
	                            updatedSOAPNodes + updatedRESTNodes,
	                            updatedSOAPNodes,
                                updatedRESTNodes,
                                listenerNodes,
                                matchedListenerNodes,
                                updatedListenerNodes
                        }).getMessage(InvokeState.getCurrentLocale());

        return message;
    }

	/**
	 * The interaction of any connection type, hidden ones included.
	 */
	public static InteractionMetadata getInteractionMetadata(String providerName, String connectorID,
			String serviceName, String interactionName, String type) throws Exception {
		InteractionTypeFilter interactionFilter = new InteractionTypeFilter();
		interactionFilter.setIncludeHidden(true);
		// The only difference from the overload below is that no relation filter is added, so
		// results are not narrowed to a connection type.
		return CloudstreamInteractionMetadataService.getInteractionMetadata(
				providerName, connectorID, serviceName, interactionName, type, interactionFilter);
	}

	/**
	 * Resolves a connection type and then queries metadata with hidden interactions included,
	 * limited to relations of that type.
	 */
	public static InteractionMetadata getInteractionMetadata(
			String providerName, String connectorID, String serviceName,
			String interactionName, String type, String connectionAlias, String connType)
            throws Exception {
	    // Precedence: an existing node at the alias supplies the type; otherwise a non-blank
	    // connType is used; otherwise the sagcloud type. If the node exists but the manager
	    // returns null, the type stays null and connType is not consulted.
	    boolean nodeExists = Namespace.current().nodeExists(NSName.create(connectionAlias));
	    String connectionType = null;
		
		if (nodeExists) {
		  CloudstreamConnectionDataNode newConnectionNode = CloudstreamConnectionDataNodeManager.getConnectionDataNode(connectionAlias);
		  if(newConnectionNode != null) {
		    connectionType = newConnectionNode.getConnectionType();
		  }
		}else if(!StringUtil.isNullEmptyOrBlankString(connType)){
			connectionType = connType;
		}else{//No connection node and no type given: fall back to the sagcloud connection type
			connectionType = ConnectionType.sagcloud.toString();
		}

		InteractionTypeFilter interactionFilter = new InteractionTypeFilter();
		interactionFilter.setIncludeHidden(true);
		// The map relation filter built from the resolved type is what narrows the metadata lookup
		// to that connection type.
		interactionFilter.addRelationFilter(RelationTypeFilter.createMapFilter(connectionType));

		return CloudstreamInteractionMetadataService.getInteractionMetadata(
				providerName, connectorID, serviceName, interactionName,
				type, interactionFilter);
	}

    /**
     * Walks every path item but the last through nested records, and each step must match a field
     * by name, type and dimension. For a path a/b/c, a and b must both be record fields and c is
     * then looked up inside b. A null record, a null or empty path, a missing step or a non-record
     * step returns null. With a single item the loop is skipped and the lookup runs directly on
     * the given record.
     */
    public static NSField getFieldFromPath(NSRecord record, WmPathItem[] pathInfo) {
        if (record == null || pathInfo == null || pathInfo.length == 0) {
            return null;
        }

        int len = pathInfo.length - 1;

        for (int i = 0; i < len; i++) {
            NSField[] fields = record.getFields();
            boolean found = false;
            // At each level the first field passing all three checks is taken, even if a later
            // field also matches.
            for (int j = 0; j < fields.length; j++) {
                NSField field = fields[j];
                if (field.getName().equals(pathInfo[i].getName()) &&
                    NSRecordWmPathProcessor.typeCheck(field, pathInfo[i]) &&
                    NSRecordWmPathProcessor.dimCheck(field, pathInfo[i]))
                {
                    if (!(field instanceof NSRecord)) {
                        return null;
                    }
                    record = (NSRecord)field;
                    found = true;
                    break;
                }
            }
            if (!found) {
                return null;
            }
        }
        // The last item is resolved by the helper with type and dimension checks turned on.
        return getFieldFromPath(record, pathInfo[len], true);
    }

    /**
     * Scans fields in order. When checkTypeAndDim is true, a field whose name matches but fails a
     * check is skipped, so a later field with the same name can still match. With the flag false,
     * the first name match wins.
     */
    private static NSField getFieldFromPath(NSRecord record, WmPathItem wmPathItem, boolean checkTypeAndDim) {
        NSField[] fields = record.getFields();
        for (int j = 0; j < fields.length; j++) {
            NSField field = fields[j];
            if (field.getName().equals(wmPathItem.getName())) {
                if (checkTypeAndDim) {
                    if (NSRecordWmPathProcessor.typeCheck(field, wmPathItem) &&
                        NSRecordWmPathProcessor.dimCheck(field, wmPathItem))
                    {
                        return field;
                    }
                }
                else {
                    return field;
                }
            }
        }
        return null;
    }

	/**
	 * Matches the alias against each node's full namespace name and returns the first hit. A null
	 * or empty list or a blank alias returns null, and null entries are skipped.
	 */
	public static CloudstreamConnectionDataNode getMatchedConnectionForConnectionAlias(
	        List<CloudstreamConnectionDataNode> connectionNodes, String connectionAlias) {
		if(connectionNodes == null || connectionNodes.isEmpty()
				|| StringUtil.isNullEmptyOrBlankString(connectionAlias)) {
			return null;
		}

		for(CloudstreamConnectionDataNode connectionNode : connectionNodes) {
			if(connectionNode == null) {
				continue;
			}

			String ca = connectionNode.getNSName().getFullName();
			if(connectionAlias.equals(ca)) {
				return connectionNode;
			}
		}

		return null;
	}


	/**
	 * A null or empty list or a blank ID returns the input list itself, which may be null, rather
	 * than a filtered copy. Otherwise a new list holds the nodes whose connector ID equals the
	 * argument exactly.
	 */
	public static List<CloudstreamConnectionDataNode> getMatchedConnectionsForConnectorID(
	        List<CloudstreamConnectionDataNode> connectionNodes, String connectorID) {
		if(connectionNodes == null || connectionNodes.isEmpty()
				|| StringUtil.isNullEmptyOrBlankString(connectorID)) {
			return connectionNodes;
		}

		List<CloudstreamConnectionDataNode> matchedConnectionNodes = new ArrayList<CloudstreamConnectionDataNode>();

		for(CloudstreamConnectionDataNode connectionNode : connectionNodes) {
			if(connectionNode == null) {
				continue;
			}

			String cid = connectionNode.getConnectorID();
			if(connectorID.equals(cid)) {
				matchedConnectionNodes.add(connectionNode);
			}
		}

		return matchedConnectionNodes;
	}

	/**
	 * Same contract as the connector-ID filter, except that the alias is compared with the default
	 * connection name in each service node's model. A blank alias returns the input unfiltered.
	 */
	public static List<CloudstreamServiceNode> getMatchedServicesForConnectionAlias(
	        List<CloudstreamServiceNode> serviceNodes, String connectionAlias) {
		if(serviceNodes == null || serviceNodes.isEmpty()
				|| StringUtil.isNullEmptyOrBlankString(connectionAlias)) {
			return serviceNodes;
		}

		List<CloudstreamServiceNode> matchedServiceNodes = new ArrayList<CloudstreamServiceNode>();

		for(CloudstreamServiceNode serviceNode : serviceNodes) {
			if(serviceNode == null) {
				continue;
			}
			ServiceNodeModel nodeModel = serviceNode.getServiceNodeModel();
			String connectionName = nodeModel.getDefaultConnectionName();

			if(connectionAlias.equals(connectionName)) {
				matchedServiceNodes.add(serviceNode);
			}
		}

		return matchedServiceNodes;
	}

    /**
     * Listener counterpart of the alias filter: it compares the default connection name in each
     * listener model, skips null entries and returns the input list when nothing can be filtered.
     */
    public static List<CloudStreamsListenerNode> getMatchedListenersForConnectionAlias(
            List<CloudStreamsListenerNode> listenerNodes, String connectionAlias) {
        if(listenerNodes == null || listenerNodes.isEmpty()
                || StringUtil.isNullEmptyOrBlankString(connectionAlias)) {
            return listenerNodes;
        }

        List<CloudStreamsListenerNode> matchedServiceNodes = new ArrayList<CloudStreamsListenerNode>();

        for(CloudStreamsListenerNode listenerNode : listenerNodes) {
            if(listenerNode == null) {
                continue;
            }
            ListenerNodeModel nodeModel = listenerNode.getListenerNodeModel();
            String connectionName = nodeModel.getDefaultConnectionName();

            if(connectionAlias.equals(connectionName)) {
                matchedServiceNodes.add(listenerNode);
            }
        }

        return matchedServiceNodes;
    }

	/**
	 * Keeps service nodes whose model connector ID equals the argument. A null or empty list or a
	 * blank ID returns the input list as is.
	 */
	public static List<CloudstreamServiceNode> getMatchedServicesForConnectorID(
	        List<CloudstreamServiceNode> serviceNodes, String connectorID) {
		if(serviceNodes == null || serviceNodes.isEmpty()
				|| StringUtil.isNullEmptyOrBlankString(connectorID)) {
			return serviceNodes;
		}

		List<CloudstreamServiceNode> matchedServiceNodes = new ArrayList<CloudstreamServiceNode>();

		for(CloudstreamServiceNode serviceNode : serviceNodes) {
			if(serviceNode == null) {
				continue;
			}
			ServiceNodeModel nodeModel = serviceNode.getServiceNodeModel();
			String cid = nodeModel.getConnectorID();

			if(connectorID.equals(cid)) {
				matchedServiceNodes.add(serviceNode);
			}
		}

		return matchedServiceNodes;
	}

    /**
     * Listener counterpart of the connector-ID filter, with the same pass-through of the input on
     * null, empty or blank arguments.
     */
    public static List<CloudStreamsListenerNode> getMatchedListenersForConnectorID(
            List<CloudStreamsListenerNode> listenerNodes, String connectorID) {
        if(listenerNodes == null || listenerNodes.isEmpty()
                || StringUtil.isNullEmptyOrBlankString(connectorID)) {
            return listenerNodes;
        }

        List<CloudStreamsListenerNode> matchedListenerNodes = new ArrayList<CloudStreamsListenerNode>();

        for(CloudStreamsListenerNode listenerNode : listenerNodes) {
            if(listenerNode == null) {
                continue;
            }
            ListenerNodeModel nodeModel = listenerNode.getListenerNodeModel();
            String cid = nodeModel.getConnectorID();

            if(connectorID.equals(cid)) {
                matchedListenerNodes.add(listenerNode);
            }
        }

        return matchedListenerNodes;
    }

	/**
	 * Returns null when the service type, its document model, or the model's namespace name is
	 * missing.
	 */
	public static String getDocTypeNSPath(ServiceType serviceType) {
		String docTypeNSPath = null;
		if(serviceType != null) {
			DocumentModelType documentModelType = serviceType.getDocumentModel();
			if(documentModelType != null) {
				docTypeNSPath = documentModelType.getNsName();
			}
		}

		return docTypeNSPath;
	}

	/**
	 * Identical node references compare equal at once. If either node is not an NSRecord the
	 * result is false. Otherwise both are turned into concrete records by ServiceManager and
	 * compared. Any exception, including a DetailedServiceException from the comparison, is
	 * rethrown as a new DetailedServiceException carrying only its localized message.
	 */
	public static boolean compareRecords(String sourceNSName, String targetNSName) throws DetailedServiceException {
		try {
			NSNode sourceNode = Namespace.current().getNode(sourceNSName);
			NSNode targetNode = Namespace.current().getNode(targetNSName);

			if(sourceNode == targetNode) {
				return true;
			}

			if(!(sourceNode instanceof NSRecord) || !(targetNode instanceof NSRecord)) {
				return false;
			}

			NSRecord sourceRecord = ServiceManager.constructConcreteRecord((NSRecord) sourceNode);
			NSRecord targetRecord = ServiceManager.constructConcreteRecord((NSRecord) targetNode);

			return compareRecords(sourceRecord, sourceNSName, targetRecord, targetNSName);
		} catch (Exception e) {
			throw new DetailedServiceException(e.getLocalizedMessage());
		}
	}

    /**
     * The check is one-directional: each source field must exist in the target with the same type
     * and dimensions, and extra target fields are ignored. A missing field, a type mismatch or a
     * dimension mismatch throws with a message naming the field, its path and both record names.
     * Nested records are compared recursively, but the top-level record names are passed down
     * unchanged.
     */
    private static boolean compareRecords(NSRecord sourceRecord, String sourceRecordName,
            NSRecord targetRecord, String targetRecordName)  throws DetailedServiceException {

        if(sourceRecord == null || targetRecord == null) {
            return false;
        }
		Locale locale = InvokeState.getCurrentLocale();
        NSField[] sourceFields = sourceRecord.getFields();
        if(sourceFields != null && sourceFields.length > 0) {
            for(NSField sourceField : sourceFields) {
                String sourceFieldName = sourceField.getName();
				String sourceFieldPath = UpdateUtil.getWmPath(sourceField.getPath());
				NSField targetField = targetRecord.getFieldByName(sourceFieldName);

				// A source field named "*any" with no counterpart in the target is allowed and
				// skipped.
				if(sourceFieldName.equals("*any") && targetField == null){
					continue;
				}
				if(targetField == null) {
					String message = ICloudStreamsLogger.CLOUDSERVICE_LOG_RES
								.newMessage("0503.0302",
										new String[] {
												sourceFieldName, sourceFieldPath,
												sourceRecordName, targetRecordName
										}).getMessage(locale);

	                throw new DetailedServiceException(message);
	            }
	            if(sourceField.getType() != targetField.getType()) {
	                String message = ICloudStreamsLogger.CLOUDSERVICE_LOG_RES
							.newMessage("0503.0303",
									new String[] {
											sourceFieldName, sourceFieldPath,
											sourceRecordName, targetRecordName
									}).getMessage(locale);
					throw new DetailedServiceException(message);
	            }
	            if(sourceField.getDimensions() != targetField.getDimensions()) {
	                String message = ICloudStreamsLogger.CLOUDSERVICE_LOG_RES
							.newMessage("0503.0304",
									new String[] {
											sourceFieldName, sourceFieldPath,
											sourceRecordName, targetRecordName
									}).getMessage(locale);
					throw new DetailedServiceException(message);
	            }
	            if(sourceField instanceof NSRecord && targetField instanceof NSRecord) {
	                if (!compareRecords((NSRecord)sourceField, sourceRecordName,
	                        (NSRecord)targetField, targetRecordName)) {
	                    return false;
	                }
	            }
            }
            return true;
        } else if(targetRecord.getFieldCount() == sourceRecord.getFieldCount()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Rebuilds a path from the names of its parsed items, skipping null items and dropping the
     * trailing delimiter. For example, items named a and b give "a/b/", which becomes "a/b". A
     * blank path, or one that parses to no items, is returned unchanged.
     */
    private static String getWmPath(String path) {
        if(!StringUtil.isNullEmptyOrBlankString(path)) {
            WmPathItem[] pathItems = WmPathInfo.parsePath(path);
            if(pathItems != null && pathItems.length > 0) {
                StringBuffer sb = new StringBuffer();
                for(WmPathItem pathItem : pathItems) {
                    if(pathItem == null) {
                        continue;
                    }
                    sb.append(pathItem.getName());
                    sb.append(UpdateUtil.WMPATH_DELIMITER);
                }

                String s = sb.toString();
                if(s.length() > 0 && s.endsWith(UpdateUtil.WMPATH_DELIMITER)) {
                    s = s.substring(0, s.length() - UpdateUtil.WMPATH_DELIMITER.length());
                }

                return s;
            }
        }

        return path;
    }

	/**
	 * Collects each node's full namespace name and skips null nodes. Null or empty input gives an
	 * empty list, never null.
	 */
	public static Collection<String> getNodeNSNames(Collection<? extends NSNode> nodes) {
		List<String> nsNameList = new ArrayList<String>();

		if(nodes == null || nodes.isEmpty()) {
			return nsNameList;
		}

		for(NSNode node : nodes) {
			if(node == null) {
				continue;
			}

			nsNameList.add(node.getNSName().getFullName());
		}

		return nsNameList;
	}

    /**
     * Same as getNodeNSNames but for NSName values: null entries are skipped and null input gives
     * an empty list.
     */
    public static Collection<String> getFullNames(Collection<NSName> names) {
        List<String> fullNameList = new ArrayList<String>();

        if(names == null || names.isEmpty()) {
            return fullNameList;
        }

        for(NSName name : names) {
            if(name == null) {
                continue;
            }

            fullNameList.add(name.getFullName());
        }

        return fullNameList;
    }

	/**
	 * A service node counts as complete only when its model exists and holds a non-blank
	 * interaction name.
	 */
	public static boolean isCompleteCloudServiceNode(CloudstreamServiceNode serviceNode) {
		if(serviceNode != null) {
			ServiceNodeModel serviceNodeModel = serviceNode.getServiceNodeModel();
			if(serviceNodeModel != null) {
				String interactionName = serviceNodeModel.getInteractionName();
				if(!StringUtil.isNullEmptyOrBlankString(interactionName)) {
					return true;
				}
			}
		}

		return false;
	}

    /**
     * A listener node counts as complete only when its model exists and holds a non-blank
     * subscriber name.
     */
    public static boolean isCompleteListenerNode(CloudStreamsListenerNode listenerNode) {
        if (listenerNode != null) {
            ListenerNodeModel listenerNodeModel = listenerNode.getListenerNodeModel();
            if (listenerNodeModel != null) {
                String subscriberName = listenerNodeModel.getSubscriberName();
                if (!StringUtil.isNullEmptyOrBlankString(subscriberName)) {
                    return true;
                }
            }
        }
        return false;
    }

	/**
	 * Thin wrapper over Service.doInvoke; exceptions from the invoked service reach the caller
	 * unchanged.
	 */
	public static IData invokeService(NSName name, IData data) throws Exception {
		return (Service.doInvoke(name, data));
	}

	//Returns the nodes listed as "referencedBy" for the given node
	public static List<NSName> getDependents(NSName nsName) {

		List<NSName> dependents = new ArrayList<NSName>();

		try{
			// A null or nonexistent node returns an empty list without invoking the dependency
			// service.
			if(nsName != null && Namespace.current().nodeExists(nsName)) {
				IData input = IDataFactory.create();
				ValuesEmulator.put(input, "node", nsName.getFullName());
				// The service takes the node's full name under "node". Its result is read as the
				// "dependent" document, then its "referencedBy" array, then each entry's "name".
				IData dependencies = invokeService(NSName.create("wm.server.ns.dependency:getDependent"), input);
				if(dependencies != null) {
					IDataMap map = new IDataMap(dependencies);
					IDataMap depMap = new IDataMap(map.getAsIData("dependent"));
					IData[] referencers = depMap.getAsIDataArray("referencedBy");
					if(referencers != null) {
						for(IData referencer : referencers) {
							IDataMap individualRefMap = new IDataMap(referencer);
							String name = individualRefMap.getAsString("name");
							// A name of the form prefix/rest is split on "/", and only the second
							// part becomes the NSName, for example "PkgA/folder:svc" gives
							// "folder:svc". A name without a slash is used whole.
							if(name.indexOf("/") != -1) {
								String[] names = name.split("/");
								PackageManager.getPackage(names[0]);
								NSName nsNameRef = NSName.create(names[1]);

								dependents.add(nsNameRef);
							} else  {
								NSName nsNameRef = NSName.create(name);
								dependents.add(nsNameRef);
							}
						}
					}
				}
			}

		} catch (Exception e) {
			//any lookup failure yields the names collected so far
		}

		return dependents;
	}


	//Returns the nodes the given node references
	public static List<NSName> getReferences(NSName nsName) {

		List<NSName> references = new ArrayList<NSName>();

		try{
			// A null or nonexistent node returns an empty list without invoking the dependency
			// service.
			if(nsName != null && Namespace.current().nodeExists(nsName)) {
				IData input = IDataFactory.create();
				ValuesEmulator.put(input, "node", nsName.getFullName());
				// Mirrors getDependents, but reads the "referenced" document and its "reference"
				// array from the getReferenced service.
				IData dependencies = invokeService(NSName.create("wm.server.ns.dependency:getReferenced"), input);

				if(dependencies != null) {
					IDataMap map = new IDataMap(dependencies);
					IDataMap depMap = new IDataMap(map.getAsIData("referenced"));
					IData[] referencers = depMap.getAsIDataArray("reference");
					if(referencers != null) {
						for(IData referencer : referencers) {
							IDataMap individualRefMap = new IDataMap(referencer);
							String name = individualRefMap.getAsString("name");
							// Same name handling as in getDependents: the part after "/" is used
							// when a slash is present.
							if(name.indexOf("/") != -1) {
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
		} catch (Exception e) {
			//any lookup failure yields the names collected so far
		}

		return references;
	}

	/**
	 * Returns false without invoking anything for a blank name or a package PackageManager does
	 * not know.
	 */
	public static boolean archivePackage(String packageName) {
		if(!StringUtil.isNullEmptyOrBlankString(packageName)) {
			com.wm.app.b2b.server.Package pkg = PackageManager.getPackage(packageName);

			if(pkg != null) {
				IData data = IDataFactory.create();

				ValuesEmulator.put(data, "package", packageName);
				// The archive name is the package name plus a suffix of an underscore, the date,
				// an underscore, the six-digit time and the zone, formatted in the JVM default
				// locale and time zone.
				DateFormat dateFormat = new SimpleDateFormat("_yyyy-MM-dd_HHmmss_z");
				String timestamp = dateFormat.format(new Date());
				ValuesEmulator.put(data, "name", packageName + timestamp);
				// Input flags for the replicator packageRelease service: archive is true, release
				// is false, and filter is includeall.
				ValuesEmulator.put(data, "archive", "true");
				ValuesEmulator.put(data, "release", "false");
				ValuesEmulator.put(data, "filter", "includeall");

				try {
					UpdateUtil.invokeService(NSName.create("wm.server.replicator:packageRelease"), data);
					return true;
				} catch (Exception e) {
					ICloudStreamsLogger.cloudServiceLogger.warn("0503.0434", new String[] { packageName, e.getLocalizedMessage() });
					return false;
				}
			}
		}

        return false;
    }

}
