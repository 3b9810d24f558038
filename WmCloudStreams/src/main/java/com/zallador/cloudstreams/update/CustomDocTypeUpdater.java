/*
 * Reconciles the custom input and output doc types stored in a service node model with those in
 * the new interaction metadata taken from an UpdateDelta. update works in a fixed order: it
 * snapshots copies of the model's doc types, rewrites the namespace path inside originalType and
 * userType when the old and new doc type paths differ, validates the model against the metadata
 * unless force is set, and finally replaces the model's arrays with the metadata's doc types. The
 * snapshots must be taken before the rewrite so that checkMissingDocTypes can pair each pre-rename
 * value with its renamed one.
 */
package com.zallador.cloudstreams.update;

import com.zallador.cloudstreams.client.common.CustomDocType;
import com.zallador.cloudstreams.client.common.InteractionMetadata;
import com.zallador.cloudstreams.client.common.ServiceNodeModel;
import com.zallador.cloudstreams.client.common.util.StringUtil;
import com.zallador.cloudstreams.exception.DetailedServiceException;
import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.zallador.cloudstreams.update.util.UpdateUtil;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.lang.ns.NSNode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Updates CustomDocType objects
 *
 */
final class CustomDocTypeUpdater
{
    private final ServiceNodeModel      serviceNodeModel;
    /**
     * Only the new metadata is kept, because both the checks and the rectify step compare the
     * model against it.
     */
    private final InteractionMetadata   interactionMetadata;
    private final String                oldDocTypeNSPath;
    private final String                newDocTypeNSPath;
    private final UpdateDelta           delta;

    /**
     * Rejects a null delta at once; the model, metadata and both namespace paths are read from it
     * a single time here.
     */
    CustomDocTypeUpdater( UpdateDelta delta )
    {
        if ( delta == null )
        {
            throw new NullPointerException( "delta can not be null" );
        }

        this.delta = delta;
        this.serviceNodeModel = this.delta.getServiceNodeModel();
        this.interactionMetadata = this.delta.getNewInteractionMetadata();
        this.oldDocTypeNSPath = this.delta.getOldDocTypeNSPath();
        this.newDocTypeNSPath = this.delta.getNewDocTypeNSPath();
    }


    public void update() throws DetailedServiceException
    {
        // If either the model or the metadata is null, update returns without changing anything.
        if ( this.serviceNodeModel != null && this.interactionMetadata != null )
        {
            Collection<CustomDocType> newInputDocTypes = this.interactionMetadata.getInputCustomDocTypes();
            Collection<CustomDocType> newOutputDocTypes = this.interactionMetadata.getOutputCustomDocTypes();
            // These copies keep the types as they were before any path rewrite; copyDocTypes
            // returns null when the model has no array.
            CustomDocType[] pristineInputDocTypes = copyDocTypes( this.serviceNodeModel.getCustomInputDocTypes() );
            CustomDocType[] pristineOutputDocTypes = copyDocTypes( this.serviceNodeModel.getCustomOutputDocTypes() );

            if ( this.delta.areDocTypeNSPathsDifferent() )
            {
                // A null result means a path is missing or the array is empty, so the model's
                // current array is left in place.
                CustomDocType[] fixedInputDocTypes = fixDocTypesTypes( this.serviceNodeModel.getCustomInputDocTypes() );
                if ( fixedInputDocTypes != null )
                {
                    this.serviceNodeModel.setCustomInputDocTypes( fixedInputDocTypes );
                }

                CustomDocType[] fixedOutputDocTypes = fixDocTypesTypes( this.serviceNodeModel.getCustomOutputDocTypes() );
                if ( fixedOutputDocTypes != null )
                {
                    this.serviceNodeModel.setCustomOutputDocTypes( fixedOutputDocTypes );
                }
            }

            if ( !this.delta.isForce() )
            {
                // Fail when an existing doctype is missing from the new metadata or its
                // 'originalType' / 'userType' no longer match.
                checkMissingDocTypes( this.serviceNodeModel.getCustomInputDocTypes(), newInputDocTypes.toArray( new CustomDocType[newInputDocTypes.size()] ), pristineInputDocTypes );
                checkMissingDocTypes( this.serviceNodeModel.getCustomOutputDocTypes(), newOutputDocTypes.toArray( new CustomDocType[newOutputDocTypes.size()] ), pristineOutputDocTypes );
            }

            // A null result means the metadata lists no doc types, and the model then keeps its
            // current, possibly renamed, array.
            CustomDocType[] rectifiedInputDocTypes = rectifyDocTypes( this.serviceNodeModel.getCustomInputDocTypes(), newInputDocTypes );
            if ( rectifiedInputDocTypes != null )
            {
                this.serviceNodeModel.setCustomInputDocTypes( rectifiedInputDocTypes );
            }

            CustomDocType[] rectifiedOutputDocTypes = rectifyDocTypes( this.serviceNodeModel.getCustomOutputDocTypes(), newOutputDocTypes );
            if ( rectifiedOutputDocTypes != null )
            {
                this.serviceNodeModel.setCustomOutputDocTypes( rectifiedOutputDocTypes );
            }
        }
    }


