/*
 * Turns a stored connection into a live connection configuration. It reads the metadata fields and
 * the data node. First it resolves variable references in formattable fields and checks the
 * resulting URLs. Then it copies each remaining field into either a typed config field or a custom
 * field, decrypting encrypted values first. The substitution pass has to run first because it
 * writes the resolved values back into the same GroupField objects that the copy pass later reads.
 */
package com.zallador.cloudstreams.connection;

import com.zallador.cloudstreams.conn.api.ConfigFieldValue;
import com.zallador.cloudstreams.conn.api.ConnectionFactoryException;
import com.zallador.cloudstreams.conn.api.CustomField;
import com.zallador.cloudstreams.conn.api.IConnectionConfiguration;
import com.zallador.cloudstreams.conn.impl.ConfigGroup;
import com.zallador.cloudstreams.exception.ConnectionMetadataException;
import com.zallador.cloudstreams.exception.DetailedException;
import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.zallador.cloudstreams.metadata.CloudStreamsConnectionMetadataService;
import com.zallador.cloudstreams.metadata.GroupField;
import com.zallador.cloudstreams.ns.CloudstreamConnectionDataNode;
import com.zallador.cloudstreams.ns.CloudstreamConnectionDataNodeManager;
import com.zallador.cloudstreams.util.CloudStreamUtil;
import com.wm.app.b2b.server.OutboundPasswordManager;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.globalvariables.GlobalVariablesException;
import com.wm.util.security.WmSecureString;

import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.StringTokenizer;
import java.util.stream.Collectors;

/**
 * Builds the {@link IConnectionConfiguration} for a connection from its
 * connection metadata and connection data node.
 */
public class ConnectionConfigurationBuilder implements ConnectionConstants {
    /**
     * Builds the {@link IConnectionConfiguration} for the connection with the
     * given alias.
     *
     * @param connectionAlias the alias of the connection
     */
    public static IConnectionConfiguration getConnectionConfiguration(String connectionAlias)
            throws ConnectionMetadataException, DetailedException {

        // Convenience entry point that resolves the data node and metadata service from the alias,
        // then delegates to the two-argument overload, which does all the work.
        CloudstreamConnectionDataNode connectionDataNode = CloudstreamConnectionDataNodeManager
                .getConnectionDataNode(connectionAlias);
        CloudStreamsConnectionMetadataService metadataService = new CloudStreamsConnectionMetadataService(
                connectionDataNode);
        IConnectionConfiguration connectionConfig = getConnectionConfiguration(metadataService, connectionDataNode);
        return connectionConfig;
    }

