package com.zallador.cloudstreams.ns;

import com.zallador.cloudstreams.client.common.util.StringUtil;
import com.zallador.cloudstreams.exception.DetailedException;
import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.zallador.cloudstreams.metadata.handler.ConnectorResourceType;
import com.zallador.cloudstreams.metadata.handler.config.ConfigurationManager;
import com.zallador.cloudstreams.metadata.handler.config.InteractionConfiguration;
import com.zallador.cloudstreams.plm.CloudStreamsProviderManager;
import com.zallador.cloudstreams.proxy.ISServiceProxy;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.data.ValuesEmulator;
import com.wm.lang.ns.NSException;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.util.Name;
import com.wm.util.Values;

import java.security.SecureRandom;

public class CloudstreamNodeUtil
{
	private static final String NODE_TYPE = "node_type";
	private static final String NODE_NSNAME = "node_nsName";
	
	private static final int MAX_RANDOM_NUM = 1000;
	
	/**
	 * Order matters: the parent interfaces must exist before the node is created. A name with no
	 * interface fails with 0502.0020.
	 */
	public static void createNewNode(CloudstreamConnectionDataNode node) throws DetailedException
	{
		Throwable eatenNodeError = null;
		
		// A node of same name should not exist as we are creating a new node
		NSName nodeNameNS = node.getNSName();
		com.wm.app.b2b.server.Package pkg = (com.wm.app.b2b.server.Package) node.getPackage();
		NSName interfaceNSName = nodeNameNS.getInterfaceNSName();
		if (interfaceNSName == null)
		{
			throw new DetailedException(ICloudStreamsLogger.CONNECTION_LOG_RES.newMessage(
					"0502.0020",
					new String[] { nodeNameNS.getFullName() }).getMessage(InvokeState.getCurrentLocale()));
		}
		// create an interface if not already created
		createInterface(pkg, interfaceNSName);

		// now create(save) the node
		try
		{
			IData nodeIData = node.getAsData();
			// do not lock the files
			ValuesEmulator.put(nodeIData, "LOCK_REQUIRED", "false");

			ISServiceProxy.createNode(nodeIData);
		}
		catch (Exception ex)
		{
			ICloudStreamsLogger.connectionLogger.error(
					"0502.0017",
					new String[] { node.getNSName().toString() }, ex);
			throw new DetailedException(ICloudStreamsLogger.CONNECTION_LOG_RES.newMessage(
					"0502.0017",
					new String[] { node.getNSName().toString() }).getMessage(InvokeState.getCurrentLocale()), ex);
		}
		// by this point we should have called initializeFields() in the node
		// creation. if it hit any problem it should have set the error in the
		// node
		// which we eat at this point
		NSNode namedNode = Namespace.current().getNode(node.getNSName());
		if (namedNode != null && namedNode instanceof CloudstreamConnectionDataNode)
		{
			eatenNodeError = ((CloudstreamConnectionDataNode) namedNode).getError();
			if (eatenNodeError != null)
			{
				try
				{
					// The node is deleted so that a node whose initialization failed is not left
					// registered. A failed delete is only logged, and the original error is still
					// thrown.
					Namespace.current().deleteNode(namedNode);
				}
				catch (NSException e)
				{
					ICloudStreamsLogger.connectionLogger.error(
							"0502.0056", e);
					// ignore as we are anyways throwing exception back to the
					// caller
				}
				// we should get back detailed exception from the handler code.
				if (eatenNodeError instanceof DetailedException)
				{
					// A DetailedException from the node is passed through unchanged. Any other
					// error is replaced by 0502.0017 without its cause.
					throw (DetailedException) eatenNodeError;
				}
				throw new DetailedException(ICloudStreamsLogger.CONNECTION_LOG_RES.newMessage(
						"0502.0017",
						new String[] { node.getNSName().toString() }).getMessage(InvokeState.getCurrentLocale()));
			}
		}
	}
	
	/**
	 * Overwrites the stored description of an existing node. A node with no package fails with
	 * 0502.0018.
	 */
	public static void saveNode(CloudstreamConnectionDataNode node) throws DetailedException
	{
		com.wm.app.b2b.server.Package pkg = (com.wm.app.b2b.server.Package) node.getPackage();

		if (pkg == null)
		{
			throw new DetailedException(ICloudStreamsLogger.CONNECTION_LOG_RES.newMessage(
					"0502.0018",
					new String[] { node.getNSName().toString() }).getMessage(InvokeState.getCurrentLocale()));
		}
		try
		{
			pkg.getStore().updateDescription(node.getNSName(), node.getAsData());
		}
		catch (Throwable t)
		{
			// re-throw as DetailedException
			throw new DetailedException(ICloudStreamsLogger.CONNECTION_LOG_RES.newMessage(
					"0502.0019",
					new String[] { node.getNSName().toString() }).getMessage(InvokeState.getCurrentLocale()), t);
		}
	}
	