    /**
     * Returns new doc types whose originalType and userType have every occurrence of the old
     * namespace path replaced by the new one. For example, with old path "a.old" and new path
     * "a.new", the type "a.old:DocX" becomes "a.new:DocX". Null or blank types pass through
     * unchanged and null entries are dropped. The method returns null when either path is null or
     * the array is null or empty.
     */
    private CustomDocType[] fixDocTypesTypes( CustomDocType[] docTypes )
    {
        // if nsDiff is empty no need to check anything
        if ( this.oldDocTypeNSPath != null && this.newDocTypeNSPath != null && docTypes != null && docTypes.length > 0 )
        {
            List<CustomDocType> docTypeList = new ArrayList<CustomDocType>();

            for ( CustomDocType docType : docTypes )
            {
                if ( docType != null )
                {
                    String originalType = docType.getOriginalType();
                    if ( !StringUtil.isNullEmptyOrBlankString( originalType ) )
                    {
                        originalType = originalType.replace( this.oldDocTypeNSPath, this.newDocTypeNSPath );
                    }

                    String userType = docType.getUserType();
                    if ( !StringUtil.isNullEmptyOrBlankString( userType ) )
                    {
                        userType = userType.replace( this.oldDocTypeNSPath, this.newDocTypeNSPath );
                    }

                    // A fresh object is built, so the model's original entries and the pristine
                    // copies keep their pre-rename types.
                    CustomDocType newDocType = new CustomDocType( docType.getPath(), originalType );
                    newDocType.setUserType( userType );

                    docTypeList.add( newDocType );
                }
            }

            return docTypeList.toArray( new CustomDocType[docTypeList.size()] );
        }

        return null;
    }


