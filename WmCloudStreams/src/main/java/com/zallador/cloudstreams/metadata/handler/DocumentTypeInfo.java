/*
 * Describes where the document types for one service live in Integration Server: the target
 * package comes from the document model, or from the constructor's package when the model says
 * ".", and the namespace comes from the model. The existence checks ask PackageManager for that
 * package and, for document types, whether its namespace node exists. Abstract object helpers read
 * the model's abstract object list.
 */
package com.zallador.cloudstreams.metadata.handler;

import com.zallador.cloudstreams.metadata.handler.model.AbstractObjectType;
import com.zallador.cloudstreams.metadata.handler.model.DocumentModelType;
import com.wm.app.b2b.server.PackageManager;
import com.wm.lang.ns.NSName;

import java.util.Collections;
import java.util.List;

public abstract class DocumentTypeInfo {
	protected String serviceName;
	protected DocumentModelType documentModelType;
	private String packageName;

	public DocumentTypeInfo(String serviceName, DocumentModelType documentModelType, String packageName) {
		this.serviceName = serviceName;
		this.documentModelType = documentModelType;
		this.packageName =packageName;
	}

	public String getServiceName() {
		return serviceName;
	}

	public String getDoctypesPackage() {
		String modelPackage = documentModelType.getPackageName();
		// "." in the model stands for the package given at construction
		return ".".equals(modelPackage) ? packageName : modelPackage;
	}

	public String getDoctypesNamespace() {
		return documentModelType.getNsName();
	}

	/**
	 * True only if Integration Server knows a package under the resolved name.
	 */
	public boolean packageExists() {
		com.wm.app.b2b.server.Package isPackage = PackageManager.getPackage(getDoctypesPackage());
		return isPackage != null;
	}

	/**
	 * A missing package gives false without looking at the namespace.
	 */
	public boolean documentTypeExists() {
		boolean doctypeNamespaceExists = false;
		com.wm.app.b2b.server.Package isPackage = PackageManager.getPackage(getDoctypesPackage());
		if (isPackage != null) {
			doctypeNamespaceExists = isPackage.existsDF(NSName.create(getDoctypesNamespace()));
		}
		return doctypeNamespaceExists;
	}
	
	/**
	 * True even when the list is present but empty, unlike containsAbstractDefinition.
	 */
	public boolean containsAbstractObject(){
		return documentModelType.getAbstractObject() != null;
	}
	
	/**
	 * Never returns null; an absent list becomes an immutable empty list.
	 */
	public List<AbstractObjectType> getAbstractObjectTypes(){
		if(documentModelType.getAbstractObject()!=null){
			return documentModelType.getAbstractObject();
		}
		return Collections.emptyList();
	}
	
	/**
	 * Requires a non-null and non-empty abstract object list.
	 */
	public boolean containsAbstractDefinition(){
		return documentModelType.getAbstractObject()!=null && documentModelType.getAbstractObject().size() > 0; 
	}
}
