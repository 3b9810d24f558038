/*
 * Builds and maintains wrapper flow services for cloud connector operations, and converts
 * business-object metadata and pipeline data into the shapes those services need.
 * getWrapperService copies a template flow service into a folder named after the connector
 * service, and updateServiceStepsAndMappings then points the template's "$REPLACE$" invoke steps
 * at the connector service and renames their mapping roots. cleanup and unlock act on that same
 * folder, whose name and package all derive from getCloudConnectorServiceName.
 * createBusinessObjectRecord and handleRelationship turn BusinessObject beans into nested NSRecord
 * trees. The remaining helpers split record arrays into batches and strip namespace prefixes from
 * IData trees.
 */
package com.zallador.cloudstreams.ext;

import com.zallador.cloudstreams.client.common.util.WrapperType;
import com.zallador.cloudstreams.ext.model.AbstractMetadataCallbackModel;
import com.zallador.cloudstreams.ext.model.soap.BusinessObject;
import com.zallador.cloudstreams.ext.model.soap.BusinessParams;
import com.zallador.cloudstreams.ext.model.soap.RecordList;
import com.zallador.util.IDataMap;
import com.wm.app.b2b.server.BaseService;
import com.wm.app.b2b.server.FlowSvcImpl;
import com.wm.app.b2b.server.PackageManager;
import com.wm.app.b2b.server.ServerAPI;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.ns.Interface;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.app.b2b.ws.ns.NSFacade;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.data.ValuesEmulator;
import com.wm.lang.flow.FlowElement;
import com.wm.lang.flow.FlowInvoke;
import com.wm.lang.flow.FlowMap;
import com.wm.lang.flow.FlowMapCopy;
import com.wm.lang.flow.FlowMapDelete;
import com.wm.lang.flow.FlowRoot;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSInterface;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSRecordWmPathProcessor;
import com.wm.lang.ns.NSSchema;
import com.wm.lang.ns.WmPathInfo;
import com.wm.lang.ns.WmPathItem;
import com.wm.lang.schema.SimpleType;
import com.wm.lang.schema.SimpleTypeUtil;
import com.wm.util.Values;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

/**
 * This is utility class for assigning proper package and folder name for the
 * wrapper flow service
 */
public class ConnectorExtensionUtils {
	/**
	 * Returns null when either argument is null, when no interaction matches, or when the template
	 * is not a flow service; otherwise returns the freshly copied wrapper node. Any exception
	 * raised along the way is logged and rethrown as a ServiceException naming the interaction.
	 */
	public static FlowSvcImpl getWrapperService(
			AbstractMetadataCallbackModel metadataCallbackModel, ConnectorExtensionMetadata connectorHandlerBean)
			throws ServiceException {
		
		if(metadataCallbackModel == null || connectorHandlerBean == null){
			return null;
		}
		
		try {

			String operationName = metadataCallbackModel.getInteractionName();
			
			List<ConnectorExtensionInteraction> extInteractions = connectorHandlerBean.getExtInteractions(metadataCallbackModel.getServiceName());
			ConnectorExtensionInteraction[] interactions = extInteractions.toArray(new ConnectorExtensionInteraction[extInteractions.size()]);
			
			NSName templateServiceName = null;
			// The loop has no break, so when several interactions share the operation name, the
			// last match supplies the template service.
			for (ConnectorExtensionInteraction connectorExtensionInteraction : interactions) {
				if (operationName.equals(connectorExtensionInteraction.getOperationName())) {
					templateServiceName = connectorExtensionInteraction.getTemplateService();
				}
			}

			if (templateServiceName == null) {
				return null;
			}

			String templateName = templateServiceName
					.getFullName();
			NSNode templateNode = Namespace.current().getNode(templateName);
			// Also covers a template name that resolves to no node, because instanceof is false
			// for null.
			if (!(templateNode instanceof FlowSvcImpl)) {
				return null;
			}

			// Calling this has a side effect: createFolder makes the wrapper folder and every
			// missing parent before the copy runs.
			NSName wrapperServiceFullName = getWrapperServiceFullName(
					metadataCallbackModel);
			String wrapperServicePackageName = getWrapperServicePackageName(metadataCallbackModel);
			 IData inlineConnection = metadataCallbackModel.getInlineConnection();
	

			// Removes any earlier wrapper with the same name first, so that the copy below is made
			// from the current template.
			if (Namespace.current().nodeExists(wrapperServiceFullName)) {
				IDataMap deleteNodeInputMap = new IDataMap();
				deleteNodeInputMap.put("node_nsName", wrapperServiceFullName);
				deleteNodeInputMap.put("node_pkg", wrapperServicePackageName);
				deleteNodeInputMap.put("isCascaded", false);
				deleteNodeInputMap.put("deleteFromVCS", false);

				Service.doInvoke(NSName.create("wm.server.ns:deleteNode"),
						deleteNodeInputMap.getIData());
			}

			// The template is copied into the connector service's own package under the derived
			// wrapper name; isRecursive is passed as the string "true".
			IDataMap copyNodeInputMap = new IDataMap();
			copyNodeInputMap.put("source", templateName);
			copyNodeInputMap.put("target", wrapperServiceFullName);
			copyNodeInputMap.put("targetpkg", wrapperServicePackageName);
			copyNodeInputMap.put("isRecursive", "true");

			Service.doInvoke(NSName.create("wm.server.ns:copyNode"),
					copyNodeInputMap.getIData());

			FlowSvcImpl wrappedFlowServiceNode = (FlowSvcImpl) Namespace
					.current().getNode(wrapperServiceFullName);
			if (wrappedFlowServiceNode != null) {
				// The inline connection IData is added as an extra field of the wrapper's input
				// signature, built by NSField.create from the IData.
				if(inlineConnection != null){
					wrappedFlowServiceNode.getSignature().getInput().addField(NSField.create(null, inlineConnection));
				}
			}

			return wrappedFlowServiceNode;

		} catch (Exception e) {
			ServerAPI.logError(e);
			throw new ServiceException(
					"Error occured while creating a wrapper service for operation name : '"
							+ metadataCallbackModel
									.getInteractionName()
							+ "'. Actual error is : "
							+ e.getLocalizedMessage());
		}

	}

