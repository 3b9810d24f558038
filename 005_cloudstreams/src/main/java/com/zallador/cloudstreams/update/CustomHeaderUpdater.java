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

/**
 * Updates CustomHeader objects
 *
 */
final class CustomHeaderUpdater
{
    private final ServiceNodeModel      serviceNodeModel;
    private final InteractionMetadata   oldInteractionMetadata;
    private final InteractionMetadata   newInteractionMetadata;
    private final String                oldDocTypeNSPath;
    private final String                newDocTypeNSPath;
    private final UpdateDelta           delta;

    CustomHeaderUpdater( UpdateDelta delta )
    {
        if ( delta == null )
        {
            throw new NullPointerException( "delta can not be null" );
        }

        this.delta = delta;
        this.serviceNodeModel = this.delta.getServiceNodeModel();
        this.oldInteractionMetadata = this.delta.getOldInteractionMetadata();
        this.newInteractionMetadata = this.delta.getNewInteractionMetadata();
        this.oldDocTypeNSPath = this.delta.getOldDocTypeNSPath();
        this.newDocTypeNSPath = this.delta.getNewDocTypeNSPath();
    }


    /**
     * The order matters. User defined headers are found against the old metadata and set aside
     * before the check, so they never count as missing. Renaming happens before the check and
     * rectifying happens last, when the user defined headers are added back.
     */
    public void update() throws DetailedServiceException
    {
        if ( this.serviceNodeModel != null && this.oldInteractionMetadata != null && this.newInteractionMetadata != null )
        {
            Collection<CustomHeader> omihl = this.oldInteractionMetadata.getInputHeaders();
            CustomHeader[] oldMetadataInputHeaders = omihl != null ? omihl.toArray( new CustomHeader[omihl.size()] ) : null;

            Collection<CustomHeader> omohl = this.oldInteractionMetadata.getOutputHeaders();
            CustomHeader[] oldMetadataOutputHeaders = omohl != null ? omohl.toArray( new CustomHeader[omohl.size()] ) : null;

            // A model header absent from the old metadata was added by the user, not taken from
            // the metadata.
            CustomHeader[] customTypeInputHeaders = getCustomTypeHeaders( serviceNodeModel.getCustomInputHeaders(), oldMetadataInputHeaders );
            CustomHeader[] customTypeOutputHeaders = getCustomTypeHeaders( serviceNodeModel.getCustomOutputHeaders(), oldMetadataOutputHeaders );

            this.serviceNodeModel.setCustomInputHeaders( stripCustomTypeHeaders( serviceNodeModel.getCustomInputHeaders(), customTypeInputHeaders ) );
            this.serviceNodeModel.setCustomOutputHeaders( stripCustomTypeHeaders( serviceNodeModel.getCustomOutputHeaders(), customTypeOutputHeaders ) );

            Collection<CustomHeader> nmihl = this.newInteractionMetadata.getInputHeaders();
            CustomHeader[] newMetadataInputHeaders = nmihl != null ? nmihl.toArray( new CustomHeader[nmihl.size()] ) : null;

            Collection<CustomHeader> nmohl = this.newInteractionMetadata.getOutputHeaders();
            CustomHeader[] newMetadataOutputHeaders = nmohl != null ? nmohl.toArray( new CustomHeader[nmohl.size()] ) : null;

            // filled by fixHeadersNSName with the headers as they were before renaming
            Map<String, CustomHeader> pristineInputHeaders = new HashMap<String, CustomHeader>();
            Map<String, CustomHeader> pristineOutputHeaders = new HashMap<String, CustomHeader>();

            // Renaming happens only for SOAP metadata. For other metadata the pristine maps stay
            // empty, so checkMissingHeaders finds no pristine header to compare.
            if ( newInteractionMetadata instanceof SOAPInteractionMetadata )
            {
                if ( this.delta.areDocTypeNSPathsDifferent() )
                {
                    fixHeadersNSName( this.serviceNodeModel.getCustomInputHeaders(), pristineInputHeaders );

                    fixHeadersNSName( this.serviceNodeModel.getCustomOutputHeaders(), pristineOutputHeaders );
                }
            }

            // Force skips only the check; rectifying still runs.
            if ( !this.delta.isForce() )
            {
                // Fail when a previously mandatory or active header is missing from the new metadata.
                checkMissingHeaders( this.serviceNodeModel.getCustomInputHeaders(), newMetadataInputHeaders, pristineInputHeaders );

                checkMissingHeaders( this.serviceNodeModel.getCustomOutputHeaders(), newMetadataOutputHeaders, pristineOutputHeaders );
            }

            CustomHeader[] rectifiedInputHeaders = rectifyHeaders( this.serviceNodeModel.getCustomInputHeaders(), oldMetadataInputHeaders, newMetadataInputHeaders, customTypeInputHeaders );
            // Unlike doc types, the result is always stored. If the new metadata has no headers,
            // only the user defined headers remain.
            this.serviceNodeModel.setCustomInputHeaders( rectifiedInputHeaders );

            CustomHeader[] rectifiedOutputHeaders = rectifyHeaders( this.serviceNodeModel.getCustomOutputHeaders(), oldMetadataOutputHeaders, newMetadataOutputHeaders, customTypeOutputHeaders );
            this.serviceNodeModel.setCustomOutputHeaders( rectifiedOutputHeaders );
        }
    }