    public static IConnectionConfiguration getConnectionConfiguration(
            CloudStreamsConnectionMetadataService metadataService, CloudstreamConnectionDataNode connectionDataNode)
            throws ConnectionMetadataException, DetailedException {

        // The field map and the configuration object both come from the metadata service. The
        // configuration is filled in place and returned, so the caller gets the service's own
        // instance.
        Map<String, GroupField> connectionFields = metadataService.getConnectionFields();
        IConnectionConfiguration connectionConfig = metadataService.getConnectionConfig();
        String connectionAlias = connectionDataNode.getNSName().getFullName();
        connectionConfig.setAlias(connectionAlias);

        List<CustomField> customFields = new ArrayList<CustomField>();

        // The alias is fully qualified, so a project id may be embedded in it. When there is none,
        // getProjectIdFromFullyQualifiedAlias yields null and no prefix is used.
        String projectId = CloudStreamUtil.getProjectIdFromFullyQualifiedAlias(connectionAlias);

        // For example, project id "p1" gives the prefix "p1.", which substituteFormattable is
        // given along with the package name. A null project id gives no prefix.
        String varSubstitutionPrepend = Objects.nonNull(projectId) ? projectId + "." : "";
        List<GroupField> formattableGroupFields = connectionFields.values().stream()
                .filter(field -> field.isFormattable()).collect(Collectors.toList());

        for (GroupField groupField : formattableGroupFields) {
            String connectionFieldValue = groupField.getValue();
            // A field is substituted only if the metadata marks it formattable, the data node also
            // lists its key as formattable, and it has a value. Null values are left untouched.
            if (Objects.nonNull(connectionFieldValue) && connectionDataNode.isFormattableField(groupField.getKey())) {
                try {
                    connectionFieldValue = CloudStreamUtil.substituteFormattable(
                            connectionDataNode.getPackageName(), connectionFieldValue, varSubstitutionPrepend);
                    // Resolved URLs are checked by validateURLForPublicIPAddress. The provider URL
                    // is checked only on iLive, and the OAuth refresh URL is always checked. The
                    // test uses contains on the literal, so a key qualifies when it is contained
                    // in either string.
                    if ((Server.inILive() && "cn.providerUrl".contains(groupField.getKey()))
                            || "oauth_v20.accessTokenRefreshURL".contains(groupField.getKey())) {
                        CloudStreamUtil.validateURLForPublicIPAddress(connectionFieldValue);
                    }
                    // Writing back into the GroupField is what lets the second loop below see the
                    // substituted value rather than the raw reference.
                    groupField.setValue(connectionFieldValue);
                } catch (GlobalVariablesException e) {
                    throw new DetailedException(e);
                }
            }
        }

        for (GroupField connectionField : connectionFields.values()) {
            // Connection-manager group fields are not part of the connection configuration and are
            // skipped here.
            if (connectionField.getGroupName().equals(ConnectionManagerPropertiesGroup.GROUP_NAME)) {
                continue;
            }
            String connectionFieldValue = connectionField.getValue();
            if (connectionField.fieldType().equals(CUSTOM_FIELD_TYPE)) {
                // This is a CUSTOM field.
                CustomField customField = new CustomField(connectionField.getKey(),
                        ConfigGroup.CUSTOM_GROUP.getAlias());
                // Formattable fields hold a resolved variable value rather than a password handle,
                // so only non-formattable encrypted fields go through the password manager.
                if (connectionField.isEncrypted() && !connectionDataNode.isFormattableField(connectionField.getKey())) {
                    connectionFieldValue = decryptAndGet(connectionDataNode, connectionFieldValue);
                    customField.setEncrypted(true);
                }
                customField.setValue(connectionFieldValue);
                // Custom fields are collected and attached to the configuration in one call after
                // the loop. They never reach the typed config-field path.
                customFields.add(customField);
                continue;
            }

            //Check for connection field matching to config field from property
            ConfigFieldValue configFieldValue = getConfigFieldValue(connectionConfig, connectionField.getKey());

            // A key with no matching config field comes back as null from getConfigFieldValue and
            // is silently ignored.
            if(configFieldValue != null) {
                if (configFieldValue.getField().isEncrypted() && !connectionDataNode.isFormattableField(configFieldValue.getKey())) {
                    // This property is encrypted, decrypt value from passwordManager.
                    connectionFieldValue = decryptAndGet(connectionDataNode, connectionFieldValue);
                }

                // Any parse or construction failure in setValueForConfigField is rewrapped with
                // message 0502.0527, which names the alias and the field's display name.
                try {
                    setValueForConfigField(configFieldValue, connectionFieldValue);
                } catch (Exception e) {
                    throw new DetailedException(
                            ICloudStreamsLogger.CONNECTION_LOG_RES.newMessage("0502.0527",
                                    new String[]{connectionAlias, configFieldValue.getDisplayName()}).getMessage(), e);
                }
            }
        }

        connectionConfig.setCustomFields(customFields);

        return connectionConfig;
    }

    /**
     * Decrypt the given value and get the same
     *
     * @param connectionAlias
     * @param encryptedFieldValue
     * @return the decrypted value
     * @throws DetailedException
     */
    private static String decryptAndGet(String connectionAlias, String encryptedFieldValue) throws DetailedException {
        CloudstreamConnectionDataNode connectionDataNode = CloudstreamConnectionDataNodeManager
                .getConnectionDataNode(connectionAlias);

        String decryptedFieldValue = getFromPassman(connectionDataNode.getPackageName(), encryptedFieldValue);
        return decryptedFieldValue;
    }

