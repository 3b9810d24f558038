package com.zallador.cloudstreams.ext.model;

import com.zallador.cloudstreams.client.common.CustomDocType;
import com.zallador.cloudstreams.ext.model.soap.BusinessObject;
import com.zallador.cloudstreams.ext.model.soap.Util;
import com.zallador.util.IDataMap;
import com.wm.data.IData;
import com.wm.util.ValidationException;
import com.wm.util.ValidationsUtil;

/**
 * Base model for metadata callbacks. Subclasses choose the concrete metadata type through
 * getConcreteMetadata, which setIData uses to rebuild the metadata entry.
 */
public abstract class AbstractMetadataCallbackModel {

    //This field(service name) is storing the CloudConnector Services in this connector model (generic)
    private String cloudConnectorServiceName;
    //This field is storing the Services, imported as result of searchMetadata in this connector model (abstract)
    private String serviceName;
    //This field(interaction name) is used to provide a Service Template Name to this model (concrete)
    private String interactionName;
    //This field is storing the Virtual Services in this connector model (concrete)
    private String virtualServiceName;
    //This field is storing reference to Default Connection (created on ConnectionFactories) datatype object
    private String defaultConnectionName;
    //This field is storing the actual connection field details/info on connectionfactories
    private IData inlineConnection;
    //This field is for storing Business Object Information for this Service
    private BusinessObject businessObject;
    //This field is for storing input data type/document type for this Service
    private CustomDocType[] inputTypes;
    //This field is for storing output data type/document type for this Service
    private CustomDocType[] outputTypes;
    //This field is for storing metadata object
    private AbstractMetadata metadata;
    // This area stores the connector ID
    private String connectorID;

    /**
     * Called from setIData only when a metadata entry is present. A null return fails on the
     * following setIData call, and the returned object's state is overwritten.
     */
    public abstract AbstractMetadata getConcreteMetadata();

    public void setIData(IData pipeline) throws ValidationException {
        IDataMap map = new IDataMap(pipeline);

        this.cloudConnectorServiceName = ValidationsUtil.getString(map, "cloudConnectorServiceName", "cloudConnectorServiceName");
        this.serviceName = ValidationsUtil.getString(map, "serviceName", "serviceName");
        this.interactionName = ValidationsUtil.getString(map, "interactionName", "interactionName");
        this.virtualServiceName = ValidationsUtil.getString(map, "virtualServiceName", "virtualServiceName");
        this.connectorID = ValidationsUtil.getString(map, "connectorID", "connectorID", this.connectorID);
        this.defaultConnectionName = ValidationsUtil.getString(map, "defaultConnectionName", "defaultConnectionName", this.defaultConnectionName);
        this.inlineConnection = ValidationsUtil.getIData(map, "inlineConnection", "inlineConnection", this.inlineConnection);
        
        // When nothing is found, the existing businessObject is kept. Otherwise a new instance
        // replaces it.
        IData tempData = (IData)ValidationsUtil.getObject(map, "businessObject", "businessObject", IData.class, null);
        if(tempData!=null) {
            this.businessObject = new BusinessObject();
            this.businessObject.setIData(tempData);
        }
        
        // No current-value argument here. An absent entry keeps the previous metadata, and a
        // present one replaces it with a fresh concrete instance.
        tempData = (IData)ValidationsUtil.getObject(map, "metadata", "metadata", IData.class);
        if(tempData!=null) {
            this.metadata = getConcreteMetadata();
            this.metadata.setIData(tempData);
        }
        
        
        // Read straight from the map and cast, so the stored value must already be a CustomDocType
        // array. Unlike the fields above, these are set unconditionally, and whatever map.get
        // returns, including null, replaces the earlier value.
        CustomDocType[] customInputDocTypes = (CustomDocType[]) map.get("inputTypes");
        setInputTypes(customInputDocTypes);
        CustomDocType[] customOutputDocTypes = (CustomDocType[]) map.get("outputTypes");
        setOutputTypes(customOutputDocTypes);
    }

    /**
     * inputTypes and outputTypes are not written, so they do not survive a getIData then setIData
     * round trip.
     */
    public IData getIData() {
        IDataMap map = new IDataMap();
        Util.mapPut(map, "cloudConnectorServiceName", this.cloudConnectorServiceName);
        Util.mapPut(map, "serviceName", this.serviceName);
        Util.mapPut(map, "interactionName", this.interactionName);
        Util.mapPut(map, "virtualServiceName", this.virtualServiceName);
        Util.mapPut(map, "connectorID", this.connectorID);
        Util.mapPut(map, "defaultConnectionName", this.defaultConnectionName);
        Util.mapPut(map, "inlineConnection", this.inlineConnection);
        // Nested objects are converted to IData. The null branch passes null to Util.mapPut.
        if(businessObject!=null) {
            Util.mapPut(map, "businessObject", businessObject.getIData());
        }else {
            Util.mapPut(map, "businessObject", businessObject);
        }
        if(metadata!=null) {
            Util.mapPut(map, "metadata", metadata.getIData());
        }else {
            Util.mapPut(map, "metadata", metadata);
        }
        return map.getIData();
    }

    public String getCloudConnectorServiceName() {
        return cloudConnectorServiceName;
    }
    public void setCloudConnectorServiceName(String cloudConnectorServiceName) {
        this.cloudConnectorServiceName = cloudConnectorServiceName;
    }
    public String getServiceName() {
        return serviceName;
    }
    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }
    public String getInteractionName() {
        return interactionName;
    }
    public void setInteractionName(String interactionName) {
        this.interactionName = interactionName;
    }
    public String getVirtualServiceName() {
        return virtualServiceName;
    }
    public void setVirtualServiceName(String virtualServiceName) {
        this.virtualServiceName = virtualServiceName;
    }
    public String getDefaultConnectionName() {
        return defaultConnectionName;
    }
    public void setDefaultConnectionName(String defaultConnectionName) {
        this.defaultConnectionName = defaultConnectionName;
    }
    public IData getInlineConnection() {
        return inlineConnection;
    }
    public void setInlineConnection(IData inlineConnection) {
        this.inlineConnection = inlineConnection;
    }
    public String getConnectorID() {
        return connectorID;
    }
    public void setConnectorID(String connectorID) {
        this.connectorID = connectorID;
    }
	public BusinessObject getBusinessObject() {
		return businessObject;
	}
	public void setBusinessObject(BusinessObject businessObject) {
		this.businessObject = businessObject;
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
	public AbstractMetadata getMetadata() {
		return metadata;
	}
	public void setMetadata(AbstractMetadata metadata) {
		this.metadata = metadata;
	}
}
