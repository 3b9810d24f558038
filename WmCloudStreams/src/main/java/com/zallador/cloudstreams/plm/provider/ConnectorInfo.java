/*
 * Wraps one connector's manifest and adds runtime details that callers supply through setters: the
 * provider package, connector directory, type name and the doctype packages with their namespaces.
 * Most getters read trimmed manifest attributes directly, and several fall back to derived values
 * when an attribute is absent, such as group name, descriptor file, group id and group version.
 * The provider package and connector path should be set before image lookup, group-name fallback
 * or "." doctype resolution, because those read the fields. toIData and getDisplayDetails flatten
 * everything into IData, and toIData also loads the connector model through
 * CloudStreamsProviderManager to obtain the description.
 */
package com.zallador.cloudstreams.plm.provider;

import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.zallador.cloudstreams.metadata.handler.model.CloudStreamsConnectorType;
import com.zallador.cloudstreams.plm.CloudStreamsPLMConstants;
import com.zallador.cloudstreams.plm.CloudStreamsProviderManager;
import com.zallador.cloudstreams.plm.exception.CloudStreamsConnectorException;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.PackageManager;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.data.ValuesEmulator;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FileUtils;

public class ConnectorInfo implements Comparable<ConnectorInfo> {

	/**
	 * Source of every attribute this class reads; setState edits it in memory and save() writes it
	 * back to its file.
	 */
	private ConnectorManifest manifest;

	private String providerPackage;

	private String description;

	private File connectorDir;

	/**
	 * Maps each doctype package name to the set of namespace names registered in it, so duplicate
	 * namespaces collapse.
	 */
	private Map<String, Set<String>> doctypePackages;

	private String typeName;

	public ConnectorInfo(final ConnectorManifest manifest) {
		this.manifest = manifest;
		doctypePackages = new HashMap<String, Set<String>>();
	}

	public String getState() {
		return manifest.getAttribute(Attribute.CONNECTOR_STATE);
	}

	/**
	 * Only changes the in-memory manifest, which must be saved to persist, and ConnectorManifest
	 * ignores the write unless CONNECTOR_STATE reports itself modifiable.
	 */
	public void setState(final String state) {
		manifest.setAttribute(Attribute.CONNECTOR_STATE, state);
	}

	public boolean isEnabledState() {
		// Case-sensitive match, unlike toIData, which compares the state ignoring case.
		return CloudStreamsPLMConstants.ENABLED.equals(getState());
	}

	public String getName() {
		return manifest.getAttribute(Attribute.CONNECTOR_NAME);
	}

	public String getVersion() {
		return manifest.getAttribute(Attribute.CONNECTOR_VERSION);
	}

	public String getMetadataHandler() {
		return manifest.getAttribute(Attribute.CONNECTOR_HANDLER);
	}

	public String getKey() {
		return manifest.getAttribute(Attribute.CONNECTOR_KEY);
	}

	public String getCompositeKey() {
		String projectName = manifest.getAttribute(Attribute.PROJECT);

		// if the connector belongs to a project, the key is <project
		// name>.<connector id>. Otherwise it is just the id.
		if (projectName != null && !projectName.isEmpty()) {
			// For example project "Sales" and key "crm" give "Sales.crm".
			return projectName + "." + manifest.getAttribute(Attribute.CONNECTOR_KEY);
		}

		return manifest.getAttribute(Attribute.CONNECTOR_KEY);
	}

	public String getGroupName() {
		final String groupName = manifest.getAttribute(Attribute.CONNECTOR_GROUP);
		// An empty group attribute counts as missing, so the provider package name is used
		// instead.
		return (groupName != null) && !groupName.isEmpty() ? groupName : getProviderPackage();
	}

	public String getDescriptorFile() {
		String value = manifest.getAttribute(Attribute.CONNECTOR_DESCRIPTOR);

		// Only a missing attribute triggers the fallback, so key "crm" gives "crm.xml", while an
		// empty value is returned as is.
		if (value == null) {
			value = getKey() + ".xml";
		}

		return value;
	}

