/*
 * Lists the connector manifest attributes, each with its header name, whether it may be modified,
 * whether it is required, and a message key for its label. The header name is what toString and
 * attributeName return. getDisplayName resolves a localized label through the connector log
 * resource bundle.
 */
package com.zallador.cloudstreams.plm.provider;

import com.zallador.cloudstreams.logging.ICloudStreamsLogger;

public enum Attribute {
    CONNECTOR_KEY("Connector-Key", "key"), CONNECTOR_NAME("Connector-Name", "name"), CONNECTOR_GROUP("Connector-Group",
        false, false, "group"), CONNECTOR_VERSION("Connector-Version", "version"), CONNECTOR_HANDLER(
        "Connector-Handler", "handler"), CONNECTOR_STATE("Connector-State", true, true,
        "state"), CONNECTOR_BUNDLE_VENDOR("Connector-Bundle-Vendor", "bundleVendor"), CONNECTOR_BUNDLE_VERSION(
        "Connector-Bundle-Version", "bundleVersion"), CONNECTOR_PROVIDER_PACKAGE("Connector-Provider-Package", false,
        false, "providerPackage"), CONNECTOR_DESCRIPTOR("Connector-Descriptor-File", false, false,
        "connectorDescriptorFile"), CREATED_BY("Created-By", false, false,
        "createdBy"), CONNECTOR_IMAGE("Connector-Image", false, false, "connectorImage"), PROJECT("Project", true,
        false, "project"), USER_DEFINED_ENTRY("User-Defined", true, false,
        "userDefinedEntry"), CONNECTOR_GROUP_ID("Connector-Group-ID", false, false,
        "connectorGroupId"), CONNECTOR_GROUP_VERSION("Connector-Group-Version", false, false, "connectorGroupVersion");

    private final String name;

    private final boolean isModifiable;

    private final boolean isRequired;

    private final String displayName;

    private static final String ATTR_PREFIX = "attr.";

    private static final String DISPLAY_NAME_SUFFIX = ".displayName";

    /**
     * messageKey is stored in displayName. It is only a key fragment, and getDisplayName turns it
     * into text.
     */
    private Attribute(String name, boolean isModifiable, boolean isRequired, String messageKey) {
        this.name = name;
        this.isModifiable = isModifiable;
        this.isRequired = isRequired;
        this.displayName = messageKey;
    }

    /**
     * Shorthand for core attributes: not modifiable and required.
     */
    private Attribute(String name, String messageKey) {
        this(name, false, true, messageKey);
    }

    boolean isModifiable() {
        return this.isModifiable;
    }

    boolean isRequired() {
        return this.isRequired;
    }

    /**
     * Returns the manifest header, such as "Connector-Key", which is the same value toString
     * returns.
     */
    public String attributeName() {
        return name;
    }

    public String toString() {
        return name;
    }
    
    public String getDisplayName() {
        // Builds the resource id "0501.attr." + key + ".displayName". For example, CONNECTOR_KEY
        // looks up "0501.attr.key.displayName".
        return ICloudStreamsLogger.CONNECTOR_LOG_RES.newMessage("0501." + ATTR_PREFIX + displayName + DISPLAY_NAME_SUFFIX).getMessage();
    }

}
