/*
 * Describes one field of a SOAP record structure and converts it to and from IData. A field has
 * names, types, flags, a namespace, picklist values, an optional Relationship, nested child
 * RecordList entries and BusinessObjectAttribute entries. setIData reads the scalar keys, then
 * builds the relationship and walks the child arrays; each child RecordList runs setIData in turn,
 * so a nested structure is read depth first by recursion. getIData mirrors this, turning children
 * back into IData through the helper methods, so the depth of the tree sets the depth of the
 * recursion both ways.
 */
package com.zallador.cloudstreams.ext.model.soap;

import com.zallador.util.IDataMap;
import com.wm.data.IData;
import com.wm.util.ValidationException;
import com.wm.util.ValidationsUtil;

public class RecordList {

    private String fieldName;
    private String fieldLabel;
    private String fieldDimension;
    private String nativeType;
    private String soapType;
    /**
     * Boxed Boolean, as is isRequired, unlike the primitive isCustom below.
     */
    private Boolean isNillable;
    private Boolean isRequired;
    /**
     * Primitive boolean, filled from the same getBoolean call that the boxed flags use.
     */
    private boolean isCustom;
    private String wrapperType;
    private String[] picklist;
    private String xmlNamespace;
    /**
     * Held as text, like the flag strings in Mappings, not as a boolean.
     */
    private String isAbstractType;
    private Relationship relationship;
    /**
     * Child entries of this same type, which is what makes the structure a tree.
     */
    private RecordList[] recordList;
    private BusinessObjectAttribute[] attributes;


    /**
     * Reads every key from the given record. fieldName uses the three-argument form with no
     * current value, while most other string reads and the picklist pass the current field as the
     * last argument.
     */
    public void setIData(IData pipeline) throws ValidationException {
        IDataMap map = new IDataMap(pipeline);
        fieldName = ValidationsUtil.getString(map, "fieldName", "fieldName");
        fieldLabel = ValidationsUtil.getString(map, "fieldLabel", "fieldLabel",
            this.fieldLabel);
        fieldDimension = ValidationsUtil.getString(map, "fieldDimension", "fieldDimension",
            this.fieldDimension);
        nativeType = ValidationsUtil.getString(map, "nativeType", "nativeType",
            this.nativeType);
        soapType = ValidationsUtil.getString(map, "soapType", "soapType", this.soapType);
        // The three flags all go through getBoolean; isCustom receives the result as a primitive
        // boolean.
        isNillable = ValidationsUtil.getBoolean(map, "isNillable", "isNillable");
        isRequired = ValidationsUtil.getBoolean(map, "isRequired", "isRequired");
        isCustom = ValidationsUtil.getBoolean(map, "isCustom", "isCustom");
        wrapperType = ValidationsUtil.getString(map, "wrapperType", "wrapperType",
            this.wrapperType);
        picklist = (String[]) ValidationsUtil.getObject(map, "picklist", "picklist",
            String[].class, this.picklist);
        xmlNamespace = ValidationsUtil.getString(map, "xmlNamespace", "xmlNamespace",
            this.xmlNamespace);
        isAbstractType = ValidationsUtil.getString(map, "isAbstractType", "isAbstractType",
            this.isAbstractType);
        // Passes null explicitly as the last argument, unlike the picklist read here.
        IData tempData = (IData) ValidationsUtil.getObject(map, "relationship", "relationship",
            IData.class, null);
        // The relationship is built only when present; an absent key keeps any earlier
        // Relationship.
        if (tempData != null) {
            relationship = new Relationship();
            relationship.setIData(tempData);
        }
        IData[] tempRecords = (IData[]) ValidationsUtil.getObject(map, "recordList",
            "recordList", IData[].class, null);
        // getRecordListArray calls setIData on each new child, recursing down until a level has no
        // recordList key.
        if (tempRecords != null) {
            recordList = getRecordListArray(tempRecords);
        }
        IData[] tempAttributes = (IData[]) ValidationsUtil.getObject(map, "attributes",
            "attributes", IData[].class, null);
        // Each input element becomes one BusinessObjectAttribute; an absent key keeps any earlier
        // attributes array.
        if (tempAttributes != null) {
            attributes = getAttributesArray(tempAttributes);
        }
    }