    /**
     * Only applicable iff: InteractionMetadata instanceof SOAPInteractionMetadata && areDocTypeNSPathsDifferent
     */
    private void fixHeadersNSName( CustomHeader[] modelHeaders, Map<String, CustomHeader> pristineHeaders )
    {
        // if nsDiff is empty no need to check anything
        if ( this.oldDocTypeNSPath != null && this.newDocTypeNSPath != null && modelHeaders != null && modelHeaders.length > 0 )
        {
            for ( CustomHeader modelHeader : modelHeaders )
            {
                if ( modelHeader != null )
                {
                    String nsName = modelHeader.getNsName();
                    if ( !StringUtil.isNullEmptyOrBlankString( nsName ) )
                    {
                        // Keep a copy of the header as it was before its nsName gets replaced.
                        CustomHeader ch = new CustomHeader();
                        ch.setIData( modelHeader.getIData() );

                        // String.replace swaps every literal occurrence of the old path.
                        nsName = nsName.replace( this.oldDocTypeNSPath, this.newDocTypeNSPath );

                        modelHeader.setNsName( nsName );

                        // If two headers end up with the same renamed nsName, the later one
                        // replaces the earlier one in the map.
                        pristineHeaders.put( nsName, ch );
                    }
                }
            }
        }
    }


    /**
     * Does nothing when either array is null or empty. A missing header that is neither mandatory
     * nor active passes silently. Mandatory is tested first, so a header that is both mandatory
     * and active gets message 0503.0348.
     */
    private void checkMissingHeaders( CustomHeader[] modelHeaders, CustomHeader[] newMetadataHeaders, Map<String, CustomHeader> pristineHeaders ) throws DetailedServiceException
    {
        if ( modelHeaders != null && modelHeaders.length > 0 && newMetadataHeaders != null && newMetadataHeaders.length > 0 )
        {
            for ( CustomHeader modelHeader : modelHeaders )
            {
                if ( modelHeader != null )
                {
                    String nsName = modelHeader.getNsName();
                    CustomHeader header = findHeader( nsName, newMetadataHeaders );
                    if ( header == null )
                    {
                        if( modelHeader.isMandatory() )
                        {
                            // it's an error, since this was previously a mandatory header
                            throw new DetailedServiceException( ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage( "0503.0348", new String[] { nsName } ).getMessage( this.delta.getLocale() ) );
                        }
                        else if( modelHeader.isActive() )
                        {
                            // it's an error, since this was previously an active header
                            throw new DetailedServiceException( ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage( "0503.0363", new String[] { nsName } ).getMessage( this.delta.getLocale() ) );
                        }
                    }
                    else if( newInteractionMetadata instanceof SOAPInteractionMetadata )
                    {
                        CustomHeader pristineHeader = pristineHeaders.get( nsName );
                        if ( pristineHeader != null )
                        {
                            UpdateUtil.compareRecords( pristineHeader.getNsName(), nsName );
                        }
                    }
                }
            }
        }
    }


