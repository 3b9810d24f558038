/*
 * Resource data backed by a single ResourceDataSummary: the name, description, property and IData
 * accessors delegate to it, and the constructors build it empty, from a pipeline IData, or from a
 * CSObjectType model. Subclasses also get getMappingAsIData, which turns model MapType entries
 * into IData documents holding name, flags, context and nested source and target values. SERVICE
 * values carry the service's nsName, type, hint and arguments; other values carry content and a
 * document reference.
 */
package com.zallador.cloudstreams.ctk.dev.api;

import com.zallador.cloudstreams.ctk.dev.api.impl.ResourceDataSummary;
import com.zallador.cloudstreams.ctk.dev.api.impl.ResourceType;
import com.zallador.cloudstreams.ctk.dev.api.impl.validation.ValidationInfo;
import com.zallador.cloudstreams.metadata.handler.model.CSObjectType;
import com.zallador.cloudstreams.metadata.handler.model.MapServiceType;
import com.zallador.cloudstreams.metadata.handler.model.MapType;
import com.zallador.cloudstreams.metadata.handler.model.PropertyType;
import com.zallador.cloudstreams.metadata.handler.model.ValueType;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;

import java.io.Serializable;
import java.util.List;

import javax.xml.bind.JAXBElement;

public abstract class AbstractResourceData implements ResourceData {

    /**
     * The class's only state; each constructor creates it, so the delegating calls never see it
     * unset.
     */
    private ResourceDataSummary resourceSummary;


    protected AbstractResourceData() {
        resourceSummary = new ResourceDataSummary();
    }

    protected AbstractResourceData(IData pipeline) {
        resourceSummary = new ResourceDataSummary(pipeline);
    }

    protected AbstractResourceData(CSObjectType objectType) {
        resourceSummary = new ResourceDataSummary(objectType);
    }

    @Override
    public String getName() {
        return resourceSummary.getName();
    }

    public void setName(String name) {
        resourceSummary.setName(name);
    }

    @Override
    public String getDisplayName() {
        return resourceSummary.getDisplayName();
    }

    @Override
    public String getDescription() {
        return resourceSummary.getDescription();
    }

    @Override
    public List<PropertyType> getProperties() {
        return resourceSummary.getProperties();
    }

    @Override
    public IData getIData() {
        return resourceSummary.getIData();
    }

    @Override
    public ResourceType getResourceType() {
        return null;
    }

    @Override
    public void setIData(IData resourceIData) throws ResourceException {
        resourceSummary.setIData(resourceIData);
    }

    public void setProperties(List<PropertyType> propertyTypes) {
        resourceSummary.setProperties(propertyTypes);
    }

    public IData[] getPropertiesAsIData() {
        return resourceSummary.getPropertiesAsIData();
    }

    @Override
    public ValidationInfo validate() {

        return ValidationInfo.getInstance(null);
    }

    /**
     * Helper method for converting model info to IData
     */
    protected IData[] getMappingAsIData(List<MapType> mappings) {
        // Stays null when mappings is null or empty, so callers get null rather than an empty
        // array. Otherwise there is one IData per MapType in list order; for example, two maps
        // give a two-element array, and each element's source and target are built by
        // getMapValueFromData from the type string, the ValueType and the raw value string.
        IData[] mappingsIData = null;

        if (mappings != null && mappings.size() > 0) {
            mappingsIData = new IData[mappings.size()];
            int mappingsIndex = 0;
            for (MapType map : mappings) {
                IData mapIData = IDataFactory.create();
                ValuesEmulator.put(mapIData, "name", map.getName());
                ValuesEmulator.put(mapIData, "displayName", map.getDisplayName());
                ValuesEmulator.put(mapIData, "description", map.getDescription());
                ValuesEmulator.put(mapIData, "isRequired", map.isRequired());
                ValuesEmulator.put(mapIData, "isFixed", map.isFixed());
                ValuesEmulator.put(mapIData, "context", map.getContext());

                IData sourceIData = getMapValueFromData(map.getSourceType(), map.getSource(), map.getSourceValue());
                ValuesEmulator.put(mapIData, "source", sourceIData);

                IData targetIData = getMapValueFromData(map.getTargetType(), map.getTarget(), map.getTargetValue());
                ValuesEmulator.put(mapIData, "target", targetIData);

                mappingsIData[mappingsIndex++] = mapIData;
            }
        }

        return mappingsIData;
    }

    private IData getMapValueFromData(String valueType, ValueType value, String content) {

        // The type string is always stored. For "SERVICE" the value is resolved through
        // getMapServiceType; otherwise content and documentRef are copied directly. value is
        // dereferenced on both paths, so it must not be null.
        IData valueIData = IDataFactory.create();
        ValuesEmulator.put(valueIData, "type", valueType);
        if ("SERVICE".equals(valueType)) {
            IData serviceIData = IDataFactory.create();
            // If no MapServiceType is found, serviceIData stays empty but is still stored under
            // "service".
            MapServiceType mapServiceType = getMapServiceType(value);
            if (mapServiceType != null) {
                ValuesEmulator.put(serviceIData, "nsName", mapServiceType.getNsName());
                ValuesEmulator.put(serviceIData, "type", mapServiceType.getType());
                // The raw content string becomes the service's hint rather than its content.
                ValuesEmulator.put(serviceIData, "hint", content);

                // Left null when there are no arguments, so "arg" is then stored as null instead
                // of as an empty array.
                IData[] argsIData = null;
                List<MapServiceType.Arg> argsList = mapServiceType.getArg();
                int argsIndex = 0;
                if (argsList != null && argsList.size() > 0) {
                    argsIData = new IData[argsList.size()];
                    for (MapServiceType.Arg arg : argsList) {
                        IData argIData = IDataFactory.create();
                        ValuesEmulator.put(argIData, "name", arg.getName());
                        ValuesEmulator.put(argIData, "content", arg.getContent());
                        argsIData[argsIndex++] = argIData;
                    }
                }

                ValuesEmulator.put(serviceIData, "arg", argsIData);
            }

            ValuesEmulator.put(valueIData, "service", serviceIData);
        } else {
            ValuesEmulator.put(valueIData, "content", content);
            ValuesEmulator.put(valueIData, "documentRef", value.getDocumentRef());
        }

        return valueIData;
    }


    private MapServiceType getMapServiceType(ValueType valueType) {

        // Returns the first JAXBElement in content whose wrapped value is a MapServiceType, and
        // only when the ValueType's own type is "SERVICE". Entries that are not JAXB elements are
        // skipped. Null comes back for null or empty content, or when nothing matches.
        List<Serializable> content = valueType.getContent();
        String type = valueType.getType();

        // The content holds JAXBElements wrapping the handler specific model classes
        if (content != null && content.size() > 0) {
            for (int i = 0; i < content.size(); i++) {
                Serializable sourceContent = content.get(i);
                if (sourceContent instanceof JAXBElement<?>) {
                    Object jaxbObject = ((JAXBElement<?>) sourceContent).getValue();
                    if ("SERVICE".equals(type) && jaxbObject instanceof MapServiceType) {
                        return (MapServiceType) jaxbObject;
                    }
                }
            }
        }

        return null;
    }
}
