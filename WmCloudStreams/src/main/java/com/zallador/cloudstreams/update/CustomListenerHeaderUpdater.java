package com.zallador.cloudstreams.update;

import com.zallador.cloudstreams.client.common.CustomHeader;
import com.zallador.cloudstreams.client.common.ListenerNodeModel;
import com.zallador.cloudstreams.client.common.ListenerSubscriberMetaData;
import com.zallador.cloudstreams.exception.DetailedServiceException;
import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.wm.util.Values;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Applies the same reconciliation as CustomHeaderUpdater to a listener node's single header list,
 * without rewriting namespace paths.
 */
final class CustomListenerHeaderUpdater {
    private final UpdateListenerDelta delta;
    private final ListenerNodeModel listenerNodeModel;
    private final ListenerSubscriberMetaData oldSubscriberMetadata;
    private final ListenerSubscriberMetaData newSubscriberMetadata;

    CustomListenerHeaderUpdater(UpdateListenerDelta delta) {
        if (delta == null)
            throw new NullPointerException("delta can not be null");

        this.delta = delta;
        this.listenerNodeModel = this.delta.getListenerNodeModel();
        this.oldSubscriberMetadata = this.delta.getOldSubscriberMetadata();
        this.newSubscriberMetadata = this.delta.getNewSubscriberMetadata();
    }

    public void update() throws DetailedServiceException {
        // If any of these is missing, the update does nothing and raises no error, leaving the
        // listener headers as they are.
        if (this.listenerNodeModel == null || this.oldSubscriberMetadata == null || this.newSubscriberMetadata == null) {
            return;
        }

        Collection<CustomHeader> omihl = this.oldSubscriberMetadata.getInputHeaders();
        CustomHeader[] oldMetadataInputHeaders = (omihl != null ? omihl.toArray(new CustomHeader[omihl.size()]) : null);

        // Custom-type headers are model headers whose nsName is not in the old subscriber
        // metadata. If that metadata has no input headers, every model header counts as one.
        CustomHeader[] customTypeInputHeaders = getCustomTypeHeaders(listenerNodeModel.getCustomHeaders(), oldMetadataInputHeaders);

        // This must run before the missing-header check so that user-added headers the new
        // metadata lacks do not throw. rectifyHeaders appends them again.
        listenerNodeModel.setCustomHeaders(stripCustomTypeHeaders(listenerNodeModel.getCustomHeaders(), customTypeInputHeaders));

        Collection<CustomHeader> nmihl = this.newSubscriberMetadata.getInputHeaders();
        CustomHeader[] newMetadataInputHeaders = (nmihl != null ? nmihl.toArray(new CustomHeader[nmihl.size()]) : null);

        Map<String, CustomHeader> pristineInputHeaders = new HashMap<String, CustomHeader>();

        // With force set, mandatory or active headers that the new metadata lacks are left out by
        // rectifyHeaders instead of failing the update.
        if (!this.delta.isForce()) {
            // check for missing input headers
            checkMissingHeaders(this.listenerNodeModel.getCustomHeaders(), newMetadataInputHeaders,
                    pristineInputHeaders);
        }

        // process input headers
        CustomHeader[] rectifiedInputHeaders = rectifyHeaders(this.listenerNodeModel.getCustomHeaders(),
                oldMetadataInputHeaders, newMetadataInputHeaders, customTypeInputHeaders);
        this.listenerNodeModel.setCustomHeaders(rectifiedInputHeaders);

        // process output headers is not required for listener as it is not there
    }