    /**
     * Output order is the new metadata headers in metadata order, followed by user defined headers
     * not already present. Model headers absent from the new metadata are dropped. Existing model
     * header objects are reused and changed; brand new ones are the metadata objects themselves.
     */
    private CustomHeader[] rectifyHeaders( CustomHeader[] modelHeaders, CustomHeader[] oldMetadataHeaders, CustomHeader[] newMetadataHeaders, CustomHeader[] customTypeHeaders )
    {
        List<CustomHeader> headerList = new ArrayList<CustomHeader>();

        if ( newMetadataHeaders != null && newMetadataHeaders.length > 0 )
        {
            for ( CustomHeader newMetadataHeader : newMetadataHeaders )
            {
                if ( newMetadataHeader != null )
                {
                    boolean isMandatory = newMetadataHeader.isMandatory();
                    boolean isActive = newMetadataHeader.isActive();
                    boolean isFixed = newMetadataHeader.isFixed();
                    String nsName = newMetadataHeader.getNsName();
                    Object defaultValue = newMetadataHeader.getDefaultValue();

                    CustomHeader modelHeader = findHeader( nsName, modelHeaders );
                    if ( modelHeader == null )
                    {
                        // a completely new one from the metadata. Just add it as is
                        headerList.add( newMetadataHeader );
                    }
                    else
                    {
                        // it already existed ... so we need to update it ...
                        // a metadata mandatory overrides everything
                        if( isMandatory )
                        {
                            // Mandatory forces the header active, whatever the user chose before.
                            modelHeader.setMandatory( true );
                            modelHeader.setActive( true );
                        }
                        else
                        {
                            // it is not mandatory
                            modelHeader.setMandatory( false );
                            // we need to respect older 'active' value iff the user explicitly
                            // changed the value of the header.
                            boolean userActivated = hasUserActivatedHeader( modelHeader, oldMetadataHeaders );
                            if( !userActivated )
                            {
                                // the user did not explicitly make any change ...
                                modelHeader.setActive( isActive );
                            }
                        }

                        // now for the fixed and defaultValue
                        if( isFixed )
                        {
                            // the metadata overrides everything
                            modelHeader.setFixed( true );
                            // This is set even when the metadata default is null.
                            modelHeader.setDefaultValue( defaultValue );
                        }
                        else
                        {
                            // even if the user picks a value other than the suggested, it still makes sense
                            // that he will want to keep the latter value the next times.
                            modelHeader.setFixed( false );

                            // A non-fixed header keeps its current default unless that default is
                            // null or an empty Values. If both defaults are null, nothing changes.
                            Object oldDefaultValue = modelHeader.getDefaultValue();
                            if( oldDefaultValue == null && defaultValue != null )
                            {
                                modelHeader.setDefaultValue( defaultValue );
                            }
                            else
                            {
                                if( oldDefaultValue instanceof Values )
                                {
                                    if( ((Values) oldDefaultValue).isEmpty() )
                                    {
                                        // it was initially set to empty Values but the
                                        // metadata suggests a better approach
                                        modelHeader.setDefaultValue( defaultValue );
                                    }
                                }
                            }
                        }

                        headerList.add( modelHeader );
                    }
                }
            }
        }

        // not sure about how much necessary this is! Users have manually defined these headers as they were,
        // for whatever reasons they wanted ... lets keep them.
        if ( customTypeHeaders != null && customTypeHeaders.length > 0 )
        {
            // The lookups below only see headers built from the new metadata, not user defined
            // headers appended during this loop.
            CustomHeader[] processedHeaders = headerList.toArray( new CustomHeader[headerList.size()] );

            // for headers already included in the final list, only the default value of the
            // user defined header is kept, since the user may prefer it. Others are added as they are.

            for ( CustomHeader customTypeHeader : customTypeHeaders )
            {
                if ( customTypeHeader != null )
                {
                    CustomHeader header = findHeader( customTypeHeader.getNsName(), processedHeaders );
                    if ( header != null )
                    {
                        // The default is copied only for non-SOAP metadata and non-fixed headers.
                        // Other matching headers are left exactly as the metadata made them.
                        if( !(newInteractionMetadata instanceof SOAPInteractionMetadata) && !header.isFixed() )
                        {
                            Object customDefaultValue = customTypeHeader.getDefaultValue();
                            Object defaultValue = header.getDefaultValue();
                            if( defaultValue == null && customDefaultValue != null )
                            {
                                header.setDefaultValue( customDefaultValue );
                            }
                            else
                            {
                                if( defaultValue instanceof Values )
                                {
                                    if( ((Values) defaultValue).isEmpty() )
                                    {
                                        // it was set to empty Values, so take the
                                        // value of the user defined header instead
                                        header.setDefaultValue( customDefaultValue );
                                    }
                                }
                            }
                        }
                    }
                    else
                    {
                        headerList.add( customTypeHeader );
                    }
                }
            }
        }

        return headerList.toArray( new CustomHeader[headerList.size()] );
    }


