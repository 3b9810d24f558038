/*
 * Decides whether a new REST request definition matches an old one, returning 0 for a match and -1
 * at the first difference found. After the null checks it normalizes the new request in place. It
 * then compares the scalar fields one by one and hands the two part lists to the parts comparator,
 * whose result is returned as is. Because the normalization writes to the new request object,
 * callers see the adjusted dimension and document reference afterwards.
 */
package com.zallador.cloudstreams.ctk.dev.api.impl.interaction.diff.rest;

import com.zallador.cloudstreams.metadata.handler.model.PartType;
import com.zallador.cloudstreams.metadata.handler.model.RESTRequestType;

import java.util.Comparator;
import java.util.List;

import org.apache.commons.lang3.builder.EqualsBuilder;

/*
 * This class compares a new REST resource RESTRequestType with the old one.
 * It delegates the call to the parts comparator to check the contents of the PartTypes
 */
class RESTResourceRequestComparator implements Comparator<RESTRequestType> {

    @Override
    public int compare(RESTRequestType newRequest, RESTRequestType oldRequest) {
        if (CommonRestResourceComparatorUtil.doBasicCompare(newRequest, oldRequest) != 0) {
            return -1;
        }
        if (newRequest == null || oldRequest == null) {
            // basic compare passed, so both are null and there is no difference
            return 0;
        }
        String newDocumentRef = newRequest.getDocumentRef();
        // Any dimension other than 0 or 1 is reset to 0, so 2 becomes 0 while 1 stays.
        if (newRequest.getDimension() != null && newRequest.getDimension() != 0 && newRequest.getDimension() != 1) {
            newRequest.setDimension(0);
        }
        // A nonzero dimension with no document reference is also reset to 0, so a dimension of 1
        // with a null reference is compared as 0.
        if (newRequest.getDocumentRef() == null && newRequest.getDimension() != null
            && newRequest.getDimension() != 0) {
            newRequest.setDimension(0);
        }
        // Every "_temp" is removed from the reference before it is compared with the old one, so
        // "Order_temp" becomes "Order". The old request is never adjusted.
        if (newDocumentRef != null) {
            newRequest.setDocumentRef(newDocumentRef.replace("_temp", ""));
        }
        if (newRequest.getExcludeRoot() != oldRequest.getExcludeRoot()) {
            return -1;
        }
        if (!EqualsBuilder.reflectionEquals(newRequest.getBuilderType(), oldRequest.getBuilderType())) {
            return -1;
        }
        // This check runs after the normalization above, so it sees the reset dimension.
        if (!EqualsBuilder.reflectionEquals(newRequest.getDimension(), oldRequest.getDimension())) {
            return -1;
        }
        if (!EqualsBuilder.reflectionEquals(newRequest.getMessageFormatterType(),
            oldRequest.getMessageFormatterType())) {
            return -1;
        }
        if (!EqualsBuilder.reflectionEquals(newRequest.getDocumentRef(), oldRequest.getDocumentRef())) {
            return -1;
        }
        if (!EqualsBuilder.reflectionEquals(newRequest.getName(), oldRequest.getName())) {
            return -1;
        }

        List<PartType> newParts = newRequest.getParts();
        List<PartType> oldParts = oldRequest.getParts();
        return new RESTResourcePartsComparator().compare(newParts, oldParts);

    }
}