	public String getBundleVendor() {
		return manifest.getAttribute(Attribute.CONNECTOR_BUNDLE_VENDOR);
	}

	public String getBundleVersion() {
		return manifest.getAttribute(Attribute.CONNECTOR_BUNDLE_VERSION);
	}

	public String getConnectorImageName() {
		return getImageName();
	}

	/**
	 * Resolves the image in one of two ways: a manifest image name is kept only if that file
	 * exists under the connector directory, otherwise the directory is scanned. If the named file
	 * is missing, null is returned without trying the scan.
	 */
	private String getImageName() {
		String connectorImage = null;
		final String manifestImage = manifest.getAttribute(Attribute.CONNECTOR_IMAGE);

		if ((manifestImage != null) && !manifestImage.isEmpty()) {
			// make sure the image specified in manifest exists
			final File connectorImageManifest = new File(connectorDir + File.separator + manifestImage);

			if (connectorImageManifest.exists()) {
				connectorImage = manifestImage;
			}
		} else if (connectorDir != null) {
			// Lists files that start with the key and end with the PNG extension, and exactly one
			// match is required: key "crm" with both "crm.png" and "crm_v2.png" present gives
			// null.
			final String[] folderFiles = connectorDir.list(new ImageFilter(getKey()));

			if ((folderFiles != null) && (folderFiles.length == 1)) {
				connectorImage = folderFiles[0];
			}
		}

		return connectorImage;
	}

	/**
	 * Builds an IData holding name, status and statusMessage, plus contentType, size and the raw
	 * bytes when the file was read without an IOException.
	 */
	public IData getConnectorImageData() {
		File connectorImageFile = null;
		IData imageData = IDataFactory.create();
		final String connectorImageName = getImageName();

		// A name that already starts with the directory path is used as a full path, and any other
		// name is joined to the directory.
		if (!connectorImageName.startsWith(connectorDir.toString())) {
			connectorImageFile = new File(connectorDir + File.separator + connectorImageName);
		} else {
			connectorImageFile = new File(connectorImageName);
		}

		if (connectorImageFile != null) {
			byte[] imageBytesData = null;
			// Stays true unless reading throws, so an empty file still reports status "true" with
			// a null statusMessage and an empty byte array.
			boolean setImageMetadata = true;
			String messageCode = null;
			String statusMessage = null;

			final IDataCursor imageDataCursor = imageData.getCursor();

			try {
				IDataUtil.put(imageDataCursor, "name", connectorImageFile.getName());

				imageBytesData = FileUtils.readFileToByteArray(connectorImageFile);

				if ((imageBytesData != null) && (imageBytesData.length > 0)) {
					messageCode = "0501.0278";
					statusMessage = ICloudStreamsLogger.CONNECTOR_LOG_RES.newMessage(messageCode, new Object[] { getName() }).getMessage();
				}
			} catch (final IOException e) {
				setImageMetadata = false;
				messageCode = "0501.0279";
				statusMessage = ICloudStreamsLogger.CONNECTOR_LOG_RES.newMessage(messageCode, new Object[] { getName(), e.getMessage() })
						.getMessage();
				ICloudStreamsLogger.connectorLogger.error(messageCode, new Object[] { getName() }, e);
			}

			IDataUtil.put(imageDataCursor, "status", String.valueOf(setImageMetadata));
			IDataUtil.put(imageDataCursor, "statusMessage", statusMessage);

			if (setImageMetadata) {
				// The content type is fixed to PNG, matching the extension that ImageFilter
				// accepts.
				IDataUtil.put(imageDataCursor, "contentType", "image/png");
				IDataUtil.put(imageDataCursor, "size", String.valueOf(connectorImageFile.length()));
				IDataUtil.put(imageDataCursor, "data", imageBytesData);
			}

			imageDataCursor.destroy();
		}

		return imageData;
	}

