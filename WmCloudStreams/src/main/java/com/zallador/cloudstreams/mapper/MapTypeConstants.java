/*
 * Holds the shared constants for the map types: the IData field names used by
 * CloudStreamsMapType.getAsIData, message keys that become display names and descriptions, the UI
 * action kinds, and each type's scope list. Fields in an interface are implicitly public static
 * final, and the enum implements this interface to use them unqualified.
 */
package com.zallador.cloudstreams.mapper;

public interface MapTypeConstants
{
	String NAME = "name";
	String DISPLAY_NAME = "displayName";
	String DESCRIPTION = "description";
	String ACTION_TYPE = "actionType";
	String SCOPE = "scope";
	String IS_EDITABLE = "isEditable";
	String CALLBACK_SERVICE = "callbackService";

    /**
     * Message keys of the CloudStreamsMapType constants.
     */
    String MT_IDATA = "0501.enum.IDATA";
    String MT_HEADER = "0501.enum.HEADER";
    String MT_COOKIE = "0501.enum.COOKIE";
    String MT_XPATH = "0501.enum.XPATH";
    String MT_LITERAL = "0501.enum.LITERAL";
    String MT_LOOKUP = "0501.enum.LOOKUP";
    String MT_LOOKUP_DESC = "0501.enum.LOOKUP.Desc";
    String MT_PARAMETER = "0501.enum.PARAMETER";
    String MT_SERVICE = "0501.enum.SERVICE";
    String MT_IDATA_DESC = "0501.enum.IDATA.Desc";
    String MT_HEADER_DESC = "0501.enum.HEADER.Desc";
    String MT_COOKIE_DESC = "0501.enum.COOKIE.Desc";
    String MT_XPATH_DESC = "0501.enum.XPATH.Desc";
    String MT_LITERAL_DESC = "0501.enum.LITERAL.Desc";
    String MT_PARAMETER_DESC = "0501.enum.PARAMETER.Desc";
    String MT_SERVICE_DESC = "0501.enum.SERVICE.Desc";
	
	/**
	 * NONE is not used by any CloudStreamsMapType constant.
	 */
	public static enum UIActionType
	{
		BROWSE_DOCTYPE, BROWSE_SERVICE, GENERAL_LIST, TEXTBOX, NONE
	}
	/**
	 * COOKIE and LITERAL get empty arrays, so their records carry no scope; SERVICE, XPATH and
	 * LOOKUP share the same three scopes.
	 */
	String[] IDATA_SCOPE = {"GLOBAL", "READONLY"};
	String[] PARAMETER_SCOPE = {"GLOBAL", "READONLY"};
	String[] HEADER_SCOPE = {"GLOBAL"};
	String[] COOKIE_SCOPE = {};
	String[] SERVICE_SCOPE = {"GLOBAL", "PACKAGE", "NAMESPACE"};
	String[] XPATH_SCOPE = {"GLOBAL", "PACKAGE", "NAMESPACE"};
	String[] LITERAL_SCOPE = {};
	String[] LOOKUP_SCOPE = {"GLOBAL", "PACKAGE", "NAMESPACE"};

}
