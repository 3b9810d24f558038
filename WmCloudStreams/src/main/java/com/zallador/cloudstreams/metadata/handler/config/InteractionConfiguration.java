/*
 * Holds the settings for one interaction of a service: the names of the input and output body
 * transformers, two integer levels, and a set of boolean switches. Each field carries a
 * ConfigPropertyType annotation that gives its property name and, for the non-string fields, its
 * value class, with "true" and "false" as the allowed values for booleans. Each field has a plain
 * getter and setter with no checks. onBind is overridden to do nothing, so binding an instance
 * does no more than the Configuration base class does.
 */
package com.zallador.cloudstreams.metadata.handler.config;

import com.zallador.cloudstreams.metadata.handler.model.Configurable;

/**
 * Abstract; ServiceConfiguration creates the concrete SOAP and REST subclasses and stores them
 * under their names.
 */
public abstract class InteractionConfiguration extends Configuration {

	/**
	 * Null until it is assigned, because the field has no initializer; the getter can return null.
	 */
	@ConfigPropertyType(name = "input.body.transformer")
	protected String inputBodyTransformer;

	@ConfigPropertyType(name = "output.body.transformer")
	protected String outputBodyTransformer;

	/**
	 * Every boolean switch in this class starts as false, so a switch is only on once something
	 * sets it.
	 */
	@ConfigPropertyType(name = "allowFieldCustomization", allowedValues = { "true", "false" }, valueClassType = boolean.class)
	protected boolean allowFieldCustomization = false;

	/**
	 * Has no initializer, so it reads as 0 until it is set; callers can't tell an explicit 0 from
	 * an unset value.
	 */
	@ConfigPropertyType(name = "fieldExpansionLevel", valueClassType = int.class)
	protected int fieldExpansionLevel;

	@ConfigPropertyType(name = "allowDuplicate", allowedValues = { "true", "false" }, valueClassType = boolean.class)
	protected boolean allowDuplicate = false;

	@ConfigPropertyType(name = "nestedDocumentLevel", valueClassType = int.class)
	protected int nestedDocumentLevel;

	@ConfigPropertyType(name = "allowNSReferenceInSignature", allowedValues = { "true", "false" }, valueClassType = boolean.class)
	protected boolean allowNSReferenceInSignature = false;

	/**
	 * This field and the ones after it up to recordPrefix are private, unlike the protected fields
	 * above, so subclasses must use the accessors to reach them.
	 */
	@ConfigPropertyType(name = "allowObjectCollection", allowedValues = { "true", "false" }, valueClassType = boolean.class)
	private boolean allowObjectCollection = false;

	@ConfigPropertyType(name = "allowMultipleInteractions", allowedValues = { "true", "false" }, valueClassType = boolean.class)
	private boolean allowMultipleInteractions = false;

	@ConfigPropertyType(name = "allowObjectLink", allowedValues = { "true", "false" }, valueClassType = boolean.class)
	private boolean allowObjectLink = false;

	@ConfigPropertyType(name = "allowMutipleAbstractObjects", allowedValues = { "true", "false" }, valueClassType = boolean.class)
	private boolean allowMutipleAbstractObjects = false;
	
	@ConfigPropertyType(name = "includeRecordNumbers", allowedValues = { "true", "false" }, valueClassType = boolean.class)
	private boolean includeRecordNumbers = false;
	
	/**
	 * Starts as an empty string rather than null, so getRecordPrefix returns a non-null value
	 * unless setRecordPrefix is passed null.
	 */
	@ConfigPropertyType(name = "recordPrefix")
	private String recordPrefix = "";

    /**
     * Protected like the earlier fields, so subclasses can read it directly.
     */
    @ConfigPropertyType(name = "nestedBOList", allowedValues = { "true", "false" }, valueClassType = boolean.class)
    protected boolean nestedBOList = false;


	/**
	 * The name passed to super is later returned by getName, and ServiceConfiguration uses it as
	 * the map key for this configuration.
	 */
	public InteractionConfiguration(String name) {
		super(name);
	}

	/**
	 * Intentionally empty, so binding an interaction configuration adds no work of its own.
	 */
	@Override
	protected void onBind(Configurable configurable) {
	}

	/**
	 * @return the inputBodyTransformer
	 */
	public String getInputBodyTransformer() {
		return inputBodyTransformer;
	}

	/**
	 * @param inputBodyTransformer
	 *            the inputBodyTransformer to set
	 */
	public void setInputBodyTransformer(String inputBodyTransformer) {
		this.inputBodyTransformer = inputBodyTransformer;
	}

	/**
	 * @return the outputBodyTransformer
	 */
	public String getOutputBodyTransformer() {
		return this.outputBodyTransformer;
	}

	/**
	 * @param outputBodyTransformer
	 *            the outputBodyTransformer to set
	 */
	public void setOutputBodyTransformer(String outputBodyTransformer) {
		this.outputBodyTransformer = outputBodyTransformer;
	}