	/**
	 * Image file filter
	 * 
	 */
	private class ImageFilter implements FilenameFilter {

		String connectorKey = null;

		public ImageFilter(final String connectorKey) {
			this.connectorKey = connectorKey;
		}

		@Override
		public boolean accept(final File dir, final String name) {
			// Matches by prefix only, so the key "crm" also accepts "crm_old.png", and the
			// resulting extra match makes the directory scan return null.
			return name.startsWith(connectorKey) && name.endsWith(CloudStreamsPLMConstants.CONNECTOR_PNG_FILE_EXTENSION);
		}
	}

	/**
	 * Get description for the connector
	 * 
	 * @return connector description
	 */
	public String getConnectorDescription() throws CloudStreamsConnectorException {
		// initialize connector
		CloudStreamsConnectorType connectorInstance = null;

		try {
			// Looks up the model on every call using the provider package, key and project, so the
			// provider package must already be set.
			connectorInstance = CloudStreamsProviderManager.getInstance().getConnectorModel(getProviderPackage(), getKey(), getProject());
		} catch (CloudStreamsConnectorException e) {
			throw e;
		}

		String connectorDescription = null;

		// When the model is found, its description is also cached for getDescription; a null model
		// returns null and leaves the cached value untouched.
		if (connectorInstance != null) {
			connectorDescription = connectorInstance.getDescription();
			description = connectorDescription;
		}

		return connectorDescription;
	}

	/**
	 * Return the CloudStreams Plugin version used by the connector
	 * 
	 * @return CloudStreams Plugin version used by connector, returns
	 *         <code>null</code> if not available
	 */
	public String getPluginVersion() {
		return manifest.getAttribute(Attribute.CREATED_BY);
	}

	public void setProviderPackage(final String packageName) {
		providerPackage = packageName;

	}

	public String getProviderPackage() {
		return providerPackage;
	}

	/**
	 * Get the project to which this connector belongs, <code>null</code> if it
	 * doesn't belong to a project
	 * 
	 * @return
	 */
	public String getProject() {
		return manifest.getAttribute(Attribute.PROJECT);
	}

	public void addDoctypePackage(String packageName, final String nsName) {
		// "." stands for this connector's own provider package, so setProviderPackage must run
		// first or the entry is stored under whatever providerPackage holds at that moment.
		if (packageName.equals(".")) {
			packageName = providerPackage;
		}

		Set<String> nsNameSet = doctypePackages.get(packageName);

		if (nsNameSet == null) {
			nsNameSet = new HashSet<String>();
			doctypePackages.put(packageName, nsNameSet);
		}

		nsNameSet.add(nsName);
	}

	public Collection<String> getDoctypePackages() {
		// Returns a read-only view of the live key set, so packages added later show up in it.
		return Collections.unmodifiableCollection(doctypePackages.keySet());
	}

	public Collection<String> getDoctypeNamespaces(final String doctypePackageName) {
		Set<String> nsNameSet = doctypePackages.get(doctypePackageName);

		if (nsNameSet == null) {
			// An unknown package yields an empty collection rather than null.
			nsNameSet = Collections.emptySet();
		}

		return Collections.unmodifiableCollection(nsNameSet);
	}

	public void setConnectorPath(final File filePath) {
		connectorDir = filePath;
	}

	public File getConnectorPath() {
		return connectorDir;
	}

	public void save() throws IOException {
		manifest.save();
	}

	public void setTypeName(final String typeName) {
		this.typeName = typeName;
	}

	public String getConnectorType() {
		return typeName;
	}

	public String getDescription() {
		return description;
	}

	/**
	 * Populate IData with all the connector information like Name, Version,
	 * connector root folder, etc
	 * 
	 * @throws CloudStreamsConnectorException
	 */
	public IData toIData() throws CloudStreamsConnectorException {
		return toIData(false);
	}

