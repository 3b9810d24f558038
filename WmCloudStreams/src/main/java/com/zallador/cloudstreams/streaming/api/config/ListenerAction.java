/*
 * Base for listener actions whose settings form is built from field descriptors. Each subclass
 * fills the fields array, usually through createFieldIData, and getListenerAction picks the
 * subclass for a given action type. Each descriptor is an IData holding a property key, a
 * localized display name, the value and its default, the schema type, and flags that shape the
 * form.
 */
package com.zallador.cloudstreams.streaming.api.config;

import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;

/**
 * Base class for providing listener actions whose UIs are dynamically generated
 */
public class ListenerAction
        implements ICloudStreamsLogger {

    public static final String EMPTY_STRING = "";
    public static final String LOG_LEVEL = "logLevel";
    public static final String SERVICE_NAME = "serviceName";
    public static final String RUN_AS_USER = "runAsUser";
    public static final String SCHEMA_TYPE_STRING = "string";

    /**
     * Filled by subclass constructors; it stays null if neither a subclass nor a caller assigns
     * it.
     */
    IData[] fields;

    public IData[] getFields() throws ServiceException {
        return fields;
    }

    public void setFields(IData[] fields) throws ServiceException {
        this.fields = fields;
    }

    /**
     * Returns the action of the subclass matching the given type, or null for other types.
     */
    public static ListenerAction getListenerAction(ActionType actionToCreate) {
        // Stays null for any action type other than the two handled below, so callers get null
        // back for those types.
        ListenerAction action = null;

        if (actionToCreate == ActionType.LOG_INVOCATION) {
            action = new LogInvocationAction();
        } else if (actionToCreate == ActionType.SERVICE_INVOCATION) {
            action = new ServiceInvocationAction();
        }

        return action;
    }

    /**
     * Common function shared by all action.
     *
     * @return IData containing properties of the field.
     */
    protected IData createFieldIData(String key,
                                     String value,
                                     String defValue,
                                     String schemaType,
                                     boolean isHidden,
                                     boolean isRequired,
                                     boolean isArray,
                                     boolean nsBrowse,
                                     boolean allowCustom,
                                     String[] allowedValues) {
        IData fieldIData = IDataFactory.create();

        ValuesEmulator.put(fieldIData, "propertyKey", key);
        // Looks up a resource message whose name is built from the key, in the locale of the
        // current invocation. For example, the key serviceName asks for
        // 0103.serviceName.displayName.
        String displayName = CORE_LOG_RES.newMessage("0103." + key + ".displayName").getMessage(InvokeState.getCurrentLocale());
        // Text starting with Message not found is treated as a missing resource, and the raw key
        // is used as the display name instead.
        if (displayName.startsWith("Message not found")) {
            ValuesEmulator.put(fieldIData, "displayName", key);
        } else {
            ValuesEmulator.put(fieldIData, "displayName", displayName);
        }

        ValuesEmulator.put(fieldIData, "propertyValue", value);
        ValuesEmulator.put(fieldIData, "defaultValue", defValue);
        ValuesEmulator.put(fieldIData, "schemaType", schemaType);
        ValuesEmulator.put(fieldIData, "isHidden", Boolean.valueOf(isHidden));
        ValuesEmulator.put(fieldIData, "isRequired", Boolean.valueOf(isRequired));
        ValuesEmulator.put(fieldIData, "isArray", Boolean.valueOf(isArray));

        ValuesEmulator.put(fieldIData, "nsBrowse", Boolean.valueOf(nsBrowse));
        ValuesEmulator.put(fieldIData, "allowCustom", Boolean.valueOf(allowCustom));
        // The allowedValues entry is written only for a non-empty array, so both null and a
        // zero-length array leave it out of the descriptor.
        if (allowedValues != null && allowedValues.length > 0) {
            ValuesEmulator.put(fieldIData, "allowedValues", allowedValues);
        }

        return fieldIData;
    }
}
