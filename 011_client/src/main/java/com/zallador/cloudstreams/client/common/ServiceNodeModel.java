/*
 * Holds the metadata of one service node: connector, service, interaction and connection names,
 * the business-object or multi-interaction setup, custom headers, parameters and doc types, and
 * native signatures. setModelIData and getModelIData map the names to flat IData keys and pass the
 * nested "customData" record to the subclass hooks setCloudStreamsCustomData and
 * getCloudStreamsCustomData. Those hooks can use fillCloudStreamsCommonCustomData and
 * setCloudStreamsCommonCustomData to store or restore connection groups and the interaction shape.
 * The setters for businessObject, businessObjectNavigation, multiBusinessObject and
 * multiInteraction null out the competing shapes, so normally only one is active. create picks the
 * REST or SOAP subclass from the service subtype.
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

public abstract class ServiceNodeModel extends ParameterProvider {

    @ParameterType(name = "connectorID")
    protected String                   connectorID;
    /**
     * Set only through create or its setter; neither getModelIData nor setModelIData carries it.
     */
    protected String                   providerName;
    @ParameterType(name = "serviceName")
    protected String                   serviceName;
    /**
     * Stored under the IData key "connectionName" by getModelIData and setModelIData, although its
     * parameter annotation uses "connectionAlias".
     */
    @ParameterType(name = "connectionAlias")
    protected String                   defaultConnectionName;
    /**
     * Not written to or read from the model IData, so it exists only while this instance lives.
     */
    protected String                   runtimeConnectionName;
    @ParameterType(name = "virtualServiceName")
    protected String                   virtualServiceName;
    @ParameterType(name = "interactionName")
    protected String                   interactionName;

    protected BusinessObjectNavigation businessObjectNavigation;
    @ParameterType(name = "businessObject")
    protected BusinessObject           businessObject;
    /**
     * Derived from businessObject by setBusinessObject and setCloudStreamsCommonCustomData;
     * setObjectFieldList ignores its argument.
     */
    @ParameterType(name = "objectFieldList")
    protected String[]                 objectFieldList;
    /**
     * Through the setters, a non-null multiBusinessObject excludes businessObject,
     * multiInteraction and businessObjectNavigation, and a non-null multiInteraction excludes the
     * other three in the same way.
     */
    protected MultiBusinessObject      multiBusinessObject;
    protected MultiInteraction         multiInteraction;
    /**
     * No setter of the object fields updates this; setCloudStreamsCommonCustomData sets it from
     * whichever shape is stored, and fillCloudStreamsCommonCustomData writes the style from the
     * non-null object rather than from this field.
     */
    protected InteractionStyle         interactionStyle;

    protected CustomHeader[]           customInputHeaders;
    protected CustomHeader[]           customOutputHeaders;
    protected CustomParameter[]        customParameters;

    protected CustomDocType[]          customInputDocTypes;
    protected CustomDocType[]          customOutputDocTypes;

    protected CustomConnectionGroup[]  connectionGroups;

    /**
     * Neither native signature is part of the model IData, so they must be set again after
     * setModelIData.
     */
    protected IData                    nativeInputSignature;
    protected IData                    nativeOutputSignature;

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

    /**
     * A non-null navigation drops both multi shapes but can coexist with businessObject; passing
     * null changes nothing else.
     */
    public void setBusinessObjectNavigation(BusinessObjectNavigation businessObjectNavigation) {
        this.businessObjectNavigation = businessObjectNavigation;
        if (businessObjectNavigation != null) {
            multiBusinessObject = null;
            multiInteraction = null;
        }
    }

    public BusinessObject getBusinessObject() {
        return businessObject;
    }

    /**
     * Keeps objectFieldList in step with the business object, so a null argument also clears the
     * field list; the multi shapes are cleared only when the argument is non-null.
     */
    public void setBusinessObject(BusinessObject businessObject) {
        this.businessObject = businessObject;
        if (businessObject != null) {
            objectFieldList = businessObject.getFieldList();
        } else {
            objectFieldList = null;
        }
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

    /**
     * Reads the flat keys written by getModelIData; any absent key leaves its field null.
     * nodeProperties must be non-null, since its cursor is taken at once. If "customData" is
     * present, its "customConnection" array becomes connectionGroups, and the whole record then
     * goes to the subclass hook.
     */
    public void setModelIData(IData nodeProperties) {
        IDataCursor c = nodeProperties.getCursor();
        this.connectorID = IDataUtil.getString(c, "connectorID");
        this.interactionName = IDataUtil.getString(c, "interactionName");
        this.virtualServiceName = IDataUtil.getString(c, "virtualServiceName");
        this.serviceName = IDataUtil.getString(c, "serviceName");
        this.defaultConnectionName = IDataUtil.getString(c, "connectionName");

        // -- Set data according to the stored customData
        IData customData = (IData) IDataUtil.getIData(c, "customData");
        if (customData != null) {
            IData[] customConnection = (IData[]) IDataUtil.getIDataArray(customData.getCursor(), "customConnection");
            // When the array is absent, connectionGroups keeps whatever it held before this call.
            if (customConnection != null) {
                this.connectionGroups = (CustomConnectionGroup[]) CloudstreamNodeUtils.iDataToObject(customConnection,
                        CustomConnectionGroup.class);

            }

            // Runs after connectionGroups is set, so the subclass hook sees the restored groups.
            this.setCloudStreamsCustomData(customData);
        }
        c.destroy();
    }

    /**
     * Builds a new IData with the same five keys that setModelIData reads; "customData" is added
     * only when the subclass returns a record, converted to Values first.
     */
    public IData getModelIData() {
        IData data = IDataFactory.create();
        IDataCursor cursor = data.getCursor();

        IDataUtil.put(cursor, "interactionName", this.interactionName);
        IDataUtil.put(cursor, "serviceName", this.serviceName);
        IDataUtil.put(cursor, "virtualServiceName", this.virtualServiceName);
        IDataUtil.put(cursor, "connectionName", this.defaultConnectionName);
        IDataUtil.put(cursor, "connectorID", this.connectorID);
        IData customData = this.getCloudStreamsCustomData();
        if (customData != null) {
            IDataUtil.put(cursor, "customData", CloudstreamNodeUtils.iDataToValues(customData));
        }
        cursor.destroy();
        return data;
    }

    protected abstract void setCloudStreamsCustomData(IData customData);

    public abstract IData getCloudStreamsCustomData();

    /**
     * Helper for subclasses that turns stored header records into CustomHeader objects.
     */
    protected CustomHeader[] prepareCustomHeaders(IData[] headers) {
        return (CustomHeader[]) CloudstreamNodeUtils.iDataToObject(headers, CustomHeader.class);
    }

    /**
     * Only the exact, case-sensitive subtype "REST" gives a REST model. For example, "rest",
     * "SOAP" or a null subtype all give a SOAPServiceNodeModel. type itself must be non-null.
     */
    public static ServiceNodeModel create(NSServiceType type) {
        ServiceNodeModel model = null;
        if ("REST".equals(type.getSubtype())) {
            model = new RESTServiceNodeModel();
        } else {
            model = new SOAPServiceNodeModel();
        }
        return model;
    }

    /**
     * Sets only the name fields through their setters; business-object state, headers and
     * parameters stay unset on the new model.
     */
    public static ServiceNodeModel create(NSServiceType type, String providerName, String connectorID,
            String interactionName, String defaultConnectionName, String serviceName, String virtualServiceName) {
        ServiceNodeModel model = create(type);
        model.setConnectorID(connectorID);
        model.setProviderName(providerName);
        model.setDefaultConnectionName(defaultConnectionName);
        model.setVirtualServiceName(virtualServiceName);
        model.setServiceName(serviceName);
        model.setInteractionName(interactionName);

        return model;
    }

    public String[] getObjectFieldList() {
        return objectFieldList;
    }

    public void setObjectFieldList(String[] objectFieldList) {
        // no setting for this parameter. Taken from businessObject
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

    /**
     * Marks the annotated fields as System values; the custom parameters appended in
     * getParameterValues are tagged Custom instead.
     */
    @Override
    public ParameterValue.Type getParameterType() {
        return ParameterValue.Type.System;
    }

    /**
     * Starts from the superclass collection and appends one Custom value for each active custom
     * parameter, using its default value. For example, three custom parameters with two active
     * append two entries. The superclass collection must accept add.
     */
    @Override
    public Collection<ParameterValue> getParameterValues() {
        Collection<ParameterValue> values = super.getParameterValues();

        if (this.customParameters != null) {
            for (CustomParameter customParameter : this.customParameters) {
                if (customParameter.isActive()) {
                    ParameterValue parameterValue = new ParameterValue(customParameter.getName(),
                            customParameter.getDefaultValue(), ParameterValue.Type.Custom);
                    values.add(parameterValue);
                }
            }
        }

        return values;
    }

    public MultiInteraction getMultiInteraction() {
        return multiInteraction;
    }

    /**
     * A non-null multi-interaction clears every single- and multi-business-object setting; null
     * clears nothing.
     */
    public void setMultiInteraction(MultiInteraction multiInteraction) {
        this.multiInteraction = multiInteraction;
        if (multiInteraction != null) {
            this.multiBusinessObject = null;
            this.businessObject = null;
            this.businessObjectNavigation = null;
        }
    }

    public MultiBusinessObject getMultiBusinessObject() {
        return multiBusinessObject;
    }

    /**
     * A non-null list of business objects clears the single business object, its navigation and
     * the multi-interaction.
     */
    public void setMultiBusinessObject(MultiBusinessObject multiBusinessObject) {
        this.multiBusinessObject = multiBusinessObject;
        if (multiBusinessObject != null) {
            this.businessObject = null;
            this.multiInteraction = null;
            this.businessObjectNavigation = null;
        }
    }

    public InteractionStyle getInteractionStyle() {
        return interactionStyle;
    }

    public void setInteractionStyle(InteractionStyle interactionStyle) {
        this.interactionStyle = interactionStyle;
    }

    /**
     * Writes the shared part of customData, which setCloudStreamsCommonCustomData reads back. Each
     * non-null shape writes its own "interactionStyle". If several were set, the later put
     * overwrites the earlier, so the order is business object, then multi business object, then
     * multi interaction.
     */
    protected void fillCloudStreamsCommonCustomData(IDataCursor cursor) {
        // -- Add custom connections
        Values[] connectionGrpsValues = null;
        if (this.connectionGroups != null) {
            // Each group is converted to Values one by one, keeping the array order.
            connectionGrpsValues = new Values[this.connectionGroups.length];
            for (int i = 0; i < this.connectionGroups.length; i++) {
                connectionGrpsValues[i] = CloudstreamNodeUtils.iDataToValues(this.connectionGroups[i].getIData());
            }
        }
        // Always put, with null when there are no connection groups.
        IDataUtil.put(cursor, "customConnection", connectionGrpsValues);

        // -- Interaction specific metadata
        if (this.businessObjectNavigation != null) {
            IDataUtil.put(cursor, "businessObjectNavigation", this.businessObjectNavigation.getValues());
        }
        if (this.businessObject != null) {
            IDataUtil.put(cursor, "interactionStyle", InteractionStyle.BUSINESS_OBJECT.toString());
            IDataUtil.put(cursor, "businessObject", this.businessObject.getValues());
        }
        if (this.multiBusinessObject != null) {
            IDataUtil.put(cursor, "interactionStyle", InteractionStyle.MULTI_BUSINESS_OBJECT.toString());
            IDataUtil.put(cursor, "multiBusinessObject", this.multiBusinessObject.getValues());
        }
        if (this.multiInteraction != null) {
            IDataUtil.put(cursor, "interactionStyle", InteractionStyle.MULTI_INTERACTION.toString());
            IDataUtil.put(cursor, "multiInteraction", this.multiInteraction.getValues());
        }
    }

    /**
     * Restores what fillCloudStreamsCommonCustomData wrote. The stored "interactionStyle" is read
     * first but is overridden by any shape entry found. For example, style BUSINESS_OBJECT plus a
     * "multiInteraction" entry ends as MULTI_INTERACTION. A missing style key keeps the current
     * style, but any missing shape key resets that field to null.
     */
    protected void setCloudStreamsCommonCustomData(IDataCursor cursor) {
        String interactionStyleStr = IDataUtil.getString(cursor, "interactionStyle");
        if (interactionStyleStr != null) {
            this.interactionStyle = InteractionStyle.fromString(interactionStyleStr);
        }

        IData businessObjectLocData = IDataUtil.getIData(cursor, "businessObjectNavigation");
        if (businessObjectLocData != null) {
            this.businessObjectNavigation = (BusinessObjectNavigation) CloudstreamNodeUtils.iDataToObject(
                    businessObjectLocData, BusinessObjectNavigation.class);
        } else {
            this.businessObjectNavigation = null;
        }

        IData businessObjectData = IDataUtil.getIData(cursor, "businessObject");
        if (businessObjectData != null) {
            this.businessObject = (BusinessObject) CloudstreamNodeUtils.iDataToObject(businessObjectData,
                    BusinessObject.class);
            // Recomputes the field list from the restored object, as setBusinessObject does.
            this.objectFieldList = this.businessObject.getFieldList();
            this.interactionStyle = InteractionStyle.BUSINESS_OBJECT;
        } else {
            this.businessObject = null;
            this.objectFieldList = null;
        }

        IData boListIdata = IDataUtil.getIData(cursor, "multiBusinessObject");
        if (boListIdata != null) {
            this.multiBusinessObject = (MultiBusinessObject) CloudstreamNodeUtils.iDataToObject(boListIdata,
                    MultiBusinessObject.class);
            this.interactionStyle = InteractionStyle.MULTI_BUSINESS_OBJECT;
        } else {
            this.multiBusinessObject = null;
        }

        IData subInteractionsIdata = IDataUtil.getIData(cursor, "multiInteraction");
        if (subInteractionsIdata != null) {
            this.multiInteraction = (MultiInteraction) CloudstreamNodeUtils.iDataToObject(subInteractionsIdata,
                    MultiInteraction.class);
            this.interactionStyle = InteractionStyle.MULTI_INTERACTION;
        } else {
            this.multiInteraction = null;
        }
    }
}