	/**
	 * Deletes the whole wrapper folder, with every wrapper inside it, in the connector service's
	 * package. The delete is skipped when the folder does not exist.
	 */
	public static void cleanup(AbstractMetadataCallbackModel metadataCallbackModel) throws ServiceException {
		
		String wrapperServicePackageName = getWrapperServicePackageName(metadataCallbackModel);
		NSName wrapperServiceFolderName = getWrapperServiceFolderName(metadataCallbackModel);
		
		if (Namespace.current().nodeExists(wrapperServiceFolderName)) {
			IDataMap deleteNodeInputMap = new IDataMap();
			deleteNodeInputMap.put("node_nsName", wrapperServiceFolderName);
			deleteNodeInputMap.put("node_pkg", wrapperServicePackageName);
			deleteNodeInputMap.put("isCascaded", false);
			deleteNodeInputMap.put("deleteFromVCS", false);

			try {
				Service.doInvoke(NSName.create("wm.server.ns:deleteNode"),
						deleteNodeInputMap.getIData());
			} catch (Exception e) {
				throw new ServiceException("Error deleting wrapper folder : '"+wrapperServiceFolderName.getFullName()+"'. Error is : "+e);
			}
		}
	}

	/**
	 * The wrapper always lives in the same package as the connector service named by
	 * getCloudConnectorServiceName.
	 */
	public static String getWrapperServicePackageName(AbstractMetadataCallbackModel metadataCallbackModel)
			throws ServiceException {
		BaseService originalService = Namespace.getService(NSName.create(metadataCallbackModel
				.getCloudConnectorServiceName()));
		String packageName = originalService.getPackageName();

		return packageName;
	}

	public static NSName getWrapperServiceFolderName(
			AbstractMetadataCallbackModel metadataCallbackModel)
			throws ServiceException {
		BaseService originalService = Namespace.getService(NSName.create(metadataCallbackModel
				.getCloudConnectorServiceName()));
		// The folder is the connector service's interface with its node name appended; for
		// "a.b:op" this gives "a.b.op".
		String wrappedFolderName = originalService.getNSName().getInterfaceNSName().getFullName()
				+ "." + originalService.getNSName().getNodeName();
		return NSName.create(wrappedFolderName);
	}
	
	/**
	 * Derives the wrapper name from the connector service. For "a.b:op", the folder is "a.b.op"
	 * and the result is "a.b.op:op". The folder chain is created as a side effect, so callers that
	 * only need the name still touch the namespace.
	 */
	public static NSName getWrapperServiceFullName(
			AbstractMetadataCallbackModel metadataCallbackModel)
			throws ServiceException {
		
		BaseService originalService = Namespace.getService(NSName.create(metadataCallbackModel
				.getCloudConnectorServiceName()));
		String packageName = originalService.getPackageName();
		String wrappedFolderName = originalService.getNSName().getInterfaceNSName().getFullName()
				+ "." + originalService.getNSName().getNodeName();
		createFolder(packageName, wrappedFolderName);
		String serviceNodeName = originalService.getNSName().getNodeName()
				.toString();
		String wrappedServiceFullName = wrappedFolderName + ":"
				+ serviceNodeName;

		return NSName.create(wrappedServiceFullName);
	}
	
	/**
	 * Rebuilds body's field list with each field named placeholder swapped for replaceWith. Nested
	 * records are searched recursively first, so placeholders are replaced at every depth. The
	 * replacement takes on the dimensions of the field it replaces.
	 */
	public static void searchAndReplaceRecord(NSRecord body, NSRecord replaceWith, String placeholder){
		    NSField[] fields = body.getFields();
		    NSField[] newList = new NSField[fields.length];
		    int i=0;
		    for (NSField nsField : fields) {
		    	if(placeholder.equals(nsField.getName())){
		    		// The same replaceWith instance is inserted for every match, so the last
		    		// match's dimensions are the ones it keeps.
		    		newList[i]= replaceWith;
		    		newList[i].setDimensions(nsField.getDimensions());
		    		i++;
		    	}else{
			    	// Non-matching nested records are rewritten in place before they are re-added
			    	// to body.
			    	if(nsField instanceof NSRecord){
			    		searchAndReplaceRecord((NSRecord)nsField, replaceWith,placeholder);
			    	}
		    		newList[i++]=nsField;
		    	}
		    }
		    // Fields are cleared and re-added in their original order; a replaced field keeps the
		    // position of the placeholder.
		    body.removeAllFields();
		    for(int j=0;j<newList.length;j++){
		    	body.addField(newList[j]);
		    }
		    
	}

	/**
	 * This method creates NSRecord hierarchy for given BusinessObject Bean.
	 * This method does not Serialized the NSRecord to disk which need to be done explicitly. 
	 * 
	 * @param businessObject
	 * @return
	 */
	public static NSRecord createBusinessObjectRecord(BusinessObject businessObject)
	{
		return createBusinessObjectRecord(businessObject, false);
	}
	
