/*
 * Holds a provider's name, API level, publisher and version, and moves these values between the
 * manifest stores, an IData form and validation.
 */
package com.zallador.cloudstreams.ctk.dev.api.impl.provider;

import com.zallador.cloudstreams.ctk.dev.api.AbstractResourceData;
import com.zallador.cloudstreams.ctk.dev.api.ResourceException;
import com.zallador.cloudstreams.ctk.dev.api.impl.ResourceType;
import com.zallador.cloudstreams.ctk.dev.api.impl.validation.ValidationInfo;
import com.zallador.cloudstreams.ctk.dev.api.impl.validation.ValidationUtil;
import com.wm.app.b2b.server.Package;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;

public class ProviderData extends AbstractResourceData {

	/**
	 * The three fields mirror the manifest attributes of the same names; the name is kept by the
	 * superclass.
	 */
	String apiLevel;
	String publisher;
	String version;

	/**
	 * Name and publisher come from the package manifest properties, and API level and version from
	 * the .provider file, because getAttributeValue splits the attributes that way.
	 */
	protected void load(Package providerPkg) throws ServiceException {
		ProviderManifest providerManifest = ProviderManifest.createManifest(providerPkg.getName());
		setName(providerManifest.getAttributeValue(ProviderManifest.ATTRIBUTE_NAME_PROVIDER_NAME));
		setApiLevel(providerManifest.getAttributeValue(ProviderManifest.ATTRIBUTE_NAME_PROVIDER_API_LEVEL));
		setPublisher(providerManifest.getAttributeValue(ProviderManifest.ATTRIBUTE_NAME_PROVIDER_PUBLISHER));
		setVersion(providerManifest.getAttributeValue(ProviderManifest.ATTRIBUTE_NAME_PROVIDER_VERSION));

	}

	/**
	 * setIData fills API level, version and publisher; it does not set the name.
	 */
	public ProviderData(IData providerInfoIData) throws ResourceException {
		super(providerInfoIData);
		setIData(providerInfoIData);
	}

	public ProviderData() {
	}

	public String getApiLevel() {
		return apiLevel;
	}

	public void setApiLevel(String apiLevel) {
		this.apiLevel = apiLevel;
	}

	public String getPublisher() {
		return publisher;
	}

	public void setPublisher(String publisher) {
		this.publisher = publisher;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	@Override
	public IData getIData() {
		// Builds a new IData on each call with the keys name, apiLevel, publisher and version, the
		// same keys that setIData reads back, apart from name.
		IData providerInfoIData = IDataFactory.create();

		ValuesEmulator.put(providerInfoIData, "name", getName());
		ValuesEmulator.put(providerInfoIData, "apiLevel", apiLevel);
		ValuesEmulator.put(providerInfoIData, "publisher", publisher);
		ValuesEmulator.put(providerInfoIData, "version", version);

		return providerInfoIData;
	}

	public void setIData(IData providerInfoIData) throws ResourceException {
		String apiLevel = ValuesEmulator.getString(providerInfoIData, "apiLevel");
		setApiLevel(apiLevel);

		setVersion(ValuesEmulator.getString(providerInfoIData, "version"));
		setPublisher(ValuesEmulator.getString(providerInfoIData, "publisher"));
	}

	public ResourceType getResourceType() {
		return ResourceType.PROVIDER;
	}

	@Override
	public ValidationInfo validate() {
		// Runs all four checks without stopping at the first failure and passes each result to
		// addError, so one ValidationInfo can carry every problem; the path strings label the
		// input field each check covers.
		ValidationInfo validationInfo = ValidationInfo.getInstance(getResourceType());
		String result = ValidationUtil.validatePackageName(getName(), "providerInfo/name");
		validationInfo.addError(result);
		result = ValidationUtil.validateRuntime(getApiLevel(), "providerInfo/apiLevel");
		validationInfo.addError(result);
		result = ValidationUtil.validateVersion(getVersion(), "providerInfo/version");
		validationInfo.addError(result);
		result = ValidationUtil.validateDisplayName(getPublisher(), "providerInfo/publisher");
		validationInfo.addError(result);
		return validationInfo;
	}
}