	/**
	 * Fills the map in a fixed order, and the step that looks up the description can throw
	 * CloudStreamsConnectorException, which aborts the whole conversion.
	 */
	public IData toIData(final boolean addImageData) throws CloudStreamsConnectorException {
		IData modelData = IDataFactory.create();
		final IDataCursor cursor = modelData.getCursor();

		IDataUtil.put(cursor, "id", getKey());
		IDataUtil.put(cursor, "name", getName());
		IDataUtil.put(cursor, "version", getVersion());
		IDataUtil.put(cursor, "packageName", getProviderPackage());
		IDataUtil.put(cursor, "projectName", getProject());

		// Any state other than "enabled" in any letter case is reported as "disabled".
		if (getState().equalsIgnoreCase(CloudStreamsPLMConstants.ENABLED)) {
			IDataUtil.put(cursor, "state", "enabled");
		} else {
			IDataUtil.put(cursor, "state", "disabled");
		}
		IDataUtil.put(cursor, "type", getConnectorType());
		IDataUtil.put(cursor, "handler", getMetadataHandler());
		IDataUtil.put(cursor, "bundleVendor", getBundleVendor());
		IDataUtil.put(cursor, "bundleVersion", getBundleVersion());

		// get image name
		final String image = getConnectorImageName();

		if ((image != null) && !image.isEmpty()) {
			IDataUtil.put(cursor, "image", image);
		}

		// get connector initialized description
		final String description = getConnectorDescription();

		if ((description != null) && !description.isEmpty()) {
			IDataUtil.put(cursor, "description", description);
		}

		// Image bytes are attached only when the caller asks for them and an image name was
		// resolved.
		if (addImageData && (image != null) && !image.isEmpty()) {
			IDataUtil.put(cursor, "imageData", getConnectorImageData());
		}

		// The group id and version are always written, and each is derived from the key when the
		// manifest leaves it empty.
		final String groupId = getConnectorGroupId();

		final String groupVersion = getConnectorGroupVersion();

		IDataUtil.put(cursor, "connectorGroupId", groupId);

		IDataUtil.put(cursor, "connectorGroupVersion", groupVersion);

		cursor.destroy();

		return modelData;
	}

	/**
	 * Walks every Attribute in declaration order, replaces group, descriptor and provider package
	 * with their derived values, and skips nulls. The result is a single "properties" array of
	 * name/value IData entries.
	 */
	public IData getDisplayDetails() {
		final Attribute[] list = Attribute.values();

		final List<IData> availablePropertiesList = new ArrayList<IData>();

		for (int i = 0; i < list.length; i++) {
			String value = manifest.getAttribute(list[i]);

			if (Attribute.CONNECTOR_GROUP == list[i]) {
				value = getGroupName();
			} else if (Attribute.CONNECTOR_DESCRIPTOR == list[i]) {
				value = getDescriptorFile();
			} else if (Attribute.CONNECTOR_PROVIDER_PACKAGE == list[i]) {
				value = getProviderPackage();
			}

			if (value != null) {
				final IData data = IDataFactory.create();

				ValuesEmulator.put(data, "name", list[i].getDisplayName());
				ValuesEmulator.put(data, "value", value);
				availablePropertiesList.add(data);
			}
		}

		final IData expectedFinal = IDataFactory.create();
		ValuesEmulator.put(expectedFinal, "properties", availablePropertiesList.toArray(new IData[availablePropertiesList.size()]));
		return expectedFinal;
	}

	/**
	 * Returns connector configurations for specific package levels. Right now
	 * only package level configuration is supported.
	 * 
	 * @return list of connector configurations
	 */
	public List<ConnectorConfig> getConnectorConfigurations() {
		// Holds at most one entry, the package-level doctype visibility setting.
		final ArrayList<ConnectorConfig> propertiesList = new ArrayList<>();

		final ConnectorConfig connectorConfig = getConnectorPackageConfigProperty();

		if (connectorConfig != null) {
			propertiesList.add(connectorConfig);
		}

		return propertiesList;
	}