	/**
	 * This method creates NSRecord hierarchy for given BusinessObject Bean.
	 * This method does not Serialized the NSRecord to disk which need to be done explicitly. 
	 * 
	 * Fields that have a wrapper type and are either "Custom" or built with
	 * "includeWrapperType" set to "true" are generated with conceptName = 3
	 * instead of conceptName = 1.
	 * 
	 * @param businessObject
	 * @param includeWrapperType - Based on this flag, we determine whether we need
	 * to set conceptNumber of fields with a wrapper type to 3 instead of 1 for non "Custom" fields too
	 * @return
	 */
	public static NSRecord createBusinessObjectRecord(BusinessObject businessObject, boolean includeWrapperType)
	{
		// A null bean gives null; otherwise the record is named after getBoName and gets one field
		// per BusinessParams entry.
		if(businessObject == null){
			return null;
		}
		
		NSRecord bo = new NSRecord(Namespace.current());
		bo.setName(businessObject.getBoName());
		
		BusinessParams[] businessParams = businessObject.getBusinessParams();
		
		// The branches are checked in order: a named relationship becomes a child record named
		// after the relationship; otherwise a record list becomes a child record named after the
		// field; anything else becomes a leaf field.
		for(BusinessParams params : businessParams){
			
			/*
			 * Order of the if and else codes below are very important
			 */
			if(params.getRelationship() != null && params.getRelationship().getName() != null){
				//This is very important
				//Do not change or re-order this else next else if block. 
				String dimensionString = params.getFieldDimension();
				// The dimension string is parsed as an integer, and null means 0. For example, "1"
				// gives 1, and a non-numeric value makes Integer.valueOf throw
				// NumberFormatException.
				int dim = dimensionString == null ? 0 : Integer.valueOf(params.getFieldDimension());
				NSRecord boChildRecord = new NSRecord(bo.getNamespace(), params.getRelationship().getName(), dim);
				// Only an explicit Boolean.TRUE marks the child record as required; both null and
				// false leave it optional.
				boChildRecord.setOptional(!Boolean.TRUE.equals(params.getIsRequired()));
				
				// Child fields are filled from the record list before the child is added to bo;
				// handleRelationship returns at once when the list is null.
				handleRelationship(params.getRecordList(), boChildRecord, includeWrapperType);
				
				bo.addField(boChildRecord);
				
			}else if(params.getRecordList() != null){
				//This is very important
				//Do not change or re-order this else block. 
				String dimensionString = params.getFieldDimension();
				int dim = dimensionString == null ? 0 : Integer.valueOf(params.getFieldDimension());
				NSRecord boChildRecord = new NSRecord(bo.getNamespace(), params.getFieldName(), dim);
				boChildRecord.setOptional(!Boolean.TRUE.equals(params.getIsRequired()));
				
				handleRelationship(params.getRecordList(), boChildRecord, includeWrapperType);
				
				bo.addField(boChildRecord);
				
			}else{
				
				String dimensionString = params.getFieldDimension();
				int dim = dimensionString == null ? 0 : Integer.valueOf(params.getFieldDimension());
				String soapType = params.getSoapType();
				boolean isCustom = params.isCustom();
				String wrapperType = params.getWrapperType();

				NSField boField = null;
				// A soap type of "record", in any case, makes a record; otherwise the type code is
				// 3 when a wrapper type exists and either the field is custom or
				// includeWrapperType is set, and 1 in every other case.
				if(soapType != null && soapType.equalsIgnoreCase("record")){
					  boField = new NSRecord(bo.getNamespace(), params.getFieldName(), dim);
				  }else if((isCustom || includeWrapperType) && wrapperType != null){
					  boField = new NSField(bo.getNamespace(), params.getFieldName(), 3, dim);
				  }else{
					  boField = new NSField(bo.getNamespace(), params.getFieldName(), 1, dim);
				  }				 
				updateNSFieldProperties(boField, params, includeWrapperType);
				
				bo.addField(boField);
			}
			
		}
		
		return bo;
	}
	
	
	/**
	 * Recursive counterpart of createBusinessObjectRecord for RecordList entries, using the same
	 * three-branch order. Here any non-null relationship takes the first branch, even one whose
	 * name is null. Nested records take their namespace from Namespace.current() rather than from
	 * the parent.
	 */
	private static void handleRelationship(RecordList[] recordLists, NSRecord boChildRecord, boolean includeWrapperType){
		
		if(recordLists == null){
			return;
		}
		
		for(RecordList recordList : recordLists){
			
			/*
			 * Order of the if and else codes below are very important
			 */
			if(recordList.getRelationship() != null){
				//This is very important
				//Do not change or re-order this else if next else if block. 
				String dimensionString = recordList.getFieldDimension();
				int dim = dimensionString == null ? 0 : Integer.valueOf(recordList.getFieldDimension());
				NSRecord childRecord = new NSRecord(Namespace.current(), recordList.getRelationship().getName(), dim);
				childRecord.setOptional(!Boolean.TRUE.equals(recordList.getIsRequired()));
				
				// The child is attached to its parent before recursion, so the tree is built
				// top-down.
				boChildRecord.addField(childRecord);
				
				handleRelationship(recordList.getRecordList(), childRecord, includeWrapperType);
			} else if(recordList.getRecordList() != null){
				//This is very important
				//Do not change or re-order this else block. 
				String dimensionString = recordList.getFieldDimension();
				int dim = dimensionString == null ? 0 : Integer.valueOf(recordList.getFieldDimension());
				NSRecord childRecord = new NSRecord(Namespace.current(), recordList.getFieldName(), dim);
				childRecord.setOptional(!Boolean.TRUE.equals(recordList.getIsRequired()));
				
				boChildRecord.addField(childRecord);
				
				handleRelationship(recordList.getRecordList(), childRecord, includeWrapperType);				
			} else{
				  // Leaf fields follow the same record / type 3 / type 1 choice as the leaves in
				  // createBusinessObjectRecord.
				  String dimensionString = recordList.getFieldDimension();
				  int dim = dimensionString == null ? 0 : Integer.valueOf(recordList.getFieldDimension());
				  NSField boField = null;
				  String soapType = recordList.getSoapType();
				  boolean isCustom = recordList.isCustom();
				  String wrapperType = recordList.getWrapperType();
				  if(soapType != null && soapType.equalsIgnoreCase("record")){
					  boField = new NSRecord(boChildRecord.getNamespace(), recordList.getFieldName(), dim);
				  }else if((isCustom || includeWrapperType) && wrapperType != null){
					  boField = new NSField(boChildRecord.getNamespace(), recordList.getFieldName(), 3, dim);
				  }else{
					  boField = new NSField(boChildRecord.getNamespace(), recordList.getFieldName(), 1, dim);
				  }
				updateNSFieldProperties(boField, recordList, includeWrapperType);
				boChildRecord.addField(boField);
			}
		}
		
	}
	