    /**
     * Writes each key under the name that setIData reads, so the resulting record can be fed back
     * into setIData.
     */
    public IData getIData() {
        IDataMap map = new IDataMap();
        Util.mapPut(map, "fieldName", fieldName);
        Util.mapPut(map, "fieldLabel", fieldLabel);
        Util.mapPut(map, "fieldDimension", fieldDimension);
        Util.mapPut(map, "nativeType", nativeType);
        Util.mapPut(map, "soapType", soapType);
        Util.mapPut(map, "isNillable", isNillable);
        Util.mapPut(map, "isRequired", isRequired);
        Util.mapPut(map, "isCustom", isCustom);
        Util.mapPut(map, "wrapperType", wrapperType);
        Util.mapPut(map, "picklist", picklist);
        Util.mapPut(map, "xmlNamespace", xmlNamespace);
        Util.mapPut(map, "isAbstractType", isAbstractType);
        // Unlike the other keys, relationship is stored with map.put directly rather than through
        // Util.mapPut.
        if (relationship != null) {
            map.put("relationship", relationship.getIData());
        } else {
            map.put("relationship", relationship);
        }
        // Both helpers return null for a null array, so an unset recordList or attributes is
        // passed on as null. Each child's getIData recurses into that child's own children.
        Util.mapPut(map, "recordList", getRecordListIData(this.recordList));
        Util.mapPut(map, "attributes", getAttributesIData(this.attributes));
        return map.getIData();
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldLabel() {
        return fieldLabel;
    }

    public void setFieldLabel(String fieldLabel) {
        this.fieldLabel = fieldLabel;
    }

    public String getFieldDimension() {
        return fieldDimension;
    }

    public void setFieldDimension(String fieldDimension) {
        this.fieldDimension = fieldDimension;
    }

    public String getNativeType() {
        return nativeType;
    }

    public void setNativeType(String nativeType) {
        this.nativeType = nativeType;
    }

    public String getSoapType() {
        return soapType;
    }

    public void setSoapType(String soapType) {
        this.soapType = soapType;
    }

    public Boolean getIsRequired() {
        return isRequired;
    }

    public void setIsRequired(Boolean isRequired) {
        this.isRequired = isRequired;
    }

    public Boolean getIsNillable() {
        return isNillable;
    }

    public void setIsNillable(Boolean isNillable) {
        this.isNillable = isNillable;
    }

    public String[] getPicklist() {
        return picklist;
    }

    public void setPicklist(String[] picklist) {
        this.picklist = picklist;
    }

    public String getXmlNamespace() {
        return xmlNamespace;
    }

    public void setXmlNamespace(String xmlNamespace) {
        this.xmlNamespace = xmlNamespace;
    }

    public String getIsAbstractType() {
        return isAbstractType;
    }

    public void setIsAbstractType(String isAbstractType) {
        this.isAbstractType = isAbstractType;
    }

    public Relationship getRelationship() {
        return relationship;
    }

    public void setRelationship(Relationship relationship) {
        this.relationship = relationship;
    }

    /**
     * Builds one RecordList per input element, in the same order. A null input gives null and an
     * empty input gives an empty array; two elements give a length-2 array whose entries each
     * parsed their own record. A ValidationException from any element propagates out, and the
     * partly filled array is not returned.
     */
    public RecordList[] getRecordListArray(IData[] inputArray) throws ValidationException {
        RecordList[] recordListArray = null;
        if (inputArray != null) {
            int len = inputArray.length;
            recordListArray = new RecordList[len];
            for (int i = 0; i < len; i++) {
                recordListArray[i] = new RecordList();
                recordListArray[i].setIData(inputArray[i]);
            }
        }
        return recordListArray;
    }

    /**
     * Reverse of getRecordListArray: null stays null, and otherwise element i of the result is
     * inputArray[i].getIData(). Every element must be non-null, since each one is dereferenced.
     */
    public IData[] getRecordListIData(RecordList[] inputArray) {
        IData[] recordListArray = null;
        if (inputArray != null) {
            int len = inputArray.length;
            recordListArray = new IData[len];
            for (int i = 0; i < len; i++) {
                recordListArray[i] = inputArray[i].getIData();
            }
        }
        return recordListArray;
    }

    /**
     * Same shape as getRecordListArray, but each element becomes a BusinessObjectAttribute through
     * that attribute's setIData. A null input gives null, and the first failing element's
     * exception propagates.
     */
    public BusinessObjectAttribute[] getAttributesArray(IData[] inputArray) throws ValidationException {
        BusinessObjectAttribute[] boFieldAttribute = null;
        if (inputArray != null) {
            int len = inputArray.length;
            boFieldAttribute = new BusinessObjectAttribute[len];
            for (int i = 0; i < len; i++) {
                boFieldAttribute[i] = new BusinessObjectAttribute();
                boFieldAttribute[i].setIData(inputArray[i]);
            }
        }
        return boFieldAttribute;
    }

    /**
     * Converts the attributes back to IData in order. A null input gives null, and every element
     * must be non-null.
     */
    public IData[] getAttributesIData(BusinessObjectAttribute[] inputArray) {
        IData[] boFieldAttributeArray = null;
        if (inputArray != null) {
            int len = inputArray.length;
            boFieldAttributeArray = new IData[len];
            for (int i = 0; i < len; i++) {
                boFieldAttributeArray[i] = inputArray[i].getIData();
            }
        }
        return boFieldAttributeArray;
    }

    public RecordList[] getRecordList() {
        return recordList;
    }

    public void setRecordList(RecordList[] recordList) {
        this.recordList = recordList;
    }

    public BusinessObjectAttribute[] getAttributes() {
        return attributes;
    }

    public void setAttributes(BusinessObjectAttribute[] attributes) {
        this.attributes = attributes;
    }

    public boolean isCustom() {
        return isCustom;
    }

    public void setCustom(boolean isCustom) {
        this.isCustom = isCustom;
    }

    public String getWrapperType() {
        return wrapperType;
    }

    public void setWrapperType(String wrapperType) {
        this.wrapperType = wrapperType;
    }
}
