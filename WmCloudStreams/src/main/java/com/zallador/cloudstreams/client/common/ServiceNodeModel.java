/*
 * Holds the configuration of a CloudStreams service node and converts it to and from the node's
 * IData properties. setModelIData reads the flat keys and passes the "customData" subdocument to
 * the subclass hook setCloudStreamsCustomData. getModelIData writes the same flat keys back, along
 * with whatever getCloudStreamsCustomData returns. Subclasses can call
 * fillCloudStreamsCommonCustomData and setCloudStreamsCommonCustomData to carry connection groups,
 * business object navigation and the three interaction structures through that subdocument. The
 * setters for those structures clear the competing ones, and create picks the REST or SOAP
 * subclass from the service type's subtype.
 */
package com.zallador.cloudstreams.client.common;

import com.zallador.cloudstreams.client.common.ext.ParameterType;
import com.zallador.cloudstreams.client.ns.CloudstreamNodeUtils;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSServiceType;
import com.wm.util.Values;

import java.util.Collection;

/**
 * Models the internal state of a CloudStreams service node, such as the bound
 * connection and the service type.
 */
public abstract class ServiceNodeModel extends ParameterProvider {

	@ParameterType(name = "connectorID")
	protected String connectorID;
	/**
	 * Set only through its setter or create; setModelIData and getModelIData neither read nor
	 * write it, so it does not survive an IData round trip.
	 */
	protected String providerName;
	@ParameterType(name = "serviceName")
	protected String serviceName;
	@ParameterType(name = "connectionAlias")
	protected String defaultConnectionName;
	/**
	 * Like providerName, this is not part of the IData round trip.
	 */
	protected String runtimeConnectionName;
	@ParameterType(name = "virtualServiceName")
	protected String virtualServiceName;
	@ParameterType(name = "interactionName")
	protected String interactionName;
	/**
	 * Kept alongside businessObject in the single-object style, and cleared when either multi
	 * style is set through its setter.
	 */
	protected BusinessObjectNavigation businessObjectNavigation;
	@ParameterType(name = "businessObject")
	protected BusinessObject businessObject;
	@ParameterType(name = "objectFieldList")
	protected String[] objectFieldList;
	protected MultiBusinessObject multiBusinessObject;
	protected MultiInteraction multiInteraction;
	/**
	 * After setCloudStreamsCommonCustomData, this reflects whichever structure was found, not only
	 * the stored "interactionStyle" string.
	 */
	protected InteractionStyle interactionStyle;
	protected CustomHeader[] customInputHeaders;
	protected CustomHeader[] customOutputHeaders;
	protected CustomParameter[] customParameters;
	protected CustomDocType[] customInputDocTypes;
	protected CustomDocType[] customOutputDocTypes;
	protected CustomConnectionGroup[] connectionGroups;

	protected String connectionType;

	/**
	 * The native signatures are held as given and are never written by getModelIData.
	 */
	protected IData nativeInputSignature;
	protected IData nativeOutputSignature;

	public String getConnectorID() {
		return connectorID;
	}

	public void setConnectorID(String connectorID) {
		this.connectorID = connectorID;
	}

	public String getProviderName() {
		return providerName;
	}

	public void setProviderName(String providerName) {
		this.providerName = providerName;
	}

