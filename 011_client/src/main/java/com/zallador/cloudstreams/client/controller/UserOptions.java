/*
 * Holds a controller's user options as a plain bean: arrays of custom headers, doc types,
 * parameters and connection groups, the business object navigation, the business object, multi
 * business object and multi interaction objects, a request builder type, a response message
 * formatter type and a parts container. Every getter returns the stored reference and every setter
 * stores the given one, with no copying, validation or conversion. It has no IData conversion, and
 * its parts container starts as null.
 */
package com.zallador.cloudstreams.client.controller;

import com.zallador.cloudstreams.client.common.BusinessObject;
import com.zallador.cloudstreams.client.common.BusinessObjectNavigation;
import com.zallador.cloudstreams.client.common.CustomConnectionGroup;
import com.zallador.cloudstreams.client.common.CustomDocType;
import com.zallador.cloudstreams.client.common.CustomHeader;
import com.zallador.cloudstreams.client.common.CustomParameter;
import com.zallador.cloudstreams.client.common.InteractionStyle;
import com.zallador.cloudstreams.client.common.MultiBusinessObject;
import com.zallador.cloudstreams.client.common.MultiInteraction;
import com.zallador.cloudstreams.client.common.Part;
import com.zallador.cloudstreams.client.common.PartContainer;
import com.zallador.cloudstreams.client.common.PartEntry;

public class UserOptions {

	/**
	 * Arrays are held by reference, so changes a caller makes to an array after passing it to a
	 * setter show through the getter.
	 */
	private CustomHeader[] inputHeaders;
	private CustomHeader[] outputHeaders;
	private CustomDocType[] inputTypes;
	private CustomDocType[] outputTypes;
	private CustomParameter[] parameters;
	private BusinessObjectNavigation businessObjectNavigation;
	private BusinessObject businessObject;
	private MultiBusinessObject multiBusinessObject;
	private MultiInteraction multiInteraction;
	/**
	 * Plain strings stored as given; nothing here checks them against known builder or formatter
	 * types.
	 */
	private String reqBuilderType;
	private String resMessageFormatterType;
	/**
	 * Protected, so subclasses can read and write the style directly. It starts null, and nothing
	 * here derives it from the business object or multi interaction fields.
	 */
	protected InteractionStyle interactionStyle = null;
	private CustomConnectionGroup[] connectionGroups;
	/**
	 * Stays null until setPartContainer is called, so callers of getPartContainer must allow for
	 * null.
	 */
	private PartContainer<PartEntry<? extends Part>> partContainer;
	

	public CustomHeader[] getInputHeaders() {
		return inputHeaders;
	}

	public void setInputHeaders(CustomHeader[] inputHeaders) {
		this.inputHeaders = inputHeaders;
	}

	public CustomHeader[] getOutputHeaders() {
		return outputHeaders;
	}

	public void setOutputHeaders(CustomHeader[] outputHeaders) {
		this.outputHeaders = outputHeaders;
	}

	public CustomDocType[] getInputTypes() {
		return inputTypes;
	}

	public void setInputTypes(CustomDocType[] inputTypes) {
		this.inputTypes = inputTypes;
	}

	public CustomDocType[] getOutputTypes() {
		return outputTypes;
	}

	public void setOutputTypes(CustomDocType[] outputTypes) {
		this.outputTypes = outputTypes;
	}
	
	public CustomParameter[] getParameters() {
		return parameters;
	}

	public void setParameters(CustomParameter[] parameters) {
		this.parameters = parameters;
	}

	public BusinessObject getBusinessObject() {
		return businessObject;
	}

	/**
	 * The argument is stored as the business object; no other field, including interactionStyle,
	 * changes.
	 */
	public void setBusinessObject(BusinessObject advancedProperties) {
		this.businessObject = advancedProperties;
	}

	public String getReqBuilderType() {
		return reqBuilderType;
	}

	public void setReqBuilderType(String reqBuilderType) {
		this.reqBuilderType = reqBuilderType;
	}

	public String getResMessageFormatterType() {
		return resMessageFormatterType;
	}

	public void setResMessageFormatterType(String resMessageFormatterType) {
		this.resMessageFormatterType = resMessageFormatterType;
	}

	public MultiInteraction getMultiInteraction() {
		return multiInteraction;
	}

	public void setMultiInteraction(MultiInteraction subInteractions) {
		this.multiInteraction = subInteractions;
	}

	public InteractionStyle getInteractionStyle() {
		return interactionStyle;
	}

	public void setInteractionStyle(InteractionStyle interactionStyle) {
		this.interactionStyle = interactionStyle;
	}

	public MultiBusinessObject getMultiBusinessObject() {
		return multiBusinessObject;
	}

	public void setMultiBusinessObject(MultiBusinessObject multiBusinessObject) {
		this.multiBusinessObject = multiBusinessObject;
	}

	public BusinessObjectNavigation getBusinessObjectNavigation() {
		return businessObjectNavigation;
	}

	public void setBusinessObjectNavigation(BusinessObjectNavigation businessObjectNavigation) {
		this.businessObjectNavigation = businessObjectNavigation;
	}

	public CustomConnectionGroup[] getConnectionGroups() {
		return connectionGroups;
	}

	public void setConnectionGroups(CustomConnectionGroup[] connectionGroups) {
		this.connectionGroups = connectionGroups;
	}
	/**
	 * @return the parts
	 */
	public PartContainer<PartEntry<? extends Part>> getPartContainer() {
		return partContainer;
	}

	/**
	 * @param partContainer
	 *            the parts to set
	 */
	public void setPartContainer(PartContainer<PartEntry<? extends Part>> partContainer) {
		// Replaces the container outright; nothing from the previous container is kept or merged.
		this.partContainer = partContainer;
	}

}
