/*
 * Builds the IConnectionConfiguration for one connection alias from the values stored for that
 * connection at design time. It looks up the connection's data node and builds a metadata service
 * over it. From the service it takes the configuration object and the stored field values, then
 * copies each value into that object. Connection manager fields are skipped. Custom fields become
 * CustomField entries, and the rest are matched by key and converted by schema type. Encrypted
 * values are first read from the outbound password manager under the node's package name.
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
import com.wm.app.b2b.server.OutboundPasswordManager;
import com.wm.util.security.WmSecureString;

import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * This class creates a configuration for connection mapped to alias based on
 * metadata set in design time.
 * 
 */
public class ConnectionConfigurationBuilder implements ConnectionConstants{

	/**
	 * Resolves the alias to its data node, wraps it in a metadata service and delegates to the
	 * two-argument overload, which does all the work.
	 */
	public static IConnectionConfiguration getConnectionConfiguration(
			String connectionAlias) throws ConnectionMetadataException, DetailedException {
		CloudstreamConnectionDataNode connectionDataNode = CloudstreamConnectionDataNodeManager.
				getConnectionDataNode(connectionAlias);
		
		
		CloudStreamsConnectionMetadataService metadataService = 
		new CloudStreamsConnectionMetadataService(connectionDataNode);
		
		IConnectionConfiguration connectionConfig = getConnectionConfiguration(metadataService,connectionDataNode);
		
		return connectionConfig;
	}

	/**
	 * Fills in and returns the very configuration object handed out by
	 * metadataService.getConnectionConfig(), so every value is set in place on that object.
	 */
	public static IConnectionConfiguration getConnectionConfiguration(
			CloudStreamsConnectionMetadataService metadataService,
			CloudstreamConnectionDataNode connectionDataNode)
			throws ConnectionMetadataException, DetailedException {
		Map<String, GroupField> connectionFields = metadataService
				.getConnectionFields();
		IConnectionConfiguration connectionConfig = metadataService
				.getConnectionConfig();

		// The alias stored in the configuration is the node's full namespace name, not the string
		// given to the one-argument overload.
		String connectionAlias = connectionDataNode.getNSName().getFullName();
		
		connectionConfig.setAlias(connectionAlias);
		// Shared by every pass of the loop; each pass assigns it from the field before using it.
		String connectionFieldValue = null;

		List<CustomField> customFields = new ArrayList<CustomField>();

		// Fields whose type is CM_FIELD_TYPE are skipped; ConnectionManagerConfigField reports
		// exactly that type, so connection manager properties never reach the configuration here.
		for (GroupField connectionField : connectionFields.values()) {
			if(connectionField.fieldType().equals(CM_FIELD_TYPE)){
				continue;
			}
			connectionFieldValue = connectionField.getValue();

			if (connectionField.fieldType().equals(CUSTOM_FIELD_TYPE)) {

				// Keyed by the group field's key and placed in the custom group by that group's
				// alias.
				CustomField customField = new CustomField(
						connectionField.getKey(), ConfigGroup.CUSTOM_GROUP.getAlias());

				// Encrypted custom fields are resolved by alias, which fetches the data node
				// again, and are flagged encrypted while holding the decrypted text.
				if (connectionField.isEncrypted()) {
					connectionFieldValue = decryptAndGet(connectionAlias,
							connectionFieldValue);
					customField.setEncrypted(true);
				}
				customField.setValue(connectionFieldValue);

				customFields.add(customField);
			} else {
				// A key the configuration does not know yields null here, and that field is passed
				// over without error.
				ConfigFieldValue configFieldValue = getConfigFieldValue(
						connectionConfig, connectionField.getKey());
				if (configFieldValue != null) {
					// Decrypt fields if it is encrypted
					if (configFieldValue.getField().isEncrypted()) {
						// Both branches read the password under the node's package name; with no
						// node in hand it is fetched again by alias.
						if (connectionDataNode == null) {
							connectionFieldValue = decryptAndGet(
									connectionAlias, connectionFieldValue);
						} else {
							connectionFieldValue = decryptAndGet(
									connectionDataNode, connectionFieldValue);
						}
					}
					// Any conversion failure, including a non-numeric value for an int field, is
					// rethrown with message 0502.0527 carrying the alias and the field's display
					// name.
					try {
						// Set values for Different type of config fields
						setValueForConfigField(configFieldValue,
								connectionFieldValue);
					} catch (Exception e) {
						throw new DetailedException(
								ICloudStreamsLogger.CONNECTION_LOG_RES
										.newMessage("0502.0527",
												new String[] { connectionAlias,
												configFieldValue
														.getDisplayName() })
										.getMessage(), e);
					}
				}

			}

		}
		// The collected list is set even when it is empty.
		connectionConfig.setCustomFields(customFields);
		return connectionConfig;
	}

