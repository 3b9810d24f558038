/*
 * Carries one service's choices from its service node model into signature building and the
 * handler call after a save. SOAPServiceManager.update fills a fresh instance from the node model.
 * populateInput and populateOutput then read the headers, types, parameters and business object
 * from it. postSave forwards the business-object and interaction settings and the types, each only
 * when it is non-null.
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

/**
 * Mutable holder for the user's choices for one service. Every field starts null. Setters store
 * the given reference as is, arrays included, so callers and later readers share the same array.
 */
public class UserOptions {
	/**
	 * Any of these arrays may be null. When the input or output types are null, addBody copies the
	 * document fields without custom type filling.
	 */
	private CustomHeader[] inputHeaders;
	/**
	 * Passed to addHeader for the responseHeaders record, which populateOutput then marks
	 * optional.
	 */
	private CustomHeader[] outputHeaders;
	/**
	 * When non-null, addBody applies these types to the request body document and rebuilds it only
	 * if they changed it. postSave sends them under inputTypes only when set.
	 */
	private CustomDocType[] inputTypes;
	private CustomDocType[] outputTypes;
	/**
	 * Turned into the $parameters field, which populateInput adds after the request body whether
	 * or not the signature update succeeded.
	 */
	private CustomParameter[] parameters;
	
	/**
	 * postSave sends its IData under businessObjectNavigation only when this is non-null.
	 */
	private BusinessObjectNavigation businessObjectNavigation;
	/**
	 * Read by both signature updates and by postSave. When null, the businessObject key is left
	 * out of the handler input.
	 */
	private BusinessObject businessObject; 
	/**
	 * postSave sends its IData under multiBusinessObject only when this is non-null, as it does
	 * for multiInteraction below.
	 */
	private MultiBusinessObject multiBusinessObject;
	private MultiInteraction multiInteraction;
	private String reqBuilderType;
	private String resMessageFormatterType;

	/**
	 * Protected rather than private, so classes in this package and subclasses can read it
	 * directly.
	 */
	protected InteractionStyle interactionStyle = null ;

	 
	/**
	 * Copied from the node model by update, but postSave does not put it into the handler input.
	 */
	private CustomConnectionGroup[] connectionGroups;
	
	private String connectionType;
	
	private PartContainer<PartEntry<? extends Part>> partContainer;
  

	public CustomHeader[] getInputHeaders() {
		return this.inputHeaders;
	}

	public void setInputHeaders(CustomHeader[] inputHeaders) {
		this.inputHeaders = inputHeaders;
	}

	public CustomHeader[] getOutputHeaders() {
		return this.outputHeaders;
	}

	public void setOutputHeaders(CustomHeader[] outputHeaders) {
		this.outputHeaders = outputHeaders;
	}

	public CustomDocType[] getInputTypes() {
		return this.inputTypes;
	}

	/**
	 * update never calls this, so after update the input types stay null unless a caller sets
	 * them. addBody then copies the document fields without custom type filling.
	 */
	public void setInputTypes(CustomDocType[] customDocTypes) {
		this.inputTypes = customDocTypes;
	}

	public CustomDocType[] getOutputTypes() {
		return this.outputTypes;
	}

	public void setOutputTypes(CustomDocType[] customDocTypes) {
		this.outputTypes = customDocTypes;
	}

	public CustomParameter[] getParameters() {
		return this.parameters;
	}
	public void setParameters(CustomParameter[] customParameters) {
		this.parameters = customParameters;
	}

	public BusinessObject getBusinessObject() {
		return this.businessObject;
	}

	public void setBusinessObject(BusinessObject businessObject) {
		this.businessObject = businessObject;
	}

	public String getReqBuilderType() {
		return this.reqBuilderType;
	}

	public void setReqBuilderType(String reqBuilderType) {
		this.reqBuilderType = reqBuilderType;
	}
	public String getResMessageFormatterType() {
		return this.resMessageFormatterType;
	}

	public void setResMessageFormatterType(String resMessageFormatterType) {
		this.resMessageFormatterType = resMessageFormatterType;
	}
	public MultiInteraction getMultiInteraction() {
		return this.multiInteraction;
	}

	public void setMultiInteraction(MultiInteraction multiInteraction) {
		this.multiInteraction = multiInteraction;
	}
	/**
	 * postSave sends this style's toString() under interactionStyle, and leaves the key out when
	 * it is null.
	 */
	public InteractionStyle getInteractionStyle() {
		return this.interactionStyle;
	}
	
	public void setInteractionStyle(InteractionStyle style) {
		this.interactionStyle = style;
	}
	public MultiBusinessObject getMultiBusinessObject() {
		return this.multiBusinessObject;
	}

	public void setMultiBusinessObject(MultiBusinessObject multiBusinessObject) {
		this.multiBusinessObject = multiBusinessObject;
	}

	public BusinessObjectNavigation getBusinessObjectNavigation() {
		return this.businessObjectNavigation;
	}

	public void setBusinessObjectNavigation(BusinessObjectNavigation businessObjectNavigation) {
		this.businessObjectNavigation = businessObjectNavigation;
	}


	public CustomConnectionGroup[] getConnectionGroups() {
		return this.connectionGroups;
	}

	/**
	 * Stores the caller's array itself, so later changes to that array show through
	 * getConnectionGroups.
	 */
	public void setConnectionGroups(CustomConnectionGroup[] customConnectionGroups) {
		this.connectionGroups = customConnectionGroups;
	}

	public PartContainer<PartEntry<? extends Part>> getPartContainer() {
		return this.partContainer;
	}
	
	public void setPartContainer(PartContainer<PartEntry<? extends Part>> partContainer) {
		this.partContainer = partContainer;
	}

	public String getConnectionType() {
		return connectionType;
	}

	public void setConnectionType(String connectionType) {
		this.connectionType = connectionType;
	}
}
