/*
 * Decides whether two lists of REST responses match, returning 0 when they do and -1 at the first
 * difference. Responses are paired by name, and the two name sets must be identical. Each new
 * response is normalized in place and then compared with its old counterpart by reflection over
 * its fields. Only the new side is adjusted, and only the responses reached before a difference is
 * found.
 */
package com.zallador.cloudstreams.ctk.dev.api.impl.interaction.diff.rest;

import com.zallador.cloudstreams.metadata.handler.model.RESTResponseType;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang3.builder.EqualsBuilder;

/*
 * This class compares two lists of rest resource responses field by field, matched by name 
 * When it finds a difference it returns immediately 
 * */
class RESTResourceResponseComparator implements Comparator<List<RESTResponseType>> {

    @Override
    public int compare(List<RESTResponseType> newRestResourceResponses, List<RESTResponseType> oldRestResourceResponses) {
        if (CommonRestResourceComparatorUtil.doBasicCompare(newRestResourceResponses, oldRestResourceResponses) != 0) {
            return -1;
        }
        if (newRestResourceResponses == null || newRestResourceResponses.size() == 0
            || oldRestResourceResponses == null || oldRestResourceResponses.size() == 0) {
            //BasicCompare passed, so either both of them are null or the size of at least one of them is zero
            return 0;
        }
        // If two responses in one list share a name, Collectors.toMap throws
        // IllegalStateException.
        Map<String, RESTResponseType> newResponseMap = newRestResourceResponses.stream()
            .collect(Collectors.toMap(RESTResponseType::getName, Function.identity()));
        Map<String, RESTResponseType> oldResponseMap = oldRestResourceResponses.stream()
            .collect(Collectors.toMap(RESTResponseType::getName, Function.identity()));
        if (newResponseMap.keySet().size() != oldResponseMap.keySet().size()) {
            return -1;
        }
        if (!newResponseMap.keySet().equals(oldResponseMap.keySet())) {
            return -1;
        }
        for (String responseName : newResponseMap.keySet()) {
            RESTResponseType newResponse = newResponseMap.get(responseName);
            // Uses the same normalization as for requests: a dimension outside 0 and 1 becomes 0,
            // so 3 becomes 0.
            if (newResponse.getDimension() != null && newResponse.getDimension() != 1 && newResponse.getDimension() != 0) {
                newResponse.setDimension(0);
            }

            // A nonzero dimension with no document reference is reset to 0, so 1 with a null
            // reference becomes 0.
            if (newResponse.getDimension() != null && newResponse.getDocumentRef() == null
                && newResponse.getDimension() != 0) {
                newResponse.setDimension(0);
            }
            String newDocumentRef = newResponse.getDocumentRef();
            // "_temp" is removed from the reference, so "Resp_temp" becomes "Resp".
            if (newDocumentRef != null) {
                newResponse.setDocumentRef(newDocumentRef.replace("_temp", ""));
            }

            RESTResponseType oldResponse = oldResponseMap.get(responseName);
            // Reflection compares each field of the two objects using that field's own equals, so
            // every field left untouched by the normalization above must already match.
            if (!EqualsBuilder.reflectionEquals(newResponse, oldResponse)) {
                return -1;
            }
        }

        return 0;
    }
}
