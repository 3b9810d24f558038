/*
 * Data carried into and out of Resource operations: name, display name, description and
 * properties, convertible to and from IData, with validate reporting problems as ValidationInfo.
 */
package com.zallador.cloudstreams.ctk.dev.api;

import com.zallador.cloudstreams.ctk.dev.api.impl.ResourceType;
import com.zallador.cloudstreams.ctk.dev.api.impl.validation.ValidationInfo;
import com.zallador.cloudstreams.metadata.handler.model.PropertyType;
import com.wm.data.IData;

import java.util.List;

public interface ResourceData {

    public ResourceType getResourceType();

    public String getName();

    public String getDisplayName();

    public String getDescription();

    public List<PropertyType> getProperties();

    public IData getIData();

    public void setIData(IData resourceIData) throws ResourceException;

    public ValidationInfo validate();
}
