/*
 * Describes one field of a business object and converts it to and from an IData document. setIData
 * reads the scalar properties, then the optional relationship, recordList and attributes entries,
 * handing each to Relationship, RecordList or BusinessObjectAttribute. getIData writes the same
 * keys back through the matching helpers. BusinessObject matches instances by fieldName and may
 * set isCustom and wrapperType after parsing, so those two fields can differ from what the input
 * document held.
 */
package com.zallador.cloudstreams.ext.model.soap;

import com.zallador.util.IDataMap;
import com.wm.data.IData;
import com.wm.util.ValidationException;
import com.wm.util.ValidationsUtil;

public class BusinessParams
{

    /**
     * Used by BusinessObject as the key for matching custom params to base params; read with no
     * default.
     */
    private String fieldName;

    private String fieldLabel;

    private String fieldDimension;

    private String nativeType;

    private String soapType;

    /**
     * isRequired and isNillable are Boolean objects while isCustom is a primitive boolean;
     * ValidationsUtil.getBoolean fills all three.
     */
    private Boolean isRequired;

    private Boolean isNillable;

    private String[] picklist;

    private String xmlNamespace;

    /**
     * Can be set to true after parsing by BusinessObject when a custom param has the same
     * fieldName.
     */
    private boolean isCustom;

    /**
     * Overwritten by BusinessObject with the matching custom param's wrapperType.
     */
    private String wrapperType;

    private String isAbstractType;

    private Relationship relationship;

    private RecordList[] recordList;

    private BusinessObjectAttribute[] attributes;

    public void setIData(IData pipeline) throws ValidationException
    {
        IDataMap map = new IDataMap(pipeline);

        this.fieldName = ValidationsUtil.getString(map, "fieldName", "fieldName");

        // Optional strings like this one default to the current field value. Calling setIData
        // again without the key keeps what was there; on a new object that value is null.
        this.fieldLabel = ValidationsUtil.getString(map, "fieldLabel", "fieldLabel", this.fieldLabel);

        this.fieldDimension = ValidationsUtil.getString(map, "fieldDimension", "fieldDimension", this.fieldDimension);

        this.nativeType = ValidationsUtil.getString(map, "nativeType", "nativeType", this.nativeType);

        this.soapType = ValidationsUtil.getString(map, "soapType", "soapType", this.soapType);

        this.isRequired = ValidationsUtil.getBoolean(map, "isRequired", "isRequired");

        this.isCustom = ValidationsUtil.getBoolean(map, "isCustom", "isCustom");

        this.wrapperType = ValidationsUtil.getString(map, "wrapperType", "wrapperType", this.wrapperType);

        this.isNillable = ValidationsUtil.getBoolean(map, "isNillable", "isNillable");

        // picklist is read as a string array, with the current array as the default.
        this.picklist = (String[]) ValidationsUtil.getObject(map, "picklist", "picklist", String[].class, this.picklist);

        this.xmlNamespace = ValidationsUtil.getString(map, "xmlNamespace", "xmlNamespace", this.xmlNamespace);

        this.isAbstractType = ValidationsUtil.getString(map, "isAbstractType", "isAbstractType", this.isAbstractType);

        // relationship is optional: with a null default an absent key gives null, and the field is
        // then left untouched rather than cleared.
        IData tempData = (IData) ValidationsUtil.getObject(map, "relationship", "relationship", IData.class, null);

        if (tempData != null)
        {
            this.relationship = new Relationship();
            this.relationship.setIData(tempData);
        }

        // recordList follows the same rule: it is replaced only when the key is present, and each
        // element becomes a RecordList.
        IData[] tempRecords = (IData[]) ValidationsUtil
                .getObject(map, "recordList", "recordList", IData[].class, null);

        if (tempRecords != null)
        {
            this.recordList = this.getRecordListArray(tempRecords);
        }

        // attributes likewise: only a present list replaces the field, and each element becomes a
        // BusinessObjectAttribute.
        IData[] tempAttributes = (IData[]) ValidationsUtil
                .getObject(map, "attributes", "attributes", IData[].class, null);

        if (tempAttributes != null)
        {
            this.attributes = this.getAttributesArray(tempAttributes);
        }
    }

    public IData getIData()
    {
        // Writes every key that setIData reads, so the result can be parsed again; isCustom is
        // written with any change BusinessObject made after parsing.
        IDataMap map = new IDataMap();

        Util.mapPut(map, "fieldName", this.fieldName);

        Util.mapPut(map, "fieldLabel", this.fieldLabel);

        Util.mapPut(map, "fieldDimension", this.fieldDimension);

        Util.mapPut(map, "nativeType", this.nativeType);

        Util.mapPut(map, "soapType", this.soapType);

        Util.mapPut(map, "isRequired", this.isRequired);

        Util.mapPut(map, "isCustom", this.isCustom);

        Util.mapPut(map, "wrapperType", this.wrapperType);

        Util.mapPut(map, "isNillable", this.isNillable);

        Util.mapPut(map, "picklist", this.picklist);

        Util.mapPut(map, "xmlNamespace", this.xmlNamespace);

        Util.mapPut(map, "isAbstractType", this.isAbstractType);

        // relationship goes through map.put directly, not Util.mapPut, and a missing relationship
        // is passed as null.
        if (this.relationship != null)
            map.put("relationship", this.relationship.getIData());
        else
            map.put("relationship", this.relationship);

        Util.mapPut(map, "recordList", this.getRecordListIData(this.recordList));

        Util.mapPut(map, "attributes", this.getAttributesIData(this.attributes));

        return map.getIData();
    }