    /**
     * For each non-null old doc type, the code requires a new doc type with the same path, an
     * equal originalType and a consistent userType, and it throws the first mismatch it finds as a
     * DetailedServiceException. Nothing is checked when either array is null or empty.
     */
    private void checkMissingDocTypes( CustomDocType[] oldDocTypes, CustomDocType[] newDocTypes, CustomDocType[] pristineDocTypes ) throws DetailedServiceException
    {
        if ( oldDocTypes != null && oldDocTypes.length > 0 && newDocTypes != null && newDocTypes.length > 0 )
        {
            for ( CustomDocType oldDocType : oldDocTypes )
            {
                if ( oldDocType != null )
                {
                    String path = oldDocType.getPath();
                    String originalType = oldDocType.getOriginalType();
                    String userType = oldDocType.getUserType();
                    CustomDocType docType = findDocType( path, newDocTypes );
                    if ( docType == null )
                    {
                        // A doc type that the model has but the metadata lacks stops the update.
                        throw new DetailedServiceException( ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage( "0503.0344", new String[] { path, oldDocType.getOriginalType() } ).getMessage( this.delta.getLocale() ) );
                    }

                    // Lookup by path still works after renaming, because fixDocTypesTypes changes
                    // only the types and never the path.
                    CustomDocType pristineDocType = findDocType( path, pristineDocTypes );

                    // When originalType is null, both the originalType and userType checks are
                    // skipped for this entry.
                    if ( originalType != null )
                    {
                        String newOriginalType = docType.getOriginalType();
                        if ( !originalType.equals( newOriginalType ) )
                        {
                            throw new DetailedServiceException( ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage( "0503.0345", new String[] { originalType, newOriginalType } ).getMessage( this.delta.getLocale() ) );
                        }

                        if ( pristineDocType != null )
                        {
                            UpdateUtil.compareRecords( pristineDocType.getOriginalType(), originalType );
                        }

                        if ( userType != null )
                        {
                            String newUserType = docType.getUserType();
                            // When the metadata gives no userType, the model's own userType must
                            // still resolve to a node in the current namespace, or error 0503.0346
                            // is raised.
                            if ( StringUtil.isNullEmptyOrBlankString( newUserType ) )
                            {
                                // we need to test OLD value
                                NSNode userTypeNode = Namespace.current().getNode( userType );
                                if ( userTypeNode == null )
                                {
                                    throw new DetailedServiceException( ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage( "0503.0346", new String[] { userType, path } ).getMessage( this.delta.getLocale() ) );
                                }

                                if ( pristineDocType != null )
                                {
                                    UpdateUtil.compareRecords( pristineDocType.getUserType(), userType );
                                }
                            }
                            else
                            {
                                // we need to test NEW value
                                if ( !newUserType.equals( userType ) )
                                {
                                    throw new DetailedServiceException( ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage( "0503.0347", new String[] { path, userType, newUserType } ).getMessage( this.delta.getLocale() ) );
                                }
                            }
                        }
                    }
                }
            }
        }
    }


    /**
     * Builds the result in the metadata's order, reusing the metadata objects themselves. Model
     * doc types whose path is absent from the metadata are dropped. A non-blank userType already
     * in the model is written onto the matching metadata object. For example, model path "p" with
     * userType "u" and metadata path "p" with no userType give "p" with userType "u". Returns null
     * for null or empty metadata.
     */
    private CustomDocType[] rectifyDocTypes( CustomDocType[] oldDocTypes, Collection<CustomDocType> newDocTypes )
    {
        if ( newDocTypes == null || newDocTypes.isEmpty() )
        {
            return null;
        }

        List<CustomDocType> docTypeList = new ArrayList<CustomDocType>();
        for ( CustomDocType newDocType : newDocTypes )
        {
            if ( newDocType != null )
            {
                String path = newDocType.getPath();
                CustomDocType oldDocType = findDocType( path, oldDocTypes );
                if ( oldDocType != null )
                {
                    // we need to keep older userType, if any specified ...
                    String userType = oldDocType.getUserType();
                    if ( !StringUtil.isNullEmptyOrBlankString( userType ) )
                    {
                        // Writing this userType onto the metadata object means the same object in
                        // the new interaction metadata now carries it too.
                        newDocType.setUserType( userType );
                    }
                }

                docTypeList.add( newDocType );
            }
        }

        return docTypeList.toArray( new CustomDocType[docTypeList.size()] );
    }


    /**
     * Makes independent copies of path, originalType and userType and drops null entries; a null
     * array yields null, while an empty array yields an empty one.
     */
    private CustomDocType[] copyDocTypes( CustomDocType[] docTypes )
    {
        if ( docTypes != null )
        {
            List<CustomDocType> docTypeList = new ArrayList<CustomDocType>();
            for ( CustomDocType docType : docTypes )
            {
                if ( docType != null )
                {
                    CustomDocType cdt = new CustomDocType( docType.getPath(), docType.getOriginalType() );
                    cdt.setUserType( docType.getUserType() );
                    docTypeList.add( cdt );
                }
            }

            return docTypeList.toArray( new CustomDocType[docTypeList.size()] );
        }

        return null;
    }


    /**
     * Searches linearly and returns the first entry whose path equals the given one, or null when
     * the path or the array is null or nothing matches.
     */
    private CustomDocType findDocType( String path, CustomDocType[] docTypes )
    {
        if ( path != null && docTypes != null && docTypes.length > 0 )
        {
            for ( CustomDocType docType : docTypes )
            {
                if ( docType != null && path.equals( docType.getPath() ) )
                {
                    return docType;
                }
            }
        }

        return null;
    }
}
