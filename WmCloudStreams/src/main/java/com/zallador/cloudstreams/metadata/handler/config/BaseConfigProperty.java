/*
 * Pairs a property's ConfigPropertyType annotation data with the name of the field it was declared
 * on, exposing the annotation's name as the key and its value class as the field type.
 */
package com.zallador.cloudstreams.metadata.handler.config;

public class BaseConfigProperty {
    private ConfigPropertyType propertyMetadata;
    private String fieldName;

    public BaseConfigProperty(ConfigPropertyType metadata, String propertyName) {
        this.propertyMetadata = metadata;
        this.fieldName = propertyName;
    }

    protected ConfigPropertyType getPropertyMetadata() {
        return propertyMetadata;
    }

    public String getKey() {
        return propertyMetadata.name();
    }

    public String getDeclaredFieldName() {
        return fieldName;
    }

    public String getDeclaredFieldType() {
        return propertyMetadata.valueClassType().getName();
    }

    /**
     * Only String values are checked, and only when the annotation lists allowed values; with
     * {"true","false"}, "yes" is rejected while null or Boolean.TRUE pass.
     */
    public boolean isAllowedValue(Object value) {
        String[] allowedValues = propertyMetadata.allowedValues();

        if (isNonEmpty(allowedValues) && value != null && value instanceof String) {
            for (String av : allowedValues) {
                if (av.equals(value)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    private boolean isNonEmpty(Object[] o) {
        return o != null && o.length > 0;
    }

    @Override
    public String toString() {
        return getKey();
    }
}