	/**
	 * Copies label, required, nillable, picklist, content type and wrapper type from a
	 * BusinessParams onto an already built field. A null required or nillable flag counts as
	 * false, which makes the field optional and not nillable.
	 */
	private static void updateNSFieldProperties(NSField field, BusinessParams param, boolean includeWrapperType){
		
		String fieldLabel =  param.getFieldLabel(); 
		if(fieldLabel != null){
			field.setComment(fieldLabel);
		}
		
		Boolean isRequired = param.getIsRequired();
		if(isRequired != null && isRequired){
			field.setOptional(false); 
		}else{
			field.setOptional(true); 
		}
		
		Boolean isNillable = param.getIsNillable();
		if(isNillable != null && isNillable){
			field.setNillable(true);
		}else{
			field.setNillable(false);
		}
		
		String[] picklist = param.getPicklist();
		if(picklist != null){
			field.setStringOptions(picklist);
		}
		
		String soapType = param.getSoapType();
		if (soapType != null) {
			// A prefix is stripped only when the colon is past position 0. For example,
			// "xsd:string" becomes "string", while ":string" stays unchanged.
			int indexOf = soapType.indexOf(":");
			if (indexOf > 0) {
				soapType = soapType.substring((indexOf + 1));
			}
			// A content type is set only when the stripped name is a simple type in the
			// "pub.schema.w3c:datatypes" schema; any other name leaves the field's content type
			// untouched.
			NSSchema schema = (NSSchema) field.getNamespace().getNode(NSName.create("pub.schema.w3c:datatypes"));
			if (schema.containsSimpleType(soapType)) {
				SimpleType st = SimpleTypeUtil.create(field.getNamespace(), soapType);
				field.setContentType(st);
			}
		}
		
		boolean isCustom = param.isCustom();
		String wrapperType = param.getWrapperType();
		// The wrapper type code is set under the same condition that chose type code 3 when the
		// field was built.
		if ((isCustom || includeWrapperType) && wrapperType != null) {
			field.setJavaWrapperType(WrapperType.getCode(wrapperType));
		}
		
	}
	
	/**
	 * Same property copy as the BusinessParams overload, applied to a RecordList entry.
	 */
	private static void updateNSFieldProperties(NSField field, RecordList param, boolean includeWrapperType){
		
		String fieldLabel =  param.getFieldLabel(); 
		if(fieldLabel != null){
			field.setComment(fieldLabel);
		}
		
		Boolean isRequired = param.getIsRequired();
		if(isRequired != null && isRequired){
			field.setOptional(false); 
		}else{
			field.setOptional(true); 
		}
		
		Boolean isNillable = param.getIsNillable();
		if(isNillable != null && isNillable){
			field.setNillable(true);
		}else{
			field.setNillable(false);
		}
		
		String[] picklist = param.getPicklist();
		if(picklist != null){
			field.setStringOptions(picklist);
		}
		
		String soapType = param.getSoapType();
		if (soapType != null) {
			int indexOf = soapType.indexOf(":");
			if (indexOf > 0) {
				soapType = soapType.substring((indexOf + 1));
			}
			NSSchema schema = (NSSchema) field.getNamespace().getNode(NSName.create("pub.schema.w3c:datatypes"));
			if (schema.containsSimpleType(soapType)) {
				SimpleType st = SimpleTypeUtil.create(field.getNamespace(), soapType);
				field.setContentType(st);
			}
		}
		
		
		boolean isCustom = param.isCustom();
		String wrapperType = param.getWrapperType();
		if ((isCustom || includeWrapperType) && wrapperType != null) {
			field.setJavaWrapperType(WrapperType.getCode(wrapperType));
		}
		
	}
	
