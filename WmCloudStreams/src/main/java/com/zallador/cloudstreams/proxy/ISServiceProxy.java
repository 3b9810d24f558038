package com.zallador.cloudstreams.proxy;

import com.zallador.cloudstreams.client.common.util.StringUtil;
import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.zallador.util.IDataMap;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.PackageManager;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.data.ValuesEmulator;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSService;
import com.wm.util.Values;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ISServiceProxy {

	private static void packageOperationRoot(String operation, String packageName) throws Exception {
		
		IData inputPipeline = IDataFactory.create();
		
		ValuesEmulator.put(inputPipeline, "package", packageName);

		IData outputPipeline = null;
		
		outputPipeline = Service.doInvoke("wm.server.packages", operation, inputPipeline);
		
		// Only code 1 is success; any other code becomes an Exception carrying the service's
		// message.
		int returnCode = ValuesEmulator.getInt(outputPipeline, "code");		
		
		if (returnCode != 1){
			String responseMessage = ValuesEmulator.getString(outputPipeline, "message");
			throw new Exception(responseMessage);
		}
		
	}
	
	/**
	 * The output of the invoke is not inspected here; only an exception from doInvoke signals
	 * failure.
	 */
	private static void packageOperationPublic(String operation, String packageName) throws Exception {
		
		IData inputPipeline = IDataFactory.create();
		
		ValuesEmulator.put(inputPipeline, "package", packageName);

		Service.doInvoke("pub.packages", operation, inputPipeline);
		
	}
	
	/**
	 * Method helps create package with passed packageName
	 * 
	 * @param packageName
	 * @throws Exception
	 */
	public static void packageCreate(String packageName) throws Exception {
		
		packageOperationRoot("packageCreate", packageName);
		
	}
	
	
	/**
	 * Method helps delete package with passed packageName
	 * 
	 * @param packageName
	 * @throws Exception
	 */
	public static void packageDelete(String packageName) throws Exception {
		
		packageOperationRoot("packageDelete", packageName);
		
	}
	
	
	/**
	 * Method helps delete(safe delete) package with passed packageName
	 * 
	 * @param packageName
	 * @throws Exception
	 */
	public static void packageSafeDelete(String packageName) throws Exception {
		
		IData inputPipeline = IDataFactory.create();
		
		ValuesEmulator.put(inputPipeline, "package", packageName);
		ValuesEmulator.put(inputPipeline, "safeDelete", "true");

		IData outputPipeline = null;
		
		// Same request as packageDelete plus safeDelete, with the same rule that only code 1 is
		// success.
		outputPipeline = Service.doInvoke("wm.server.packages", "packageDelete", inputPipeline);
		
		int returnCode = ValuesEmulator.getInt(outputPipeline, "code");		
		
		if (returnCode != 1){
			String responseMessage = ValuesEmulator.getString(outputPipeline, "message");
			throw new Exception(responseMessage);
		}
		
	}

	/**
	 * Method helps activate package with passed packageName
	 * 
	 * @param packageName
	 * @throws Exception
	 */
	public static void packageActivate(String packageName) throws Exception {
		
		packageOperationPublic("activatePackage", packageName);
		
	}
	
	/**
	 * Method helps enable package with passed packageName
	 * 
	 * @param packageName
	 * @throws Exception
	 */
	public static void packageEnable(String packageName) throws Exception {
		
		packageOperationPublic("enablePackage", packageName);
		
	}
	
	/**
	 * Method helps disable package with passed packageName
	 * 
	 * @param packageName
	 * @throws Exception
	 */
	public static void packageDisable(String packageName) throws Exception {
		
		packageOperationPublic("disablePackage", packageName);
		
	}

	
	/**
	 * Method helps backup package with passed packageName
	 * 
	 * @param packageName
	 * @throws Exception
	 */
	public static void packageBackup(String packageName) throws Exception {
		
		packageOperationPublic("backupPackage", packageName);
		
	}
	
	
	/**
	 * Method to check a particular package(packageName) exists in IS. This method will do
	 * a case insensitive check. So, for a package name X, it will return true if a 
	 * package with name X or x is already present in IS
	 * @param packageName
	 * @return <b>boolean</b> Return true if package with packageName exists in IS otherwise false
	 * @throws Exception
	 */
	public static boolean packageExists(String packageName) throws Exception {
				
		IData output = Service.doInvoke("wm.server.packages", "packageList", IDataFactory.create());
		
		IDataMap outputMap = new IDataMap(output);
		
		IData[] packages = outputMap.getAsIDataArray("packages");
		
		for(IData pkg : packages) {
			IDataMap pkgMap = new IDataMap(pkg);
			String pkgName = pkgMap.getAsString("name");
			// Match is case insensitive, so "X" and "x" are the same package here.
			if(packageName.equalsIgnoreCase(pkgName)) {
				return true;
			}
		}
		
		return false;
	}
	
	
	/**
	 * Method to check whether a particular package(packageName) is a CloudStreams provider.
	 * It checks the provider names listed by the provider lifecycle service (case insensitive).
	 * @param packageName
	 * @return <b>boolean</b> Return true if a provider with name packageName is listed 
	 * otherwise false
	 * @throws Exception
	 */
	public static boolean isProviderPackage(String packageName) throws Exception {
		
		IData output = Service.doInvoke("wm.cloudstreams.provider.lifecycle.ui", "list", IDataFactory.create());
		
		IDataMap outputMap = new IDataMap(output);
		
		IData[] packages = outputMap.getAsIDataArray("providers");
		
		for(IData pkg : packages) {
			IDataMap pkgMap = new IDataMap(pkg);
			String pkgName = pkgMap.getAsString("providerName");
			// Compared against providerName without regard to case.
			if(packageName.equalsIgnoreCase(pkgName)) {
				return true;
			}
		}
		
		return false;
	}
	
	public static IData generateDocumentTypesFromWSDL(String wsdlURL, String targetPackageName, String targetFolderName, String schemaDomain, String validateSchema, String modelCompliance, String[] operations, String wsdlString) throws Exception {
		
		IData inputPipeline = IDataFactory.create();
		
		//MandatoryFields
		IDataCursor inCursor = inputPipeline.getCursor();
		// Mandatory fields are always put, even when null.
		IDataUtil.put(inCursor, "wsdlURL", wsdlURL);
		IDataUtil.put(inCursor, "targetPackageName", targetPackageName);
		IDataUtil.put(inCursor, "targetFolderName", targetFolderName);
		IDataUtil.put(inCursor, "contentModelCompliance", modelCompliance);
		
		//OptionalFields
		if (!StringUtil.isEmpty(wsdlString)) {
			IDataUtil.put(inCursor, "wsdlString", wsdlString);
		}
		if (operations != null && operations.length > 0) {
			IDataUtil.put(inCursor, "operations", operations);
		}
		if (schemaDomain != null) {
			IDataUtil.put(inCursor, "schemaDomain", schemaDomain);
		}
		if (validateSchema != null) {
			IDataUtil.put(inCursor, "validateSchemaUsingXerces", validateSchema);
		}
		// The cursor is released before the invoke; the pipeline itself is passed on.
		inCursor.destroy();

		IData outputPipeline = null;
		
		/*
		 * Note: Call to internal Service
		 */
		outputPipeline = Service.doInvoke("wm.server.ws", "generateDocumentTypesFromWSDL", inputPipeline);
		
		IDataCursor outCursor = outputPipeline.getCursor();
		IData wsdlDocTypeModel = IDataUtil.getIData( outCursor, "wsdlDocTypeModel");
		outCursor.destroy();
		
		return wsdlDocTypeModel;
		
	}
	
	
	public static IData[] createXSDSourceArray(String url) throws Exception {
		
		IData in = IDataFactory.create();
		
		ValuesEmulator.put(in, "url", url);
		
		IData result = Service.doInvoke("wm.server.record", "createXSDSourceArray", in);	
			
		IData[] xsdArray = (IData[])ValuesEmulator.get(result, "xsdArray");
		
		return xsdArray;
		
	}
	
	
	public static IData generateDocumentTypesFromXSD(String recordName, String targetPackageName, String targetFolderName, IData[] rootElementList, IData[] xsdSource, String schemaDomain) throws Exception {
		
		IData in = IDataFactory.create();
		
		ValuesEmulator.put(in, "rootElementList", rootElementList);
		ValuesEmulator.put(in, "xsdSource", xsdSource);
		ValuesEmulator.put(in, "packageName", targetPackageName);
		ValuesEmulator.put(in, "recordName", recordName);
		ValuesEmulator.put(in, "ifcName", targetFolderName);
		// All four flags are passed as the string "true", not as Boolean objects.
		ValuesEmulator.put(in, "elementRefsAsDocTypeRefs", Boolean.TRUE.toString());
		ValuesEmulator.put(in, "typesAsRefs", Boolean.TRUE.toString());
		ValuesEmulator.put(in, "allTypes", Boolean.TRUE.toString());
		ValuesEmulator.put(in, "registerDoctypes", Boolean.TRUE.toString());
		
		if (schemaDomain != null) {
			ValuesEmulator.put(in, "schemaDomain", schemaDomain);
		}
		
		return Service.doInvoke("wm.server.record", "generateFromXSDSource", in);
		
	}
	
	public static boolean createNSElement(NSName nsName, String packageName) {
		
		boolean success = true;
		
		try {
			
			// Handle already created element
			if(interfaceExists(nsName.getFullName(), packageName)) {
				return true;
			}
			
			IData in = IDataFactory.create();
			ValuesEmulator.put(in,"node_nsName", nsName.getFullName());
			ValuesEmulator.put(in,"node_pkg", packageName);
			ValuesEmulator.put(in,"node_type", "interface");
			// Node creation is requested with LOCK_REQUIRED set to "false".
			ValuesEmulator.put(in,"LOCK_REQUIRED", "false");
			
			Service.doInvoke("wm.server.ns", "makeNode", in);
			
		} catch(ServiceException se) {
			// Only a ServiceException with this message id still counts as success; any other
			// ServiceException or other exception makes the method return false instead of
			// propagating.
			if(!"ISS.0085.9082".equals(se.getMsgId())) {
				success = false;
			}
		}catch(Exception e) {
			success = false;
		}
		
		return success;
	}
	
	public static boolean interfaceExists(String nodeIdentifier, String packageName) throws Exception {
		
		IData in = IDataFactory.create();
		
		ValuesEmulator.put(in, "interface", nodeIdentifier);
		ValuesEmulator.put(in, "package", packageName);
		
		IData out = Service.doInvoke("wm.server.ns", "getNodes", in);
		
		Object[] nodes = (Object[])ValuesEmulator.get(out, "nodes");
		
		// True only when at least one node comes back; a missing or empty nodes entry gives false.
		return nodes != null && nodes.length > 0;
		
	}
	
	public static boolean nodeExists(String nodeIdentifier) throws Exception {
		
		IData in = IDataFactory.create();
		
		ValuesEmulator.put(in, "service", nodeIdentifier);
		
		IData out = Service.doInvoke("wm.server.ns", "nodeExists", in);
		
		String status = ValuesEmulator.getString(out, "status");
		
		// Only a status of "true", in any case, gives true; a missing status gives false.
		return Boolean.parseBoolean(status);
		
	}
	
	
	public static boolean deleteNode(String nsName, String packageName) throws Exception {
		
		IData in = IDataFactory.create();
		
		ValuesEmulator.put(in, "node_nsName", nsName);
		ValuesEmulator.put(in, "node_pkg", packageName);
		
		// A name without a colon is taken as a folder and checked with interfaceExists; any other
		// name is checked with nodeExists. Returns false without invoking deleteNode when the
		// check fails.
		boolean isInterface = nsName.indexOf(":") == -1;
		
		if(isInterface ? interfaceExists(nsName, packageName) : nodeExists(nsName)) {
			Service.doInvoke("wm.server.ns", "deleteNode", in);
			return true;
		} else {
			return false;
		}
		
	}
	
	
	public static Values getPackageManifest(String packageName) {

		com.wm.app.b2b.server.Package pkg = PackageManager.getPackage(packageName);
		
		// Null when the package is not loaded or has no manifest.
		if(pkg != null && pkg.getManifest() != null) {
			return pkg.getManifest().getValues();
		} 
		
		return null;
	}
	

	/**
	 * Method helps create a node from a nodeData object.
	 * 
	 * @param nodeData
	 * @throws Exception 
	 */
	public static void createNode(IData nodeData) throws Exception {
		
		Service.doInvoke("wm.server.ns", "makeNode", nodeData);
		
	}

	
	/**
	 * Method helps create a flow service node 
	 * 
	 * @param nsName
	 * @param packageName
	 * @param spec
	 * @throws Exception
	 */
	public static void createFlowService(String nsName, String packageName, String spec) throws Exception {
		
		IData nodeData = IDataFactory.create();
		IDataCursor cursor = nodeData.getCursor();
		
		IDataUtil.put(cursor,"node_nsName",nsName);
		IDataUtil.put(cursor,"node_pkg",packageName);
		IDataUtil.put(cursor,"node_type","service");
		IDataUtil.put(cursor, "svc_type","flow");	
		
		if (spec != null) {
			IDataUtil.put(cursor,"svc_spec",spec);
		}
		
		// The flow starts as a single ROOT step; spec is attached only when given.
		IDataUtil.put(cursor,"modifiable","true");	
		
		IData flowData = IDataFactory.create();
		IDataCursor flowDataCursor = flowData.getCursor();
		
		IDataUtil.put(flowDataCursor, "type", "ROOT");
		
		IDataUtil.put(cursor, "flow", flowData);
		
		try{ 
			
			createNode(nodeData);
			
		}finally{
			
			cursor.destroy();
			flowDataCursor.destroy();
		}
		
	}

	public static NSNode createDocumentType(String nsName, String packageName) throws Exception {
		
		IData input = IDataFactory.create();
		
		IDataCursor cursor = input.getCursor();
		
		IDataUtil.put(cursor,"node_nsName",nsName);	
		IDataUtil.put(cursor,"node_pkg",packageName);	
		IDataUtil.put(cursor,"node_type","record");
		IDataUtil.put(cursor,"field_type","record");
		
		try{ 
			
			createNode(input);
			
			// The node is looked up by name after creation, so the caller gets the live namespace
			// entry.
			return Namespace.current().getNode(nsName);
			
		}finally{
			
			cursor.destroy();
			
		}
		
	}

	/**
	 * 
	 * @param srcTrgtMap - map containing nsName of source and nsName of target 
	 * @param pkgName
	 * @return
	 * @throws Exception
	 */
	public static IData copyNodesWithReferences( Map<String, String> srcTrgtMap, String pkgName ) throws Exception {
		
		IData nodesInput = IDataFactory.create();
		List<IData> actualsList = new ArrayList<IData>();
		List<IData> namePairList = new ArrayList<IData>();
		IData result = IDataFactory.create();
		IData output;
		
		Set<String> keySet = srcTrgtMap.keySet();
		
		// An empty map returns an empty result and copyNodes is never invoked.
		if(keySet!=null && keySet.size()>0){
			
			for (String key : keySet) {
				
				IData input = IDataFactory.create();
				IData oldNewPair = IDataFactory.create();
				
				ValuesEmulator.put(input, "source", key);
				ValuesEmulator.put(input, "target", srcTrgtMap.get(key));
				ValuesEmulator.put(input, "targetpkg", pkgName);
				
				actualsList.add(input);
				
				ValuesEmulator.put(oldNewPair, "source", key);
				ValuesEmulator.put(oldNewPair, "target", srcTrgtMap.get(key));
				
				namePairList.add(oldNewPair);
				
			}

			ValuesEmulator.put(nodesInput, "nodes", actualsList.toArray(new IData[0]));
			ValuesEmulator.put(nodesInput, "allOldNewNamePair", namePairList.toArray(new IData[0]));
			ValuesEmulator.put(nodesInput, "updateInternalRefs", true);
			
			/*
			 * Note: Call to internal Service
			 */
			output = Service.doInvoke(NSName.create("wm.server.ns.dependency:copyNodes"), nodesInput);
			
			IDataMap outputMap = new IDataMap(output);
			String success = outputMap.getAsString("isSuccessful");
			IDataCursor resultCursor = result.getCursor();
			
			IDataUtil.put(resultCursor,  "success", success);
			
			// "errors" is added only when isSuccessful is "false" in any case; "warnings" and
			// "copiedNodes" are always put, even when the output lacks them.
			if ( "false".equalsIgnoreCase(success)) {
				IDataUtil.put(resultCursor,  "errors", (outputMap.get("errors")));
			}
			
			IDataUtil.put(resultCursor,  "warnings", (outputMap.get("warnings")));
			IDataUtil.put(resultCursor,  "copiedNodes", (outputMap.get("successfulNodes")));
			
		}
		
		return result;
		
	}

	
	/**
	 * 
	 * @param nodes - Array of fully qualified node name
	 * @param targetNs  - namespace for copied node in new package
	 * @param pkgName
	 * @return
	 * @throws Exception
	 */
	public static IData copyNodesWithReferences(String[] nodes, String targetNs, String pkgName) throws Exception {
		
		// Keyed by source name, so nodes and their shared references appear once in the copy
		// request.
		Map<String, String> sourceTargetMap = new HashMap<>();
		String node = null;
		
		for (int i = 0; i < nodes.length; i++) {
			
			node = nodes[i];
			
			// Every listed node is checked before its references are collected, so a missing node
			// aborts the whole call before any copy is requested.
			if (!nodeExists(node)) {
				throw new Exception("Node by name '" + node + "' does not exist"); 
			}
			
			sourceTargetMap.put(node, deriveNewDocRef(node, targetNs));
			
			introspectReferences(node, sourceTargetMap, targetNs);
			
		}
		
		return copyNodesWithReferences(sourceTargetMap, pkgName);
		
	}

	
	/**
	 * Depth-first walk that adds every node reachable through references to documentMap, each
	 * mapped to its name under targetNs. Keys are source names, so a node reached twice keeps a
	 * single entry with the same derived target.
	 */
	private static void introspectReferences(String nsName, Map<String, String> documentMap, String targetNs) throws Exception {
		
		ArrayList<String> references = getReferencedInNode(nsName);
		
		for (String reference : references) {

			if (documentMap.containsKey(reference)) {
				continue;
			}

			documentMap.put(reference, deriveNewDocRef(reference, targetNs));
			
			introspectReferences(reference, documentMap, targetNs);
			
		}
		
	}
	

	/**
	 * Keeps the part after the first colon and puts it under targetNs, e.g. "a.b:doc" with
	 * targetNs "x.y" gives "x.y:doc". A name without a colon is returned unchanged.
	 */
	private static String deriveNewDocRef(String nsName, String targetNs) {
		
		String[] split = nsName.split(":");
		
		if (split != null && split.length > 1 ) {
			
			StringBuffer sb = new StringBuffer(targetNs);
			sb.append(":").append(split[1]);
			return sb.toString();
			
		}
				
		return nsName;
		
	}

	
	/**
	 * Returns fully qualified names of the nodes this node references, in the order the dependency
	 * service lists them.
	 */
	public static ArrayList<String> getReferencedInNode(String nodeName) throws Exception {
		
		ArrayList<String> returnList = new ArrayList<String>();
		
		IData input = IDataFactory.create();
		
		ValuesEmulator.put(input, "node", nodeName);
		
		IData output = Service.doInvoke("wm.server.ns.dependency", "getReferenced", input);
		
		IDataMap outputMap = new IDataMap(output);
		
		IDataMap referencedMap = new IDataMap(outputMap.getAsIData("referenced"));
		
		if( referencedMap!=null && referencedMap.size()>0 ){
			
			IData[] referenceArray = referencedMap.getAsIDataArray("reference");
			
			IDataMap referenceMap = null;
			
			for (IData reference : referenceArray) {
				
				referenceMap = new IDataMap(reference);
				
				// Only references in "package/nsName" form are followed. References from system
				// packages, and names that no longer resolve in the current namespace, are left
				// out.
				if( referenceMap.getAsString("name").indexOf("/")!=-1 ){
					
					//Only handles references in "packageName/nsName" format
					String[] referenceNames = referenceMap.getAsString("name").split("/");
					
					if( !isFromSystemPackage(referenceNames[0]) ){
						
						NSName nsNameRef = NSName.create(referenceNames[1]);
						NSNode nsNodeRef = Namespace.current().getNode(nsNameRef);
						
						if( nsNodeRef!=null ){
							returnList.add(nsNodeRef.getNSName().getFullName());
						}
						
					}
					
				}
				
			}
			
		}
		
		return returnList;
		
	}
	
	
	private static boolean isFromSystemPackage(String packageName) {
		
		String property = (String)PackageManager.getPackage(packageName)
				.getProperty( "system_package" );
		
		return "yes".equalsIgnoreCase(property);
		
	}
	
	public static String documentToXMLString(IData document, String documentTypeName, boolean encode) throws Exception {
		
		IData iData = IDataFactory.create();
		
		InvokeState invokeState = null;
		
		try {
			
	    	// Access checks are switched off for the whole sequence and set back to true in
	    	// finally, also when a step throws.
	    	invokeState = com.wm.app.b2b.server.InvokeState.getCurrentState();
	    	
	    	if(invokeState != null) {
	    		invokeState.setCheckAccess(false);
	    	}
	        
			ValuesEmulator.put(iData, "document", document);
			ValuesEmulator.put(iData, "documentTypeName", documentTypeName);
			ValuesEmulator.put(iData, "useNamespacesOfDocumentType", true);
			ValuesEmulator.put(iData, "generateRequiredTags", true);
			ValuesEmulator.put(iData, "encode", encode);
			Service.doInvoke("pub.xml", "documentToXMLString", iData);
			
		}finally{
			
			if(invokeState != null) {
				invokeState.setCheckAccess(true);
			}
			
		}
		
		
		// The result is read from the same pipeline that was passed to the invoke, after the
		// access check has been restored.
		return (String)ValuesEmulator.get(iData, "xmldata");
		
	}
	
	public static IData streamToDocument(InputStream inputStream, String documentTypeName) throws Exception {
		
		InvokeState invokeState = null;
		IData document = null;
		
		try {
			
	    	invokeState = com.wm.app.b2b.server.InvokeState.getCurrentState();
	    	
	    	if(invokeState != null) {
	    		invokeState.setCheckAccess(false);
	    	}
	        
	    	IData streamToStringIData = IDataFactory.create();
			ValuesEmulator.put(streamToStringIData, "inputStream", inputStream);
			Service.doInvoke("pub.io", "streamToString", streamToStringIData);
			
			String restMsgString = (String)ValuesEmulator.get(streamToStringIData, "string");
			
			// A null or empty stream body gives null without parsing; the finally block still
			// restores the access check.
			if (restMsgString == null || restMsgString.isEmpty()) {
				return null;
			}
			
			IData xmlStringToXMLNodeIdata = IDataFactory.create();
			ValuesEmulator.put(xmlStringToXMLNodeIdata, "xmldata", restMsgString);
			Service.doInvoke("pub.xml", "xmlStringToXMLNode", xmlStringToXMLNodeIdata);
			
			IData xmlNodeToDocumentIdata = IDataFactory.create();
			ValuesEmulator.put(xmlNodeToDocumentIdata, "node", ValuesEmulator.get(xmlStringToXMLNodeIdata, "node"));
			// makeArrays is "false", so repeated elements are not forced into arrays beyond what
			// the document type declares.
			ValuesEmulator.put(xmlNodeToDocumentIdata, "makeArrays", "false");
			ValuesEmulator.put(xmlNodeToDocumentIdata, "documentTypeName", documentTypeName);
			ValuesEmulator.put(xmlNodeToDocumentIdata, "useNamespacesOfDocumentType", "true");
			Service.doInvoke("pub.xml", "xmlNodeToDocument", xmlNodeToDocumentIdata);
			
			document = (IData)ValuesEmulator.get(xmlNodeToDocumentIdata, "document");
			
		} finally {
			if(invokeState != null) {
				invokeState.setCheckAccess(true);
			}
		}
		
		return document;
		
	}
	

	/**
	 * Obtain a list of dependents for the given node
	 * @param nsName				The fully qualified namespace name of the node
	 * @param showAll				A boolean value indicating whether to show all dependencies, or to apply a WmCloudStreams package filter
	 * @return						A list of all the nodes that have it in dependency chain
	 * @throws Exception
	 */
	public static Collection<String> getNodeDependents(String nsName, boolean showAll) throws Exception {

		// LinkedHashSet keeps the order returned by the dependency service and drops duplicate
		// names.
		Set<String> dependents = new LinkedHashSet<String>();

		NSNode node = Namespace.current().getNode(nsName);
		
		// A node that does not resolve gives an empty collection without invoking the dependency
		// service.
		if(node == null) {
			return dependents;
		}

		IDataMap inputMap = new IDataMap();
		inputMap.put("node", node.getNSName().getFullName());

		// Without showAll the search is limited to the WmCloudStreams package.
		if(!showAll) {
			IDataMap filterMap = new IDataMap();
			filterMap.put("package", "WmCloudStreams");

			inputMap.put("filter", filterMap.getIData());
		}

		IData dependencies = Service.doInvoke("wm.server.ns.dependency", "getDependent", inputMap.getIData());

		if(dependencies != null) {
			IDataMap map = new IDataMap(dependencies);
			IDataMap depMap = new IDataMap(map.getAsIData("dependent"));
			IData[] referencers = depMap.getAsIDataArray("referencedBy");

			IDataMap individualRefMap;
			if(referencers != null) {
				for(IData referencer : referencers) {
					individualRefMap = new IDataMap(referencer);
					// Referencer names are in "package/nsName" form; only the part after the slash
					// is resolved, and names that do not resolve are skipped.
					String[] names = individualRefMap.getAsString("name").split("/");
					NSName nsNameRef = NSName.create(names[1]);
					NSNode nsNodeRef = Namespace.current().getNode(nsNameRef);
					if( nsNodeRef!=null ){
						dependents.add(nsNodeRef.getNSName().getFullName());
					}
				}
			}
		}

		return dependents;
	}
	
	/**
	 * Method helps install CloudStreams provider
	 * 
	 * @param providerName
	 * @param activateOnInstall
	 * @param archiveOnInstall
	 * @throws Exception
	 */
	public static void installProvider(String providerName, String activateOnInstall, String archiveOnInstall) throws Exception{

		IData input = IDataFactory.create();
		// The package file name is providerName with ".zip" appended, e.g. "X" becomes "X.zip";
		// the activation and archive flags are passed through as strings.
		ValuesEmulator.put(input, "packageFile", new StringBuffer(providerName).append(".zip").toString());
		ValuesEmulator.put(input, "activateOnInstall", activateOnInstall);
		ValuesEmulator.put(input, "archiveOnInstall", archiveOnInstall);
		
		Service.doInvoke(NSName.create("pub.packages:installPackage"), input);

	}


	/**
	 * Move nodes in IS
	 * 
	 * @param input A list of IData nodes(to-be moved nodes should be part of this list)
	 * @throws Exception
	 */
	public static IData moveNodes(List<IData> input) throws Exception {
		
		IData svcData = IDataFactory.create();
		ValuesEmulator.put(svcData, "nodes", input.toArray(new IData[0]));
		return Service.doInvoke("wm.server.ns.dependency", "moveNodes", svcData);
	}
	
	
	/**
	 * Get a list of result for <b>getNodeList</b> service
	 * 
	 * @param ifcName
	 * @param packageName
	 * @throws Exception
	 */
	public static List<IData> getNodeList(String ifcName, String packageName) throws Exception {
		
		IDataMap inputMap = new IDataMap();
		inputMap.put("interface", ifcName);
		inputMap.put("package", packageName);
		IData invokeOutput = Service.doInvoke("wm.server.ns", "getNodeList", inputMap.getIData());
		IDataCursor cursor = invokeOutput.getCursor();
		IData[] iDataArray = IDataUtil.getIDataArray(cursor, "nodeList");
		cursor.destroy();
		
		// A missing nodeList gives null, not an empty list. A returned list is backed by the array
		// and has a fixed size.
		if(iDataArray != null) {
			return Arrays.asList(iDataArray);
		} else {
			return null;
		}
	}
	
	/**
	 * Check if a folder/directory <b>folderName</b> exists inside a package <b>packageName</b>
	 * 
	 * @param folderName
	 * @param packageName
	 */
	public static boolean folderExistsInPackage(String folderName, String packageName) {

		com.wm.app.b2b.server.Package pkg = PackageManager.getPackage(packageName);
		// A package that is not loaded gives false.
		if(pkg != null) {
			return pkg.getStore().descriptionPathExists(NSName.create(folderName));
		}
		return false;
	}
	
	/**
	 * Validate the IS service with an NSName specification
	 * 
	 * @param serviceReference		Fully qualified namespace name of the service
	 * @param conformsToSpec		Specification the service is expected to use, or null to skip the check
	 * @param throwExceptionIfInvalidSpec	Whether to throw instead of returning null on a specification mismatch
	 * @return						Returns the fully qualified name of the matching service if there is a match 
	 * 								or null if there is no match
	 * @throws Exception			If the specification does not match and throwExceptionIfInvalidSpec is set,
	 * 								or (as IllegalArgumentException) if the reference is not a service
	 */
	public static NSName validateService(String serviceReference, NSName conformsToSpec, boolean throwExceptionIfInvalidSpec) throws Exception {
		// A missing node or a node that is not a service always ends in IllegalArgumentException,
		// whatever conformsToSpec is.
		NSNode node = Namespace.current().getNode(serviceReference);
		if(node != null && node instanceof NSService) {
			NSService serviceNode = (NSService) node;
			NSName serviceSpec = serviceNode.getSpecification();

			// A null conformsToSpec accepts any service. Otherwise the service must have a
			// specification equal to it; a service with none never matches.
			if (conformsToSpec == null || (serviceSpec != null && conformsToSpec.equals(serviceSpec))) {
				return node.getNSName();
			} else {
				if (throwExceptionIfInvalidSpec) {
					// A service without a specification is reported with an empty specification
					// name.
					String specName = serviceSpec == null ? "" :  serviceSpec.getFullName();
					String errMsg = ICloudStreamsLogger.CONNECTION_LOG_RES.newMessage("0503.0127",
							new String[] {specName, serviceReference, conformsToSpec.getFullName()}).
							getMessage(InvokeState.getCurrentLocale());
					throw new Exception(errMsg);
				}
				return null;
			}
		}

		String errorMessage = ICloudStreamsLogger.CONNECTION_LOG_RES.newMessage("0503.0126", new Object[]{serviceReference})
				.getMessage(InvokeState.getCurrentLocale());
		throw new IllegalArgumentException(errorMessage);
	}
}
