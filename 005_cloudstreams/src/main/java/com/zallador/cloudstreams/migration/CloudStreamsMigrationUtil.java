/*
 * Static helpers for the migration service that inspect Integration Server packages. They list a
 * package's namespace nodes and filter them by CloudStreams service node class, and they check
 * whether a package is among the predecessors of the CloudStreams package. They also format a
 * node-count summary, load one connector interaction's metadata through the connector's metadata
 * exporter, and resolve a field inside a record by a WmPathItem path. No state is shared: each
 * call reads the package manager, the provider manager or the given record afresh, so the methods
 * can be called in any order.
 */
package com.zallador.cloudstreams.migration;

import com.zallador.cloudstreams.Constants;
import com.zallador.cloudstreams.client.common.InteractionMetadata;
import com.zallador.cloudstreams.client.common.MappingsModel;
import com.zallador.cloudstreams.client.common.RESTInteractionMetaData;
import com.zallador.cloudstreams.client.common.SOAPInteractionMetadata;
import com.zallador.cloudstreams.client.common.util.StringUtil;
import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.zallador.cloudstreams.metadata.handler.CloudstreamMetadataHandler;
import com.zallador.cloudstreams.metadata.handler.ConnectorResourceType;
import com.zallador.cloudstreams.metadata.handler.InteractionTypeFilter;
import com.zallador.cloudstreams.metadata.handler.MetadataModelExporter;
import com.zallador.cloudstreams.ns.CloudstreamRESTServiceNode;
import com.zallador.cloudstreams.ns.CloudstreamSOAPServiceNode;
import com.zallador.cloudstreams.ns.CloudstreamServiceNode;
import com.zallador.cloudstreams.plm.CloudStreamsProviderManager;
import com.zallador.util.IDataMap;
import com.wm.app.b2b.server.PackageManager;
import com.wm.data.IData;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSRecordWmPathProcessor;
import com.wm.lang.ns.WmPathItem;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

public class CloudStreamsMigrationUtil 
{
	public static final String PARAMETER_TYPE_REST = "REST";	
	public static final String PARAMETER_TYPE_URI_CONTEXT = "URI_CONTEXT";
	public static final String PARAMETER_TYPE_CUSTOM = "CUSTOM";		
	public static final String HEADER_KEY_DEFAULT_VALUE = "defaultValue";

	private CloudStreamsMigrationUtil()
	{
		// Do not instantiate
	}

	/**
	 * Wraps every node of the named package in a PackageNodesInformation. A null, empty or
	 * all-whitespace name builds one from null instead of looking anything up.
	 */
	public static PackageNodesInformation getAllCloudStreamsNodes(String packageName)
	{
		if (packageName != null && packageName.trim().length() > 0)
		{
			// The name is used as given, untrimmed; the trim above only serves the blank check.
			com.wm.app.b2b.server.Package pkg = new com.wm.app.b2b.server.Package(packageName);
			Vector<NSNode> nodes = PackageManager.getNodes(pkg);
			PackageNodesInformation info = new PackageNodesInformation(nodes);
			return info;
		} 
		else
		{
			return new PackageNodesInformation(null);
		}
	}

	/**
	 * Keeps the package's nodes that are CloudstreamServiceNode instances, in the order
	 * PackageManager.getNodes returns them. A blank name yields an empty list, never null.
	 */
	public static List<NSNode> getAllCloudStreamsServiceNodes(String packageName)
	{
		List<NSNode> serviceNodes = new LinkedList<NSNode>();
		if (packageName != null && packageName.trim().length() > 0)
		{
			com.wm.app.b2b.server.Package pkg = new com.wm.app.b2b.server.Package(packageName);
			Vector<NSNode> nodes = PackageManager.getNodes(pkg);

			for (int i = 0; i < nodes.size(); i++)
			{
				NSNode node = nodes.get(i);
				if (isCloudStreamsServiceNode(node))
				{
					serviceNodes.add(node);
				}
			}
		} 
		return serviceNodes;
	}

	/**
	 * Same walk as getAllCloudStreamsServiceNodes, but keeps only CloudstreamSOAPServiceNode
	 * instances.
	 */
	public static List<NSNode> getAllCloudStreamsSOAPServiceNodes(String packageName)
	{
		List<NSNode> serviceNodes = new LinkedList<NSNode>();
		if (packageName != null && packageName.trim().length() > 0)
		{
			com.wm.app.b2b.server.Package pkg = new com.wm.app.b2b.server.Package(packageName);
			Vector<NSNode> nodes = PackageManager.getNodes(pkg);

			for (int i = 0; i < nodes.size(); i++)
			{
				NSNode node = nodes.get(i);
				if (isCloudStreamsSOAPServiceNode(node))
				{
					serviceNodes.add(node);
				}
			}
		} 
		return serviceNodes;
	}
	
