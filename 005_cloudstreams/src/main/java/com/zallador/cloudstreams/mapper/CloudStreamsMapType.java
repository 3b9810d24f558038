/*
 * Lists the kinds of value source a mapping can use. Each kind carries a localized display name
 * and description, a UI action type, a scope list, an editable flag and an optional callback
 * service name. The enum constructor looks up the name and description through the connector
 * message resource once, when the enum class is first initialized. getTypeForValue turns free text
 * into a constant, and getAsIData packs one constant into an IData record under the key names from
 * MapTypeConstants.
 */
package com.zallador.cloudstreams.mapper;

import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

public enum CloudStreamsMapType implements MapTypeConstants {

    IDATA(MT_IDATA, MT_IDATA_DESC, UIActionType.GENERAL_LIST, IDATA_SCOPE, false, null),
    /**
     * PARAMETER is the only constant with a callback service; every other constant passes null.
     */
    PARAMETER(MT_PARAMETER, MT_PARAMETER_DESC, UIActionType.GENERAL_LIST, PARAMETER_SCOPE, true,
            "cloudstreams.ctk.api.dev.metadata.common:systemParameters"),
    HEADER(MT_HEADER, MT_HEADER_DESC, UIActionType.GENERAL_LIST, HEADER_SCOPE, true, null),
    COOKIE(MT_COOKIE, MT_COOKIE_DESC, UIActionType.GENERAL_LIST, COOKIE_SCOPE, true, null),
    XPATH(MT_XPATH, MT_XPATH_DESC, UIActionType.BROWSE_DOCTYPE, XPATH_SCOPE, true, null),
    SERVICE(MT_SERVICE, MT_SERVICE_DESC, UIActionType.BROWSE_SERVICE, SERVICE_SCOPE, true, null),
    LITERAL(MT_LITERAL, MT_LITERAL_DESC, UIActionType.TEXTBOX, LITERAL_SCOPE, true, null);

    String displayName;

    String description;

    UIActionType actionType;

    String[] scope;

    boolean isEditable;

    String callbackService;

    private CloudStreamsMapType(String displayName, String description, UIActionType type, String[] scope,
            boolean isEditable, String callbackService) {

        // Arguments such as "0501.enum.IDATA" are message keys, so the stored text is the resolved
        // message, not the key itself.
        this.displayName = ICloudStreamsLogger.CONNECTOR_LOG_RES.newMessage(displayName).getMessage();
        this.description = ICloudStreamsLogger.CONNECTOR_LOG_RES.newMessage(description).getMessage();
        this.actionType = type;
        this.scope = scope;
        this.isEditable = isEditable;
        this.callbackService = callbackService;
    }

    public String getDisplayName() {
        return displayName;
    }

    public UIActionType getUIActionType() {
        return actionType;
    }

    public static CloudStreamsMapType getTypeForValue(String value) {
        try {
            // Upper-casing lets "header" or "Header" match HEADER. An unknown name returns null
            // instead of throwing, but a null argument still throws NullPointerException from
            // toUpperCase.
            return valueOf(value.toUpperCase());
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public IData getAsIData() {

        IData mapType = IDataFactory.create();
        IDataCursor cursor = null;
        try {
            cursor = mapType.getCursor();
            // name() stores the constant identifier, such as "XPATH", next to the localized
            // displayName so callers can resolve it back with getTypeForValue.
            IDataUtil.put(cursor, NAME, name());
            IDataUtil.put(cursor, DISPLAY_NAME, displayName);
            IDataUtil.put(cursor, DESCRIPTION, description);
            IDataUtil.put(cursor, ACTION_TYPE, actionType.name());
            IDataUtil.put(cursor, SCOPE, scope);
            IDataUtil.put(cursor, IS_EDITABLE, isEditable);
            IDataUtil.put(cursor, CALLBACK_SERVICE, callbackService);
        } finally {
            cursor.destroy();
        }

        return mapType;
    }

}
