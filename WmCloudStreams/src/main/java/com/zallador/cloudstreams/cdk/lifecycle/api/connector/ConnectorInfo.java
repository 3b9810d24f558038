/*
 * Reads connector details out of an IData once, at construction, into fields exposed by getters.
 * Free-form properties are looked up by name through an IDataMap wrapper.
 */
package com.zallador.cloudstreams.cdk.lifecycle.api.connector;

import com.zallador.util.IDataMap;
import com.wm.data.IData;
import com.wm.data.ValuesEmulator;

/**
 * Wrapper class around the connector information read from an IData.
 */
public class ConnectorInfo {

    private String connectorType;
    private String connectorId;
    private String name;
    private String packageName;
    private String[] doctypePackages;
    private String groupName;
    private String state;
    /**
     * Wraps the "properties" sub-document of the input; it is read only through getProperty.
     */
    private IDataMap properties;

    public ConnectorInfo(IData is_input) {
        init(is_input);
    }

    private void init(IData is_input) {
        this.connectorType = ValuesEmulator.getString(is_input, "connectorType");
        this.connectorId = ValuesEmulator.getString(is_input, "connectorId");
        this.name = ValuesEmulator.getString(is_input, "name");
        this.packageName = ValuesEmulator.getString(is_input, "packageName");
        // The raw value is cast, so the input must hold a String array under this key.
        this.doctypePackages = (String[]) ValuesEmulator.get(is_input, "doctypePackages");
        this.groupName = ValuesEmulator.getString(is_input, "groupName");
        this.state = ValuesEmulator.getString(is_input, "state");

        IData propertiesData = (IData) ValuesEmulator.get(is_input, "properties");
        this.properties = new IDataMap(propertiesData);
    }

    public String getConnectorType() {
        return connectorType;
    }

    public String getConnectorId() {
        return connectorId;
    }

    public String getName() {
        return name;
    }

    public String getPackageName() {
        return packageName;
    }

    public String[] getDoctypePackages() {
        return doctypePackages;
    }

    public String getGroupName() {
        return groupName;
    }

    public String getState() {
        return state;
    }

    /**
     * The stored value is cast to String, so only String-valued properties can be fetched this
     * way.
     */
    public String getProperty(String name) {
        return (String) properties.get(name);
    }
}