	/**
	 * create an interface for the given nsname which can be of the form
	 * Cloudstreams.AWS.Interface1.Interface2.someNode1 etc. pkgName is the
	 * package in which this node's interface exists
	 * 
	 * @param targetPackage
	 * @param interfaceName
	 * @throws DetailedException
	 */
	private static void createInterface(com.wm.app.b2b.server.Package targetPackage, NSName interfaceName)
			throws DetailedException
	{
		// get the First-Level, Second-Level,... interfaces of the path
		Name[] interfacePaths = interfaceName.getInterfacePath();
		// Checks cumulative prefixes in order, parents before children. For the path
		// [Cloudstreams, AWS, If1] that is "Cloudstreams", then "Cloudstreams.AWS", then
		// "Cloudstreams.AWS.If1". Interfaces that already exist are left untouched.
		if (interfacePaths != null)
		{
			NSName currentIfName = null;
			// query for each interface in the interface path and create it if it doesn't exist
			for (int i = 0; i < interfacePaths.length; i++)
			{
				// Start with the First-Level, then extend to Second-Level, Third-Level, ...
				if (i > 0)
				{
					currentIfName = NSName.create(currentIfName.toString() + "." + interfacePaths[i].toString());
				}
				else if(i==0)
				{
					currentIfName = NSName.create(interfacePaths[i].toString());
				}
				if (!targetPackage.getStore().descriptionExists(currentIfName))
				{
					// create the missing interface
					try
					{
						Values ifValues = createInterfaceDefinition(currentIfName.toString());
						targetPackage.getStore().addToNode(currentIfName, "node.idf", ifValues);
					}
					catch (Throwable e)
					{
						// re-throw as DetailedException
						throw new DetailedException(ICloudStreamsLogger.CONNECTION_LOG_RES.newMessage(
								"0502.0021",
								new String[] { interfaceName.toString() }).getMessage(InvokeState.getCurrentLocale()));
					}
				}
			}
		}
	}
	
	private static Values createInterfaceDefinition(String ifName)
	{
		Values ifValues = new Values(2);
		ifValues.put(NODE_TYPE, "interface");
		ifValues.put(NODE_NSNAME, ifName);
		return ifValues;
	}
	
	/*
	 * isCustomConnectorService
	 * 
	 * Check if the service is a Custom Connector Service and has been transformed 
	 * 
	 * @return true if service is transformed, otherwise false
	 */
	public static boolean isCustomConnectorService(String connectorID, String serviceName, String interactionName)
	{
		// Any blank argument, unknown connector or lookup exception yields false. The result is
		// true when either the input or output body transformer is set.
		if(   (StringUtil.isNullEmptyOrBlankString(connectorID)) 
		   || (StringUtil.isNullEmptyOrBlankString(serviceName)) 
		   || (StringUtil.isNullEmptyOrBlankString(interactionName)) )
		{
			return false;
		}
		
		ConnectorResourceType connectorResourceType = CloudStreamsProviderManager.getInstance().getConnectorResourceType(connectorID);
		if(connectorResourceType == null)
		{
			return false;
		}
		else
		{
			try
			{
				// Note: outputBodyTransformer or inputBodyTransformer or both might be set, but not the bodyTransformer 
				ConfigurationManager configurationManager = connectorResourceType.getConfigurationManager();
				InteractionConfiguration intrConfig = configurationManager.getInteractionConfiguration(serviceName, interactionName);
				String inputTransformerImplCls = intrConfig.getInputBodyTransformer();
				String outputTransformerImplCls = intrConfig.getOutputBodyTransformer();	
				
				if( (!StringUtil.isNullEmptyOrBlankString(inputTransformerImplCls)) 
				    || 
				    (!StringUtil.isNullEmptyOrBlankString(outputTransformerImplCls)) )
				{
					return true;
				}
				else
				{
					return false;
				}
				
			}
			catch (Exception e)
			{
				return false;
			}			
		}		
	}
	
	/*
	 * Create unique NSName for CloudstreamConnectionDataNode
	 */
	public static NSName createConnectionNSName()
	{
		return createConnectionNSName(null);
	}

	public static NSName createConnectionNSName(String project)
	{
		/*
		 * Create name for connection node based on unique ID of current thread
		 * Then add random number and current time in nanoseconds
		 */
		StringBuffer connName = new StringBuffer("conn_").append(Thread.currentThread().getId()).append(getRandom()).append(System.nanoTime());
		if (!StringUtil.isNullEmptyOrBlankString(project))
		{
			connName = connName.append("_project_").append(project);
		}
		
		// The parts are joined without separators. For example, thread 12, random 345 and nanoTime
		// 987654321 give "conn_12345987654321", and project "p1" appends "_project_p1". Uniqueness
		// rests on this combination and is not checked against existing nodes.
		return NSName.create(connName.toString());
	}
	
	/*
	 * Get random integer value < MAX_RANDOM_NUM
	 */
	public static int getRandom()
	{
		// Returns a value from 0 to 999, using a new SecureRandom on every call.
		SecureRandom rand = new SecureRandom();
		return rand.nextInt(MAX_RANDOM_NUM);
	}
	
	/*
	 * Construct connection node name
	 */
	public static String getContextAwareNodeName(String fullNodeName)
	{
		if( fullNodeName == null )
		{
			return null;
		}
		
        // Only when Server.inILive() is true, everything up to and including the first ":" is
        // removed, e.g. "t1:folder.conn" becomes "folder.conn". A name with no ":" comes back
        // unchanged, because indexOf gives -1 and the substring starts at 0.
        return( ( Server.inILive() == true )
                
              ? ( fullNodeName.substring (fullNodeName.indexOf(":")+1) )
              : fullNodeName
               );
	}
}
