/*
 * Holds a handler's user options (header and document type lists, parameters, connection groups,
 * and an optional business object, multi business object or multi interaction, plus parts) and
 * converts them to and from a single webMethods IData document. getIData writes each array member
 * as its own IData converted to Values, and the nested objects through their own getIData;
 * setIData rebuilds the members from a document with the same keys. The interaction style is never
 * stored directly: it is derived from whichever of the three interaction objects is present, with
 * the later checks overriding the earlier ones.
 */
package com.zallador.cloudstreams.client.custom;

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
import com.zallador.cloudstreams.client.ns.CloudstreamNodeUtils;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.util.Values;

/**
 * Mutable options holder; the setters assign the given arrays and objects directly, so callers
 * share them with this instance.
 */
public class HandlersUserOptions {

	private CustomHeader[] inputHeaders;

	private CustomHeader[] outputHeaders;
	private CustomDocType[] inputTypes;

	private CustomDocType[] outputTypes;

	private CustomParameter[] parameters;
	private CustomConnectionGroup[] connectionGroups;
	private String connectionType;
	
	private BusinessObjectNavigation businessObjectNavigation;
	private BusinessObject businessObject;
	
	private MultiBusinessObject multiBusinessObject;
	private MultiInteraction multiInteraction;
	/**
	 * Set by setIData from whichever interaction object it finds, or by the setter; getIData
	 * ignores this field and writes its own style key.
	 */
	protected InteractionStyle interactionStyle = null;
	/**
	 * Starts as an empty container so setIData can fill it in place and getIData has something to
	 * write even if no parts were set.
	 */
	private PartContainer<PartEntry<? extends Part>> parts = new PartContainer<>();
	
	
	

	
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

	public void setBusinessObject(BusinessObject businessObject) {
		this.businessObject = businessObject;
	}

	/**
	 * Builds a new document from the current fields; the key names used here are the ones setIData
	 * reads, so both methods must change together.
	 */
	public IData getIData() {
		IData data = IDataFactory.create();
		IDataCursor cursor = data.getCursor();

		// inputHeaders - Values[]
		Values[] inputHeadersVals = null;
		// A null array leaves the value null, while an empty array becomes an empty Values array;
		// each element is converted from its own IData.
		if (inputHeaders != null) {
			inputHeadersVals = new Values[inputHeaders.length];
			for (int i = 0; i < inputHeaders.length; i++) {
				inputHeadersVals[i] = CloudstreamNodeUtils.iDataToValues(inputHeaders[i].getIData());
			}
		}
		IDataUtil.put(cursor, "inputHeaders", inputHeadersVals);
		// outputHeaders - Values[]
		Values[] outputHeadersVals = null;
		if (outputHeaders != null) {
			outputHeadersVals = new Values[outputHeaders.length];
			for (int i = 0; i < outputHeaders.length; i++) {
				outputHeadersVals[i] = CloudstreamNodeUtils.iDataToValues(outputHeaders[i].getIData());
			}
		}
		IDataUtil.put(cursor, "outputHeaders", outputHeadersVals);

		// user options connection group
		Values[] connectionGrpsValues = null;
		// Connection groups are written only when the array is non-null and has at least one
		// entry, and connectionType is written only in that case, so an empty array and null both
		// omit both keys.
		if (connectionGroups != null && connectionGroups.length != 0) {
			connectionGrpsValues = new Values[connectionGroups.length];
			for (int i = 0; i < connectionGroups.length; i++) {
				connectionGrpsValues[i] = CloudstreamNodeUtils.iDataToValues(connectionGroups[i].getIData());
			}
			IDataUtil.put(cursor, "connectionType", getConnectionType());
			// Stored under "customConnection", not "connectionGroups"; setIData reads the same
			// key.
			IDataUtil.put(cursor, "customConnection", connectionGrpsValues);

		}
		// inputTypes - Values[]
		Values[] inputTypesVals = null;
		if (inputTypes != null) {
			inputTypesVals = new Values[inputTypes.length];
			for (int i = 0; i < inputTypes.length; i++) {
				inputTypesVals[i] = CloudstreamNodeUtils.iDataToValues(inputTypes[i].getIData());
			}
		}
		IDataUtil.put(cursor, "inputTypes", inputTypesVals);
		// outputTypes - Values[]
		Values[] outputTypesVals = null;
		if (outputTypes != null) {
			outputTypesVals = new Values[outputTypes.length];
			for (int i = 0; i < outputTypes.length; i++) {
				outputTypesVals[i] = CloudstreamNodeUtils.iDataToValues(outputTypes[i].getIData());
			}
		}
		IDataUtil.put(cursor, "outputTypes", outputTypesVals);
		// parameters - Values[]
		Values[] parametersVals = null;
		if (parameters != null) {
			parametersVals = new Values[parameters.length];
			for (int i = 0; i < parameters.length; i++) {
				parametersVals[i] = CloudstreamNodeUtils.iDataToValues(parameters[i].getIData());
			}
		}
		IDataUtil.put(cursor, "parameters", parametersVals);

		if(businessObjectNavigation!=null) {		
			IDataUtil.put(cursor, "businessObjectNavigation", businessObjectNavigation.getIData());			
		}
		
		// The three interaction objects each write their own key and overwrite "interactionStyle"
		// in turn, so the last one present wins; with a business object and a multi interaction
		// both set, the style written is MULTI_INTERACTION.
		if(businessObject!=null) {
			IDataUtil.put(cursor, "businessObject", businessObject.getIData());
			IDataUtil.put(cursor, "interactionStyle",InteractionStyle.BUSINESS_OBJECT.toString());
		}
		if(multiBusinessObject!=null) {
			IDataUtil.put(cursor, "multiBusinessObject", multiBusinessObject.getIData());
			IDataUtil.put(cursor, "interactionStyle",InteractionStyle.MULTI_BUSINESS_OBJECT.toString());
		}
		if (multiInteraction != null) {
			IDataUtil.put(cursor, "multiInteraction", multiInteraction.getIData());
			IDataUtil.put(cursor, "interactionStyle",InteractionStyle.MULTI_INTERACTION.toString());
		}
		// Non-null unless setPartContainer was given null.
		if (parts != null) {
			IDataUtil.put(cursor, "parts", parts.getIData());
		}
		// The cursor is released only after every key has been written.
		cursor.destroy();
		return data;
	}