    /**
     * Returns the first header whose nsName matches. A null nsName never matches.
     */
    private CustomHeader findHeader( String nsName, CustomHeader[] headers )
    {
        if ( nsName != null && headers != null && headers.length > 0 )
        {
            for ( CustomHeader header : headers )
            {
                if ( header != null && nsName.equals( header.getNsName() ) )
                {
                    return header;
                }
            }
        }

        return null;
    }

    /**
     * Finds and returns those {@link CustomHeader}s, that are included within the modelHeaders array
     * but not within the metadataHeaders array.
     */
    private CustomHeader[] getCustomTypeHeaders( CustomHeader[] modelHeaders, CustomHeader[] metadataHeaders )
    {
        List<CustomHeader> headerList = new ArrayList<CustomHeader>();
        if( modelHeaders != null && modelHeaders.length > 0 )
        {
            // With no metadata headers, the model array itself is returned, including any null
            // entries. Otherwise a new array without nulls is returned, and a null or empty model
            // gives an empty array.
            if( metadataHeaders == null || metadataHeaders.length == 0 )
            {
                return modelHeaders;
            }

            for ( CustomHeader modelHeader : modelHeaders )
            {
                if ( modelHeader != null )
                {
                    CustomHeader header = findHeader( modelHeader.getNsName(), metadataHeaders );
                    // not in the metadata, so this is a 'user defined type': add it to the final list
                    if( header == null )
                    {
                        headerList.add( modelHeader );
                    }
                }
            }
        }

        return headerList.toArray( new CustomHeader[headerList.size()] );
    }


    /**
     * Excludes from modelHeaders those headers that are included into customTypeHeaders array
     */
    private CustomHeader[] stripCustomTypeHeaders( CustomHeader[] modelHeaders, CustomHeader[] customTypeHeaders )
    {
        List<CustomHeader> headerList = new ArrayList<CustomHeader>();

        if( modelHeaders != null && modelHeaders.length > 0 )
        {
            for ( CustomHeader modelHeader : modelHeaders )
            {
                if ( modelHeader != null )
                {
                    CustomHeader header = findHeader( modelHeader.getNsName(), customTypeHeaders );
                    // if this is not a 'user defined type', add it to the final list
                    if( header == null )
                    {
                        headerList.add( modelHeader );
                    }
                }
            }
        }

        return headerList.toArray( new CustomHeader[headerList.size()] );
    }


    /**
     * Checks whether the user has explicitly changed the activation of the modelHeader. By 'explicitly changed' we mean:
     * - the header already existed in the old metadata
     * - the header's 'active' flag differs from the one in the old metadata
     */
    private boolean hasUserActivatedHeader( CustomHeader modelHeader, CustomHeader[] metadataHeaders )
    {
        if( modelHeader != null && metadataHeaders != null && metadataHeaders.length > 0 )
        {
            CustomHeader header = findHeader( modelHeader.getNsName(), metadataHeaders );
            if( header != null )
            {
                // True when the two 'active' flags differ. A header absent from the old metadata
                // counts as not changed by the user.
                if ( (header.isActive() && !modelHeader.isActive()) || (!header.isActive() && modelHeader.isActive()) )
                {
                    return true;
                }
            }
        }

        return false;
    }
}