	/**
	 * Same walk again, but keeps only CloudstreamRESTServiceNode instances.
	 */
	public static List<NSNode> getAllCloudStreamsRESTServiceNodes(String packageName)
	{
		List<NSNode> serviceNodes = new LinkedList<NSNode>();
		if (packageName != null && packageName.trim().length() > 0)
		{
			com.wm.app.b2b.server.Package pkg = new com.wm.app.b2b.server.Package(packageName);
			Vector<NSNode> nodes = PackageManager.getNodes(pkg);

			for (int i = 0; i < nodes.size(); i++)
			{
				NSNode node = nodes.get(i);
				if (isCloudStreamsRESTServiceNode(node))
				{
					serviceNodes.add(node);
				}
			}
		}
		return serviceNodes;
	}

	public static boolean isCloudStreamsServiceNode(NSNode node)
	{
		if (node instanceof CloudstreamServiceNode)
		{
			return true;
		} 
		else
		{
			return false;
		}
	}

	public static boolean isCloudStreamsSOAPServiceNode(NSNode node)
	{
		if (node instanceof CloudstreamSOAPServiceNode)
		{
			return true;
		} 
		else
		{
			return false;
		}
	}
	
	public static boolean isCloudStreamsRESTServiceNode(NSNode node)
	{
		if (node instanceof CloudstreamRESTServiceNode)
		{
			return true;
		} 
		else
		{
			return false;
		}
	}
	
