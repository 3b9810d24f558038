/*
 * Turns a REST service node's settings into one IData document and reads them back, so the node
 * can be stored and restored. getCloudStreamsCustomData writes the inherited custom headers,
 * parameters and document types as Values arrays, then the common base-class settings, then the
 * REST fields (method, path, processing types, signature style, parts). setCloudStreamsCustomData
 * reads the same keys back into those shared fields. The two methods must keep their key names
 * matched, or saved data stops loading.
 */
package com.zallador.cloudstreams.client.common;

import com.zallador.cloudstreams.client.ns.CloudstreamNodeUtils;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.util.Values;

public class RESTServiceNodeModel extends ServiceNodeModel
{
	private String method;
	private String path;
	private CustomProcessingType requestProcessing;
	private CustomProcessingType responseProcessing;
	/**
	 * Used until setCloudStreamsCustomData or setRestSignatureStyle replaces it.
	 */
	private RESTSignatureStyleEnum restSignatureStyle = RESTSignatureStyleEnum.WITH_DOCUMENT_ROOT;
	private PartContainer<PartEntry<? extends Part>> parts;

	@Override
	public IData getCloudStreamsCustomData() {
		
		IData customData = IDataFactory.create();
		IDataCursor cursor = customData.getCursor();

		// Each array stays null when its source field is null. The header and parameter keys are
		// still put, while the document-type keys below are only written when present.
		Values[] headerList_IN=null;
		if(this.customInputHeaders!=null) {
			headerList_IN = new Values[this.customInputHeaders.length];
			for (int i = 0; i < this.customInputHeaders.length; i++) {
				headerList_IN[i]=CloudstreamNodeUtils.iDataToValues(this.customInputHeaders[i].getIData());
			}
		}
		Values[] headerList_OUT=null;
				if(this.customOutputHeaders!=null) {
					headerList_OUT = new Values[this.customOutputHeaders.length];
			for (int i = 0; i < this.customOutputHeaders.length; i++) {
				headerList_OUT[i]=CloudstreamNodeUtils.iDataToValues(this.customOutputHeaders[i].getIData());
				}
		}

		Values[] parameterList=null;
		if(this.customParameters!=null)
		{
			parameterList =new Values[this.customParameters.length];
			for (int i = 0; i < this.customParameters.length; i++) {
				parameterList[i]=CloudstreamNodeUtils.iDataToValues(this.customParameters[i].getIData());
			}
		}
		IDataUtil.put(cursor,"customInputHeaders", headerList_IN);
		IDataUtil.put(cursor,"customOutputHeaders", headerList_OUT);
		IDataUtil.put(cursor,"customParameters", parameterList);
		Values[] docTypeList_IN=null;

		// Only written when non-null, so a reader may find no customInputTypeSetting key at all.
		if(this.customInputDocTypes!=null) {

			docTypeList_IN=new Values[this.customInputDocTypes.length];
			for(int i=0;i<this.customInputDocTypes.length;i++)
			{
				docTypeList_IN[i]=CloudstreamNodeUtils.iDataToValues(this.customInputDocTypes[i].getIData());
			}
			IDataUtil.put(cursor, "customInputTypeSetting", docTypeList_IN);
		}
		Values[] docTypeList_OUT=null;
		if(this.customOutputDocTypes!=null)
		{
			docTypeList_OUT=new Values[this.customOutputDocTypes.length];
			for(int i=0;i<this.customOutputDocTypes.length;i++)
			{
				docTypeList_OUT[i]=CloudstreamNodeUtils.iDataToValues(this.customOutputDocTypes[i].getIData());
			}
			IDataUtil.put(cursor, "customOutputTypeSetting", docTypeList_OUT);
		}
		
		// Writes the shared base-class settings into the same cursor, before the REST-only keys.
		fillCloudStreamsCommonCustomData(cursor);

		if(this.requestProcessing !=null ){
			IDataUtil.put(cursor,"requestProcessing", requestProcessing.getValues());			
		}
		if(this.responseProcessing !=null ){
			IDataUtil.put(cursor,"responseProcessing", responseProcessing.getValues());			
		}
		IDataUtil.put(cursor,"method", method);
		IDataUtil.put(cursor,"path", path);
		// Stored as the enum constant's name string; setCloudStreamsCustomData turns it back into
		// the enum through parseStyle.
		IDataUtil.put(cursor, "restSignatureStyle", getRESTSignatureStyle());
		if(this.parts!=null)
		{
			// Stored as a nested IData, the same shape setCloudStreamsCustomData passes to
			// PartContainer.setIData.
			IDataUtil.put(cursor, "partsContainer", this.parts.getIData());
		}
		// Destroyed only after every key is written; all writes above go through this one cursor.
		cursor.destroy();
		return customData;
	}

