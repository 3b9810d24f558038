package com.zallador.cloudstreams.ctk.dev.api.impl.interaction.diff.rest;

import com.zallador.cloudstreams.metadata.handler.model.HeaderType;
import com.zallador.cloudstreams.metadata.handler.model.PartType;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang3.builder.EqualsBuilder;

/* 
 * Class to compare if two PartType are same. 
 * To check if two parts have same headers its delegates the call to Header comparator 
 * */
class RESTResourcePartTypeComparator implements Comparator<PartType> {

    /**
     * Only 0 (same) or -1 (different) is ever returned, so this works as an equality test rather
     * than an ordering. Fields are checked one by one and the first mismatch ends the comparison.
     */
    @Override
    public int compare(PartType newPart, PartType oldPart) {
        if (CommonRestResourceComparatorUtil.doBasicCompare(newPart, oldPart) != 0) {
            return -1;
        }
        // Once the basic check has passed, a null on either side ends the comparison as equal.
        if (newPart == null || oldPart == null) {
            //no need to proceed further as basic compare is a pass and if both are null or not null proceed ahead 
            return 0;
        }

        if (!EqualsBuilder.reflectionEquals(newPart.getContentType(), oldPart.getContentType())) {
            return -1;
        }
        if (!EqualsBuilder.reflectionEquals(newPart.getType(), oldPart.getType())) {
            return -1;
        }
        if (!EqualsBuilder.reflectionEquals(newPart.getName(), oldPart.getName())) {
            return -1;
        }
        if (!EqualsBuilder.reflectionEquals(newPart.getDimension(), oldPart.getDimension())) {
            return -1;
        }
        if (!EqualsBuilder.reflectionEquals(newPart.getDefaultValue(), oldPart.getDefaultValue())) {
            return -1;
        }
        if (!EqualsBuilder.reflectionEquals(newPart.getPartRoot(), oldPart.getPartRoot())) {
            return -1;
        }
        if (!EqualsBuilder.reflectionEquals(newPart.getIsRequired(), oldPart.getIsRequired())) {
            return -1;
        }
        // Headers are matched by name, so the order of the two header lists does not affect the
        // result.
        List<HeaderType> newHeaderList = newPart.getHeaders();
        List<HeaderType> oldHeaderList = oldPart.getHeaders();
        if (CommonRestResourceComparatorUtil.doBasicCompare(newHeaderList, oldHeaderList) != 0) {
            return -1;
        }
        if (newHeaderList == null || oldHeaderList == null) {
            //no need to proceed further as both are either both null or both non null and basic compare is true 
            return 0;
        }

        // Collectors.toMap throws IllegalStateException when two headers share a name, so
        // duplicate header names end in an exception instead of -1.
        Map<String, HeaderType> newHeaderMap =
            newHeaderList.stream().collect(Collectors.toMap(HeaderType::getName, Function.identity()));
        Map<String, HeaderType> oldHeaderMap =
            oldHeaderList.stream().collect(Collectors.toMap(HeaderType::getName, Function.identity()));
        if (newHeaderMap.keySet().size() != oldHeaderMap.keySet().size()) {
            return -1;
        }
        if (!newHeaderMap.keySet().equals(oldHeaderMap.keySet())) {
            return -1;
        }
        // The size check and the key set check above guarantee every name here has a header on
        // both sides.
        for (String headerName : newHeaderMap.keySet()) {
            HeaderType newHeader = newHeaderMap.get(headerName);
            HeaderType oldHeader = oldHeaderMap.get(headerName);
            RESTResourceHeaderTypeComparator restResourceHeaderTypeComparator =
                new RESTResourceHeaderTypeComparator();
            if (restResourceHeaderTypeComparator.compare(newHeader, oldHeader) != 0) {
                return -1;
            }
        }
        return 0;
    }
}
