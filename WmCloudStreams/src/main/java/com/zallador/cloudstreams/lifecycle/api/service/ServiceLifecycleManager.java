/*
 * Passes a service's load events to its declared handler class. At construction it flattens the
 * service's document model into an IData record: the package, the namespace name and the abstract
 * objects with their lookups. That record is wrapped in a ServiceInfo for the handler's
 * constructor and for preLoad. postLoad first adds a "documentsInfo" map of the namespace nodes
 * found under the document's namespace name. It then passes a fresh ServiceInfo built from the
 * same record, so only postLoad sees the documents.
 */
package com.zallador.cloudstreams.lifecycle.api.service;

import com.zallador.cloudstreams.cdk.lifecycle.api.service.ServiceInfo;
import com.zallador.cloudstreams.cdk.lifecycle.api.service.ServiceLifecycleHandler;
import com.zallador.cloudstreams.lifecycle.LifecycleComponent;
import com.zallador.cloudstreams.lifecycle.api.LifecycleManager;
import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.zallador.cloudstreams.metadata.handler.model.AbstractObjectType;
import com.zallador.cloudstreams.metadata.handler.model.DocumentModelType;
import com.zallador.cloudstreams.metadata.handler.model.LookupType;
import com.zallador.cloudstreams.metadata.handler.model.ServiceType;
import com.zallador.cloudstreams.proxy.ISServiceProxy;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;
import com.wm.lang.ns.NSNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ServiceLifecycleManager extends LifecycleManager{

	ServiceLifecycleHandler lifecycleHandler;
	ServiceType serviceModel;
	ServiceInfo serviceInfo;
	/**
	 * Kept as a field because setDocInfo adds "documentsInfo" to it after construction.
	 */
	IData serviceData;
	/**
	 * Starts as the caller's package, but prepareIData can replace it with the document model's
	 * package. setDocInfo then searches the replaced value.
	 */
	String packageName;

	public ServiceLifecycleManager(LifecycleComponent component, String packageName){
		// Set before initComponent because prepareIData reads it when the document package is ".".
		this.packageName = packageName;
		initComponent(component);
		lifecycleHandler = (ServiceLifecycleHandler) getHandlerInst(component, packageName, serviceInfo);
	}

	private void initComponent(LifecycleComponent component) {
		if (component != null && component instanceof ServiceType) {
			serviceModel = (ServiceType) component;
		}
		serviceData = prepareIData(serviceModel);
		serviceInfo = new ServiceInfo(serviceData);
	}
	
	/**
	 * A service with no document model yields an empty IData.
	 */
	private IData prepareIData(ServiceType serviceModel) {
		ICloudStreamsLogger.connectorLogger.debug("0501.0293", new Object[]{serviceModel.getName()});
		IData serviceData =  IDataFactory.create();

		DocumentModelType documentModel = serviceModel.getDocumentModel();
		if (documentModel != null) {
			// "." refers to the package the service itself belongs to
			packageName = ".".equals(documentModel.getPackageName()) ? packageName : documentModel.getPackageName();
			ValuesEmulator.put(serviceData, "packageName", packageName);	
			ValuesEmulator.put(serviceData, "nsName", documentModel.getNsName());
			List<AbstractObjectType> abstractObjects = documentModel.getAbstractObject();
			if(abstractObjects != null) {
				List<IData> abstractObjectsData = new ArrayList<IData>();
				// Each abstract object becomes a nested IData with its name, type and default
				// value. Its lookups become a String array of their refs, which is zero-length
				// when there are none.
				for(AbstractObjectType absObj : abstractObjects) {
					IData abstractObjectData = IDataFactory.create();
					ValuesEmulator.put(abstractObjectData, "name", absObj.getName());
					ValuesEmulator.put(abstractObjectData, "type", absObj.getType());
					ValuesEmulator.put(abstractObjectData, "defaultValue", absObj.getDefaultValue());
					List<LookupType> lookups = absObj.getLookup();
					List<String> lookupVals = new ArrayList<String>();
					if(lookups != null) {
						for(LookupType lookup : lookups) {
							lookupVals.add(lookup.getRef());
						}
					}
					ValuesEmulator.put(abstractObjectData, "lookups",  lookupVals.toArray(new String[0]));
					abstractObjectsData.add(abstractObjectData);
				}
				// Set only when the abstract object list is non-null, so a null list leaves
				// "abstractObjectData" absent.
				ValuesEmulator.put(serviceData, "abstractObjectData", abstractObjectsData.toArray(new IData[0]));
			}
		}
		return serviceData;
	}

	@Override
	public void preLoad() {
		if (lifecycleHandler != null) {
			try {
				// The handler gets the ServiceInfo built at construction, before "documentsInfo"
				// exists.
				ICloudStreamsLogger.connectorLogger.debug("0501.0294", new Object[]{lifecycleHandler.getClass().getName(), serviceModel.getName()});
				lifecycleHandler.preLoad(serviceInfo);
			} catch (Exception e) {
				ICloudStreamsLogger.connectorLogger.error("0501.0289", new Object[]{lifecycleHandler.getClass().getName(), serviceModel.getName(), e.getMessage()}, e);
			}
		}
	}
	@Override
	public void postLoad() {
		if (lifecycleHandler != null) {
			try {
				ICloudStreamsLogger.connectorLogger.debug("0501.0295", new Object[]{lifecycleHandler.getClass().getName(), serviceModel.getName()});
				// Runs before the new ServiceInfo is built, so that instance sees "documentsInfo".
				// The earlier serviceInfo object is not reused here.
				setDocInfo();
				lifecycleHandler.postLoad(new ServiceInfo(serviceData));
			} catch (Exception e) {
				ICloudStreamsLogger.connectorLogger.error("0501.0290", new Object[]{lifecycleHandler.getClass().getName(), serviceModel.getName(), e.getMessage()}, e);
			}
		}
	}
	
	/**
	 * Maps each node name returned for the document's namespace in packageName to its current
	 * namespace node. A repeated name keeps the last node. A null node list still stores an empty
	 * map. If the lookup throws, the error is logged, "documentsInfo" stays unset and postLoad
	 * still calls the handler.
	 */
	private void setDocInfo() {
		Map<String, NSNode> documentsMap = new HashMap<String, NSNode>();
		DocumentModelType documentModel = serviceModel.getDocumentModel();
		if (documentModel != null) {
			try {
				List<IData> nodeList = ISServiceProxy.getNodeList(documentModel.getNsName(), packageName);
				if (nodeList != null) {
					for (IData nodeInst : nodeList) {
						String nodeNsName = ValuesEmulator.getString(nodeInst, "node_nsName");
						documentsMap.put(nodeNsName, Namespace.current().getNode(nodeNsName));
					}
				} 
				ValuesEmulator.put(serviceData, "documentsInfo", documentsMap);
			} catch (Exception e) {
				ICloudStreamsLogger.connectorLogger.error("0501.0291", new Object[]{serviceModel.getName(), e.getMessage()}, e);
			}
		}
	}

	/**
	 * The covariant return lets getHandlerInst look up a constructor taking ServiceInfo.
	 */
	@Override
	public Class<ServiceInfo> getComponentInfoType() {
		return ServiceInfo.class;
	}

}