	@Override
	public void setCloudStreamsCustomData(IData customData) {
	 
		// A null document leaves every field unchanged.
		if(customData==null)
			return;
		IDataCursor cursor = customData.getCursor();

		// Each block only overwrites its field when the key is present, so a document without
		// customInputHeaders keeps the headers already on the node.
		IData[] headers = IDataUtil.getIDataArray(cursor, "customInputHeaders");
		if(headers!=null){
			this.customInputHeaders = prepareCustomHeaders(headers);
		}
 
		headers = IDataUtil.getIDataArray(cursor, "customOutputHeaders");
		if(headers!=null){
			this.customOutputHeaders = prepareCustomHeaders(headers);
		}
		
		IData[] parameters = IDataUtil.getIDataArray(cursor, "customParameters");
		if(parameters!=null){
			this.customParameters = (CustomParameter[]) CloudstreamNodeUtils.iDataToObject(parameters,CustomParameter.class);
		}
		IData[] customInputTypeSetting=IDataUtil.getIDataArray(cursor,"customInputTypeSetting");

		if(customInputTypeSetting!=null){
			this.customInputDocTypes=(CustomDocType[]) CloudstreamNodeUtils.iDataToObject(customInputTypeSetting, CustomDocType.class);

		}
		IData[] customOutputTypeSetting=IDataUtil.getIDataArray(cursor,"customOutputTypeSetting");
		if(customOutputTypeSetting!=null){
			this.customOutputDocTypes=(CustomDocType[]) CloudstreamNodeUtils.iDataToObject(customOutputTypeSetting,CustomDocType.class);

		}
		setCloudStreamsCommonCustomData(cursor);

		// Unlike the blocks above, path and method are assigned unconditionally, so a document
		// without these keys sets them to null.
		path = IDataUtil.getString(cursor, "path");
		method = IDataUtil.getString(cursor, "method");
		String value = IDataUtil.getString(cursor, "restSignatureStyle");
		// Replaced on every call. What a missing or unknown value becomes depends on parseStyle.
		this.restSignatureStyle = RESTSignatureStyleEnum.parseStyle(value);
		IData requestIData = IDataUtil.getIData(cursor, "requestProcessing");
		if(requestIData!=null){
			this.requestProcessing = new CustomProcessingType();
			requestProcessing.setIData(requestIData);
		}
		IData responseIData = IDataUtil.getIData(cursor, "responseProcessing");
		if(responseIData!=null){
			this.responseProcessing = new CustomProcessingType();
			responseProcessing.setIData(responseIData);
		}
		IData partsContainerIData = IDataUtil.getIData(cursor, "partsContainer");
		if(partsContainerIData!=null)
		{
			// A new container is built from the nested IData and installed through the setter. The
			// previous container is replaced, not merged.
			PartContainer<PartEntry<? extends Part>> parts = new PartContainer<>();
			parts.setIData(partsContainerIData);
			this.setPartContainer(parts);
		}
		cursor.destroy();
	}

	public String getMethod() {
		return this.method;
	}

	public void setMethod(String method) {
		this.method = method;
	}

	public String getPath() {
		return this.path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public CustomProcessingType getRequestProcessing() {
		return this.requestProcessing;
	}

	public void setRequestProcessing(CustomProcessingType requestProcessing) {
		this.requestProcessing = requestProcessing;
	}

	public CustomProcessingType getResponseProcessing() {
		return this.responseProcessing;
	}

	public void setResponseProcessing(
			CustomProcessingType responseProcessing) {
		this.responseProcessing = responseProcessing;
	}

	public String getRESTSignatureStyle() {
		return restSignatureStyle.name();
	}

	public void setRestSignatureStyle(RESTSignatureStyleEnum restSignatureStyle){
		this.restSignatureStyle = restSignatureStyle;
	}

	public PartContainer<PartEntry<? extends Part>> getPartContainer() {
		return parts;
	}
	
	public void setPartContainer(PartContainer<PartEntry<? extends Part>> parts) {
		this.parts = parts;
	}
}
