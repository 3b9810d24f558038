/*
 * Describes the configurable fields of a listener action as IData records. getListenerAction maps
 * an ActionType to a subclass whose constructor fills the fields array. Each entry is built by
 * createFieldIData with a localized display name and flags for the UI.
 */
package com.zallador.cloudstreams.streaming.api.config;

import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;

public class ListenerAction implements ICloudStreamsLogger
{
    public static final String EMPTY_STRING = "";

    public static final String LOG_LEVEL = "logLevel";

    public static final String SERVICE_NAME = "serviceName";

    public static final String RUN_AS_USER = "runAsUser";

    public static final String SCHEMA_TYPE_STRING = "string";

    IData[] fields;

    public IData[] getFields() throws ServiceException {
        return fields;
    }

    public void setFields(IData[] fields) throws ServiceException {
        this.fields = fields;
    }

    /**
     * Returns null for a null type or any type not matched below.
     */
    public static ListenerAction getListenerAction(ActionType type)
    {
        ListenerAction action = null;
        if (type == ActionType.LOG_INVOCATION) {
            action = new LogInvocationAction();
        }
        else if (type == ActionType.SERVICE_INVOCATION) {
            action = new ServiceInvocationAction();
        }
        return action;
    }

    /**
     * Builds one field record with keys propertyKey, displayName, propertyValue, defaultValue,
     * schemaType, isHidden, isRequired, isArray, nsBrowse, allowCustom and, when given,
     * allowedValues.
     */
    protected IData createFieldIData(String key, String value, String defValue,
            String schemaType, boolean isHidden, boolean isRequired,
            boolean isArray, boolean nsBrowse, boolean allowCust,
            String[] allowedValues)
    {
        IData fieldIData = IDataFactory.create();
        ValuesEmulator.put(fieldIData, "propertyKey", key);
        // The display name comes from message key 0103.<key>.displayName in the current
        // invocation's locale; for key logLevel that is 0103.logLevel.displayName.
        String displayName = CORE_LOG_RES.newMessage("0103." + key +
                ".displayName").getMessage(InvokeState.getCurrentLocale());
        // A lookup that finds no message returns text starting with this phrase, and the raw key
        // is then used as the display name.
        if (displayName.startsWith("Message not found")) {
            ValuesEmulator.put(fieldIData, "displayName", key);
        }
        else {
            ValuesEmulator.put(fieldIData, "displayName", displayName);
        }

        ValuesEmulator.put(fieldIData, "propertyValue", value);
        ValuesEmulator.put(fieldIData, "defaultValue", defValue);
        ValuesEmulator.put(fieldIData, "schemaType", schemaType);
        ValuesEmulator.put(fieldIData, "isHidden", isHidden);
        ValuesEmulator.put(fieldIData, "isRequired", isRequired);
        ValuesEmulator.put(fieldIData, "isArray", isArray);
        ValuesEmulator.put(fieldIData, "nsBrowse", nsBrowse);
        ValuesEmulator.put(fieldIData, "allowCustom", allowCust);

        // Null or empty allowed values leave the key out altogether rather than storing an empty
        // array.
        if (allowedValues != null && allowedValues.length > 0) {
            ValuesEmulator.put(fieldIData, "allowedValues", allowedValues);
        }
        return fieldIData;
    }
}
