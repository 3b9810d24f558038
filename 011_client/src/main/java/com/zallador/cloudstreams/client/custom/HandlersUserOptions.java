/*
 * Converts a handler's user options between typed fields and a webMethods IData document, in both
 * directions. getIData builds a new document, turning each array of custom headers, doc types,
 * parameters and connection groups into a Values array and each single object into its own IData.
 * setIData reads the same keys back and rebuilds typed objects through their own setIData methods.
 * setIData never reads the interactionStyle key; it sets the field from which of the business
 * object, multi business object or multi interaction entries are present. The parts container is
 * created at construction and filled in place.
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

public class HandlersUserOptions {

	private CustomHeader[] inputHeaders;
	private CustomHeader[] outputHeaders;
	private CustomDocType[] inputTypes;
	private CustomDocType[] outputTypes;
	private CustomParameter[] parameters;
	private CustomConnectionGroup[] connectionGroups;
	private BusinessObjectNavigation businessObjectNavigation;
	private BusinessObject businessObject;
	private MultiBusinessObject multiBusinessObject;
	private MultiInteraction multiInteraction;
	protected InteractionStyle interactionStyle = null;
	/**
	 * Starts as an empty container, so setIData can load parts into it without a null check; only
	 * setPartContainer can replace it, including with null.
	 */
	private PartContainer<PartEntry<? extends Part>> parts = new PartContainer<PartEntry<? extends Part>>();
		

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

	public void setBusinessObject(BusinessObject advancedProperties) {
		this.businessObject = advancedProperties;
	}

	/**
	 * Builds a fresh IData on each call. For each array field, a non-null array of length n
	 * becomes a Values array of n entries, each converted from the element's own getIData. A null
	 * array leaves values null, and that null is passed to the put unchanged. Single objects are
	 * written only when non-null, so their keys are absent rather than null.
	 */
	public IData getIData() {
		
		IData data = IDataFactory.create();
		IDataCursor cursor = data.getCursor();
		
		Values values[] = null;
		int i;
		
		if(inputHeaders != null) {
			values = new Values[inputHeaders.length];
			for (i = 0; i < inputHeaders.length; i++) {
				values[i] = CloudstreamNodeUtils.iDataToValues(inputHeaders[i].getIData());
			}
		}
		IDataUtil.put( cursor, "inputHeaders", values );
		
		// Reset before each array block: without it, a null outputHeaders would be written with
		// the inputHeaders array built just above.
		values = null;
		if(outputHeaders != null) {
			values = new Values[outputHeaders.length];
			for (i = 0; i < outputHeaders.length; i++) {
				values[i] = CloudstreamNodeUtils.iDataToValues(outputHeaders[i].getIData());
			}
		}
		IDataUtil.put( cursor, "outputHeaders", values );			
		
		values = null;
		// Connection groups are written under the key customConnection, not connectionGroups;
		// setIData reads the same key.
		if(connectionGroups != null) {
			values = new Values[connectionGroups.length];
			for (i = 0; i < connectionGroups.length; i++) {
				values[i] = CloudstreamNodeUtils.iDataToValues(connectionGroups[i].getIData());
			}
		}
		IDataUtil.put( cursor, "customConnection", values );

		values = null;
		if(inputTypes != null) {
			values = new Values[inputTypes.length];
			for (i = 0; i < inputTypes.length; i++) {
				values[i] = CloudstreamNodeUtils.iDataToValues(inputTypes[i].getIData());
			}	
		}
		IDataUtil.put( cursor, "inputTypes", values );

		values = null;
		if(outputTypes != null) {
			values = new Values[outputTypes.length];
			for (i = 0; i < outputTypes.length; i++) {
				values[i] = CloudstreamNodeUtils.iDataToValues(outputTypes[i].getIData());
			}	
		}	
		IDataUtil.put( cursor, "outputTypes", values );

		values = null;
		if(parameters != null) {
			values = new Values[parameters.length];
			for (i = 0; i < parameters.length; i++) {
				values[i] = CloudstreamNodeUtils.iDataToValues(parameters[i].getIData());
			}	
		}	
		IDataUtil.put( cursor, "parameters", values );
		
		if(businessObjectNavigation != null) {
			IDataUtil.put( cursor, "businessObjectNavigation", this.businessObjectNavigation.getIData() );
		}
		
		// Each of the three interaction objects also writes interactionStyle. IDataUtil.put
		// replaces the value of an existing key, so when more than one is set the last written
		// wins: multi interaction over multi business object over business object. If none is set,
		// no interactionStyle key is written; the interactionStyle field itself is never written.
		if(businessObject != null) 	{			
			IDataUtil.put( cursor, "businessObject", this.businessObject.getIData() );
			IDataUtil.put( cursor, "interactionStyle", InteractionStyle.BUSINESS_OBJECT.toString() );
		}
		
		if(multiBusinessObject != null) {		
			IDataUtil.put( cursor, "multiBusinessObject", this.multiBusinessObject.getIData() );
			IDataUtil.put( cursor, "interactionStyle", InteractionStyle.MULTI_BUSINESS_OBJECT.toString() );
		}
		if(multiInteraction != null) {			
			IDataUtil.put( cursor, "multiInteraction", this.multiInteraction.getIData() );
			IDataUtil.put( cursor, "interactionStyle", InteractionStyle.MULTI_INTERACTION.toString() );
		}
		// parts is non-null unless setPartContainer was given null; the container's own getIData
		// supplies the nested document.
		if (parts != null) {
			IDataUtil.put(cursor, "parts", parts.getIData());
		}
		
		cursor.destroy();
		
		return data;
		
	}

	/**
	 * Reads the keys getIData writes and rebuilds typed objects, creating a new object for each
	 * IData element and calling its setIData. Each of the five array fields above is always
	 * overwritten, with null when its key is missing. Connection groups, navigation and the three
	 * interaction objects are assigned only when their key is present, so otherwise they keep
	 * earlier values. Example: a document with two inputHeaders entries and no outputHeaders gives
	 * a two-element CustomHeader array and sets outputHeaders to null.
	 */
	public void setIData(IData idata) {
		
		IDataCursor cursor = idata.getCursor();
		
		CustomHeader inputHeaderCustomArray[] = null;
		IData inputHeaders[] = IDataUtil.getIDataArray(cursor,"inputHeaders");
		if(inputHeaders != null){
			inputHeaderCustomArray = new CustomHeader[inputHeaders.length];
			CustomHeader inputHeaderCustom = null;
			for(int i = 0 ; i < inputHeaders.length; i ++){
				inputHeaderCustom = new CustomHeader();
				inputHeaderCustom.setIData(inputHeaders[i]);
				inputHeaderCustomArray[i] = inputHeaderCustom;
			}
		}
		this.inputHeaders = inputHeaderCustomArray;
		
		CustomHeader outputHeaderCustomArray[] = null;
		IData outputHeaders[] = IDataUtil.getIDataArray(cursor,"outputHeaders");
		if(outputHeaders != null){
			outputHeaderCustomArray = new CustomHeader[outputHeaders.length];
			CustomHeader outputHeaderCustom = null;
			for(int i = 0 ; i < outputHeaders.length; i ++){
				outputHeaderCustom = new CustomHeader();
				outputHeaderCustom.setIData(outputHeaders[i]);
				outputHeaderCustomArray[i] = outputHeaderCustom;
			}
		}
		this.outputHeaders = outputHeaderCustomArray;
		
		CustomDocType inputTypesCustomArray[] = null;
		IData inputTypes[] = IDataUtil.getIDataArray(cursor,"inputTypes");
		if(inputTypes != null){
			inputTypesCustomArray = new CustomDocType[inputTypes.length];
			CustomDocType inputTypesCustom = null;
			for(int i = 0 ; i < inputTypes.length; i ++){
				inputTypesCustom = new CustomDocType();
				inputTypesCustom.setIData(inputTypes[i]);
				inputTypesCustomArray[i] = inputTypesCustom;
			}
		}
		this.inputTypes = inputTypesCustomArray;
		

		
		CustomDocType outputTypesCustomArray[] = null;
		IData outputTypes[] = IDataUtil.getIDataArray(cursor,"outputTypes");
		if(outputTypes != null){
			outputTypesCustomArray = new CustomDocType[outputTypes.length];
			CustomDocType outputTypesCustom = null;
			for(int i = 0 ; i < outputTypes.length; i ++){
				outputTypesCustom = new CustomDocType();
				outputTypesCustom.setIData(outputTypes[i]);
				outputTypesCustomArray[i] = outputTypesCustom;
			}
		}
		this.outputTypes = outputTypesCustomArray;
		
		CustomParameter parametersCustomArray[] = null;
		IData parameters[] = IDataUtil.getIDataArray(cursor,"parameters");
		if(parameters != null){
			parametersCustomArray = new CustomParameter[parameters.length];
			CustomParameter parametersCustom = null;
			for(int i = 0 ; i < parameters.length; i ++){
				parametersCustom = new CustomParameter();
				parametersCustom.setIData(parameters[i]);
				parametersCustomArray[i] = parametersCustom;
			}
		}
		this.parameters = parametersCustomArray;
		
		// Unlike the arrays above, the conversion is delegated to
		// CloudstreamNodeUtils.iDataToObject with the target class, and connectionGroups is left
		// as it was when the key is absent.
		IData[] customConnection = IDataUtil.getIDataArray(cursor,"customConnection");
		if(customConnection != null){
			this.connectionGroups = CloudstreamNodeUtils.iDataToObject(customConnection, CustomConnectionGroup.class);

		}
		
		IData businessObjectNavigation = (IData)IDataUtil.get( cursor, "businessObjectNavigation" );
		if(businessObjectNavigation != null){
			BusinessObjectNavigation bObj = new BusinessObjectNavigation();
			bObj.setIData(businessObjectNavigation);
			this.businessObjectNavigation = bObj;
		}
		
		// Each interaction object found also sets interactionStyle. The checks run in this order,
		// so with several present the last found decides the style, and multi interaction wins
		// over the others.
		IData businessObject = (IData)IDataUtil.get( cursor, "businessObject" );
		if(businessObject != null) {
			BusinessObject bObj = new BusinessObject();
			bObj.setIData(businessObject);
			this.businessObject = bObj;
			interactionStyle = InteractionStyle.BUSINESS_OBJECT;
		}
		IData businessObjectListIData = (IData)IDataUtil.get( cursor, "multiBusinessObject" );
		if(businessObjectListIData != null) {
			MultiBusinessObject multiBusinessObject = new MultiBusinessObject();
			multiBusinessObject.setIData(businessObjectListIData);
			this.multiBusinessObject =  multiBusinessObject;
			interactionStyle = InteractionStyle.MULTI_BUSINESS_OBJECT;
		}
		IData subInteractionsIData = (IData)IDataUtil.get( cursor, "multiInteraction" );
		if(subInteractionsIData != null){
			MultiInteraction multiInteraction = new MultiInteraction();
			multiInteraction.setIData(subInteractionsIData);
			this.multiInteraction = multiInteraction;
			interactionStyle = InteractionStyle.MULTI_INTERACTION;
		}
		
		// Loads into the existing container rather than swapping in a new one, so a container
		// returned earlier by getPartContainer sees the loaded parts. With no parts key its
		// contents stay as they were.
		IData partIData = (IData) IDataUtil.get(cursor, "parts");
		if (partIData != null) {
			this.parts.setIData(partIData);
		}
		
		cursor.destroy();
		
	}

	public MultiInteraction getMultiInteraction() {
		return multiInteraction;
	}

	public void setMultiInteraction(MultiInteraction subInteractions) {
		this.multiInteraction = subInteractions;
	}

	public MultiBusinessObject getMultiBusinessObject() {
		return multiBusinessObject;
	}

	public void setMultiBusinessObject(MultiBusinessObject multiBusinessObject) {
		this.multiBusinessObject = multiBusinessObject;
	}

	public InteractionStyle getInteractionStyle() {
		return interactionStyle;
	}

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
	 * @return the parts
	 */
	public PartContainer<PartEntry<? extends Part>> getPartContainer() {
		return parts;
	}

	/**
	 * @param parts
	 *            the parts to set
	 */
	public void setPartContainer(PartContainer<PartEntry<? extends Part>> parts) {
		// The container set here is what getIData writes under parts and what setIData fills.
		this.parts = parts;
	}

}