	/**
	 * Collects the wrapper folder and the nodes listed under it, then passes all of them in one
	 * call to "wm.server.nsimpl:unlockNodes". Failures are logged and rethrown with the folder
	 * name.
	 */
	public static void unlock(
			AbstractMetadataCallbackModel metadataCallbackModel) throws ServiceException {
		String wrapperServicePackageName = getWrapperServicePackageName(metadataCallbackModel);
		NSName wrapperServiceFolderName = getWrapperServiceFolderName(metadataCallbackModel);
		try {
			ArrayList<IData> nodesList = new ArrayList<IData>(); 
			IData wrapperServiceFolderNameIData =IDataFactory.create();
			ValuesEmulator.put(wrapperServiceFolderNameIData,"node_nsName",wrapperServiceFolderName);
			ValuesEmulator.put(wrapperServiceFolderNameIData,"node_pkg",wrapperServicePackageName);
			// The folder's own entry comes first in the list, followed by the entries returned by
			// getNodeList.
			nodesList.add(wrapperServiceFolderNameIData);
			
			IData getNodeListInput =IDataFactory.create();
			ValuesEmulator.put(getNodeListInput,"interface",wrapperServiceFolderName);
			ValuesEmulator.put(getNodeListInput,"package",wrapperServicePackageName);
			
			IData nodeListIData = Service.doInvoke(NSName.create("wm.server.ns:getNodeList"), getNodeListInput);
			// Each entry of the returned nodeList goes into the unlock input as it is.
			IData[] nodeList = (IData[]) ValuesEmulator.get(nodeListIData, "nodeList");
			List<IData> nodesArrayList = Arrays.asList(nodeList);
			
			nodesList.addAll(nodesArrayList);
			IData nodes =IDataFactory.create();
			
			ValuesEmulator.put(nodes,"nodes",(nodesList.toArray(new IData[]{})));

			Service.doInvoke(NSName.create("wm.server.nsimpl:unlockNodes"), nodes);

		} catch (Exception e) {
			ServerAPI.logError(e);
			throw new ServiceException(
					"Error occured while unlocking wrapper service folder : '"
							+ wrapperServiceFolderName
							+ "'. Actual error is : "
							+ e.getLocalizedMessage());
		}
	}
	/**
	 * Rebuilds a path string by joining each item's toString with no separator added, so any
	 * separators must come from the items themselves.
	 */
	private static String createStringPath(WmPathItem[] pathItems) {
		StringBuilder sb = new StringBuilder();

		for (WmPathItem onePathItem : pathItems) {
			sb.append(onePathItem.toString());
		}

		return sb.toString();

	}
	
	/**
	 * Rewrites a wrapper copied from a template. Each INVOKE step named "$REPLACE$" is made to
	 * call the connector service, its input mappings target "<node>Input", and its output mappings
	 * read from "<node>Output". The "<node>Input" and "<node>Output" fields are then dropped from
	 * the pipeline. A null node is ignored, and the changed node is saved once at the end.
	 */
	public static void updateServiceStepsAndMappings(
			AbstractMetadataCallbackModel metadataCallbackModel,
			FlowSvcImpl flowWrapperServiceNode, ConnectorExtensionMetadata connectorHandlerBean)
			throws ServiceException {
		if (flowWrapperServiceNode == null) {
			return;
		}

		try {
			FlowRoot flowRoot = flowWrapperServiceNode.getFlowRoot();

			FlowElement replaceFlowElement = getNode(flowRoot, "INVOKE",
					"$REPLACE$");
			// Steps are found one at a time; each handled step is renamed to null below, so the
			// next search skips it and the loop ends when no named placeholder remains.
			while (replaceFlowElement != null) {
				String templateServiceName = null;
				
				// Records the template's own service name before setService replaces it, so that
				// the error below can name it.
				if (replaceFlowElement.getFlowType()
						.equalsIgnoreCase("INVOKE")) {
					templateServiceName = ((FlowInvoke) replaceFlowElement)
							.getService().getFullName();
				}

				replaceFlowElement.setName(null);
				FlowInvoke replaceFlowInvoke = (FlowInvoke) replaceFlowElement;
				replaceFlowInvoke.setService(NSName.create(metadataCallbackModel
						.getCloudConnectorServiceName()));

				FlowMap inputMap = replaceFlowInvoke.getInputMap();

				if (inputMap != null) {
					FlowMapCopy copyMaps[] = inputMap.getCopyMaps();
					for (FlowMapCopy flowMapCopy : copyMaps == null ? new FlowMapCopy[0] : copyMaps) {
						String existingToMap = flowMapCopy.getMapTo();

						WmPathItem[] pathItems = WmPathInfo
								.parsePath(existingToMap);
						// Only the first path segment is renamed. For connector service
						// "x.y:createOrder", a target such as "/tmplInput/id" becomes rooted at
						// "createOrderInput".
						pathItems[0].setName(NSName.create(metadataCallbackModel
								.getCloudConnectorServiceName()).getNodeName()
								+ "Input");
						flowMapCopy.setMapTo(createStringPath(pathItems));
					}
				}

				FlowMap outputMap = replaceFlowInvoke.getOutputMap();

				if (outputMap != null) {
					FlowMapCopy copyMaps[] = outputMap.getCopyMaps();

					// An invoke that has an output map but no copy mappings aborts the update with
					// an error naming the template service.
					if(copyMaps == null){
						throw new Exception("Missing expected out mapping information for "+templateServiceName);
					}
					for (FlowMapCopy flowMapCopy : copyMaps) {

						String existingFromMap = flowMapCopy.getMapFrom();
						WmPathItem[] pathItems = WmPathInfo
								.parsePath(existingFromMap);
						pathItems[0].setName(NSName.create(metadataCallbackModel
								.getCloudConnectorServiceName()).getNodeName()
								+ "Output");
						flowMapCopy.setMapFrom(createStringPath(pathItems));
					}
					// Two delete steps are appended after the copies so that the connector's input
					// and output documents are removed from the pipeline after their values have
					// been mapped out.
					FlowMapDelete dropField = new FlowMapDelete(new Values());
					dropField.setField(NSName.create(metadataCallbackModel
							.getCloudConnectorServiceName()).getNodeName()
							+ "Input");
					outputMap.addNode(dropField);

					dropField = new FlowMapDelete(new Values());
					dropField.setField(NSName.create(metadataCallbackModel
							.getCloudConnectorServiceName()).getNodeName()
							+ "Output");
					outputMap.addNode(dropField);
				}

				replaceFlowElement = getNode(flowRoot, "INVOKE", "$REPLACE$");
			}
			// Saved only after every placeholder has been rewritten; an exception before this
			// point leaves the node unsaved and surfaces as a ServiceException.
			NSFacade.updateNSNode(flowWrapperServiceNode);
		} catch (Exception e) {
			ServerAPI.logError(e);
			throw new ServiceException(
					"Error occured while updating wrapper service : '"
							+ flowWrapperServiceNode.getNSName()
									.getFullName()
							+ "'. Actual error is : "
							+ e.getLocalizedMessage());
		}
	}

