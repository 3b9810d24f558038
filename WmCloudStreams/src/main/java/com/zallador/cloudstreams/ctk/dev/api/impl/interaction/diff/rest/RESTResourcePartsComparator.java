/*
 * Compares two lists of request or response parts and returns 0 when they match and -1 when they
 * differ, so it works as an equality test rather than an ordering. Once the lists pass the shared
 * basic check, each is indexed by part name and the two name sets must be identical. Each matched
 * pair then goes to the single-part comparator, which checks the part's own fields and then its
 * headers by name.
 */
package com.zallador.cloudstreams.ctk.dev.api.impl.interaction.diff.rest;

import com.zallador.cloudstreams.metadata.handler.model.PartType;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

/* 
 * This class is used when Two RestResource PartsList is being compared
 * */
class RESTResourcePartsComparator implements Comparator<List<PartType>> {

    @Override
    public int compare(List<PartType> newRestResourceParts, List<PartType> oldRestResourceParts) {
        if (CommonRestResourceComparatorUtil.doBasicCompare(newRestResourceParts, oldRestResourceParts) != 0) {
            return -1;
        }
        // Once the basic check has passed, a null or empty list on either side ends here with 0,
        // and no name map is built.
        if (newRestResourceParts == null || newRestResourceParts.size() == 0 || oldRestResourceParts == null
            || oldRestResourceParts.size() == 0) {
            // basic compare passed and either one of them were null or size zero so no need to proceed ahead
            return 0;
        }

        // If two parts in one list share a name, Collectors.toMap throws IllegalStateException.
        Map<String, PartType> newPartMap =
            newRestResourceParts.stream().collect(Collectors.toMap(PartType::getName, Function.identity()));
        Map<String, PartType> oldPartMap =
            oldRestResourceParts.stream().collect(Collectors.toMap(PartType::getName, Function.identity()));
        if (newPartMap.keySet().size() != oldPartMap.keySet().size()) {
            return -1;
        }
        if (!newPartMap.keySet().equals(oldPartMap.keySet())) {
            return -1;
        }

        for (String parTypeName : newPartMap.keySet()) {
            PartType newPartType = newPartMap.get(parTypeName);
            PartType oldPartType = oldPartMap.get(parTypeName);
            int partDiffResult = new RESTResourcePartTypeComparator().compare(newPartType, oldPartType);
            if (partDiffResult != 0) {
                return partDiffResult;
            }
        }
        return 0;
    }
}