	/**
	 * Array fields are always replaced, with null when their key is absent, whereas the
	 * connection, navigation, interaction and parts fields change only when their key is present
	 * and otherwise keep their earlier values.
	 */
	public void setIData(IData idata) {
		IDataCursor cursor = idata.getCursor();

		// inputHeaders - CustomHeader[]
		CustomHeader[] inputHeaderCustomArray = null;
		// Reads back the arrays getIData wrote as Values; each entry gets a fresh CustomHeader
		// filled from its IData.
		IData[] inputHeaders = IDataUtil.getIDataArray(cursor, "inputHeaders");
		if (inputHeaders != null) {
			inputHeaderCustomArray = new CustomHeader[inputHeaders.length];
			for (int i = 0; i < inputHeaders.length; i++) {
				CustomHeader inputHeaderCustom = new CustomHeader();
				inputHeaderCustom.setIData(inputHeaders[i]);
				inputHeaderCustomArray[i] = inputHeaderCustom;
			}
		}
		this.inputHeaders = inputHeaderCustomArray;
		// outputHeaders - CustomHeader[]
		CustomHeader[] outputHeaderCustomArray = null;
		IData[] outputHeaders = IDataUtil.getIDataArray(cursor, "outputHeaders");
		if (outputHeaders != null) {
			outputHeaderCustomArray = new CustomHeader[outputHeaders.length];
			for (int i = 0; i < outputHeaders.length; i++) {
				CustomHeader outputHeaderCustom = new CustomHeader();
				outputHeaderCustom.setIData(outputHeaders[i]);
				outputHeaderCustomArray[i] = outputHeaderCustom;
			}
		}
		this.outputHeaders = outputHeaderCustomArray;
		// inputTypes - CustomDocType[]
		CustomDocType[] inputTypesCustomArray = null;
		IData[] inputTypes = IDataUtil.getIDataArray(cursor, "inputTypes");
		if (inputTypes != null) {
			inputTypesCustomArray = new CustomDocType[inputTypes.length];
			for (int i = 0; i < inputTypes.length; i++) {
				CustomDocType inputTypesCustom = new CustomDocType();
				inputTypesCustom.setIData(inputTypes[i]);
				inputTypesCustomArray[i] = inputTypesCustom;
			}
		}
		this.inputTypes = inputTypesCustomArray;
		// outputTypes - CustomDocType[]
		CustomDocType[] outputTypesCustomArray = null;
		IData[] outputTypes = IDataUtil.getIDataArray(cursor, "outputTypes");
		if (outputTypes != null) {
			outputTypesCustomArray = new CustomDocType[outputTypes.length];
			for (int i = 0; i < outputTypes.length; i++) {
				CustomDocType outputTypesCustom = new CustomDocType();
				outputTypesCustom.setIData(outputTypes[i]);
				outputTypesCustomArray[i] = outputTypesCustom;
			}
		}
		this.outputTypes = outputTypesCustomArray;
		// parameters - CustomParameter[]
		CustomParameter[] parametersCustomArray = null;
		IData[] parameters = IDataUtil.getIDataArray(cursor, "parameters");
		if (parameters != null) {
			parametersCustomArray = new CustomParameter[parameters.length];
			for (int i = 0; i < parameters.length; i++) {
				CustomParameter parametersCustom = new CustomParameter();
				parametersCustom.setIData(parameters[i]);
				parametersCustomArray[i] = parametersCustom;
			}
		}
		this.parameters = parametersCustomArray;

		// USER OPTIONS - CONNECTION GROUP

		IData[] customConnectionGroups = IDataUtil.getIDataArray(cursor, "customConnection");
		// connectionType is read only alongside a "customConnection" array, matching getIData,
		// which writes both together or neither.
		if (customConnectionGroups != null) {

			this.connectionType = IDataUtil.getString(cursor, "connectionType");
			// The cast relies on iDataToObject returning an array of the requested element class.
			connectionGroups = (CustomConnectionGroup[]) com.zallador.cloudstreams.client.ns.CloudstreamNodeUtils
					.iDataToObject(customConnectionGroups, CustomConnectionGroup.class);

		}

		IData businessObjectNavigation = (IData) IDataUtil.get(cursor, "businessObjectNavigation");
		// Navigation carries no interaction style, unlike the three checks that follow.
		if(businessObjectNavigation!=null) {
		BusinessObjectNavigation bObj = new BusinessObjectNavigation();
			bObj.setIData(businessObjectNavigation);
			this.businessObjectNavigation = bObj;
		}
		
		IData businessObject = (IData) IDataUtil.get(cursor, "businessObject");
		// Checked in the same order as in getIData, so a document holding several interaction
		// objects ends with the style of the last one found, the same one getIData would have
		// written.
		if(businessObject!=null) {
			BusinessObject bObj = new BusinessObject();
			bObj.setIData(businessObject);
			this.businessObject = bObj;
			this.interactionStyle=InteractionStyle.BUSINESS_OBJECT;
		}
		IData businessObjectListIData = (IData) IDataUtil.get(cursor, "multiBusinessObject");
		if(businessObjectListIData!=null) {
			MultiBusinessObject multiBusinessObject = new MultiBusinessObject();
			multiBusinessObject.setIData(businessObjectListIData);
			this.multiBusinessObject=multiBusinessObject;
			this.interactionStyle=InteractionStyle.MULTI_BUSINESS_OBJECT;
		}
		IData subInteractionsIData = (IData) IDataUtil.get(cursor, "multiInteraction");
		if (subInteractionsIData != null) {
			MultiInteraction multiInteraction = new MultiInteraction();
			multiInteraction.setIData(subInteractionsIData);
			this.multiInteraction = multiInteraction;
			// Overrides any style set by the business object checks above.
			this.interactionStyle = InteractionStyle.MULTI_INTERACTION;
		}
		
		// parts
		IData partIData = (IData) IDataUtil.get(cursor, "parts");
		// Fills the existing container instead of replacing it, so entries already held may remain
		// alongside the loaded ones, depending on PartContainer.setIData.
		if (partIData != null) {
			parts.setIData(partIData);
		}

		// Released only after every key has been read.
		cursor.destroy();
	}


