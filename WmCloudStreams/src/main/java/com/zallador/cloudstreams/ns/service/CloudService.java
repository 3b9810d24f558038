/*
 * Creates, updates and reads cloud service nodes from documents in the pipeline. create renames
 * the incoming fields to the names the service manager expects, creates the node, then sets its
 * label and comment and hands it to NodeUpdateHandler, deleting the node again if those steps
 * fail. update moves its document under the "service" key before calling the same
 * NodeUpdateHandler. retrieve flattens a node's model, headers, parameters and business object
 * back into a "service" document.
 */
package com.zallador.cloudstreams.ns.service;

import com.zallador.cloudstreams.client.common.BusinessObject;
import com.zallador.cloudstreams.client.common.BusinessParameterData;
import com.zallador.cloudstreams.client.common.CustomHeader;
import com.zallador.cloudstreams.client.common.CustomParameter;
import com.zallador.cloudstreams.client.common.ServiceNodeModel;
import com.zallador.cloudstreams.ns.CloudstreamServiceManager;
import com.zallador.cloudstreams.ns.CloudstreamServiceNode;
import com.zallador.cloudstreams.proxy.ISServiceProxy;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;

import java.util.ArrayList;
import java.util.List;

public class CloudService {

	public static final void create(IData pipeline) throws ServiceException {

		IData body = (IData) ValuesEmulator.get(pipeline, "service");

		String cloudServiceName = ValuesEmulator.getString(body, "cloudServiceName");
		String connectorID = ValuesEmulator.getString(body, "connectorId");
		String providerName = ValuesEmulator.getString(body, "providerName");
		String serviceName = ValuesEmulator.getString(body, "domainId");
		String interactionName = ValuesEmulator.getString(body, "interactionId");
		String connectionName = ValuesEmulator.getString(body, "connectionName");
		String packageName= ValuesEmulator.getString(body, "packageName");
		String displayName = ValuesEmulator.getString(body, "displayName");
		String description = ValuesEmulator.getString(body, "description");

		// Fields are renamed on the way in: connectorId becomes connectorID, domainId becomes
		// serviceName, interactionId becomes interactionName, and connectionName becomes
		// connectionAlias.
		IData input = IDataFactory.create(new String[][] { 
				{ "cloudServiceName", cloudServiceName },
				{ "packageName", packageName }, 
				{ "connectionAlias", connectionName },
				{ "providerName",providerName },
				{ "connectorID", connectorID }, 
				{ "serviceName", serviceName },
				{ "interactionName", interactionName }
		});
		
		// Creation happens outside the try, so a failure here is thrown as is and triggers no
		// deletion.
		CloudstreamServiceManager.createCloudstreamService(input);

		CloudstreamServiceNode serviceNode = null;
		try {
			serviceNode = CloudstreamServiceManager.getInstance().getCloudstreamServiceNode(cloudServiceName);
			serviceNode.setLabel(displayName);
			serviceNode.setComment(description);

			NodeUpdateHandler.updateNode(serviceNode,pipeline);
			 
		} catch (Exception e) {
			try{
			// A found node is deleted by its own namespace name and package. When the lookup
			// itself failed, the requested name and package are used instead.
			if (serviceNode != null) {
				ISServiceProxy.deleteNode(serviceNode.getNSName().toString(), serviceNode.getPackageName());
			} else {
				ISServiceProxy.deleteNode(cloudServiceName, packageName);
			}
			}catch(Exception exp){
				
			}
			throw new ServiceException(e.getMessage());
		}
	}
	
	/**
	 * The body is moved from "serviceUpdate" to "service" in the pipeline, so NodeUpdateHandler
	 * gets the same key layout that create gives it.
	 */
	public static final void update(IData pipeline) throws ServiceException {
		IData body = (IData) ValuesEmulator.get(pipeline, "serviceUpdate");

		String cloudServiceName = ValuesEmulator.getString(body, "cloudServiceName");
		String displayName = ValuesEmulator.getString(body, "displayName");
		String description = ValuesEmulator.getString(body, "description");
		
		ValuesEmulator.remove(pipeline,"serviceUpdate");
		ValuesEmulator.put(pipeline,"service", body);
		
		// The lookup runs outside the try, so its failures propagate unwrapped. Label and comment
		// are set only after updateNode succeeds, and nothing is rolled back if it fails.
		CloudstreamServiceNode serviceNode = CloudstreamServiceManager.getInstance().getCloudstreamServiceNode(cloudServiceName);
		try {
		NodeUpdateHandler.updateNode(serviceNode,pipeline);
		serviceNode.setLabel(displayName);
		serviceNode.setComment(description);
		
		} catch (Exception e) {
			throw new ServiceException(e);
		}	
		
	}
	