    public String getFieldName()
    {
        return fieldName;
    }

    public void setFieldName(String fieldName)
    {
        this.fieldName = fieldName;
    }

    public String getFieldLabel()
    {
        return fieldLabel;
    }

    public void setFieldLabel(String fieldLabel)
    {
        this.fieldLabel = fieldLabel;
    }

    public String getFieldDimension()
    {
        return fieldDimension;
    }

    public void setFieldDimension(String fieldDimension)
    {
        this.fieldDimension = fieldDimension;
    }

    public String getNativeType()
    {
        return nativeType;
    }

    public void setNativeType(String nativeType)
    {
        this.nativeType = nativeType;
    }

    public String getSoapType()
    {
        return soapType;
    }

    public void setSoapType(String soapType)
    {
        this.soapType = soapType;
    }

    public Boolean getIsRequired()
    {
        return isRequired;
    }

    public void setIsRequired(Boolean isRequired)
    {
        this.isRequired = isRequired;
    }

    public Boolean getIsNillable()
    {
        return isNillable;
    }

    public void setIsNillable(Boolean isNillable)
    {
        this.isNillable = isNillable;
    }

    public String[] getPicklist()
    {
        return picklist;
    }

    public void setPicklist(String[] picklist)
    {
        this.picklist = picklist;
    }

    public String getXmlNamespace()
    {
        return xmlNamespace;
    }

    public void setXmlNamespace(String xmlNamespace)
    {
        this.xmlNamespace = xmlNamespace;
    }

    public String getIsAbstractType()
    {
        return isAbstractType;
    }

    public void setIsAbstractType(String isAbstractType)
    {
        this.isAbstractType = isAbstractType;
    }

    public Relationship getRelationship()
    {
        return relationship;
    }

    public void setRelationship(Relationship relationship)
    {
        this.relationship = relationship;
    }

    /**
     * Converts each document to a RecordList in order; null gives null, and a ValidationException
     * from any element aborts the whole array.
     */
    public RecordList[] getRecordListArray(IData[] inputArray) throws ValidationException
    {

        if (inputArray != null)
        {
            int len = inputArray.length;
            RecordList[] recordListArray = new RecordList[len];

            for (int i = 0; i < len; i++)
            {
                recordListArray[i] = new RecordList();
                recordListArray[i].setIData(inputArray[i]);
            }
            return recordListArray;
        }
        else
            return null;
    }

    /**
     * Reverse of getRecordListArray; every element must be non-null since getIData is called on
     * it.
     */
    public IData[] getRecordListIData(RecordList[] inputArray)
    {

        if (inputArray != null)
        {
            int len = inputArray.length;
            IData[] recordListArray = new IData[len];

            for (int i = 0; i < len; i++)
            {
                recordListArray[i] = inputArray[i].getIData();
            }
            return recordListArray;
        }
        else
            return null;
    }

    /**
     * One BusinessObjectAttribute per document, with order and length kept and null mapped to
     * null.
     */
    public BusinessObjectAttribute[] getAttributesArray(IData[] inputArray) throws ValidationException
    {

        if (inputArray != null)
        {
            int len = inputArray.length;
            BusinessObjectAttribute[] boFieldAttribute = new BusinessObjectAttribute[len];

            for (int i = 0; i < len; i++)
            {
                boFieldAttribute[i] = new BusinessObjectAttribute();
                boFieldAttribute[i].setIData(inputArray[i]);
            }
            return boFieldAttribute;
        }
        else
            return null;
    }

    /**
     * Reverse conversion used by getIData; elements must be non-null.
     */
    public IData[] getAttributesIData(BusinessObjectAttribute[] inputArray)
    {

        if (inputArray != null)
        {
            int len = inputArray.length;
            IData[] boFieldAttributeArray = new IData[len];

            for (int i = 0; i < len; i++)
            {
                boFieldAttributeArray[i] = inputArray[i].getIData();
            }
            return boFieldAttributeArray;
        }
        else
            return null;
    }

    public RecordList[] getRecordList()
    {
        return recordList;
    }

    public void setRecordList(RecordList[] recordList)
    {
        this.recordList = recordList;
    }

    public BusinessObjectAttribute[] getAttributes()
    {
        return attributes;
    }

    public void setAttributes(BusinessObjectAttribute[] attributes)
    {
        this.attributes = attributes;
    }

    /**
     * Reports the primitive flag, which BusinessObject.setIData may have switched to true.
     */
    public boolean isCustom()
    {
        return isCustom;
    }

    public void setCustom(boolean isCustom)
    {
        this.isCustom = isCustom;
    }

    public String getWrapperType()
    {
        return wrapperType;
    }

    public void setWrapperType(String wrapperType)
    {
        this.wrapperType = wrapperType;
    }
}
