/*
 * Holds one abstract data object read from an IData entry (name, type, default value and lookup
 * service names) together with the package name and documents namespace that the caller supplies.
 * getRecord finds the object's record by combining the documents namespace with the object's name
 * and looking that up in the current server namespace.
 */
package com.zallador.cloudstreams.cdk.lifecycle.api.service;

import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.data.ValuesEmulator;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;

/**
 * Defines an abstract object.
 */

public class AbstractObjectInfo {
	String name;
	String type;
	String defaultValue;
	String[] lookupSvcs;
	String packageName;
	String documentsNS;

	public AbstractObjectInfo(IData absObjData, String packageName, String documentsNS){
		this.packageName = packageName;
		this.documentsNS = documentsNS;
		init(absObjData);
	}

	private void init(IData absObjData){
		this.name = ValuesEmulator.getString(absObjData, "name");
		this.type = ValuesEmulator.getString(absObjData, "type");
		this.defaultValue = ValuesEmulator.getString(absObjData, "defaultValue");
		// The lookup names come from the "lookups" key.
		this.lookupSvcs = ValuesEmulator.getStringArray(absObjData, "lookups");
	}

	public String getName(){
		return this.name;
	}
	public String getType(){
		return this.type;
	}
	public String getDefaultValue(){
		return this.defaultValue;
	}
	public String[] getLookupSvcs(){
		return this.lookupSvcs;
	}

	public NSNode getRecord(){
		// The lookup uses documentsNS as the namespace and name as the node name.
		NSNode node = Namespace.current().getNode(NSName.create(documentsNS, name));
		return node;
	}
}
