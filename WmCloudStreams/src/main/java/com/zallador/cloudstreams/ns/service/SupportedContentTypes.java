/*
 * Reads the "contentTypes" record of the given data once, at construction, into four arrays of
 * label/value pairs, one for each direction key. It then returns them by key name.
 */
package com.zallador.cloudstreams.ns.service;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

/**
 * Represents the content types supported by a system.
 *
 */

class SupportedContentTypes {
	
	/**
	 * Each array holds one entry for each element under its key, in the same order.
	 */
	private ContentType[] inboundReq;
	private ContentType[] outboundReq;
	private ContentType[] inboundRes; 
	private ContentType[] outboundRes;
	
	public SupportedContentTypes(IData data) {
		initialize(data);
	}
	
	/**
	 * A known key returns the stored array itself; any other key returns a new empty array. For
	 * example, "INBOUND_REQUEST" yields inboundReq.
	 */
	public ContentType[] getContentTypes(String contentType) {
		switch (contentType) {
		case "INBOUND_REQUEST": return inboundReq;
		case "OUTBOUND_REQUEST": return outboundReq;
		case "INBOUND_RESPONSE": return inboundRes;
		case "OUTBOUND_RESPONSE": return outboundRes;
		default: return new ContentType[0];
		}
	}
	
	/**
	 * Both the contentTypes record and all four arrays must be present, because each array's
	 * length is read during conversion.
	 */
	private void initialize(IData data) {
		IDataCursor cursor1 = data.getCursor();
		IData iData = IDataUtil.getIData(cursor1, "contentTypes");
		cursor1.destroy();
		
		IDataCursor cursor = iData.getCursor();
		IData[] iDataArray = IDataUtil.getIDataArray(cursor, "INBOUND_REQUEST");
		inboundReq = getContentTypes(iDataArray);
		iDataArray = IDataUtil.getIDataArray(cursor, "OUTBOUND_REQUEST");
		outboundReq = getContentTypes(iDataArray);
		iDataArray = IDataUtil.getIDataArray(cursor, "INBOUND_RESPONSE");
		inboundRes = getContentTypes(iDataArray);
		iDataArray = IDataUtil.getIDataArray(cursor, "OUTBOUND_RESPONSE");
		outboundRes = getContentTypes(iDataArray);
		cursor.destroy();
	}
	
	/**
	 * Converts index by index: two entries give two ContentTypeImpl objects in the same order. A
	 * missing label or value becomes null.
	 */
	private ContentType[] getContentTypes(IData[] iDataArray) {
		ContentType[] contentTypes = new ContentType[iDataArray.length];
		for (int i=0; i<iDataArray.length; i++) { 
			IData data = iDataArray[i];
			IDataCursor cursor = data.getCursor();
			String label = IDataUtil.getString(cursor, "label");
			String value = IDataUtil.getString(cursor, "value");
			contentTypes[i] = new ContentTypeImpl(label, value);
			cursor.destroy();
		}
		return contentTypes;
	}
	
	/**
	 * An immutable label/value pair.
	 */
	private class ContentTypeImpl implements ContentType {
		
		private String label;
		private String value;
		
		ContentTypeImpl(String label, String value) {
			this.label = label;
			this.value = value;
		}
		
		@Override
		public String getLabel() {
			return label;
		}

		@Override
		public String getValue() {
			return value;
		}
	}

}
