/*
 * Holds the shared vocabulary for map types: the UI action kinds, the IData keys written by
 * CloudStreamsMapType.getAsIData, the message keys for each type's label and description, and each
 * type's scope list. CloudStreamsMapType implements this interface so it can use these names
 * without qualification.
 */
package com.zallador.cloudstreams.mapper;

public interface MapTypeConstants {

    public static enum UIActionType {
        /**
         * No CloudStreamsMapType constant uses NONE.
         */
        BROWSE_DOCTYPE, BROWSE_SERVICE, GENERAL_LIST, TEXTBOX, NONE
    };

    String NAME = "name";

    String DISPLAY_NAME = "displayName";

    String DESCRIPTION = "description";

    String ACTION_TYPE = "actionType";

    String SCOPE = "scope";

    String IS_EDITABLE = "isEditable";

    String CALLBACK_SERVICE = "callbackService";

    String MT_IDATA = "0501.enum.IDATA";

    String MT_HEADER = "0501.enum.HEADER";

    String MT_COOKIE = "0501.enum.COOKIE";

    String MT_XPATH = "0501.enum.XPATH";

    String MT_LITERAL = "0501.enum.LITERAL";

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
     * COOKIE and LITERAL get empty scope arrays rather than null.
     */
    String[] IDATA_SCOPE = { "GLOBAL", "READONLY" };

    String[] PARAMETER_SCOPE = { "GLOBAL", "READONLY" };

    String[] HEADER_SCOPE = { "GLOBAL" };

    String[] COOKIE_SCOPE = new String[] {};

    String[] SERVICE_SCOPE = { "GLOBAL", "PACKAGE", "NAMESPACE" };

    String[] XPATH_SCOPE = { "GLOBAL", "PACKAGE", "NAMESPACE" };

    String[] LITERAL_SCOPE = new String[] {};

}
