package com.zallador.cloudstreams.plm.provider;

import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.zallador.cloudstreams.plm.CloudStreamsPLMConstants;
import com.zallador.cloudstreams.metadata.handler.rest.RestConnectorMetadataHandler;
import com.zallador.cloudstreams.metadata.handler.wsdl11.WsdlConnectorMetadataHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

/**
 * Wraps a java.util.jar.Manifest. Connector attributes go in the main section, and user-defined
 * ones in a separate named section.
 */
public class ConnectorManifest {

    private static final String DEFAULT_CONNECTOR_BUNDLE_VENDOR = "Software AG";

    private Manifest mf;

    private File manifestFile;

    /**
     * Constructor which validates the content of the manifest with all the
     * required attributes exists
     * 
     * @param manifestFile
     * @throws IOException
     */
    public ConnectorManifest(final File manifestFile) throws IOException {
        this.manifestFile = manifestFile;
        loadManifest();
    }

    /**
     * Constructor which validates the content of the key value attributes for
     * the required attributes
     * 
     * @param attr
     * @throws IOException
     */
    private ConnectorManifest(final Attributes attr) throws IOException {
        mf = new Manifest();
        // Validation runs before any attribute is copied, so a missing required attribute throws
        // IOException and no manifest is built.
        validateManifestEntries(attr);
        mf.getMainAttributes().putAll(attr);
    }

    /**
     * Create the connector manifest from the key value pairs
     * 
     * @param connectorDir
     * @param attr
     * @return
     * @throws IOException
     */
    public static ConnectorManifest createManifest(final File connectorDir, final Attributes attr) throws IOException {
        final ConnectorManifest manifest = new ConnectorManifest(attr);
        // Only the target path is set here; nothing is written until save() is called.
        manifest.manifestFile = new File(connectorDir, CloudStreamsPLMConstants.CONNECTOR_MANIFEST_FILE);
        return manifest;
    }
    
    /**
     * Create the connector manifest from the input parameters for SOAP connector
     * 
     * @param connectorDir
     * @return
     * @throws IOException
     */
    public static ConnectorManifest createSOAPManifest(final File connectorDir, final String key, final String name, final String version, final String group, final String vendor, final String image, final Map<String, String> userDefinedAttributes) throws IOException {
    	final Attributes attr = new Attributes();

    	// add the attributes
    	attr.putValue(Attributes.Name.MANIFEST_VERSION.toString(), "1.0");
    	attr.putValue(Attribute.CONNECTOR_KEY.attributeName(), key);
    	attr.putValue(Attribute.CONNECTOR_NAME.attributeName(), name);
    	// A null version is stored as "1.0", and state always starts as "Enabled". A null group is
    	// skipped, but an empty group is written. An empty image is skipped.
    	attr.putValue(Attribute.CONNECTOR_VERSION.attributeName(), version != null ? version : "1.0");
    	attr.putValue(Attribute.CONNECTOR_HANDLER.attributeName(), WsdlConnectorMetadataHandler.class.getName());
    	attr.putValue(Attribute.CONNECTOR_STATE.attributeName(), CloudStreamsPLMConstants.ENABLED);
    	attr.putValue(Attribute.CONNECTOR_BUNDLE_VERSION.attributeName(), "1.0");

    	// set vendor
    	if (vendor == null || vendor.isEmpty()) {
    		attr.putValue(Attribute.CONNECTOR_BUNDLE_VENDOR.attributeName(), DEFAULT_CONNECTOR_BUNDLE_VENDOR);
    	} else {
    		attr.putValue(Attribute.CONNECTOR_BUNDLE_VENDOR.attributeName(), vendor);
    	}

    	// set group name
    	if (group != null) {
    		attr.putValue(Attribute.CONNECTOR_GROUP.attributeName(), group);
    	}

    	// set image
    	if (image != null && !image.isEmpty()) {
    		attr.putValue(Attribute.CONNECTOR_IMAGE.attributeName(), image);
    	}

		// The group id and group version are derived from the key; the same underscore rules apply
		// as in ConnectorInfo.
		String connectorGroupId = getConnectorGroupId(key);
		attr.putValue(Attribute.CONNECTOR_GROUP_ID.attributeName(), connectorGroupId);

		String groupVersion = getConnectorGroupVersion(key, version);
		attr.putValue(Attribute.CONNECTOR_GROUP_VERSION.attributeName(), groupVersion);

    	final ConnectorManifest manifest = createManifest(connectorDir, attr);
        // User-defined attributes are added after validation, in their own section, so they never
        // satisfy or break the required-attribute check.
        addAllUserDefinedAttributes(userDefinedAttributes, manifest.mf);
        return manifest;
    }
    
