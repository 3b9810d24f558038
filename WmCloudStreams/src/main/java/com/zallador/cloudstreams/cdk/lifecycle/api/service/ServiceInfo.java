/*
 * Builds a service definition from an IData. It reads the package name, the documents namespace
 * from "nsName", a prepared map of document nodes, and one AbstractObjectInfo for each abstract
 * object entry, keyed by that entry's name. Both getters return null for unknown names.
 */
package com.zallador.cloudstreams.cdk.lifecycle.api.service;

import com.wm.data.IData;
import com.wm.data.ValuesEmulator;
import com.wm.lang.ns.NSNode;

import java.util.HashMap;
import java.util.Map;

/**
 * FlowService definition.
 * 
 */
public class ServiceInfo {
	String packageName;
	String documentsNS;
	Map<String, NSNode> documentsInfo = new HashMap();
	Map<String, AbstractObjectInfo> abstractObjectsInfo = new HashMap();
	

	public ServiceInfo(IData serviceData){
		init(serviceData);
	}

	private void init(IData serviceData){
		// When serviceData is null, packageName and documentsNS stay null and both maps stay
		// empty.
		if (serviceData != null) {
			this.packageName = ValuesEmulator.getString(serviceData, "packageName");
			this.documentsNS = ValuesEmulator.getString(serviceData, "nsName");
			Object docs = ValuesEmulator.get(serviceData, "documentsInfo");
			if (docs != null) {
				// A supplied map replaces the default empty one without any copying or type check.
				this.documentsInfo = (Map)docs;
			}

			//Process the abstract data objects.
			IData[] abstractObjects = (IData[])ValuesEmulator.get(serviceData, "abstractObjectData");
			// This must run after packageName and documentsNS are read, because each
			// AbstractObjectInfo receives them.
			initAbstractObjectData(abstractObjects);
		}
	}

	private void initAbstractObjectData(IData[] abstractObjects) {
		if (abstractObjects != null) {
			for (IData absObjData : abstractObjects) {
				// Entries that share a name overwrite earlier ones, so the last entry wins.
				this.abstractObjectsInfo.put(ValuesEmulator.getString(absObjData, "name"), new AbstractObjectInfo(absObjData, this.packageName, this.documentsNS));
			}
		}
	}

	public String getPackageName(){
		return this.packageName;
	}
	public String getDocumentsNS(){
		return this.documentsNS;
	}
	public NSNode getDocTypeNode(String nodeName){
		return this.documentsInfo.get(nodeName);
	}
	public AbstractObjectInfo getAbstractObject(String abstractObjectName){
		return this.abstractObjectsInfo.get(abstractObjectName);
	}
}