	private static String decryptAndGet(String connectionAlias,
			String encryptedFieldValue) throws DetailedException {
		CloudstreamConnectionDataNode connectionDataNode = CloudstreamConnectionDataNodeManager.
				getConnectionDataNode(connectionAlias);
		String decryptedFieldValue = getFromPassman(
				connectionDataNode.getPackageName(), encryptedFieldValue);
		return decryptedFieldValue;
	}
	
	private static String decryptAndGet(CloudstreamConnectionDataNode connectionDataNode, 
			String encryptedFieldValue) throws DetailedException {
		String decryptedFieldValue = getFromPassman(
				connectionDataNode.getPackageName(), encryptedFieldValue);
		return decryptedFieldValue;
	}

	/**
	 * Converts the stored text to the field's type and sets it. Schema type is tested before the
	 * array flag, so an int or boolean field is always parsed as a single value.
	 * Boolean.parseBoolean yields true only for "true" in any case, and false for anything else.
	 * Array text is split on commas and each token trimmed; StringTokenizer drops empty tokens, so
	 * "a, b,,c" gives ["a","b","c"].
	 */
	private static void setValueForConfigField(
			ConfigFieldValue configFieldValue, String propertyValue) throws DetailedException {
		boolean isArray = configFieldValue.getField().isArray();
		String schemaType = configFieldValue.getField().schemaType();
		Class<?> fieldTypeClass = configFieldValue.getField().fieldClassType();

		if (schemaType.equals("int")) {
			int value = Integer.parseInt(propertyValue);
			configFieldValue.setValue(value);
		} else if (schemaType.equals("boolean")) {
			boolean value = Boolean.parseBoolean(propertyValue);
			configFieldValue.setValue(value);
		} else if (isArray) {
			StringTokenizer tokenizer = new StringTokenizer(propertyValue, ",",
					false);

			String[] propertyValues = new String[tokenizer.countTokens()];
			int i = 0;
			while (tokenizer.hasMoreTokens()) {
				propertyValues[i++] = tokenizer.nextToken().trim();
			}

			configFieldValue.setValue(propertyValues);
		} else {
			// Other types are built through a public constructor taking one String, as Long does
			// for "42". A null value leaves the field untouched, and a class without such a
			// constructor raises an exception that becomes a DetailedException.
			try {
				if (propertyValue != null) {
					Constructor<?> constructor = fieldTypeClass.getConstructor(String.class);
					
					Object newInstance = constructor.newInstance(propertyValue);
					configFieldValue.setValue((Serializable) newInstance);
				}
			} catch (Exception e) {
				// values that cannot be converted are reported to the caller
				throw new DetailedException(e.toString(), e);
			}
		}
	}

	/**
	 * Looks the handle up under the "com.zallador.cloudstream." prefix in the given package. An
	 * absent password gives null, and any Throwable is wrapped with message 0502.0117 naming the
	 * handle.
	 */
	private static String getFromPassman(String packageName, String inHandle)
			throws DetailedException {
		try {
			WmSecureString passwordString = OutboundPasswordManager
					.retrievePassword(packageName, "com.zallador.cloudstream." + inHandle);
			if (passwordString == null) {
				return null;
			}
			return passwordString.toString();
		} catch (Throwable t) {
			throw new DetailedException(ICloudStreamsLogger.CONNECTION_LOG_RES
					.newMessage("0502.0117", new String[] { inHandle }).getMessage(), t);
		}
	}

	/**
	 * Turns ConnectionFactoryException into null so that the caller can skip keys the
	 * configuration lacks.
	 */
	private static ConfigFieldValue getConfigFieldValue(
			IConnectionConfiguration connConfig, String key) {
		try {
			ConfigFieldValue configFieldValue = connConfig
					.getConfigFieldValue(key);
			return configFieldValue;
		} catch (ConnectionFactoryException cfe) {
			return null;
		}
	}

}