    /**
     * Throws for a model header the new metadata lacks: 0503.0348 if it is mandatory, 0503.0363 if
     * it is active. An inactive optional header passes. If the new metadata has no headers,
     * nothing throws.
     */
    private void checkMissingHeaders(CustomHeader[] modelHeaders, CustomHeader[] newMetadataHeaders,
            Map<String, CustomHeader> pristineHeaders) throws DetailedServiceException {
        if ((modelHeaders == null) || (modelHeaders.length <= 0))
            return;

        if ((newMetadataHeaders == null) || (newMetadataHeaders.length <= 0))
            return;

        for (CustomHeader modelHeader : modelHeaders) {
            if (modelHeader != null) {
                String nsName = modelHeader.getNsName();
                // check if header exists among new metadata headers
                CustomHeader header = findHeader(nsName, newMetadataHeaders);
                if (header == null) {
                    // if not exists, it is ok if header was not mandatory originally, if it was then we
                    // throw an exception
                    if (modelHeader.isMandatory()) {
                        throw new DetailedServiceException(ICloudStreamsLogger.CLOUDSERVICE_LOG_RES
                                .newMessage("0503.0348", new String[] { nsName }).getMessage(this.delta.getLocale()));
                    } else if (modelHeader.isActive()) {
                        throw new DetailedServiceException(ICloudStreamsLogger.CLOUDSERVICE_LOG_RES
                                .newMessage("0503.0363", new String[] { nsName }).getMessage(this.delta.getLocale()));
                    }
                } 
            }
        }
    }

    /**
     * Builds the result in new metadata order, merging into matching model headers. Custom-type
     * headers follow, and model headers the new metadata lacks are not carried over.
     */
    private CustomHeader[] rectifyHeaders(CustomHeader[] modelHeaders, CustomHeader[] oldMetadataHeaders, CustomHeader[] newMetadataHeaders, CustomHeader[] customTypeHeaders) {
        List<CustomHeader> headerList = new ArrayList<CustomHeader>();
        if ((newMetadataHeaders != null) && (newMetadataHeaders.length > 0)) {
            for (CustomHeader newMetadataHeader : newMetadataHeaders) {
                if (newMetadataHeader != null) {
                    boolean isMandatory = newMetadataHeader.isMandatory();
                    boolean isActive = newMetadataHeader.isActive();
                    boolean isFixed = newMetadataHeader.isFixed();

                    String nsName = newMetadataHeader.getNsName();
                    Object defaultValue = newMetadataHeader.getDefaultValue();
                    // find the corresponding header in model headers
                    CustomHeader modelHeader = findHeader(nsName, modelHeaders);
                    if (modelHeader == null) { // it is new header
                        // The metadata's own object goes into the result, so later changes to it
                        // also change the new metadata.
                        headerList.add(newMetadataHeader);
                    } else { // it is used in model
                             // set mandatory ( to true if new metadata headers are mandatory, to false if
                             // new metadata header isn't mandatory, but model is using it and it was not
                             // set by user)
                        if (isMandatory) {
                            // A mandatory header is always forced active, whatever the user chose.
                            modelHeader.setMandatory(true);
                            modelHeader.setActive(true);
                        } else {
                            // check if header in model was used and it was set/unset by developer
                            modelHeader.setMandatory(false);
                            // This must read the model's active flag before it is overwritten
                            // below.
                            boolean userActivated = (hasUserActivatedHeader(modelHeader, oldMetadataHeaders));
                            if (!userActivated)
                                modelHeader.setActive(isActive);
                        }

                        // set fixed and defaultValue
                        if (isFixed) {
                            // A fixed header always takes the metadata default, even a null one.
                            modelHeader.setFixed(true);
                            modelHeader.setDefaultValue(defaultValue);
                        } else {
                            modelHeader.setFixed(false);
                            // A non-fixed header keeps its model default unless that default is
                            // null or an empty Values. An empty Values is replaced even by a null
                            // default.
                            Object oldDefaultValue = modelHeader.getDefaultValue();
                            if ((oldDefaultValue == null) && (defaultValue != null)) { // apply default from new metadata
                                modelHeader.setDefaultValue(defaultValue);
                            } else if ((oldDefaultValue instanceof Values)
                                    && (((Values) oldDefaultValue).isEmpty())) {
                                modelHeader.setDefaultValue(defaultValue);
                            }
                        }
                        headerList.add(modelHeader);
                    }
                }
            }
        }

        // this is to add if any custom headers are there.
        if ((customTypeHeaders != null) && (customTypeHeaders.length > 0)) {
            // The snapshot is taken before the loop, so two custom-type headers with the same
            // nsName are both appended.
            CustomHeader[] processedHeaders = headerList.toArray(new CustomHeader[headerList.size()]);
            for (CustomHeader customTypeHeader : customTypeHeaders) {
                if (customTypeHeader != null) {
                    CustomHeader header = findHeader(customTypeHeader.getNsName(), processedHeaders);
                    if (header != null) {
                        // it may happen that this header is used in model, but has not been edited at all (default value would then be null); in this case it may also originate from ww and nsName then defines providedBy value and defaultValue should be set;
                        // we allow default value to be set only for doc elements and custom ww elements and not for fixed ones... just like with the remaining ww headers from new metadata
                        if (!header.isFixed()) {
                            Object customDefaultValue = customTypeHeader.getDefaultValue();
                            Object defaultValue = header.getDefaultValue();
                            // if so far default was null, overwrite it with newly detected one
                            if ((defaultValue == null) && (customDefaultValue != null)) {
                                header.setDefaultValue(customDefaultValue);
                            } else if ((defaultValue instanceof Values) && (((Values) defaultValue).isEmpty())) { // also if it is an empty Values, set new one
                                header.setDefaultValue(customDefaultValue);
                            }
                        }
                    } else {
                        // what to do with orphaned custom headers which do not originate from serviceMetadata?
                        headerList.add(customTypeHeader);
                    }
                }
            }
        }
        return headerList.toArray(new CustomHeader[headerList.size()]);
    }