    /**
     * Create the connector manifest from the input parameters for REST connector
     * 
     * @param connectorDir
     * @return
     * @throws IOException
     */
    public static ConnectorManifest createRESTManifest(final File connectorDir, final String key, final String name, final String version, final String group, final String vendor, final String image, final Map<String, String> userDefinedAttributes) throws IOException {
    	final Attributes attr = new Attributes();

    	// add the attributes
    	attr.putValue(Attributes.Name.MANIFEST_VERSION.toString(), "1.0");
    	attr.putValue(Attribute.CONNECTOR_KEY.attributeName(), key);
    	attr.putValue(Attribute.CONNECTOR_NAME.attributeName(), name);
    	attr.putValue(Attribute.CONNECTOR_VERSION.attributeName(), version != null ? version : "1.0");
    	attr.putValue(Attribute.CONNECTOR_HANDLER.attributeName(), RestConnectorMetadataHandler.class.getName());
    	attr.putValue(Attribute.CONNECTOR_STATE.attributeName(), CloudStreamsPLMConstants.ENABLED);
    	
    	// set vendor
    	if (vendor == null || vendor.isEmpty()) {
    		attr.putValue(Attribute.CONNECTOR_BUNDLE_VENDOR.attributeName(), DEFAULT_CONNECTOR_BUNDLE_VENDOR);
    	} else {
    		attr.putValue(Attribute.CONNECTOR_BUNDLE_VENDOR.attributeName(), vendor);
    	}

        attr.putValue(Attribute.CONNECTOR_BUNDLE_VERSION.attributeName(), "1.0");

    	// set group name
    	if (group != null) {
    		attr.putValue(Attribute.CONNECTOR_GROUP.attributeName(), group);
    	}

    	// set image
    	if (image != null && !image.isEmpty()) {
    		attr.putValue(Attribute.CONNECTOR_IMAGE.attributeName(), image);
    	}

		String connectorGroupId = getConnectorGroupId(key);
		attr.putValue(Attribute.CONNECTOR_GROUP_ID.attributeName(), connectorGroupId);

		String groupVersion = getConnectorGroupVersion(key, version);
		attr.putValue(Attribute.CONNECTOR_GROUP_VERSION.attributeName(), groupVersion);

    	final ConnectorManifest manifest = createManifest(connectorDir, attr);
        addAllUserDefinedAttributes(userDefinedAttributes, manifest.mf);
    	return manifest;
    }

    /**
     * Loads a connector manifest from the manifest file and validates its
     * main attributes
     * 
     * @throws IOException
     */
    private void loadManifest() throws IOException {
        FileInputStream fis = null;
        try {
            // The stream is closed in the finally block even when parsing or validation throws.
            fis = new FileInputStream(manifestFile);
            mf = new Manifest(fis);
            final Attributes mainAttributes = mf.getMainAttributes();
            validateManifestEntries(mainAttributes);

            // Debug statements
            ICloudStreamsLogger.connectorLogger.trace("0501.0237", mf.getMainAttributes().entrySet());
            ICloudStreamsLogger.connectorLogger.debug("0501.0245", manifestFile.getAbsolutePath());
        } finally {
            if (fis != null) {
                fis.close();
            }
        }
    }

    /**
     * Allows the retrieval of attributes from the connector manifest using the
     * predefined set of attribute constants provided by the manifest API
     * 
     * @param name
     *            The Attribute that identifies the attribute to be
     *            retrieved
     * @return The attribute value
     */
    public String getAttribute(final Attribute name) {
        // Values are trimmed; a missing attribute returns null.
        String value = mf.getMainAttributes().getValue(name.toString());
        if (value != null) {
            value = value.trim();
        }
        return value;
    }

    /**
     * Sets the value of the specified predefined attribute name in this
     * manifest's main attributes.
     * 
     * @param name
     *            the predefined attribute name.
     * @param value
     *            the attribute value.
     */
    public void setAttribute(final Attribute name, final String value) {
        // Attributes that are not modifiable are silently ignored, with no error.
        if (isModificationAllowed(name)) {
            mf.getMainAttributes().putValue(name.attributeName(), value);
        }
    }

