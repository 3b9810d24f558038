/*
 * Holds the descriptive fields of a connector (type, id, version, group, vendor, image, project,
 * custom manifest attributes) and moves them between three forms: an IData document, a provider
 * ConnectorInfo paired with its read-only model, and plain getters and setters. setIData reads the
 * IData form and getIData writes it back on top of the superclass's IData, so the two form a round
 * trip. load fills the same fields from the runtime model instead. validate checks the fields
 * after either path and gathers every error in one ValidationInfo.
 */
package com.zallador.cloudstreams.ctk.dev.api.impl.connector;

import com.zallador.cloudstreams.ctk.dev.api.AbstractResourceData;
import com.zallador.cloudstreams.ctk.dev.api.ResourceException;
import com.zallador.cloudstreams.ctk.dev.api.impl.ResourceType;
import com.zallador.cloudstreams.ctk.dev.api.impl.validation.ValidationInfo;
import com.zallador.cloudstreams.ctk.dev.api.impl.validation.ValidationUtil;
import com.zallador.cloudstreams.metadata.handler.model.CSObjectType;
import com.zallador.cloudstreams.metadata.handler.model.CloudStreamsConnectorType;
import com.zallador.cloudstreams.plm.provider.ConnectorInfo;
import com.zallador.util.IDataMap;
import com.wm.data.IData;
import com.wm.data.ValuesEmulator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ConnectorData extends AbstractResourceData {
    private String type;
    private String id;
    private String version;
    private String group;
    private String vendor;
    private String image;
    private String project;
    /**
     * Custom manifest attributes as key to value. setIData always replaces this with a new map,
     * and load takes the map from ConnectorInfo. It may stay null if neither ran, which
     * getManifestAttrsAsIData turns into an empty array.
     */
    private HashMap<String, String> customManifestAttrs;

    public ConnectorData() {
    }

    /**
     * Builds the object from an IData document. The null check can only come after the superclass
     * constructor, since Java runs that call first; setIData then fills the connector fields.
     */
    public ConnectorData(IData connectorInfoIData) throws ResourceException {
        super(connectorInfoIData);
        if (connectorInfoIData == null)
            throw ResourceException.createMissingRequiredInputException(getResourceType(), "connectorInfo");
        setIData(connectorInfoIData);
    }

    /**
     * Builds the object from the provider's runtime data: the read-only model goes to the
     * superclass and load copies the connector fields.
     */
    public ConnectorData(ConnectorInfo connectorInfo, CloudStreamsConnectorType readOnlyModel) {
        super((CSObjectType) readOnlyModel);
        load(connectorInfo, readOnlyModel);
    }

    public String getType() {
    return type;
  }

    public void setType(String type) {
        this.type = type;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getGroup() {
        return group;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public String getVendor() {
        return vendor;
    }

    public void setVendor(String vendor) {
        this.vendor = vendor;
    }

    @Override
    public IData getIData() {
        // Starts from the superclass's IData and adds the connector keys to it. type and id are
        // written as they are, while the other strings become an empty string when null, so a
        // missing version is written as "" rather than left out.
        IData connectorInfoIData = super.getIData();
        ValuesEmulator.put(connectorInfoIData, "type", type);
        ValuesEmulator.put(connectorInfoIData, "id", id);
        ValuesEmulator.put(connectorInfoIData, "version", (null != version) ? version : "");
        ValuesEmulator.put(connectorInfoIData, "group", (null != group) ? group : "");
        ValuesEmulator.put(connectorInfoIData, "vendor", (null != vendor) ? vendor : "");
        ValuesEmulator.put(connectorInfoIData, "image", (null != image) ? image : "");
        ValuesEmulator.put(connectorInfoIData, "project", (null != project) ? project : "");
        ValuesEmulator.put(connectorInfoIData, "properties", getPropertiesAsIData());
        ValuesEmulator.put(connectorInfoIData, "customManifestAttributes", getManifestAttrsAsIData(customManifestAttrs) );
        return connectorInfoIData;
    }

    public void setIData(IData resourceIData) throws ResourceException {
        this.type = ValuesEmulator.getString(resourceIData, "type");
        this.id = ValuesEmulator.getString(resourceIData, "id");
        this.version = ValuesEmulator.getString(resourceIData, "version");
        this.group = ValuesEmulator.getString(resourceIData, "group");
        this.vendor = ValuesEmulator.getString(resourceIData, "vendor");
        this.image = ValuesEmulator.getString(resourceIData, "image");
        this.project = ValuesEmulator.getString(resourceIData, "project");

        customManifestAttrs = new HashMap<>();
        // Each custom attribute is an IData with "key" and "value" entries. Entries with a null or
        // empty key are skipped, a null value is kept, and a repeated key keeps the value of the
        // last entry; for example [{key:a,value:1},{key:a,value:2}] yields {a=2}.
        IData[] manifestAttrsData = (IData[])ValuesEmulator.get(resourceIData, "customManifestAttributes");
        if (null != manifestAttrsData) {
            for(IData customManifestAttr:manifestAttrsData){
                IDataMap attrMap = new IDataMap(customManifestAttr);
                String key = attrMap.getAsString("key");
                if(null==key || key.isEmpty()) {
                    continue;
                }
                String value = attrMap.getAsString("value");
                customManifestAttrs.put(key, value);
            }
        }
    }

    public void load(ConnectorInfo connectorInfo, CloudStreamsConnectorType readOnlyModel) {
        // Fields come from two sources: id, version and group from the read-only model, while
        // type, vendor, image, project and the custom attributes come from ConnectorInfo.
        setProperties(readOnlyModel.getProperties());
        type = connectorInfo.getConnectorType();
        id = readOnlyModel.getId();
        version = readOnlyModel.getVersion();
        group = readOnlyModel.getGroup();
        vendor = connectorInfo.getBundleVendor();
        image = connectorInfo.getConnectorImageName();
        project = connectorInfo.getProject();
        customManifestAttrs = (HashMap<String, String>) connectorInfo.getUserDefinedAttributes();
    }

    public ResourceType getResourceType() {
        return ResourceType.CONNECTOR;
    }

    public HashMap<String, String> getCustomManifestAttrs() {
        return customManifestAttrs;
    }

    public void setCustomManifestAttrs(HashMap<String, String> customManifestAttrs) {
        this.customManifestAttrs = customManifestAttrs;
    }

    /**
     * Turns the attribute map into the IData array that setIData reads back, one IData per key
     * with "key" and "value" entries. A null or empty map gives an empty array, and the array
     * order follows the map's iteration order.
     */
    private IData[] getManifestAttrsAsIData(Map<String,String> userDefinedAttributes) {
        List<IData> customManifestAttrs = new ArrayList<>();
        if(null!=userDefinedAttributes) {
            for(String key: userDefinedAttributes.keySet()) {
                IDataMap customManifestAttrMap = new IDataMap();
                customManifestAttrMap.put("key", key);
                customManifestAttrMap.put("value", userDefinedAttributes.get(key));
                customManifestAttrs.add(customManifestAttrMap.getIData());
            }
        }
        return customManifestAttrs.toArray(new IData[0]);
    }
    @Override
    public ValidationInfo validate() {
        // Every check runs whatever the earlier checks returned, and each result goes to addError,
        // so one call reports all problems together. The second argument of each check gives the
        // field's path under connectorInfo.
        ValidationInfo validationInfo = ValidationInfo.getInstance(getResourceType());
        String result = ValidationUtil.validateName(getName(),"connectorInfo/name");
        validationInfo.addError(result);
        result = ValidationUtil.validateDisplayName(getDisplayName(), "connectorInfo/displayName");
        validationInfo.addError(result);
        result = ValidationUtil.validateConnectorID(getId(), "connectorInfo/id");
        validationInfo.addError(result);
        result = ValidationUtil.validateConnectorType(getType(), "connectorInfo/type");
        validationInfo.addError(result);
        result = ValidationUtil.validateVersion(getVersion(), "connectorInfo/version");
        validationInfo.addError(result);
        result = ValidationUtil.validateImage(getImage(), "connectorInfo/image");
        validationInfo.addError(result);
        result = ValidationUtil.validateDisplayName(getVendor(), "connectorInfo/vendor");
        validationInfo.addError(result);
        result = ValidationUtil.validateGroup(getGroup(), "connectorInfo/group");
        validationInfo.addError(result);

        return validationInfo;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getProject() {
        return project;
    }

    public void setProject(String project) {
        this.project = project;
    }
}