	/**
	 * True only when the name equals one of the names PackageManager.getPredecessors returns for
	 * Constants.IS_PACKAGE_NAME, compared case-sensitively and without trimming. An empty name or
	 * a null predecessor array gives false.
	 */
	public static boolean isCloudStreamsDependent(String packageName)
	{
		if (StringUtil.isEmpty(packageName))
		{
			return false;
		}

		String[] dependents = PackageManager.getPredecessors(Constants.IS_PACKAGE_NAME);

		if (dependents != null)
		{
			for (int i = 0; i < dependents.length; i++)
			{
				if (packageName.equals(dependents[i]))
				{
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Uses the same predecessor list as isCloudStreamsDependent, but a null result becomes an
	 * empty array, so callers can check the length without a null test.
	 */
	public static String[] getAllCloudStreamsDependentPackages()
	{
		String[] dependents = PackageManager.getPredecessors(Constants.IS_PACKAGE_NAME);

		if (dependents == null)
		{
			dependents = new String[0];
		}
		return dependents;
	}

	/**
	 * Builds the localized summary from message 0503.0244. The first and fourth arguments are
	 * derived totals: soapNodes 3 and restNodes 2 give 5, and migSOAPNodes 1 and migRESTNodes 2
	 * give 3. The connector counts are passed through without being added to either total.
	 */
	public static String nodesSummary(int soapNodes, int restNodes, int connNodes, int migSOAPNodes, int migRESTNodes,
			int migConnNodes)
	{
		String message = ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0503.0244",
				new Object[] { (soapNodes + restNodes), soapNodes, restNodes, (migSOAPNodes + migRESTNodes),
				migSOAPNodes, migRESTNodes, connNodes, migConnNodes }).getMessage();
		return message;
	}
	
	/**
	 * Finds the metadata of one SOAP operation or REST resource of a connector service. The
	 * connector resource type is fetched by connectorID, and its metadata handler's exporter lists
	 * the service's interactions, hidden ones included. Returns null when any argument is blank,
	 * when no interaction matches, when type is neither SOAP nor REST, or when any step throws; in
	 * that last case the exception is logged with the inputs and not rethrown.
	 */
	public static InteractionMetadata getInteractionMetadata(String providerName, String connectorID, String serviceName, String interactionName, String type) throws Exception
	{
		if( StringUtil.isNullEmptyOrBlankString(providerName) || StringUtil.isNullEmptyOrBlankString(connectorID) ||
				StringUtil.isNullEmptyOrBlankString(serviceName) || StringUtil.isNullEmptyOrBlankString(interactionName) || StringUtil.isNullEmptyOrBlankString(type) )
			return null;

		InteractionMetadata interactionMetaData = null;
		try{
			ConnectorResourceType connectorResource = CloudStreamsProviderManager.getInstance().getConnectorResourceType(connectorID);
			CloudstreamMetadataHandler metadataHandler = connectorResource.getMetadataHandler();
			MetadataModelExporter exporter = metadataHandler.getModelExporter(connectorResource);
			InteractionTypeFilter filter = new InteractionTypeFilter();
			filter.setIncludeHidden(true);
			IData interactions = exporter.getServiceInteractions(serviceName, filter);
			IDataMap interactionsMap = new IDataMap(interactions);
			// The service-level mappings are read once and attached to whichever interaction type
			// is built below.
			IData[]  mappings = interactionsMap.getAsIDataArray("mappings");
			if(type.equalsIgnoreCase("SOAP"))
			{
				IData input = null;
				IData[] operations = interactionsMap.getAsIDataArray("operations");
				// Names compare case-insensitively and the first match wins, so 'GetUser' selects
				// an operation named 'getuser'.
				for( IData operation : operations )
				{
					IDataMap operationMap = new IDataMap(operation);
					String name = operationMap.getAsString("name");
					if(interactionName.equalsIgnoreCase(name))
					{
						input = operation;
						break;
					}
				}
				if( input == null)
					return null;
				interactionMetaData = new SOAPInteractionMetadata(input, getGlobalMappings(mappings, MappingsModel.SOURCE.SOAP));
			}
			else if(type.equalsIgnoreCase("REST"))
			{
				IData input = null;
				IData[] resources = interactionsMap.getAsIDataArray("resources");
				for( IData resource : resources )
				{
					IDataMap resourceMap = new IDataMap(resource);
					String name = resourceMap.getAsString("name");
					if(interactionName.equalsIgnoreCase(name))
					{
						input = resource;
						break;
					}
				}
				if( input == null)
					return null;
				interactionMetaData = new RESTInteractionMetaData(input, getGlobalMappings(mappings, MappingsModel.SOURCE.REST));
			}
		}
		catch(Exception e)
		{
			// providerName is used only here and in the blank check; the lookup itself goes by
			// connectorID alone.
			ICloudStreamsLogger.cloudServiceLogger.error("0503.0280", new String[]{interactionName, type, serviceName, connectorID, providerName}, e);
		}
		return interactionMetaData;
	}

	/**
	 * Wraps each non-null mapping entry in a MappingsModel tagged with the given source; three
	 * entries with one null give a list of two. A null array gives null rather than an empty list.
	 */
	private static List<MappingsModel> getGlobalMappings(IData[] mappings, MappingsModel.SOURCE source) {
		List<MappingsModel> globalMappings = null;
		if (mappings != null) {
			globalMappings = new ArrayList<>();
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
	 * Retrieves the NSField corresponding to the WmPathItem path relative to
	 * the specified NSRecord.
	 */
	public static NSField getFieldFromPath(NSRecord record, WmPathItem[] pathInfo) 
	{
		if (null == record || null == pathInfo || 0 == pathInfo.length) {
			return null;
		}

		// Index of the last path item. Items 0 to len-1 are walked as nested records, and item len
		// is looked up in the record reached. For path a/b/c, a and b must each be a record field
		// and c is returned; for a one-item path the loop is skipped.
		int len = pathInfo.length - 1;
		for (int i = 0; i < len; i++) { // intermediate path items must be records

			//get the field
			NSField[] fields = record.getFields();
			int j;
			for (j = 0; j < fields.length; j++) {
				NSField field = fields[j];
				// A field matches only when its name, type and dimension all agree with the path
				// item, so a same-named field with a different dimension is passed over.
				boolean fieldMatch = field.getName().equals(pathInfo[i].getName())
						&& NSRecordWmPathProcessor.typeCheck(field, pathInfo[i])
						&& NSRecordWmPathProcessor.dimCheck(field, pathInfo[i]);
				if (fieldMatch) {
					// The first matching field decides the outcome. If it is not a record, the
					// walk returns null without trying later fields of the same name.
					if (field instanceof NSRecord) {
						record = (NSRecord) field;
					} else {
						return null; //intermediate field not of record type
					}
					break;
				}
			}
			if (j == fields.length) {
				return null; //intermediate path item not found
			}
		}
		return getFieldFromPath(record, pathInfo[len], true); //get final path item
	}

	/**
	 * Returns the direct child field of the record whose name, type and
	 * dimension match the given path item.
	 */
	private static NSField getFieldFromPath(NSRecord record, WmPathItem wmPathItem, boolean checkTypeAndDim) {
		NSField[] fields = record.getFields();
		for (int j = 0; j < fields.length; j++) {
			NSField field = fields[j];
			// Returns the first match in field order without descending into nested records, or
			// null when no field matches.
			if (field.getName().equals(wmPathItem.getName()) && NSRecordWmPathProcessor.typeCheck(field, wmPathItem)
					&& NSRecordWmPathProcessor.dimCheck(field, wmPathItem)) {
				return field;
			}
		}
		return null;
	}
}
