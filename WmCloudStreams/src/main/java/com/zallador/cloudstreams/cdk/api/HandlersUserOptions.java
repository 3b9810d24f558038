/*
 * Holds the options a user chose for an interaction and converts them to and from an IData
 * document. getIData writes each custom array as a Values array under its own key, and each object
 * in its IData form. setIData reads the same keys back and rebuilds the objects. getIData never
 * writes the interactionStyle field itself. On both writing and reading, the style is derived from
 * which of business object, multi business object or multi interaction is present.
 */
package com.zallador.cloudstreams.cdk.api;

import com.zallador.cloudstreams.client.common.BusinessObject;
import com.zallador.cloudstreams.client.common.BusinessObjectNavigation;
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

	/**
	 * Each array stays null until set; getIData treats null and empty arrays alike and writes no
	 * entry for them.
	 */
	private CustomHeader inputHeaders[];
	private CustomHeader outputHeaders[];
	private CustomDocType inputTypes[];
	private CustomDocType outputTypes[];
	private CustomParameter parameters[];

	// null for a plain interaction, otherwise the business object or multi style
	protected InteractionStyle interactionStyle = null;
	
	// BON (and MBON) stuff
	private BusinessObjectNavigation businessObjectNavigation;
	private BusinessObject businessObject;
	private MultiBusinessObject multiBusinessObject;
	private MultiInteraction multiInteraction;
	
	//Parts stuff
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
	 * Keys for null or empty arrays are left out, so an empty array comes back through setIData as
	 * null. For example, two input headers become an inputHeaders entry of two Values, while zero
	 * headers produce no entry at all.
	 */
	public IData getIData() {
		IData data = IDataFactory.create();
		IDataCursor cursor = data.getCursor();

		// Input headers
		Values inputHeadersVals[] = null;
		if (inputHeaders != null) {
			inputHeadersVals = new Values[inputHeaders.length];
			for (int i = 0; i < inputHeaders.length; i++) {
				// Each element is converted through its own IData form, so a null element in the
				// array throws NullPointerException.
				inputHeadersVals[i] = CloudstreamNodeUtils.iDataToValues(inputHeaders[i].getIData());
			}
		}
		if (inputHeadersVals != null && inputHeadersVals.length > 0) {
			IDataUtil.put(cursor, "inputHeaders", inputHeadersVals);
		}

		// Output headers
		Values outputHeadersVals[] = null;
		if (outputHeaders != null) {
			outputHeadersVals = new Values[outputHeaders.length];
			for (int i = 0; i < outputHeaders.length; i++) {
				outputHeadersVals[i] = CloudstreamNodeUtils.iDataToValues(outputHeaders[i].getIData());
			}
		}
		if (outputHeadersVals != null && outputHeadersVals.length > 0) {
			IDataUtil.put(cursor, "outputHeaders", outputHeadersVals);
		}

		// Input types
		Values inputTypesVals[] = null;
		if (inputTypes != null) {
			inputTypesVals = new Values[inputTypes.length];
			for (int i = 0; i < inputTypes.length; i++) {
				inputTypesVals[i] = CloudstreamNodeUtils.iDataToValues(inputTypes[i].getIData());
			}
		}
		if (inputTypesVals != null && inputTypesVals.length > 0) {
			IDataUtil.put(cursor, "inputTypes", inputTypesVals);
		}

		// Output types
		Values outputTypesVals[] = null;
		if (outputTypes != null) {
			outputTypesVals = new Values[outputTypes.length];
			for (int i = 0; i < outputTypes.length; i++) {
				outputTypesVals[i] = CloudstreamNodeUtils.iDataToValues(outputTypes[i].getIData());
			}
		}
		if (outputTypesVals != null && outputTypesVals.length > 0) {
			IDataUtil.put(cursor, "outputTypes", outputTypesVals);
		}

		// Parameters
		Values parametersVals[] = null;
		if (parameters != null) {
			parametersVals = new Values[parameters.length];
			for (int i = 0; i < parameters.length; i++) {
				parametersVals[i] = CloudstreamNodeUtils.iDataToValues(parameters[i].getIData());
			}
		}

		if (parametersVals != null && parametersVals.length > 0) {
			IDataUtil.put(cursor, "parameters", parametersVals);
		}

		// Business Object Navigation
		if (businessObjectNavigation != null) {
			// Navigation is written independently and does not set interactionStyle.
			IDataUtil.put(cursor, "businessObjectNavigation", businessObjectNavigation.getIData());
		}

		// for business objects
		if (businessObject != null) {
			IDataUtil.put(cursor, "businessObject", businessObject.getIData());
			// IDataUtil.put replaces an existing value under the same key. When more than one of
			// these objects is set, the last one written decides interactionStyle: multi
			// interaction over multi business object over business object.
			IDataUtil.put(cursor, "interactionStyle", InteractionStyle.BUSINESS_OBJECT.toString());
		}

		// for multi-business objects
		if (multiBusinessObject != null) {
			IDataUtil.put(cursor, "multiBusinessObject", multiBusinessObject.getIData());
			IDataUtil.put(cursor, "interactionStyle", InteractionStyle.MULTI_BUSINESS_OBJECT.toString());
		}
		
		if (multiInteraction != null) {
			IDataUtil.put(cursor, "multiInteraction", multiInteraction.getIData());
			IDataUtil.put(cursor, "interactionStyle", InteractionStyle.MULTI_INTERACTION.toString());
		  
		} 

		// for Parts
		if (parts != null) {
			IDataUtil.put(cursor, "parts", parts.getIData());
		}

		cursor.destroy();
		return data;
	}

	/**
	 * Reads the keys that getIData writes. Each of the five arrays is reassigned on every call and
	 * becomes null when its key is absent. Navigation, business object, multi business object and
	 * multi interaction are overwritten only when their key is present, so values from an earlier
	 * call or setter survive.
	 */
	public void setIData(IData idata) {
		IDataCursor cursor = idata.getCursor();

		// Input headers
		CustomHeader inputHeaderCustomArray[] = null;
		// IDataUtil.getIDataArray gives null for a missing key; each entry is wrapped in a new
		// CustomHeader through its setIData.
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

		// Output headers
		CustomHeader outputHeaderCustomArray[] = null;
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

		// Input types
		CustomDocType inputTypesCustomArray[] = null;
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

		// Output types
		CustomDocType outputTypesCustomArray[] = null;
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

		// Parameters
		CustomParameter parametersCustomArray[] = null;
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

		// Business Object Navigation
		IData businessObjectNavigation = (IData)IDataUtil.get(cursor, "businessObjectNavigation");
		if (businessObjectNavigation != null) {
			BusinessObjectNavigation bObj = new BusinessObjectNavigation();
			bObj.setIData(businessObjectNavigation);
			this.businessObjectNavigation = bObj;
		}

        //for business object
		IData businessObject = (IData)IDataUtil.get(cursor, "businessObject");
		if (businessObject != null) {
			BusinessObject bObj = new BusinessObject();
			bObj.setIData(businessObject);
			this.businessObject = bObj;
			// Uses the same precedence as getIData, because the later checks for multi business
			// object and multi interaction overwrite this style. A document carrying both
			// businessObject and multiInteraction loads as MULTI_INTERACTION.
			interactionStyle = InteractionStyle.BUSINESS_OBJECT;
		}

		//for multiBusinessObject
		IData businessObjectListIData = (IData)IDataUtil.get(cursor, "multiBusinessObject");
		if (businessObjectListIData != null) {
			MultiBusinessObject multiBusinessObject = new MultiBusinessObject();
			multiBusinessObject.setIData(businessObjectListIData);
			this.multiBusinessObject = multiBusinessObject;
			interactionStyle = InteractionStyle.MULTI_BUSINESS_OBJECT;
		}
		
		IData subInteractionsIData = (IData) IDataUtil.get(cursor, "multiInteraction");
		if (subInteractionsIData != null) {
		  MultiInteraction multiInteraction = new MultiInteraction();
		  multiInteraction.setIData(subInteractionsIData);
		  this.multiInteraction = multiInteraction;
		  interactionStyle = InteractionStyle.MULTI_INTERACTION;
		 }

		// When the key is absent, the container held here is left as it was.
		IData partIData = (IData)IDataUtil.get(cursor,"parts");
		if(partIData!=null) {
			 parts.setIData(partIData);
		}
	
		cursor.destroy();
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

	public void setMultiBusinessObject(MultiBusinessObject multiBusinessObjectList) {
		this.multiBusinessObject = multiBusinessObjectList;
	}

	public InteractionStyle getInteractionStyle() {
		return interactionStyle;
	}

	/**
	 * Setting the style directly does not change which objects are set, and getIData ignores this
	 * field, deriving the style again from those objects.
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
	
	public PartContainer<PartEntry<? extends Part>> getPartContainer() {
		return parts;
	}

	/**
	 * A null container makes getIData omit the parts entry, while setIData calls setIData on
	 * whatever container is held here whenever the document has parts.
	 */
	public void setPartContainer(PartContainer<PartEntry<? extends Part>> parts) {
		this.parts = parts;
	}

}