	private ConnectorConfig getConnectorPackageConfigProperty() {
		final Collection<String> doctypePackages = getDoctypePackages();

		// If any doctype package is not loaded, no setting is offered at all; with no doctype
		// packages the loop is skipped and the setting is still built.
		for (final String pkgName : doctypePackages) {
			// if doctype package is not available, do not add config property
			if (PackageManager.getPackage(pkgName) == null) {
				return null;
			}
		}

		//list of property should have localized values
		final ConnectorConfig cProperty = new ConnectorConfig("showDoctypes", isPackageVisible(), "boolean");
		// The display name is localized to the locale of the current invocation.
		cProperty.setDisplayName(ICloudStreamsLogger.CONNECTOR_LOG_RES.newMessage("0501.0260").getMessage(InvokeState.getCurrentLocale()));
		
		return cProperty;
	}

	/**
	 * Counts the hidden doctype packages. If all are hidden it returns "false", if some are hidden
	 * "partial", and if none "true": three packages with one hidden give "partial". With no
	 * packages the count 0 equals the size 0, so the result is "false".
	 */
	private String isPackageVisible() {
		final Collection<String> doctypePackages = getDoctypePackages();
		int index = 0;
		for (final String pkgName : doctypePackages) {
			final boolean isHidden = PackageManager.getPackage(pkgName).getState().isHidden();
			if (isHidden) {
				index++;
			}
		}

		if (index == doctypePackages.size()) {
			return "false";
		}

		if (index > 0) {
			return "partial";
		}

		return "true";
	}

	@Override
	public int compareTo(final ConnectorInfo o) {
		final String name = getName();
		final String otherName = o.getName();

		final int nameOrder = partCompare(name, otherName, false);

		// If name order is equal, sort by version
		// Note that null is sorted Last
		return nameOrder == 0 ? partCompare(getVersion(), o.getVersion(), true) : nameOrder;
	}

	/**
	 * Nulls sort after any value, and two nulls compare as equal.
	 */
	private int partCompare(final String o1, final String o2, final boolean ignoreCase) {
		if ((o1 == null) && (o2 == null)) {
			return 0;
		}
		if (o1 == null) {
			return 1;
		}
		if (o2 == null) {
			return -1;
		}

		return ignoreCase ? o1.compareToIgnoreCase(o2) : o1.compareTo(o2);
	}
	
	public Map<String, String> getUserDefinedAttributes() {
		return manifest.getUserDefinedAttributes();
	}
	
	/**
	 * Without a manifest value, the key is cut at its last underscore: "salesforce_v2" gives
	 * "salesforce", and a key without an underscore is returned whole.
	 */
	public String getConnectorGroupId() {
		String groupId = manifest.getAttribute(Attribute.CONNECTOR_GROUP_ID);
		if (groupId == null || groupId.isEmpty()) {
			String key = getKey();
			if (key.lastIndexOf("_") == -1) {
				groupId = key;
			} else {
				groupId = key.substring(0,key.lastIndexOf("_"));
			}
		}
		return groupId;
	}

	
	/**
	 * Without a manifest value, the version is taken from two characters past the last underscore,
	 * skipping one letter: "salesforce_v2" gives "2". A key without an underscore falls back to
	 * the connector version.
	 */
	public String getConnectorGroupVersion() {
		
		String groupVersion = manifest.getAttribute(Attribute.CONNECTOR_GROUP_VERSION);
		
		if (groupVersion == null || groupVersion.isEmpty()) {
			String key = getKey();
			if (key.lastIndexOf("_") == -1) {	
				groupVersion = manifest.getAttribute(Attribute.CONNECTOR_VERSION);
			} else {
				groupVersion = key.substring(key.lastIndexOf("_")+2);
			}
		}
		return groupVersion;
	}

}
