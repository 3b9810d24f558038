package com.zallador.cloudstreams.client.custom.api;

import java.util.List;

/**
 * BusinessObjectMetadata
 * Metadata for a business object
 */
public interface BusinessObjectMetadata {

    /**
     * getName
     * @return metadata name
     */
    public String getName();

    /**
     * getDisplayName
     * @return metadata display name
     */
    public String getDisplayName();

    /**
     * getFields
     * @return list of business object fields
     */
    public List<BusinessObjectFieldMetadata> getFields();
}