	/**
	 * @return the fieldExpansionLevel
	 */
	public int getFieldExpansionLevel() {
		// Returns 0 if the level was never set.
		return this.fieldExpansionLevel;
	}

	/**
	 * @param fieldExpansionLevel
	 *            the fieldExpansionLevel to set
	 */
	public void setFieldExpansionLevel(int fieldExpansionLevel) {
		this.fieldExpansionLevel = fieldExpansionLevel;
	}

	/**
	 * @return the allowDuplicate
	 */
	public boolean isAllowDuplicate() {
		return allowDuplicate;
	}

	/**
	 * @param allowDuplicate
	 *            the allowDuplicate to set
	 */
	public void setAllowDuplicate(boolean allowDuplicate) {
		this.allowDuplicate = allowDuplicate;
	}

	/**
	 * @return the nestedDocumentLevel
	 */
	public int getNestedDocumentLevel() {
		// Like the field-expansion level, this returns 0 if it was never set.
		return this.nestedDocumentLevel;
	}

	/**
	 * @param nestedDocumentLevel
	 *            the nestedDocumentLevel to set
	 */
	public void setNestedDocumentLevel(int nestedDocumentLevel) {
		this.nestedDocumentLevel = nestedDocumentLevel;
	}

	/**
	 * @return the allowFieldCustomization
	 */
	public boolean isAllowFieldCustomization() {
		return allowFieldCustomization;
	}

	/**
	 * @param allowFieldCustomization
	 *            the allowFieldCustomization to set
	 */
	public void setAllowFieldCustomization(boolean allowFieldCustomization) {
		this.allowFieldCustomization = allowFieldCustomization;
	}

	/**
	 * @return the allowNSReferenceInSignature
	 */
	public boolean isAllowNSReferenceInSignature() {
		return allowNSReferenceInSignature;
	}

	/**
	 * @param allowNSReferenceInSignature
	 *            the allowNSReferenceInSignature to set
	 */
	public void setAllowNSReferenceInSignature(
			boolean allowNSReferenceInSignature) {
		this.allowNSReferenceInSignature = allowNSReferenceInSignature;
	}

	/**
	 * @return the allowMultipleInteractions
	 */
	public boolean isAllowMultipleInteractions() {
		return allowMultipleInteractions;
	}

	/**
	 * @param allowMultipleInteractions
	 *            the allowMultipleInteractions to set
	 */
	public void setAllowMultipleInteractions(
			boolean allowMultipleInteractions) {
		this.allowMultipleInteractions = allowMultipleInteractions;
	}

	/**
	 * @return the allowObjectCollection
	 */
	public boolean isAllowObjectCollection() {
		return allowObjectCollection;
	}

	/**
	 * @param allowObjectCollection
	 *            the allowObjectCollection to set
	 */
	public void setAllowObjectCollection(boolean allowObjectCollection) {
		this.allowObjectCollection = allowObjectCollection;
	}

	/**
	 * @return the allowObjectLink
	 */
	public boolean isAllowObjectLink() {
		return allowObjectLink;
	}

	/**
	 * @param allowObjectLink
	 *            the allowObjectLink to set
	 */
	public void setAllowObjectLink(boolean allowObjectLink) {
		this.allowObjectLink = allowObjectLink;
	}

	/**
	 * @return the allowMutipleAbstractObjects
	 */
	public boolean isAllowMutipleAbstractObjects() {
		return allowMutipleAbstractObjects;
	}

	/**
	 * @param allowMutipleAbstractObjects
	 *            the allowMutipleAbstractObjects to set
	 */
	public void setAllowMutipleAbstractObjects(boolean allowMutipleAbstractObjects) {
		this.allowMutipleAbstractObjects = allowMutipleAbstractObjects;
	}

	/**
	 * @return the includeRecordNumbers
	 */
	public boolean isIncludeRecordNumbers() {
		return includeRecordNumbers;
	}

	/**
	 * @param includeRecordNumbers the includeRecordNumbers to set
	 */
	public void setIncludeRecordNumbers(boolean includeRecordNumbers) {
		this.includeRecordNumbers = includeRecordNumbers;
	}

	/**
	 * @return the recordPrefix
	 */
	public String getRecordPrefix() {
		return recordPrefix;
	}

	/**
	 * @param recordPrefix the recordPrefix to set
	 */
	public void setRecordPrefix(String recordPrefix) {
		// Any value is accepted, including null, which replaces the empty-string default.
		this.recordPrefix = recordPrefix;
	}

    /**
     * @return the nestedBOList
     */
    public boolean isNestedBOList() {
        return nestedBOList;
    }

    /**
     * @param nestedBOList the nestedBOList to set
     */
    public void setNestedBOList(boolean nestedBOList) {
        this.nestedBOList = nestedBOList;
    }

}