	// Depth-first search for the first flow element of the given type and name
	private final static FlowElement getNode(FlowElement element, String type,
			String name) {
		// A null name matches only an element whose name is also null; a non-null name must be
		// equal to the element's name.
		if (element.getFlowType().equals(type)) {
			if (name == null && element.getName() == null) {
				return element;
			} else if (name != null && name.equals(element.getName())) {
				return element;
			}
		}
		// An element whose child array is null is a leaf: the search returns null there without
		// looking at its input or output maps.
		FlowElement nodes[] = element.getNodes();
		if (nodes == null)
			return null;
		// The input map is searched before the output map, and both before the child elements, so
		// this order decides which match is found first.
		if (element.getInputMap() != null) {
			FlowElement result = getNode(element.getInputMap(), type, name);
			if (result != null)
				return result;
		}
		if (element.getOutputMap() != null) {
			FlowElement result = getNode(element.getOutputMap(), type, name);
			if (result != null)
				return result;
		}
		for (int i = 0; i < nodes.length; i++) {
			FlowElement fe = nodes[i];
			if (fe != null) {
				FlowElement result = getNode(fe, type, name);
				if (result != null)
					return result;
			}
		}
		return null;
	}

	/**
	 * Returns the default cloud service name of the first interaction whose operation name
	 * matches, or null when none matches.
	 */
	private static String getDefaultCloudService(ConnectorExtensionMetadata connectorHandlerBean, String serviceName, String operationName) {
		
		List<ConnectorExtensionInteraction> extInteractions = connectorHandlerBean.getExtInteractions(serviceName);
		ConnectorExtensionInteraction[] interactions = extInteractions.toArray(new ConnectorExtensionInteraction[extInteractions.size()]);
		
		for (ConnectorExtensionInteraction connectorExtensionInteraction : interactions) {
			if (operationName.equals(connectorExtensionInteraction.getOperationName())) {
				return connectorExtensionInteraction.getDefaultCloudService().getFullName();
			}
		}

		return null;
	}
	/**
	 * Returns the supporting services of the first interaction whose operation name matches, or
	 * null when none matches.
	 */
	private static List<NSName> getSupportedCloudServices(ConnectorExtensionMetadata connectorHandlerBean, String serviceName, String operationName) {
		
		List<ConnectorExtensionInteraction> extInteractions = connectorHandlerBean.getExtInteractions(serviceName);
		ConnectorExtensionInteraction[] interactions = extInteractions.toArray(new ConnectorExtensionInteraction[extInteractions.size()]);
		
		for (ConnectorExtensionInteraction connectorExtensionInteraction : interactions) {
			if (operationName.equals(connectorExtensionInteraction.getOperationName())) {
				return connectorExtensionInteraction.getSupportingServices();
			}
		}

		return null;
	}
	/**
	 * Returns the transformer services of the first interaction whose operation name matches, or
	 * null when none matches.
	 */
	private static List<NSName> getTransformerServices(ConnectorExtensionMetadata connectorHandlerBean, String serviceName, String operationName) {
		
		List<ConnectorExtensionInteraction> extInteractions = connectorHandlerBean.getExtInteractions(serviceName);
		ConnectorExtensionInteraction[] interactions = extInteractions.toArray(new ConnectorExtensionInteraction[extInteractions.size()]);
		
		for (ConnectorExtensionInteraction connectorExtensionInteraction : interactions) {
			if (operationName.equals(connectorExtensionInteraction.getOperationName())) {
				return connectorExtensionInteraction.getTransformerServices();
			}
		}

		return null;
	}
	
	/**
	 * Creates every missing folder along a dotted path in the given package. For "a.b.op" it
	 * checks "a", "a.b" and "a.b.op" in that order, so each parent exists before its child.
	 * Existing folders are left alone, and any failure becomes a ServiceException naming the path.
	 */
	public static void createFolder(String packageName, String givenFolderPath) throws ServiceException{
		try{
			if(givenFolderPath.contains(".")){
				String[] folders = givenFolderPath.split("\\.");
				for(int i=0;i<folders.length;i++){
					StringBuilder sb=new StringBuilder();
					// Joins the first i segments with dots, then appends segment i, to build the
					// i-th prefix path.
					for(int j=0;j<i;j++){
						sb.append(folders[j]);
						sb.append(".");
					}
					sb.append(folders[i]);
					if(!Namespace.current().nodeExists(NSName.create(sb.toString()))){
						com.wm.app.b2b.server.Package isPackage = PackageManager.getPackage(packageName);
						createInterface(isPackage, NSName.create(sb.toString()));
					}
				}
			}else{
				if(!Namespace.current().nodeExists(NSName.create(givenFolderPath))){
					com.wm.app.b2b.server.Package pkg = PackageManager.getPackage(packageName);
					createInterface(pkg, NSName.create(givenFolderPath));
				}
			}
		}catch(Exception e){
			ServerAPI.logError(e);
			throw new ServiceException("Error while creating a folder " + givenFolderPath + ". Actual error is " +e.getLocalizedMessage());
		}
		
	}
	
