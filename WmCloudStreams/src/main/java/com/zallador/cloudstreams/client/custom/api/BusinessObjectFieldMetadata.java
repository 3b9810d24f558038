package com.zallador.cloudstreams.client.custom.api;

import com.zallador.cloudstreams.client.common.BusinessObjectAttribute;

import java.util.List;

/**
 * BusinessObjectFieldMetadata
 * Metadata for a field of a business object
 */
public interface BusinessObjectFieldMetadata {

    /**
     * getName
     * @return field name
     */
    public String getName();

    /**
     * getDisplayName
     * @return field display name
     */
    public String getDisplayName();

    /**
     * getSoapType
     * @return field SOAP type
     */
    public String getSoapType();

    /**
     * getWrapperType
     * @return field wrapper type
     */
    public String getWrapperType();

    /**
     * getNativeType
     * @return field native type
     */
    public String getNativeType();

    /**
     * getDimension
     * @return field dimension
     */
    public String getDimension();

    /**
     * isRequired
     * @return <code>true</code> if required, <code>false</code> otherwise
     */
    public boolean isRequired();

    /**
     * isNillable
     * @return <code>true</code> if nillable, <code>false</code> otherwise
     */
    public boolean isNillable();

    /**
     * getPicklist
     * @return picklist
     */
    public String[] getPicklist();

    /**
     * getXmlNamespace
     * @return XML namespace
     */
    public String getXmlNamespace();

    /**
     * isCustom
     * @return <code>true</code> if custom, <code>false</code> otherwise
     */
    public boolean isCustom();

    /**
     * getFields
     * @return list of business object fields
     */
    public List<BusinessObjectFieldMetadata> getFields();

    /**
     * getAttributes
     * @return list of business object attributes
     */
    public List<BusinessObjectAttribute> getAttributes();
}