	/**
	 * The service name is read from the pipeline's top level, not from a nested document.
	 */
	public final static void retrieve(IData pipeline) throws ServiceException {
		String cloudServiceName = ValuesEmulator.getString(pipeline, "cloudServiceName");
		CloudstreamServiceNode serviceNode = CloudstreamServiceManager.getInstance().getCloudstreamServiceNode(cloudServiceName);
		ServiceNodeModel model = serviceNode.getServiceNodeModel();
		BusinessObject object= model.getBusinessObject();
		model.getCustomInputHeaders();
		model.getCustomParameters();
		IData service= IDataFactory.create();
		IData request= IDataFactory.create();
		IData response=IDataFactory.create();
		ValuesEmulator.put(service,"interactionId",model.getInteractionName());
		ValuesEmulator.put(service,"displayName",serviceNode.getLabel());
		ValuesEmulator.put(service,"description",serviceNode.getComment());
		ValuesEmulator.put(service,"domainId",model.getServiceName());
		ValuesEmulator.put(service,"connectorId",model.getConnectorID());
		ValuesEmulator.put(service,"connectoionType",model.getConnectionType());
		CustomHeader[] inputheaders =model.getCustomInputHeaders();
		List<IData> headersData=new ArrayList<IData>();
		// The "headers" key is added only when at least one header exists, so an empty set leaves
		// the key absent rather than an empty array. The same holds for response headers and for
		// "parameters".
		if(inputheaders!=null && inputheaders.length > 0){
			for (CustomHeader header:inputheaders){
				IData head= IDataFactory.create();
				ValuesEmulator.put(head,"name",header.getNsName());
				ValuesEmulator.put(head,"value",header.getDefaultValue());
				// readOnly is filled from isFixed and required from isActive, and the output
				// headers below use the same mapping.
				ValuesEmulator.put(head,"readOnly",header.isFixed());
				ValuesEmulator.put(head,"required",header.isActive());
				headersData.add(head);			
			}
		ValuesEmulator.put(request,"headers",headersData.toArray(new IData[0]));
		
		}
		CustomHeader[] outheaders =model.getCustomOutputHeaders();
		List<IData> outheadersData=new ArrayList<IData>();
		if(outheaders!=null && outheaders.length > 0){
			for (CustomHeader header:outheaders){
				IData head= IDataFactory.create();
				ValuesEmulator.put(head,"name",header.getNsName());
				ValuesEmulator.put(head,"value",header.getDefaultValue());
				ValuesEmulator.put(head,"readOnly",header.isFixed());
				ValuesEmulator.put(head,"required",header.isActive());
				outheadersData.add(head);			
			}
		ValuesEmulator.put(response,"headers",outheadersData.toArray(new IData[0]));
		
		}
		CustomParameter[] customParams =model.getCustomParameters();
		List<IData> paramData=new ArrayList<IData>();
		if(customParams!=null && customParams.length>0){
			for (CustomParameter param:customParams){
				IData par=IDataFactory.create();
				ValuesEmulator.put( par,"name",param.getName());
				ValuesEmulator.put( par,"dataType",param.getDataType());
				ValuesEmulator.put( par,"defaultValue",param.getDefaultValue());
				ValuesEmulator.put( par,"isRequired",param.isRequired() );
				ValuesEmulator.put( par,"isActive",param.isActive() );
				ValuesEmulator.put( par,"isFixed",param.isFixed() );
				paramData.add( par);
			}
       ValuesEmulator.put(request, "parameters",paramData.toArray(new IData[0]));
		}
       
		// request and response are always present, even when both are empty documents.
		ValuesEmulator.put(service, "request", request);
		ValuesEmulator.put(service, "response", response);
		// entity is added only when the model has a business object. Every field is returned with
		// selected set to true.
		if(object!=null){
			IData entity=IDataFactory.create();
			ValuesEmulator.put(entity,"name",object.getBusinessObjectName());
			ValuesEmulator.put(entity,"displayName",object.getBusinessObjDisplayName());
			ValuesEmulator.put(entity,"path",object.getBusinessObjectPath());
			List<IData> fields=new ArrayList<IData>();
			for (BusinessParameterData bParam:object.getParameters()){
				IData field= IDataFactory.create();
				ValuesEmulator.put(field,"name",bParam.getName());
				ValuesEmulator.put(field,"displayName",bParam.getDisplayName());
				ValuesEmulator.put(field,"dataType",bParam.getNativeType());
				ValuesEmulator.put(field,"required",bParam.isRequired());
				ValuesEmulator.put(field,"custom",bParam.isCustom());
				ValuesEmulator.put(field,"selected",true);
				fields.add(field);

			}
			ValuesEmulator.put(entity,"fields",fields.toArray(new IData[0]));
			ValuesEmulator.put(service, "entity", entity);

		}
		// Replaces any "service" value already in the pipeline.
		ValuesEmulator.put(pipeline, "service", service);
		
	}
	

}