	/**
	 * Builds an interface node for the name and hands it to makeNode. The ACL check below only
	 * runs when a node with that name already exists at the time of the call.
	 */
	private static NSInterface createInterface(com.wm.app.b2b.server.Package pkg, NSName targetNSName) throws Exception{
		NSInterface folder = new Interface(targetNSName);
		folder.setPackage(pkg);
		
		if (Namespace.current().nodeExists(targetNSName)){
			IData aclInfo = getAclInfo(targetNSName.getFullName());
			if(aclInfo != null){
				IDataCursor cur =aclInfo.getCursor();
				boolean isListable = IDataUtil.getBoolean(cur, "listable");
				cur.destroy();
	
				// An existing folder that the caller may not list stops creation with an error.
				// When the ACL lookup returns null, creation goes ahead.
				if(isListable == false){
					String errMsg = "Could not create folder "+ targetNSName.toString() +" because same name folder exist and you do not have List ACL privileges on it.";
					throw new Exception(errMsg);
				}
			}
		}		

		makeNode(folder);
		return folder;
	}
	
	/**
	 * Passes the node name as "name" to wm.server.ns getACLInfo and returns that service's output
	 * unchanged.
	 */
	private static IData getAclInfo(String nsName) throws Exception {
		IData in = IDataFactory.create();
		IDataCursor cur =in.getCursor();
		cur.insertAfter("name", nsName);
		cur.destroy();
		
		IData out = Service.doInvoke("wm.server.ns","getACLInfo",in);
	
		return out;
	}
	
	private static IData makeNode(NSNode node) throws Exception {
		Values in = node.getValues();
		// The node's values are sent to "wm.server.ns:makeNode" with LOCK_REQUIRED set to the
		// string "true".
		in.put("LOCK_REQUIRED","true") ;
		IData out =  Service.doInvoke(NSName.create("wm.server.ns:makeNode"), in.getIData());
		
		return  out;
	}
	
	/**
	 * Splits an array into consecutive slices of batchSize, with any remainder in the last slice.
	 * For 7 items and a size of 3 the slices are 3, 3 and 1; for 6 items they are 3 and 3. An
	 * empty array gives an empty list, and a batchSize of 0 throws ArithmeticException.
	 */
	public final static List<String[]> splitIntoBatches(
			String[] list,
			int batchSize) throws ServiceException {
		
        int numberOfBatches = (list.length/batchSize);
        int lastBatchSize = list.length%batchSize;
        if(lastBatchSize!=0){
        	numberOfBatches+=1;
        }
        
        ArrayList<String[]> batches = new ArrayList<String[]>();
        
        for(int i=0;i<numberOfBatches;i++){
        	String[] oneRecordsBatch = null;
        	if(i+1 == numberOfBatches && lastBatchSize >0){
        		oneRecordsBatch = new String[lastBatchSize];
        	}else{
        		oneRecordsBatch = new String[batchSize];
        	}
        	
        	// Slice i starts at batchSize*i; a short last slice copies only the remaining items.
        	System.arraycopy(list, batchSize*i, oneRecordsBatch, 0, oneRecordsBatch.length);
        	batches.add(oneRecordsBatch);
        }
        
		return batches;
	}
	
	/**
	 * Batches the record array stored under the first key of bodyData. Each result has the shape
	 * {body: {key: slice}}, so for 5 records and a size of 2 there are three batches of 2, 2 and
	 * 1. A null or empty array gives one batch whose body is an empty IData without the key.
	 */
	public final static IData[] splitIntoBatches(
			IData bodyData,
			int batchSize) throws ServiceException {		
		
		IDataCursor bodyDataCursor = bodyData.getCursor();
    	bodyDataCursor.first();
    	// Only the first entry is read; the cast below fails if that value is not an IData array.
    	String recordsKey = bodyDataCursor.getKey();
			
		IData[] records = (IData[])bodyDataCursor.getValue();
		bodyDataCursor.destroy();
        if(records == null || records.length==0){
        	IDataMap oneBatch = new IDataMap();
        	oneBatch.put("body", IDataFactory.create());
        	return new IData[]{oneBatch.getIData()};
        }
        
        // Null records are replaced in the caller's array itself before slicing, so no batch
        // contains a null entry.
        initializeEmptyIData(records);
        
        int numberOfBatches = (records.length/batchSize);
        int lastBatchSize = records.length%batchSize;
        if(lastBatchSize!=0){
        	numberOfBatches+=1;
        }
        
        IData[] batches = new IData[numberOfBatches];
        
        for(int i=0;i<numberOfBatches;i++){
        	IData[] oneRecordsBatch = null;
        	if(i+1 == numberOfBatches && lastBatchSize >0){
        		oneRecordsBatch = new IData[lastBatchSize];
        	}else{
        		oneRecordsBatch = new IData[batchSize];
        	}
        	
        	System.arraycopy(records, batchSize*i, oneRecordsBatch, 0, oneRecordsBatch.length);
        	
        	batches[i] =IDataFactory.create(new Object[][]{
					{"body", IDataFactory.create(new Object[][]{
							{recordsKey,oneRecordsBatch}
							})}
					});
        }
        
		return batches;	
		
	}
	
