/*
 * Reconciles the custom input and output headers stored on a service node model with interaction
 * metadata that has changed from an old version to a new one. update() first pulls out the model
 * headers that the old metadata never described (custom-type headers). For SOAP metadata it can
 * rewrite header nsNames from the old doc type path to the new one. Unless forced, it then fails
 * when an active or mandatory model header is absent from a non-empty new header list. Finally it
 * rebuilds each list in new-metadata order, merges flags and defaults into the existing model
 * header objects in place, and appends the custom-type headers that no rebuilt header matches.
 */
package com.zallador.cloudstreams.update;

import com.zallador.cloudstreams.client.common.CustomHeader;
import com.zallador.cloudstreams.client.common.InteractionMetadata;
import com.zallador.cloudstreams.client.common.SOAPInteractionMetadata;
import com.zallador.cloudstreams.client.common.ServiceNodeModel;
import com.zallador.cloudstreams.client.common.util.StringUtil;
import com.zallador.cloudstreams.exception.DetailedServiceException;
import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.zallador.cloudstreams.update.util.UpdateUtil;
import com.wm.util.Values;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class CustomHeaderUpdater {
    /**
     * Besides the values copied below, the delta is consulted during update() for the force flag,
     * the locale of error messages and whether the doc type paths differ.
     */
    private final UpdateDelta delta;
    private final ServiceNodeModel serviceNodeModel;
    private final InteractionMetadata oldInteractionMetadata;
    private final InteractionMetadata newInteractionMetadata;
    /**
     * The two doc type paths are used as literal substrings in String.replace, so both must be
     * non-null before any renaming.
     */
    private final String oldDocTypeNSPath;
    private final String newDocTypeNSPath;

    /**
     * Only a null delta is rejected here; null model or metadata values are accepted and make
     * update() return without changes.
     */
    CustomHeaderUpdater(UpdateDelta delta) {
        if (delta == null)
            throw new NullPointerException("delta can not be null");

        this.delta = delta;
        this.serviceNodeModel = this.delta.getServiceNodeModel();
        this.oldInteractionMetadata = this.delta.getOldInteractionMetadata();
        this.newInteractionMetadata = this.delta.getNewInteractionMetadata();
        this.oldDocTypeNSPath = this.delta.getOldDocTypeNSPath();
        this.newDocTypeNSPath = this.delta.getNewDocTypeNSPath();
    }

    public void update() throws DetailedServiceException {
        // Any missing piece means there is nothing to reconcile, so the model is left exactly as
        // it is.
        if (this.serviceNodeModel == null || this.oldInteractionMetadata == null || this.newInteractionMetadata == null) {
            return;
        }

        Collection<CustomHeader> omihl = this.oldInteractionMetadata.getInputHeaders();
        // A null header collection stays null rather than becoming an empty array; every helper
        // below treats null and empty alike.
        CustomHeader[] oldMetadataInputHeaders = (omihl != null ? omihl.toArray(new CustomHeader[omihl.size()]) : null);

        Collection<CustomHeader> omohl = this.oldInteractionMetadata.getOutputHeaders();
        CustomHeader[] oldMetadataOutputHeaders = (omohl != null ? omohl.toArray(new CustomHeader[omohl.size()]) : null);

        // Custom-type headers are model headers whose nsName the old metadata does not list; if
        // the old metadata has no headers at all, every model header counts as custom-type.
        CustomHeader[] customTypeInputHeaders = getCustomTypeHeaders(serviceNodeModel.getCustomInputHeaders(), oldMetadataInputHeaders);
        CustomHeader[] customTypeOutputHeaders = getCustomTypeHeaders(serviceNodeModel.getCustomOutputHeaders(), oldMetadataOutputHeaders);

        // Stripping them first keeps checkMissingHeaders from rejecting headers the metadata never
        // owned, and rectifyHeaders appends them again at the end. Example: model {A, B, C} with
        // old metadata {A, B} gives custom-type {C} and leaves the model with {A, B}.
        serviceNodeModel.setCustomInputHeaders(stripCustomTypeHeaders(serviceNodeModel.getCustomInputHeaders(), customTypeInputHeaders));
        serviceNodeModel.setCustomOutputHeaders(stripCustomTypeHeaders(serviceNodeModel.getCustomOutputHeaders(), customTypeOutputHeaders));

        Collection<CustomHeader> nmihl = this.newInteractionMetadata.getInputHeaders();
        CustomHeader[] newMetadataInputHeaders = (nmihl != null ? nmihl.toArray(new CustomHeader[nmihl.size()]) : null);

        Collection<CustomHeader> nmohl = this.newInteractionMetadata.getOutputHeaders();
        CustomHeader[] newMetadataOutputHeaders = (nmohl != null ? nmohl.toArray(new CustomHeader[nmohl.size()]) : null);

        Map<String, CustomHeader> pristineInputHeaders = new HashMap<String, CustomHeader>();
        Map<String, CustomHeader> pristineOutputHeaders = new HashMap<String, CustomHeader>();

        // Renaming runs only for SOAP metadata whose doc type path changed; otherwise the pristine
        // maps stay empty and no nsName is touched.
        if ((this.newInteractionMetadata instanceof SOAPInteractionMetadata) && (this.delta.areDocTypeNSPathsDifferent())) {
            fixHeadersNSName(this.serviceNodeModel.getCustomInputHeaders(), pristineInputHeaders);
            fixHeadersNSName(this.serviceNodeModel.getCustomOutputHeaders(), pristineOutputHeaders);
        }

        // With force set, the check is skipped, and model headers absent from the new metadata are
        // simply dropped by rectifyHeaders, even mandatory ones, unless they are custom-type.
        if (!this.delta.isForce()) {
            // check for missing input headers
            checkMissingHeaders(this.serviceNodeModel.getCustomInputHeaders(), newMetadataInputHeaders,
                    pristineInputHeaders);
            // check for missing output headers
            checkMissingHeaders(this.serviceNodeModel.getCustomOutputHeaders(), newMetadataOutputHeaders,
                    pristineOutputHeaders);
        }

        // process input headers
        CustomHeader[] rectifiedInputHeaders = rectifyHeaders(this.serviceNodeModel.getCustomInputHeaders(),
                oldMetadataInputHeaders, newMetadataInputHeaders, customTypeInputHeaders);
        this.serviceNodeModel.setCustomInputHeaders(rectifiedInputHeaders);

        // process output headers
        CustomHeader[] rectifiedOutputHeaders = rectifyHeaders(this.serviceNodeModel.getCustomOutputHeaders(),
                oldMetadataOutputHeaders, newMetadataOutputHeaders, customTypeOutputHeaders);
        this.serviceNodeModel.setCustomOutputHeaders(rectifiedOutputHeaders);
    }

    /**
     * Rewrites each model header's nsName in place from the old doc type path to the new one, and
     * records a header built from the model header's IData in pristineHeaders, keyed by the
     * rewritten nsName.
     */
    private void fixHeadersNSName(CustomHeader[] modelHeaders, Map<String, CustomHeader> pristineHeaders) {
        if ((this.oldDocTypeNSPath == null) || (this.newDocTypeNSPath == null)) {
            return;
        }

        if ((modelHeaders == null) || (modelHeaders.length <= 0)) {
            return;
        }

        for (CustomHeader modelHeader : modelHeaders) {
            if (modelHeader != null) {
                String nsName = modelHeader.getNsName();
                if (!StringUtil.isNullEmptyOrBlankString(nsName)) {
                    // The pristine header is created and given the IData before setNsName runs, so
                    // it is built from the header as it stood before the rename.
                    CustomHeader ch = new CustomHeader();
                    ch.setIData(modelHeader.getIData());

                    // String.replace swaps every literal occurrence of the old path. Example:
                    // "docs.old:Hdr" with old path "docs.old" and new path "docs.new" becomes
                    // "docs.new:Hdr".
                    nsName = nsName.replace(this.oldDocTypeNSPath, this.newDocTypeNSPath);
                    modelHeader.setNsName(nsName);

                    pristineHeaders.put(nsName, ch);
                }
            }
        }
    }

    /**
     * Throws on the first model header that the new metadata lacks and that is mandatory or
     * active; inactive optional headers may disappear silently. An empty model or an empty new
     * header list skips the check entirely.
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
                        // A mandatory header takes priority over an active one, so a header that
                        // is both gets message 0503.0348, localized with the delta's locale.
                        throw new DetailedServiceException(ICloudStreamsLogger.CLOUDSERVICE_LOG_RES
                                .newMessage("0503.0348", new String[] { nsName }).getMessage(this.delta.getLocale()));
                    } else if (modelHeader.isActive()) {
                        throw new DetailedServiceException(ICloudStreamsLogger.CLOUDSERVICE_LOG_RES
                                .newMessage("0503.0363", new String[] { nsName }).getMessage(this.delta.getLocale()));
                    }
                } else { // header exists
                    // if original header belongs to doc type we should check for old and new spcUri(s) with
                    // original and pristine headers because namespace will be changed
                    if (this.newInteractionMetadata instanceof SOAPInteractionMetadata) {
                        // Only headers renamed by fixHeadersNSName have a pristine entry, so for
                        // non-renamed headers this lookup finds nothing and the comparison is
                        // skipped.
                        CustomHeader pristineHeader = pristineHeaders.get(nsName);
                        if (pristineHeader != null) {
                            UpdateUtil.compareRecords(pristineHeader.getNsName(), nsName);
                        }

                    }
                }
            }
        }
    }

    /**
     * Builds the result in the order of the new metadata headers and then appends the unmatched
     * custom-type headers; model headers that match neither are left out. With no new metadata
     * headers, only custom-type headers survive.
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
                        // The new metadata header object itself goes into the model, not a copy
                        // made here.
                        headerList.add(newMetadataHeader);
                    } else { // it is used in model
                             // set mandatory ( to true if new metadata headers are mandatory, to false if
                             // new metadata header isn't mandatory, but model is using it and it was not
                             // set by user)
                        if (isMandatory) {
                            // A mandatory header is always forced active, regardless of what the
                            // user chose earlier.
                            modelHeader.setMandatory(true);
                            modelHeader.setActive(true);
                        } else {
                            // check if header in model was used and it was set/unset by developer
                            modelHeader.setMandatory(false);
                            // When the user's active setting differed from the old metadata's, it
                            // is kept. Example: old metadata inactive, model active means
                            // user-activated, so the header stays active even if the new metadata
                            // says inactive.
                            boolean userActivated = (hasUserActivatedHeader(modelHeader, oldMetadataHeaders));
                            if (!userActivated)
                                modelHeader.setActive(isActive);
                        }

                        // set fixed and defaultValue
                        if (isFixed) {
                            // A fixed header takes the new default unconditionally, overwriting
                            // any value the user set.
                            modelHeader.setFixed(true);
                            modelHeader.setDefaultValue(defaultValue);
                        } else {
                            modelHeader.setFixed(false);
                            Object oldDefaultValue = modelHeader.getDefaultValue();
                            // For non-fixed headers a user default is kept; it is replaced only
                            // when it is null or an empty Values, and in the empty Values case
                            // even by a null new default.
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
            // Taking a snapshot means each custom-type header is matched only against headers
            // rebuilt from the new metadata, not against custom-type headers appended by this
            // loop.
            CustomHeader[] processedHeaders = headerList.toArray(new CustomHeader[headerList.size()]);
            for (CustomHeader customTypeHeader : customTypeHeaders) {
                if (customTypeHeader != null) {
                    // A match here means the header was missing from the old metadata but appears
                    // in the new metadata. Its model copy was stripped earlier, so the metadata
                    // header was added above, and the model's default can now be applied to it.
                    CustomHeader header = findHeader(customTypeHeader.getNsName(), processedHeaders);
                    if (header != null) {
                        // it may happen that this header is used in model, but has not been edited at all (default value would then be null); in this case it may also originate from ww and nsName then defines providedBy value and defaultValue should be set;
                        // we allow default value to be set only for doc elements and custom ww elements and not for fixed ones... just like with the remaining ww headers from new metadata
                        if (!(this.newInteractionMetadata instanceof SOAPInteractionMetadata) && !header.isFixed()) {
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
     * Returns the first header whose nsName equals the given one exactly. A null nsName never
     * matches, so a header without an nsName is never found.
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
     * Returns the model array itself when there are no metadata headers, null entries included;
     * otherwise it returns a new array of the non-null model headers that have no nsName match in
     * the metadata. A null or empty model gives an empty array.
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
     * With custom-type headers present, it returns a new array of the non-null model headers whose
     * nsName matches none of them; otherwise it returns the model array itself.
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
     * Reports whether the model's active flag differs from the one in the old metadata, which is
     * taken as a deliberate user choice; a header that cannot be found counts as not
     * user-activated.
     */
    private boolean hasUserActivatedHeader(CustomHeader modelHeader, CustomHeader[] metadataHeaders) {
        if ((modelHeader != null) && (metadataHeaders != null) && (metadataHeaders.length > 0)) {
            CustomHeader header = findHeader(modelHeader.getNsName(), metadataHeaders);
            // After fixHeadersNSName has renamed the model header, an exact lookup in the old
            // metadata fails. The fallback therefore renames each old name the same way before
            // comparing, guarded by the same conditions as the rename.
            if ((header == null) && (this.newInteractionMetadata instanceof SOAPInteractionMetadata)
                    && this.delta.areDocTypeNSPathsDifferent() && (this.oldDocTypeNSPath != null)
                    && (this.newDocTypeNSPath != null)) {
                header = findRenamedHeader(modelHeader.getNsName(), metadataHeaders);
            }
            if (header != null) {
                // header exists in metadata
                if ((header.isActive() && (!modelHeader.isActive())) || ((!header.isActive()) && modelHeader.isActive())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns the first header whose nsName, rewritten from the old doc type path to the new one,
     * equals the given one.
     */
    private CustomHeader findRenamedHeader(String nsName, CustomHeader[] headers) {
        // headers is dereferenced without a null check; the only caller reaches this point after
        // checking that the array is non-null and that both doc type paths are non-null.
        if (nsName != null) {
            for (CustomHeader header : headers) {
                if ((header != null) && (header.getNsName() != null)
                        && nsName.equals(header.getNsName().replace(this.oldDocTypeNSPath, this.newDocTypeNSPath))) {
                    return header;
                }
            }
        }
        return null;
    }
}