	public String getConnectionType() {
		return connectionType;
	}

	public void setConnectionType(String connectionType) {
		this.connectionType = connectionType;
	}

	public MultiInteraction getMultiInteraction() {
		return multiInteraction;
	}

	public void setMultiInteraction(MultiInteraction multiInteraction) {
		this.multiInteraction = multiInteraction;
	}

	public MultiBusinessObject getMultiBusinessObject() {
		return multiBusinessObject;
	}

	public void setMultiBusinessObject(MultiBusinessObject multiBusinessObject) {
		this.multiBusinessObject = multiBusinessObject;
	}

	/**
	 * Returns the style last set by setIData or setInteractionStyle; it may differ from what
	 * getIData would write if the interaction objects were changed through their setters.
	 */
	public InteractionStyle getInteractionStyle() {
		return interactionStyle;
	}

	/**
	 * Not written by getIData, which derives the style from the interaction objects instead, so a
	 * value set here is lost after a round trip unless the matching object is also set.
	 */
	public void setInteractionStyle(InteractionStyle interactionStyle) {
		this.interactionStyle = interactionStyle;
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
	 * Returns the live container, so changes made through it appear in the next getIData.
	 */
	public PartContainer<PartEntry<? extends Part>> getPartContainer() {
		return parts;
	}

	/**
	 * Replaces the container that setIData fills; passing null makes getIData skip the "parts"
	 * key.
	 */
	public void setPartContainer(PartContainer<PartEntry<? extends Part>> parts) {
		this.parts = parts;
	}
	
	
}