    /**
     * Returns the first header whose nsName equals the given one. A null nsName never matches, and
     * null entries are skipped.
     */
    private CustomHeader findHeader(String nsName, CustomHeader[] headers) {
        if ((nsName != null) && (headers != null) && (headers.length > 0)) {
            for (CustomHeader header : headers) {
                if (header != null) {
                    if (nsName.equals(header.getNsName())) {
                        return header;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Never returns null. With no metadata headers it returns the model array itself; otherwise it
     * returns a new array without null entries.
     */
    private CustomHeader[] getCustomTypeHeaders(CustomHeader[] modelHeaders, CustomHeader[] metadataHeaders) {
        List<CustomHeader> headerList = new ArrayList<CustomHeader>();
        if ((modelHeaders != null) && (modelHeaders.length > 0)) {
            if ((metadataHeaders == null || metadataHeaders.length == 0))
                return modelHeaders;
            for (CustomHeader modelHeader : modelHeaders) {
                if (modelHeader != null) {
                    CustomHeader header = findHeader(modelHeader.getNsName(), metadataHeaders);
                    if (header == null) {
                        headerList.add(modelHeader);
                    }
                }
            }
        }
        return headerList.toArray(new CustomHeader[headerList.size()]);
    }

    /**
     * Returns the model array itself when there is nothing to strip. A null model yields an empty
     * array rather than null.
     */
    private CustomHeader[] stripCustomTypeHeaders(CustomHeader[] modelHeaders, CustomHeader[] customTypeHeaders) {
        List<CustomHeader> headerList = new ArrayList<CustomHeader>();
        if ((modelHeaders != null) && (modelHeaders.length > 0)) {
            if ((customTypeHeaders == null || customTypeHeaders.length <= 0))
                return modelHeaders;
            for (CustomHeader modelHeader : modelHeaders) {
                if (modelHeader != null) {
                    CustomHeader header = findHeader(modelHeader.getNsName(), customTypeHeaders);
                    if (header == null) {
                        headerList.add(modelHeader);
                    }
                }
            }
        }
        return headerList.toArray(new CustomHeader[headerList.size()]);
    }

    /**
     * Returns true when the model's active flag differs from the old metadata's, which is treated
     * as a user toggle. A header absent from the old metadata gives false.
     */
    private boolean hasUserActivatedHeader(CustomHeader modelHeader, CustomHeader[] metadataHeaders) {
        if ((modelHeader != null) && (metadataHeaders != null) && (metadataHeaders.length > 0)) {
            CustomHeader header = findHeader(modelHeader.getNsName(), metadataHeaders);
            if (header != null) {
                // header exists in metadata
                if ((header.isActive() && (!modelHeader.isActive())) || ((!header.isActive()) && modelHeader.isActive())) {
                    return true;
                }
            }
        }
        return false;
    }
}