	public String getServiceName() {
		return serviceName;
	}

	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}

	public String getDefaultConnectionName() {
		return defaultConnectionName;
	}

	public void setDefaultConnectionName(String defaultConnectionName) {
		this.defaultConnectionName = defaultConnectionName;
	}

	public String getRuntimeConnectionName() {
		return runtimeConnectionName;
	}

	public void setRuntimeConnectionName(String runtimeConnectionName) {
		this.runtimeConnectionName = runtimeConnectionName;
	}

	public String getVirtualServiceName() {
		return virtualServiceName;
	}

	public void setVirtualServiceName(String virtualServiceName) {
		this.virtualServiceName = virtualServiceName;
	}

	public String getInteractionName() {
		return interactionName;
	}

	public void setInteractionName(String interactionName) {
		this.interactionName = interactionName;
	}

	public CustomHeader[] getCustomInputHeaders() {
		return customInputHeaders;
	}

	public void setCustomInputHeaders(CustomHeader[] customInputHeaders) {
		this.customInputHeaders = customInputHeaders;
	}

	public CustomHeader[] getCustomOutputHeaders() {
		return customOutputHeaders;
	}

	public void setCustomOutputHeaders(CustomHeader[] customOutputHeaders) {
		this.customOutputHeaders = customOutputHeaders;
	}

	public CustomParameter[] getCustomParameters() {
		return customParameters;
	}

	public void setCustomParameters(CustomParameter[] customParameters) {
		this.customParameters = customParameters;
	}

	public BusinessObjectNavigation getBusinessObjectNavigation() {
		return businessObjectNavigation;
	}

	public void setBusinessObjectNavigation(
			BusinessObjectNavigation businessObjectNavigation) {
		this.businessObjectNavigation = businessObjectNavigation;
		// A non-null navigation belongs to the single-object style, so both multi structures are
		// dropped; a null value leaves them untouched.
		if (businessObjectNavigation != null) {
			multiBusinessObject = null;
			multiInteraction = null;
		}
	}

	public BusinessObject getBusinessObject() {
		return businessObject;
	}

	public void setBusinessObject(BusinessObject businessObject) {
		this.businessObject = businessObject;
		// The field list always follows the business object, so passing null also clears
		// objectFieldList.
		if (businessObject != null) {
			objectFieldList = businessObject.getFieldList();
		} else {
			objectFieldList = null;
		}

		// businessObjectNavigation is kept here because it pairs with a single business object,
		// while the multi styles cannot coexist with it.
		if (businessObject != null) {
			multiBusinessObject = null;
			multiInteraction = null;
		}
	}

	public CustomConnectionGroup[] getConnectionGroups() {
		return connectionGroups;
	}

	public void setConnectionGroups(CustomConnectionGroup[] connectionGroups) {
		this.connectionGroups = connectionGroups;
	}

	public String getConnectionType() {
		return connectionType;
	}

	public void setConnectionType(String connectionType) {
		this.connectionType = connectionType;
	}

	/**
	 * Keys that are absent come back as null and overwrite the current values, except for the
	 * connection groups and the subclass state, which change only when "customData" is present.
	 */
	public void setModelIData(IData nodeProperties) {

		IDataCursor c = nodeProperties.getCursor();

		connectorID = IDataUtil.getString(c, "connectorID");
		interactionName = IDataUtil.getString(c, "interactionName");
		virtualServiceName = IDataUtil.getString(c,
				"virtualServiceName");

		serviceName = IDataUtil.getString(c, "serviceName");

		defaultConnectionName = IDataUtil.getString(c, "connectionName");

		connectionType = IDataUtil.getString(c, "connectionType");
		IData customData = IDataUtil.getIData(c, "customData");

		// Without a customData subdocument, connectionGroups and the subclass's custom state keep
		// their previous values instead of being reset.
		if (customData != null) {
			IData[] customConnectionGroups = IDataUtil.getIDataArray(customData.getCursor(), "customConnection");
			// When customData exists but has no "customConnection" array, the groups are cleared
			// rather than kept.
			if(customConnectionGroups != null) {
				connectionGroups = (CustomConnectionGroup[]) CloudstreamNodeUtils.iDataToObject(customConnectionGroups,
						CustomConnectionGroup.class);
			} else {
				connectionGroups = null;
			}
			
			// The subclass parses its own part of the subdocument, usually by calling
			// setCloudStreamsCommonCustomData on its cursor.
			setCloudStreamsCustomData(customData);

		}

		// The cursor is destroyed only after all reads, including the subclass hook, have
		// finished.
		c.destroy();
	}

	/**
	 * Builds a fresh IData on each call, so callers can change it without affecting this model.
	 */
	public IData getModelIData() {
		IData data = IDataFactory.create();
		IDataCursor cursor = data.getCursor();

		// Null fields are still put under their keys, so the output has the same key set as the
		// input read by setModelIData.
		IDataUtil.put(cursor, "interactionName", interactionName);
		IDataUtil.put(cursor, "serviceName", serviceName);
		IDataUtil.put(cursor, "virtualServiceName", virtualServiceName);
		IDataUtil.put(cursor, "connectionName", defaultConnectionName);

		IDataUtil.put(cursor, "connectionType", connectionType);

		IDataUtil.put(cursor, "connectorID", connectorID);
		IData customData = getCloudStreamsCustomData();

		// The custom data is converted to Values before storing, and the key is left out entirely
		// when the subclass returns null.
		if (customData != null) {
			IDataUtil.put(cursor, "customData", CloudstreamNodeUtils.iDataToValues(customData));
		}
		cursor.destroy();
		return data;
	}

	/**
	 * Receives the customData subdocument and must rebuild all subclass-specific state from it.
	 */
	protected abstract void setCloudStreamsCustomData(IData polishedData);

	public abstract IData getCloudStreamsCustomData();

	/**
	 * Translates IData representation of CustomHeader collection to new
	 * collection of CustomHeader.
	 * 
	 * @see com.zallador.cloudstreams.client.common.CustomHeader
	 */
	protected CustomHeader[] prepareCustomHeaders(IData[] customHeaderData) {
		return (CustomHeader[]) CloudstreamNodeUtils.iDataToObject(customHeaderData,
				CustomHeader.class);
	}


	public static ServiceNodeModel create(NSServiceType nsType) {

		ServiceNodeModel model = null;
		// Any subtype other than exactly "REST", including a null subtype, produces a SOAP model.
		if ("REST".equals(nsType.getSubtype())) {
			model = new RESTServiceNodeModel();
		} else {
			model = new SOAPServiceNodeModel();
		}
		return model;
	}

	public static ServiceNodeModel create(NSServiceType nsType,
			String providerName, String connectorID,
			String interactionName, String defaultConnectionName,
			String serviceName, String virtualServiceName) {

		// The subclass is chosen first, so every setter below runs on the concrete REST or SOAP
		// model.
		ServiceNodeModel model = create(nsType);
		model.setConnectorID(connectorID);
		model.setProviderName(providerName);
		model.setInteractionName(interactionName);
		model.setDefaultConnectionName(defaultConnectionName);
		model.setVirtualServiceName(virtualServiceName);
		model.setServiceName(serviceName);

		return model;
	}

	public String[] getObjectFieldList() {
		return objectFieldList;
	}

	public void setObjectFieldList(String[] objectFieldList) {
	}

	public CustomDocType[] getCustomInputDocTypes() {
		return customInputDocTypes;
	}

	public void setCustomInputDocTypes(CustomDocType[] customInputDocTypes) {
		this.customInputDocTypes = customInputDocTypes;
	}

	public CustomDocType[] getCustomOutputDocTypes() {
		return customOutputDocTypes;
	}

	public void setCustomOutputDocTypes(CustomDocType[] customOutputDocTypes) {
		this.customOutputDocTypes = customOutputDocTypes;
	}

	public IData getNativeInputSignature() {
		return nativeInputSignature;
	}

	public void setNativeInputSignature(IData realInputSignatureRecord) {
		this.nativeInputSignature = realInputSignatureRecord;
	}

	public IData getNativeOutputSignature() {
		return nativeOutputSignature;
	}

	public void setNativeOutputSignature(IData realOutputSignatureRecord) {
		this.nativeOutputSignature = realOutputSignatureRecord;
	}

	@Override
	public ParameterValue.Type getParameterType() {
		return ParameterValue.Type.System;
	}

	@Override
	public Collection<ParameterValue> getParameterValues() {
		// Active custom parameters are appended to the superclass collection with their default
		// value and the Custom type, e.g. two custom parameters with one inactive add one entry.
		Collection<ParameterValue> values = super.getParameterValues();
		if (customParameters != null) {
			for (CustomParameter customParameter : customParameters) {
				if (customParameter.isActive()) {
					ParameterValue parameterValue = new ParameterValue(
							customParameter.getName(),
							customParameter.getDefaultValue(),
							ParameterValue.Type.Custom);
					values.add(parameterValue);
				}
			}
		}
		return values;
	}

	public MultiInteraction getMultiInteraction() {
		return multiInteraction;
	}

	public void setMultiInteraction(MultiInteraction multiInteraction) {
		this.multiInteraction = multiInteraction;
		// Choosing multi interaction removes every other style, including the navigation.
		if (multiInteraction != null) {
			multiBusinessObject = null;
			businessObject = null;
			businessObjectNavigation = null;
		}
	}

	public MultiBusinessObject getMultiBusinessObject() {
		return multiBusinessObject;
	}

	public void setMultiBusinessObject(
			MultiBusinessObject multiBusinessObject) {
		this.multiBusinessObject = multiBusinessObject;
		// Choosing multi business object likewise removes the single object, its navigation and
		// multi interaction.
		if (multiBusinessObject != null) {
			businessObject = null;
			multiInteraction = null;
			businessObjectNavigation = null;
		}
	}

	public InteractionStyle getInteractionStyle() {
		return interactionStyle;
	}

	public void setInteractionStyle(InteractionStyle interactionStyle) {
		this.interactionStyle = interactionStyle;
	}

	/**
	 * Writes the common structures (connection groups, business object
	 * navigation, business objects and interactions) into the custom data
	 * section of the node IData.
	 */
	protected void fillCloudStreamsCommonCustomData(IDataCursor cursor) {
		// Each connection group is converted from its own IData into Values before the whole array
		// is stored under "customConnection".
		Values[] connectionGrpsValues = null;
		if (connectionGroups != null) {
			connectionGrpsValues = new Values[connectionGroups.length];
			for (int i = 0; i < connectionGroups.length; i++) {
				connectionGrpsValues[i] = CloudstreamNodeUtils.iDataToValues(connectionGroups[i]
						.getIData());
			}
			IDataUtil.put(cursor, "customConnection", connectionGrpsValues);
		}
		if (businessObjectNavigation != null) {
			IDataUtil.put(cursor, "businessObjectNavigation",
					businessObjectNavigation.getValues());
		}
		// Each structure present writes "interactionStyle" in turn, so if several were set
		// directly, the last one wins: multi interaction over multi business object over business
		// object.
		if (businessObject != null) {
			IDataUtil.put(cursor, "interactionStyle",
					InteractionStyle.BUSINESS_OBJECT.toString());
			IDataUtil.put(cursor, "businessObject", businessObject.getValues());
		}
		if (multiBusinessObject != null) {
			IDataUtil.put(cursor, "interactionStyle",
					InteractionStyle.MULTI_BUSINESS_OBJECT.toString());
			IDataUtil.put(cursor, "multiBusinessObject",
					multiBusinessObject.getValues());
		}
		if (multiInteraction != null) {
			IDataUtil.put(cursor, "interactionStyle",
					InteractionStyle.MULTI_INTERACTION.toString());
			IDataUtil.put(cursor, "multiInteraction",
					multiInteraction.getValues());
		}
	}

	/**
	 * Reads the common structures (interaction style, business object
	 * navigation, business objects and interactions) from the custom data
	 * section of the node IData.
	 */
	protected void setCloudStreamsCommonCustomData(IDataCursor customDataCursor) {
		String interactionStyleStr = IDataUtil.getString(customDataCursor,
				"interactionStyle");
		// The stored style is only a starting value; each structure found below overrides it.
		if (interactionStyleStr != null) {
			interactionStyle = InteractionStyle.fromString(interactionStyleStr);
		}

		IData businessObjectLocData = IDataUtil.getIData(customDataCursor,
				"businessObjectNavigation");
		if (businessObjectLocData != null) {
			businessObjectNavigation = (BusinessObjectNavigation) CloudstreamNodeUtils.iDataToObject(
					businessObjectLocData, BusinessObjectNavigation.class);
		} else {
			businessObjectNavigation = null;
		}

		IData businessObjectData = IDataUtil.getIData(customDataCursor,
				"businessObject");
		if (businessObjectData != null) {
			businessObject = (BusinessObject) CloudstreamNodeUtils.iDataToObject(businessObjectData,
					BusinessObject.class);
			objectFieldList =  businessObject.getFieldList();
			// The checks run in a fixed order, so when several structures are present, multi
			// interaction decides the final style, as in fillCloudStreamsCommonCustomData.
			interactionStyle = InteractionStyle.BUSINESS_OBJECT;
		} else {
			businessObject = null;
			objectFieldList = null;
		}
		IData boListIdata = IDataUtil.getIData(customDataCursor,
				"multiBusinessObject");
		if (boListIdata != null) {
			multiBusinessObject = (MultiBusinessObject) CloudstreamNodeUtils.iDataToObject(
					boListIdata, MultiBusinessObject.class);
			interactionStyle = InteractionStyle.MULTI_BUSINESS_OBJECT;
		} else {
			// These fields are assigned directly without the setters' clearing logic, so each one
			// reflects exactly what the subdocument contains.
			multiBusinessObject = null;
		}
		IData subInteractionsIdata = IDataUtil.getIData(customDataCursor,
				"multiInteraction");
		if (subInteractionsIdata != null) {
			multiInteraction = (MultiInteraction) CloudstreamNodeUtils.iDataToObject(
					subInteractionsIdata, MultiInteraction.class);
			interactionStyle = InteractionStyle.MULTI_INTERACTION;
		} else {
			multiInteraction = null;
		}

	}
}
