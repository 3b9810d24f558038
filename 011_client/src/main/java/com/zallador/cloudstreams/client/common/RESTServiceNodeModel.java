/*
 * Holds a REST service node's settings (method, path, signature style, request and response
 * processing, parts) on top of ServiceNodeModel, and moves them to and from one custom-data IData.
 * getCloudStreamsCustomData writes headers, parameters and doc types as Values arrays, then the
 * shared fields through fillCloudStreamsCommonCustomData, then the REST fields;
 * setCloudStreamsCustomData reads the same keys back. The signature style travels as its enum name
 * and the parts as the container's own IData, so both directions must keep these key names in
 * step.
 */
package com.zallador.cloudstreams.client.common;

import com.zallador.cloudstreams.client.ns.CloudstreamNodeUtils;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.util.Values;

public class RESTServiceNodeModel extends ServiceNodeModel {
	  
	private String method;
	
	private String path;
	
	/**
	 * A new node starts with WITH_DOCUMENT_ROOT, but custom data that lacks "restSignatureStyle"
	 * switches it to NO_DOCUMENT_ROOT when read.
	 */
	private RESTSignatureStyleEnum restSignatureStyle = RESTSignatureStyleEnum.WITH_DOCUMENT_ROOT;
	
	
	private CustomProcessingType requestProcessing;
	
	private CustomProcessingType responseProcessing;
		 
	/**
	 * Container to maintain all parts
	 */
	private PartContainer<PartEntry<? extends Part>> parts;
	
	 @Override
		public IData getCloudStreamsCustomData() {
			IData customData = IDataFactory.create();   
			IDataCursor cursor = customData.getCursor();
			
			// The header and parameter arrays are put even when their source is null, whereas the
			// doc-type keys below are added only when those arrays exist.
			Values[] headerList_IN = null;
			if (customInputHeaders != null) {
				headerList_IN = new Values[customInputHeaders.length];
				for (int i = 0; i < customInputHeaders.length; i++) {
					headerList_IN[i] = CloudstreamNodeUtils
							.iDataToValues(customInputHeaders[i].getIData() ); 
				}
			}
			
			Values[] headerList_OUT = null;
			if (customOutputHeaders != null) {
				headerList_OUT = new Values[customOutputHeaders.length];
				for (int i = 0; i < customOutputHeaders.length; i++) {
					headerList_OUT[i] = CloudstreamNodeUtils
							.iDataToValues(customOutputHeaders[i].getIData() );  
				}
			}
			
			Values[] parameterList = null;
			if (customParameters != null) 
			{
				parameterList = new Values[customParameters.length];
				for (int i = 0; i < customParameters.length; i++) {
					parameterList[i] = CloudstreamNodeUtils
							.iDataToValues(customParameters[i].getIData() );  
				}
			}

			IDataUtil.put(cursor, "customInputHeaders", headerList_IN);
			IDataUtil.put(cursor, "customOutputHeaders", headerList_OUT);

			IDataUtil.put(cursor, "customParameters", parameterList);
			 
			Values[] docTypeList_IN = null;
			if (customInputDocTypes != null) 
			{
				docTypeList_IN = new Values[customInputDocTypes.length];
				for (int i = 0; i < customInputDocTypes.length; i++) {
					docTypeList_IN[i] = CloudstreamNodeUtils
							.iDataToValues(customInputDocTypes[i] .getIData());  
				}
				IDataUtil.put(cursor, "customInputTypeSetting", docTypeList_IN);
			}
			 
			Values[] docTypeList_OUT = null;
			if (customOutputDocTypes != null) 
			{
				docTypeList_OUT = new Values[customOutputDocTypes.length];
				for (int i = 0; i < customOutputDocTypes.length; i++) {
					docTypeList_OUT[i] = CloudstreamNodeUtils
							.iDataToValues(customOutputDocTypes[i] .getIData()); 
				}
				IDataUtil.put(cursor, "customOutputTypeSetting", docTypeList_OUT);
			}
			
			// The common fields are written between the doc types and the REST-specific keys by
			// the superclass helper, which receives the same open cursor.
			fillCloudStreamsCommonCustomData(cursor);
			
			if(requestProcessing != null)
				IDataUtil.put(cursor, 
						"requestProcessing", requestProcessing.getValues());
			if(responseProcessing != null)
				IDataUtil.put(cursor, 
						"responseProcessing", responseProcessing.getValues());
			
			IDataUtil.put(cursor, "method", method ); 
			  
			IDataUtil.put(cursor, "path", path );

			// Stored as the enum name, e.g. "WITH_DOCUMENT_ROOT", which parseStyle turns back into
			// the constant when read.
			IDataUtil.put(cursor, "restSignatureStyle", getRESTSignatureStyle());
			// The container's IData wraps every entry under a "parts" array; a null container
			// writes no "partsContainer" key.
			if(parts != null)
				IDataUtil.put(cursor, "partsContainer", parts.getIData()); 
			cursor.destroy();
			return customData;
		}
	 
