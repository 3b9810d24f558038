package com.zallador.cloudstreams.client.common;

import com.zallador.util.IDataMap;
import com.wm.data.IData;

/**
 * One reference of an interaction model handler: the name of the business object it handles and
 * its type.
 */
public class InteractionModelHandlerRef {

    public static final String NAME = "name";
    public static final String TYPE = "type";

    private String name = null;
    private String type = null;

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    /**
     * Reads "name" and "type" from the reference document; missing keys give null.
     */
    public void setAsIData(IData input) {
        IDataMap map = new IDataMap(input);
        name = map.getAsString(NAME);
        type = map.getAsString(TYPE);
    }
}
