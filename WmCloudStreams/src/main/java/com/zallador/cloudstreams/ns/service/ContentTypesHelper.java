package com.zallador.cloudstreams.ns.service;

import com.zallador.cloudstreams.client.common.CustomProcessingType;
import com.zallador.cloudstreams.client.common.RESTServiceNodeModel;
import com.wm.app.b2b.server.Service;
import com.wm.data.IData;
import com.wm.data.IDataFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * Converts content types between display labels and stored values for one direction.
 */
public class ContentTypesHelper {
	static ContentTypesHelper instance;
		
	/**
	 * Invokes wm.cloudstreams.service.common:supportedContentTypes on every call. If that fails,
	 * the result is empty, so every conversion returns its input unchanged.
	 */
	public ContentType[] getSupportedContentTypes(String contentType)  {
			IData result = null;
			try {
				result =  Service.doInvoke("wm.cloudstreams.service.common", "supportedContentTypes",IDataFactory.create());
			} catch (Exception e) {
				// no content types available if the lookup service fails
				return new ContentType[0];
			}

			SupportedContentTypes contentTypes = new SupportedContentTypes(result);				
			return contentTypes.getContentTypes(contentType);
		}
		
	/**
	 * Returns the shared helper instance, creating it on first use.
	 * @return the helper instance
	 */
	public static ContentTypesHelper getInstance() {
			if ( instance == null ) {
				instance = new ContentTypesHelper();
			}
			return instance;
		}
		
	/**
	 * Helper API to get value for content type label
	 * @param contentTypeLabel
	 * @param contentType
	 * @return The value based on the label, if not found gives back contentTypeLabel itself
	 * @throws Exception
	 */
	public String getContentTypeValue(String contentTypeLabel,String contentType) throws Exception {			
			// The first entry whose label matches wins. An unknown label is returned as given.
			ContentType[] contentTypes = getSupportedContentTypes(contentType);
			for ( ContentType type : contentTypes) {
				if ( type.getLabel().equals(contentTypeLabel)) return type.getValue();
			}			
			return contentTypeLabel;
		}
		
	/**
	 * Helper API to convert the list of Content Types
	 * @param transmissionTypes
	 * @param contentType
	 * @return The content type labels
	 * @throws Exception
	 */
	public List<String> getContentTypeLabels(String[] transmissionTypes, String contentType) throws Exception {	
			ContentType[] contentTypes = getSupportedContentTypes(contentType);
			return getContentTypeLabels(transmissionTypes,contentTypes);			
	}
		
	/**
	 * Helper API to convert the list of Content Type Labels
	 * @param transmissionTypes
	 * @param contentTypes
	 * @return The List of Content Type labels.
	 */
	private List<String> getContentTypeLabels(String[] transmissionTypes, ContentType[] contentTypes) {
				
			// The result has the same order and length as transmissionTypes. With value "v1"
			// labelled "L1", ["v1","v9"] becomes ["L1","v9"].
			List<String> transmissionDisplayTypes = new ArrayList<String>();
			for ( String type : transmissionTypes) {
				boolean found = false;
				for ( ContentType contentType : contentTypes) {
					if ( contentType.getValue().equals(type)) {
						transmissionDisplayTypes.add(contentType.getLabel());
						found = true;
						break;
					}
				}
				if ( !found ) transmissionDisplayTypes.add(type);
			}
			return transmissionDisplayTypes;				
	}

	/**
	 * Each label is converted with its own direction: request parsing uses INBOUND_REQUEST,
	 * request serialization OUTBOUND_REQUEST, and so on. This triggers four lookups.
	 */
	public void updateProcessingTypes(String reqParsingType, String reqSerType,String resParsingType,
			String resSerType,RESTServiceNodeModel restModel) throws Exception{
		CustomProcessingType reqProcessingType = new CustomProcessingType();
		reqProcessingType.setParsingType(getContentTypeValue(reqParsingType, ContentType.INBOUND_REQUEST));
		reqProcessingType.setSerializationType(getContentTypeValue(reqSerType, ContentType.OUTBOUND_REQUEST));
		restModel.setRequestProcessing(reqProcessingType);
		CustomProcessingType resProcessingType = new CustomProcessingType();
		resProcessingType.setParsingType(getContentTypeValue(resParsingType, ContentType.INBOUND_RESPONSE));
		resProcessingType.setSerializationType(getContentTypeValue(resSerType, ContentType.OUTBOUND_RESPONSE));
		restModel.setResponseProcessing(resProcessingType);
	}
	}
