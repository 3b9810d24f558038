/*
 * Holds the signature of one request or response body: its name, code, formatter and builder
 * types, document reference, flags, dimension and parts. Through IDataCodable, getIData writes the
 * set values into a flat IData and setIData reads the same keys back. The parts travel as a bare
 * "parts" array, re-wrapped on read into the shape PartContainer expects.
 */
package com.zallador.cloudstreams.client.common;

import com.zallador.util.IDataMap;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.util.coder.IDataCodable;

public class ResourceSignatureInfo implements IDataCodable {

	
	private String name;
	
	private String code;
	
	private String messageFormatterType;
	
	private String builderType;
	
	private String documentRef;
	
	private String excludeRoot;
	
	private String isErrorDocument;
	
	private int dimension=0;
	
	private PartContainer<PartEntry<? extends Part>> parts;

	public ResourceSignatureInfo() {
		// Created up front so setIData can fill the container in place rather than allocate one.
		parts = new PartContainer<PartEntry<? extends Part>>();

	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getMessageFormatterType() {
		return messageFormatterType;
	}

	public void setMessageFormatterType(String messageFormatterType) {
		this.messageFormatterType = messageFormatterType;
	}

	public String getBuilderType() {
		return builderType;
	}

	public void setBuilderType(String builderType) {
		this.builderType = builderType;
	}

	public String getDocumentRef() {
		return documentRef;
	}

	public void setDocumentRef(String documentRef) {
		this.documentRef = documentRef;
	}

	public String getExcludeRoot() {
		return excludeRoot;
	}

	public void setExcludeRoot(String excludeRoot) {
		this.excludeRoot = excludeRoot;
	}

	
	
	public String getIsErrorDocument() {
		return isErrorDocument;
	}

	public void setIsErrorDocument(String isErrorDocument) {
		this.isErrorDocument = isErrorDocument;
	}

	@Override
	public IData getIData() {
		IData iData = IDataFactory.create();
		IDataCursor cursor = iData.getCursor();
		// Null fields are left out, and setIData then reads them back as null.
		if(name!=null){
			cursor.insertAfter("name", name);
		}
		if(code!=null){
			cursor.insertAfter("code", code);
		}
		if(messageFormatterType!=null){
			cursor.insertAfter("messageFormatterType", messageFormatterType);
		}
		if(builderType!=null){
			cursor.insertAfter("builderType", builderType);
		}
		if(documentRef!=null){
			cursor.insertAfter("documentRef", documentRef);
		}
		if(excludeRoot!=null){
			cursor.insertAfter("excludeRoot", excludeRoot.toString());
		}
		if(isErrorDocument!=null){
			cursor.insertAfter("isErrorDocument", isErrorDocument);
		}
		// Always written, even when unset, as its default of 0.
		cursor.insertAfter("dimension",dimension);
		if(parts!=null){
			// The container's IData holds its entries under a "parts" key. Only that inner value
			// is copied, so the output has "parts" at top level, where setIData looks for it.
			IDataCursor pcursor = parts.getIData().getCursor();
			cursor.insertAfter("parts", IDataUtil.get(pcursor, "parts"));
			pcursor.destroy();
		}
		cursor.destroy();
		return iData;	
	}

	@Override
	public void setIData(IData idata) {
		IDataCursor rcursor =  idata.getCursor();
		this.name = IDataUtil.getString(rcursor, "name");
		this.code = IDataUtil.getString(rcursor, "code");
		this.messageFormatterType = IDataUtil.getString(rcursor, "messageFormatterType");
		this.builderType = IDataUtil.getString(rcursor, "builderType");
		this.documentRef = IDataUtil.getString(rcursor, "documentRef");
		this.excludeRoot = IDataUtil.getString(rcursor, "excludeRoot");
		this.isErrorDocument = IDataUtil.getString(rcursor, "isErrorDocument");
		// A missing dimension becomes 0.
		this.dimension =  IDataUtil.getInt(rcursor, "dimension", 0);		
		// Any value under "parts" that is not an IData array makes this cast throw
		// ClassCastException.
		IData[] partIData = (IData[])IDataUtil.get(rcursor, "parts");
		// Rebuilds the {"parts": array} wrapper that PartContainer.setIData reads. When the key is
		// absent, the existing container keeps its contents.
		IDataMap map = new IDataMap(); 
		map.put("parts", partIData);
		if(partIData!=null){
			this.parts.setIData(map.getIData());
		}
		rcursor.destroy();
	}

	public int getDimension() {
		return dimension;
	}

	public void setDimension(int dimension) {
		this.dimension = dimension;
	}

	public PartContainer<PartEntry<? extends Part>> getPartContainer() {
		return parts;
	}
	
	public void setPartContainer(PartContainer<PartEntry<? extends Part>> parts) {
		this.parts = parts;
	}
}