    private boolean isModificationAllowed(final Attribute name) {
        return name.isModifiable();
    }

    /**
     * Validates the manifest attributes to ensure all the required fields exist
     * in the attribute
     * 
     * @param mainAttributes
     * @throws IOException
     */
    private void validateManifestEntries(final Attributes mainAttributes) throws IOException {
        final List<String> missingAttributes = new LinkedList<String>();
        // Collects every missing required attribute so that one IOException lists them all.
        for (final Attribute attr : Attribute.values()) {
            if (attr.isRequired() && mainAttributes.getValue(attr.attributeName()) == null) {
                missingAttributes.add(attr.attributeName());
            }
        }
        // Validate all the required parameters have been set
        if (missingAttributes.size() > 0) {
            final String msg = ICloudStreamsLogger.CONNECTOR_LOG_RES.newMessage("0501.0242", new Object[] { missingAttributes.toString() }).getMessage();
            throw new IOException(msg);
        }
    }

    public void save() throws IOException {

        FileOutputStream fos = null;
        try {
            // Overwrites the whole file with the current manifest content.
            fos = new FileOutputStream(manifestFile);
            mf.write(fos);
        } finally {
            if (fos != null) {
                fos.close();
            }
        }
    }
    
    /**
     * Allows the user to add attributes to the connector manifest which are not retrieved or parsed by the CloudStreams runtime
     * 
     * @param name
     *            The name of the attribute to be added
     * @param value
     *            The cmf attribute value
     * @param mf
     *            The Manifest object to which the attribute specified by name and value will be added 
     */
    private static void setUserDefinedAttributes(final String name, final String value, final Manifest mf) {
        // The section is created on first use. Later puts with the same name replace the earlier
        // value. Attribute names must be valid manifest header names, or Attributes.putValue
        // throws IllegalArgumentException.
        if (!mf.getEntries().containsKey(Attribute.USER_DEFINED_ENTRY.toString()) ){
            Attributes attr = new Attributes();
            attr.putValue(name, value);
            mf.getEntries().put(Attribute.USER_DEFINED_ENTRY.toString(), attr);
        } else {
            mf.getAttributes(Attribute.USER_DEFINED_ENTRY.toString()).putValue(name, value);
        }
    }
    
    /**
     * Allows the retrieval of user defined attributes in this manifest's user defined entry.
     * @return A map containing the User defined attributes (if any) set in the manifest. If there are no user defined attributes, the map will be empty.
     */
    public Map<String, String> getUserDefinedAttributes() {
        // Returns a new map on each call; changing it does not change the manifest. The map is
        // empty when the section is absent.
        final Map<String, String> map = new HashMap<String, String>();
        final Attributes attributes = mf.getAttributes(Attribute.USER_DEFINED_ENTRY.toString());
        String key = null;
        String value = null;
        if (attributes == null) {
            return map;
        }

        final Set<Object> keySet = attributes.keySet();
        for (Object keys : keySet) {
            key = keys.toString();
            value = attributes.getValue(key);
            map.put(key, value);
        }
        return map;
    }
    
    private static void addAllUserDefinedAttributes(final Map<String, String> userDefinedAttributes, final Manifest mf) {
        if (userDefinedAttributes == null) {
            return;
        }
        // A null map adds nothing.
        userDefinedAttributes.forEach((k, v) -> setUserDefinedAttributes(k, v, mf));
    }
    
    private static String getConnectorGroupId(final String connectorId) {
        String groupId;
        // "acct_v12" gives "acct"; a key with no underscore is used whole.
        if (connectorId.lastIndexOf("_") == -1) {
            groupId = connectorId;
        } else {
            groupId = connectorId.substring(0, connectorId.lastIndexOf("_"));
        }
        return groupId;
    }
    
    private static String getConnectorGroupVersion(final String connectorId, final String version) {
        String groupVersion;
        if (connectorId.lastIndexOf("_") == -1) {    
            groupVersion = version;
        } else {
            // Skips the underscore and the one character after it. For example, "acct_v12" gives
            // "12". A key with no underscore returns the version as passed in, which may be null.
            groupVersion = connectorId.substring(connectorId.lastIndexOf("_") + 2);
        }
        return groupVersion;
    }
}