	/**
	 * Finds the record at the given path and replaces its contents with the fields of
	 * recordToReplace, skipping any field named "*doctype". The swap happens only when that record
	 * holds exactly one field and that field is named schemaToSearch; in every other case the
	 * record is left unchanged.
	 */
	public static void searchAndReplaceSchemaObject(NSRecord recordToSearch, String pathToSearch, String schemaToSearch, NSRecord recordToReplace){
		NSField nsField = NSRecordWmPathProcessor.get(recordToSearch, pathToSearch);
		
		if(nsField == null){
			return;
		}
		
		// The field found at the path is cast to NSRecord, so the path must lead to a record.
		NSRecord record = (NSRecord)nsField;
		
		if(record.getFieldCount() == 1){
			NSField fieldByName = record.getFieldByName(schemaToSearch);
			if(fieldByName == null){
				return;
			}
			record.removeAllFields();
			
			NSField[] fields = recordToReplace.getFields();
			for(int i=0;i<fields.length;i++){
				if(!fields[i].getName().equals("*doctype")){
					record.addField(fields[i]);
				}
			}
			
		}

	}
	
	
	/**
	 * Returns a new IData copy in which string values starting with the prefix, or with "ons:",
	 * have that text removed; nested IData and IData arrays are handled recursively. Keys stay
	 * unchanged, and a null input gives an empty IData.
	 */
	public static IData removeNamespacePrefix(IData tnsInputData, String prefix) {
		
		IData outputData = IDataFactory.create();
		
		
		if(tnsInputData != null) {
			
			String[] tnsInputDatafieldNames = ValuesEmulator.getKeys(tnsInputData);
			
			for(String fieldName : tnsInputDatafieldNames) {
				String updatedFieldName = fieldName;
				Object fieldValueObj = ValuesEmulator.get(tnsInputData, fieldName);
				
				
				if(fieldValueObj instanceof IData) {
					
					ValuesEmulator.put(outputData, updatedFieldName, removeNamespacePrefix((IData)fieldValueObj, prefix ));
					
				}else if(fieldValueObj instanceof IData[]) {
					IData[] updatedFieldValues = new IData[((IData[])fieldValueObj).length];
					int valueIndex = 0;
					for(IData value : (IData[])fieldValueObj) {
						updatedFieldValues[valueIndex++] = removeNamespacePrefix(value, prefix);
					}
					
					ValuesEmulator.put(outputData, updatedFieldName, updatedFieldValues);
				}else if(fieldValueObj != null){
					
					    // String.replace removes every occurrence and not just the leading one.
					    // With the prefix "tns:", "tns:Account" becomes "Account", and "tns:a
					    // tns:b" becomes "a b".
					    if(fieldValueObj.toString().startsWith(prefix))
						ValuesEmulator.put(outputData, updatedFieldName, fieldValueObj.toString().replace(prefix, ""));
					    else if(fieldValueObj.toString().startsWith("ons:")) {
					    	ValuesEmulator.put(outputData, updatedFieldName, fieldValueObj.toString().replace("ons:", ""));
					    }
					    else
						ValuesEmulator.put(outputData, updatedFieldName, fieldValueObj);
					
				}else {
			
					ValuesEmulator.put(outputData, updatedFieldName, fieldValueObj);
				}
				
			}		
			
		}

		return outputData;
	}
	
	
	/**
	 * Copies the IData tree and strips namespace prefixes, but only from String values under the
	 * key "field_name". All other values and all keys are copied unchanged, and a null input gives
	 * an empty IData.
	 */
	public static IData removeAllNamespacePrefix(IData tnsInputData) {
		
		IData outputData = IDataFactory.create();	
		
		if(tnsInputData != null) {
			
			String[] tnsInputDatafieldNames = ValuesEmulator.getKeys(tnsInputData);
			
			for(String fieldName : tnsInputDatafieldNames) {
				String updatedFieldName = fieldName;
				Object fieldValueObj = ValuesEmulator.get(tnsInputData, fieldName);
				
				
				if(fieldValueObj instanceof IData) {
					
					ValuesEmulator.put(outputData, updatedFieldName, removeAllNamespacePrefix((IData)fieldValueObj));
					
				}else if(fieldValueObj instanceof IData[]) {
					IData[] updatedFieldValues = new IData[((IData[])fieldValueObj).length];
					int valueIndex = 0;
					for(IData value : (IData[])fieldValueObj) {
						updatedFieldValues[valueIndex++] = removeAllNamespacePrefix(value);
					}
					
					ValuesEmulator.put(outputData, updatedFieldName, updatedFieldValues);
				}else if(fieldValueObj != null){
					
					if("field_name".equals(updatedFieldName) && fieldValueObj instanceof String) {
					// Every run of word characters followed by a colon is removed. For example,
					// "ns1:Account" becomes "Account" and "a:b:c" becomes "c".
					Pattern compile = Pattern.compile("[a-zA-Z_0-9]+:");
					if( compile.matcher((String )fieldValueObj).find()) {
						String key = (String) fieldValueObj;
						String finalAfterReplacement = compile.matcher(key).replaceAll("");
						 ValuesEmulator.put(outputData, updatedFieldName, finalAfterReplacement);
					}else if(((String) fieldValueObj).startsWith("@")) {
						ValuesEmulator.put(outputData, updatedFieldName, fieldValueObj.toString().replace("@", ""));
					}else {
						ValuesEmulator.put(outputData, updatedFieldName, fieldValueObj);
					}
					}
					else
						ValuesEmulator.put(outputData, updatedFieldName, fieldValueObj);
					
				}else {
			
					ValuesEmulator.put(outputData, updatedFieldName, fieldValueObj);
				}
				
			}		
			
		}

		return outputData;
	}
    /**
     * Replaces null entries with empty IData objects in place; the array's length and its non-null
     * entries stay the same.
     */
    public static void initializeEmptyIData(IData[] records){
    	for (int i=0; i < records.length; i++) {
    		if  (records[i] == null)
    			records[i]  = IDataFactory.create();
    	}
    }
}
