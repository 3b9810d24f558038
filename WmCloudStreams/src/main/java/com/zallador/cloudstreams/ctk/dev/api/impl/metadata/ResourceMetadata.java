/*
 * Answers two kinds of metadata request and leaves the pipeline untouched for any other kind. For
 * CONTENT_TYPES, contentTypes reads the CONTEXT key, takes the inbound or outbound type set from
 * the messageHandlerManager bean, and writes one IData per content type under CONTENT_TYPE. Each
 * entry holds a context label, a display name, a builder type and a formatter type. For
 * PARAM_STYLES, parameterStyles ignores the input keys and lists every ParameterStyleDescriptor
 * value.
 */
package com.zallador.cloudstreams.ctk.dev.api.impl.metadata;

import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.zallador.cloudstreams.vs.impl.MessageHandlerManager;
import com.zallador.pg.util.ConfigUtil;
import com.zallador.util.IDataMap;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Serves content-type and parameter-style metadata into the caller's pipeline.
 */
public class ResourceMetadata extends MetadataManager {

	@Override
	public void getMetadata(MetadataType type, IData input) throws ServiceException {
		switch(type) {
			case CONTENT_TYPES:
				contentTypes(input);
				return;
			case PARAM_STYLES:
				parameterStyles(input);
				return;
			default:
				break;
		}
	}
	
	/**
	 * The finally block releases the cursor on both paths. When getContentTypes rejects the
	 * context, the exception is raised while the put's argument is evaluated, so no CONTENT_TYPE
	 * key is written.
	 */
	public void contentTypes(IData input) throws ServiceException
	{
		IDataCursor cursor = input.getCursor();
		try {
			String context = IDataUtil.getString(cursor, MetadataConstants.CONTEXT);
			IDataUtil.put(cursor,MetadataConstants.CONTENT_TYPE, 
					this.getContentTypes(context).toArray(new IData[]{}));
		} finally {
			cursor.destroy();
		}
	}
	
	private List<IData> getContentTypes(String context) throws ServiceException
	{
		// The bean is fetched before the context is checked, so it is looked up even for a request
		// that is then rejected.
		MessageHandlerManager msghndlrMngr = (MessageHandlerManager) ConfigUtil.getInstance().getBean("messageHandlerManager");
		
		// Matching ignores case. A null or other context is rejected with 0550.0129.
		if(MetadataConstants.CONTEXT_IN.equalsIgnoreCase(context))
			return getInboundContentTypes(msghndlrMngr);
		else if(MetadataConstants.CONTEXT_OUT.equalsIgnoreCase(context))
			return getOutboundContentTypes(msghndlrMngr);
		else
			throw new ServiceException(ICloudStreamsLogger.CTK_LOG_RES.newMessage("0550.0129", new Object[] { context }).getMessage());		
	}

	/**
	 * Entries are written under "parameterStyles" in enum declaration order.
	 */
	public void parameterStyles(IData input) throws ServiceException
	{		
		List<IData> retList = new ArrayList<>();
		for(ParameterStyleDescriptor param : ParameterStyleDescriptor.values()) {
			IDataMap paramStyleData = new IDataMap();
			paramStyleData.put(MetadataConstants.NAME,param.name());
			paramStyleData.put(MetadataConstants.DISPLAY_NAME,param.displayName());
			paramStyleData.put(MetadataConstants.STYLE,param.type());
			paramStyleData.put(MetadataConstants.DESCRIPTION, param.description());
			retList.add(paramStyleData.getIData());
		}
		
		IDataCursor cursor = input.getCursor();
		// The key is a literal, not a MetadataConstants entry, and IDataUtil.put replaces any
		// value already stored under it.
		IDataUtil.put(cursor,"parameterStyles", retList.toArray(new IData[]{}));
		cursor.destroy();
	}
	
	
	/**
	 * The inbound builder type is fixed, and the formatter is the content type itself. Outbound
	 * entries reverse this.
	 */
	private List<IData> getInboundContentTypes(MessageHandlerManager msghndlrMngr)
	{
		List<IData> retData = new ArrayList<>();

		// Entries follow the set's iteration order.
		Set<String> inboundResponseTypes = msghndlrMngr.getInboundResponseTypes();

		for(String inboundResponseType : inboundResponseTypes){
			// Form-encoded content is left out of both lists.
			if(inboundResponseType.equals("application/x-www-form-urlencoded"))
				continue;
			// Each content type gets its own IData. Its cursor is destroyed only after all four
			// keys are written, one of them twice for the binary type.
			IData data = IDataFactory.create();
			IDataCursor dataCursor = data.getCursor();
			IDataUtil.put(dataCursor, MetadataConstants.CONTEXT, "IN");
			IDataUtil.put(dataCursor, MetadataConstants.DISPLAY_NAME, inboundResponseType);
			if("vnd.sag.cloudstreams+binary".equals(inboundResponseType)){
				// This put replaces the display name written just above, so the vendor binary type
				// is listed as "Binary".
				IDataUtil.put(dataCursor, MetadataConstants.DISPLAY_NAME, MetadataConstants.BINARY);
				IDataUtil.put(dataCursor, MetadataConstants.BUILDER_TYPE, "vnd.sag.cloudstreams+binary");
			}
			else
				IDataUtil.put(dataCursor, MetadataConstants.BUILDER_TYPE, "application/octet+idataoref");
			// Example: for an inbound type such as "application/json", the entry is IN, with
			// display name "application/json", builder "application/octet+idataoref" and formatter
			// "application/json".
			IDataUtil.put(dataCursor, MetadataConstants.MESSAGE_FORMATTER_TYPE, inboundResponseType);
			retData.add(data);
			dataCursor.destroy();

		}

		return retData;
	}

	private List<IData> getOutboundContentTypes(MessageHandlerManager msghndlrMngr)
	{
		List<IData> retData = new ArrayList<>();

		Set<String> outboundRequestTypes = msghndlrMngr.getOutboundRequestTypes();

		// Iteration follows the set's order, as on the inbound side. An empty set gives an empty
		// list, and contentTypes then writes an empty array.
		for(String outboundRequestType : outboundRequestTypes){
			if(outboundRequestType.equals("application/x-www-form-urlencoded"))
				continue;
			IData data = IDataFactory.create();
			IDataCursor dataCursor = data.getCursor();
			IDataUtil.put(dataCursor, MetadataConstants.CONTEXT, "OUT");
			IDataUtil.put(dataCursor, MetadataConstants.DISPLAY_NAME, outboundRequestType);
			IDataUtil.put(dataCursor, MetadataConstants.BUILDER_TYPE, outboundRequestType);
			// The display name is overwritten here as well. The builder type stays the content
			// type itself.
			if("vnd.sag.cloudstreams+binary".equals(outboundRequestType)){
				IDataUtil.put(dataCursor, MetadataConstants.DISPLAY_NAME, MetadataConstants.BINARY);
				IDataUtil.put(dataCursor, MetadataConstants.MESSAGE_FORMATTER_TYPE, "vnd.sag.cloudstreams+binary");
			}
			else{
				// Example: for an outbound "text/xml", the entry is OUT, with display name and
				// builder "text/xml" and formatter "application/octet+idataoref".
				IDataUtil.put(dataCursor, MetadataConstants.MESSAGE_FORMATTER_TYPE, "application/octet+idataoref");
			}
			retData.add(data);
			dataCursor.destroy();

		}

		return retData;
	}
	
}