    /**
     * Decrypt the given value and get the same
     *
     * @param connectionDataNode
     * @param encryptedFieldValue
     * @return the decrypted value
     * @throws DetailedException
     */
    private static String decryptAndGet(CloudstreamConnectionDataNode connectionDataNode, String encryptedFieldValue)
            throws DetailedException {

        String decryptedFieldValue = getFromPassman(connectionDataNode.getPackageName(), encryptedFieldValue);
        return decryptedFieldValue;
    }


    /**
     * The type is chosen in a fixed order: "int", then "boolean", then array, then a
     * String-constructor fallback. Because the schema-type checks come first, an array field whose
     * schema type is int or boolean is parsed as a single value.
     */
    private static void setValueForConfigField(ConfigFieldValue configFieldValue, String propertyValue) throws DetailedException {
        boolean isArray = configFieldValue.getField().isArray();
        String schemaType = configFieldValue.getField().schemaType();
        Class<?> fieldTypeClass = configFieldValue.getField().fieldClassType();
        if(schemaType.equals("int")) {
            // Integer.parseInt throws NumberFormatException on null or non-numeric text such as
            // "10s". The caller wraps that exception.
            int value = Integer.parseInt(propertyValue);
            configFieldValue.setValue(value);
        }
        else if(schemaType.equals("boolean")) {
            // Boolean.parseBoolean never throws: "TRUE" gives true, and null or any other text
            // gives false.
            boolean value  = Boolean.parseBoolean(propertyValue);
            configFieldValue.setValue(value);
        }
        else if (isArray){
            // Commas split the value and each token is trimmed. StringTokenizer skips empty
            // tokens, so "a, b,,c" becomes {"a","b","c"}. The array is sized by countTokens before
            // filling, so the two always agree.
            StringTokenizer tokenizer = new StringTokenizer(propertyValue, ",", false);
            String[] propertyValues = new String[tokenizer.countTokens()];

            int i = 0;
            while (tokenizer.hasMoreTokens()) {
                propertyValues[i++] = tokenizer.nextToken().trim();
            }
            configFieldValue.setValue(propertyValues);
        }
        else {
            try {
                // A null value leaves the config field unchanged rather than setting it to null.
                if(propertyValue != null) {
                    //If field type is anything other than primitive object types like String, Integer, Boolean etc. then we've to construct instance of that field type and pass that to setValue()
                    Constructor<?> constructor = fieldTypeClass.getConstructor(new Class[] { String.class });
                    // The field's class must have a public constructor taking one String, for
                    // example Long("42"). Otherwise getConstructor throws, and the exception is
                    // wrapped as a DetailedException.
                    Object newInstance = constructor.newInstance(new Object[] { propertyValue });
                    configFieldValue.setValue((Serializable) newInstance);
                }
            } catch(Exception e) {
                throw new DetailedException(e);
            }
        }
    }

    /**
     * Looks up a password in Password Manager using packageName and
     * inHandle.
     *
     * @param packageName : the name of the integration server package.
     * @param inHandle    : In handle.
     * @return the value of the password, null if not found.
     */
    private static String getFromPassman(String packageName, String inHandle) throws DetailedException {
        // The stored field value is a handle, not the secret. The password is looked up under
        // "com.zallador.cloudstream." plus that handle, scoped to the package. Any Throwable is
        // wrapped with the handle in the message.
        try {
            WmSecureString passwordString = OutboundPasswordManager.retrievePassword(packageName,
                    "com.zallador.cloudstream." + inHandle);
            if (passwordString == null) {
                return null;
            } else {
                return passwordString.toString();
            }
        } catch (Throwable t) {
            throw new DetailedException(
                    ICloudStreamsLogger.CONNECTION_LOG_RES.newMessage("0502.0117", new String[]{inHandle}).getMessage(), t);
        }
    }

    /**
     * Maps ConnectionFactoryException to null so that unknown keys are skipped by the caller
     * instead of failing the build.
     */
    private static ConfigFieldValue getConfigFieldValue(IConnectionConfiguration connConfig, String key) {
        try {
            ConfigFieldValue configFieldValue = connConfig.getConfigFieldValue(key);
            return configFieldValue;
        } catch (ConnectionFactoryException cfe) {
            return null;
        }
    }
}
