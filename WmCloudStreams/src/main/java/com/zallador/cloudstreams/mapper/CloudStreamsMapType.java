/*
 * Defines the fixed set of mapping source kinds, each carrying a display name, description, UI
 * action type, scope list, editable flag and optional callback service. The constructor turns the
 * message keys from MapTypeConstants into text once, when the enum initializes. getTypeForValue
 * resolves a name to a constant, and getAsIData exports one constant as an IData record whose keys
 * also come from MapTypeConstants.
 */
package com.zallador.cloudstreams.mapper;

import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

public enum CloudStreamsMapType implements MapTypeConstants
{
	/**
	 * IDATA is the only constant built with isEditable false.
	 */
	IDATA(
			MT_IDATA,
			MT_IDATA_DESC,
			UIActionType.GENERAL_LIST,
			IDATA_SCOPE,
			false,
	        null),
			
    /**
     * PARAMETER is the only constant given a callback service; every other constant passes null.
     */
    PARAMETER(
    		MT_PARAMETER,
    		MT_PARAMETER_DESC,
    		UIActionType.GENERAL_LIST,
    		PARAMETER_SCOPE,
    		true,
    		"cloudstreams.ctk.api.dev.metadata.common:systemParameters"),   
    
    HEADER(
            MT_HEADER,
            MT_HEADER_DESC,
            UIActionType.GENERAL_LIST,
            HEADER_SCOPE,
            true,
            null), 
    
    COOKIE(
            MT_COOKIE,
            MT_COOKIE_DESC,
            UIActionType.GENERAL_LIST,
            COOKIE_SCOPE,
            true,
            null),
            
    XPATH(
            MT_XPATH,
            MT_XPATH_DESC,
            UIActionType.BROWSE_DOCTYPE,
            XPATH_SCOPE,
            true,
            null),
            
    SERVICE(
            MT_SERVICE,
            MT_SERVICE_DESC,
            UIActionType.BROWSE_SERVICE,
            SERVICE_SCOPE,
            true,
            null),
    
    LITERAL(MT_LITERAL,
            MT_LITERAL_DESC,
            UIActionType.TEXTBOX,
            LITERAL_SCOPE,
            true,
            null),
            
    LOOKUP(
            MT_LOOKUP,
            MT_LOOKUP_DESC,
            UIActionType.BROWSE_SERVICE,
            LOOKUP_SCOPE,
            true,
            null);
    

	String displayName;
	String description;
	UIActionType actionType;
	String[] scope;
	boolean isEditable;
	String callbackService;

	/**
	 * Receives message keys, not text, for displayName and description; both are resolved here
	 * through the logger's message resource.
	 */
	CloudStreamsMapType(String displayName, String description, UIActionType actionType, String[] scope, boolean isEditable,
            String callbackService)
	{
		this.displayName = ICloudStreamsLogger.CONNECTOR_LOG_RES.newMessage(displayName).getMessage();
		this.description = ICloudStreamsLogger.CONNECTOR_LOG_RES.newMessage(description).getMessage();
		this.actionType = actionType;
		this.scope = scope;
		this.isEditable = isEditable;
		this.callbackService = callbackService;


	}
	public String getDisplayName()
	{
		return this.displayName;
	}
	public UIActionType getUIActionType()
	{
		return this.actionType;
	}
	/**
	 * Upper-cases the input before valueOf, so "header" and "Header" both give HEADER, while an
	 * unknown name gives null; a null value throws NullPointerException from toUpperCase, which is
	 * not caught.
	 */
	public static CloudStreamsMapType getTypeForValue(String value)
	{
		CloudStreamsMapType mapType = null;
		try
		{
			mapType = CloudStreamsMapType.valueOf(value.toUpperCase());
		}
		catch (IllegalArgumentException e)
		{
			// unknown type name: return null
		}
		return mapType;
	}
	
	public IData getAsIData()
	{
		IData mapType = IDataFactory.create();
		IDataCursor cursor = null;
		try
		{
			cursor = mapType.getCursor();
			// Stores the constant name, such as "XPATH", rather than the display text, so
			// getTypeForValue can turn the value back into the constant.
			IDataUtil.put(cursor, NAME, this.name());
			IDataUtil.put(cursor, DISPLAY_NAME, displayName);
			IDataUtil.put(cursor, DESCRIPTION, description);
			IDataUtil.put(cursor, ACTION_TYPE, actionType.name());
			IDataUtil.put(cursor, SCOPE, this.scope);
			IDataUtil.put(cursor,IS_EDITABLE, this.isEditable);
			// Stays null for every type except PARAMETER.
			IDataUtil.put(cursor, CALLBACK_SERVICE, this.callbackService);
		}
		finally
		{
			// Runs in finally so the cursor is released even if one of the puts fails.
			cursor.destroy();
		}
		
		return mapType;
	}

	
}