		/**
		 * {@inheritDoc}
		 */
		@SuppressWarnings("unchecked")
		@Override
		public void setCloudStreamsCustomData(IData customData) {
			// A null argument leaves every field as it was. Array fields and processing types are
			// replaced only when their key is present, while path and method are always
			// overwritten and become null when absent.
			if (customData == null)
				return;
			IDataCursor cursor = customData.getCursor();
			IData[] headers = IDataUtil.getIDataArray(cursor, "customInputHeaders");
			if (headers != null)
				customInputHeaders = prepareCustomHeaders(headers);
			headers = IDataUtil.getIDataArray(cursor, "customOutputHeaders");
			if (headers != null)
				customOutputHeaders = prepareCustomHeaders(headers);

			IData[] parameters = IDataUtil.getIDataArray(cursor,
					"customParameters");
			if (parameters != null)
				customParameters = (CustomParameter[]) CloudstreamNodeUtils
						.iDataToObject(parameters, CustomParameter.class);

			IData[] customInputTypeSetting = IDataUtil.getIDataArray(cursor,
					"customInputTypeSetting");
			if (customInputTypeSetting != null)
				customInputDocTypes = (CustomDocType[]) CloudstreamNodeUtils
						.iDataToObject(customInputTypeSetting, CustomDocType.class);

			IData[] customOutputTypeSetting = IDataUtil.getIDataArray(cursor,
					"customOutputTypeSetting");
			if (customOutputTypeSetting != null)
				customOutputDocTypes = (CustomDocType[]) CloudstreamNodeUtils
						.iDataToObject(customOutputTypeSetting, CustomDocType.class);
			setCloudStreamsCommonCustomData(cursor); 
			
			path = IDataUtil.getString(cursor, "path");
			method = IDataUtil.getString(cursor, "method");

			// A missing style gives NO_DOCUMENT_ROOT; a name that matches no constant makes
			// valueOf throw IllegalArgumentException.
			String value = IDataUtil.getString(cursor, "restSignatureStyle");
			restSignatureStyle  = RESTSignatureStyleEnum.parseStyle(value);
			IData requestIData = IDataUtil.getIData(cursor, "requestProcessing");
			if(requestIData != null) {
				// A fresh CustomProcessingType is built for each key present; a missing key keeps
				// the previous object.
				requestProcessing  = new CustomProcessingType();
				requestProcessing.setIData(requestIData);
			}
			IData responseIData = IDataUtil.getIData(cursor, "responseProcessing");
			if(responseIData != null) {
				responseProcessing  = new CustomProcessingType();
				responseProcessing.setIData(responseIData);
			}

			IData partsContainerIData = IDataUtil.getIData(cursor, "partsContainer");
			if (partsContainerIData != null) {
				
				// The local container shadows the field. A fresh one is filled from the stored
				// IData and then installed, replacing any existing parts instead of merging into
				// them.
				PartContainer<PartEntry<? extends Part>> parts = new PartContainer<PartEntry<? extends Part>>();
				
				parts.setIData(partsContainerIData);
				
				setPartContainer(parts);
			}
			
			cursor.destroy();
		}

	public String getMethod() { 
		return method;
	}

	public void setMethod(String method) {
		this.method = method;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public CustomProcessingType getRequestProcessing() {
		return requestProcessing;
	}

	public void setRequestProcessing(CustomProcessingType requestProcessing) {
		this.requestProcessing = requestProcessing;
	}

	public CustomProcessingType getResponseProcessing() {
		return responseProcessing;
	}

	public void setResponseProcessing(CustomProcessingType responseProcessing) {
		this.responseProcessing = responseProcessing;
	}

	/**
	 * Returns the constant name, the same form that getCloudStreamsCustomData stores.
	 */
	public String getRESTSignatureStyle() {
		return restSignatureStyle.name();
	}

	public void setRestSignatureStyle(RESTSignatureStyleEnum restSignatureStyle) {
		this.restSignatureStyle = restSignatureStyle;
	}

	public PartContainer<PartEntry<? extends Part>> getPartContainer() {
		return parts;
	}

	public void setPartContainer(PartContainer<PartEntry<? extends Part>> parts) {
		this.parts = parts;
	}
}
