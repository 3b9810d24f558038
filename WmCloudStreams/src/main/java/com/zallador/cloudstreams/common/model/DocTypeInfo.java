/*
 * Captures a snapshot of a document type found in the current namespace: its name, schema domain,
 * an optional colonized name and its top-level fields. The static create methods look up and
 * validate the node. processRecord then rewrites the field array so that record references become
 * the records they point at, and the private constructor stores clones of the result made with
 * deepClone. Accessors that hand out fields return fresh clones, so changes made by callers are
 * not stored here.
 */
package com.zallador.cloudstreams.common.model;

import com.zallador.cloudstreams.client.common.util.StringUtil;
import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSRecordRef;

public final class DocTypeInfo
{
    private final String nsName;
    private final String schemaDomain;
    /**
     * Holds the trimmed alternate name passed to create, or null when none was given or it was
     * only whitespace.
     */
    private final String colonizedName;
    private final NSField[] fields;

    private DocTypeInfo(String nsName, String schemaDomain, String colonizedName, NSField[] fields)
    {
        this.nsName = nsName;
        this.schemaDomain = schemaDomain;
        this.colonizedName = colonizedName;
        // Cloning here means later changes to the array or fields passed in do not show through
        // this object.
        this.fields = cloneFields(fields);
    }

    private NSField[] cloneFields(NSField[] fields)
    {
        // Null slots stay null at the same index, so the clone keeps the same length and
        // positions; an empty input gives an empty array.
        NSField[] clonedFields = new NSField[fields.length];
        for (int i = 0; i < fields.length; i++)
        {
            clonedFields[i] = fields[i] == null ? null : (NSField) fields[i].deepClone();
        }
        return clonedFields;
    }

    public String getNSName()
    {
        return nsName;
    }

    public String getSchemaDomain()
    {
        return schemaDomain;
    }

    public String getColonizedName()
    {
        return colonizedName;
    }

    /**
     * Each call builds a new array of cloned fields, so every call costs a full copy and edits to
     * the result are not kept.
     */
    public NSField[] getFields()
    {
        return cloneFields(fields);
    }

    public boolean containsField(String fieldName)
    {
        // Null, empty or whitespace-only names return false without scanning. Otherwise the name
        // is trimmed and compared case-sensitively, so " id " matches a field named "id" but "ID"
        // does not.
        if (!StringUtil.isNullEmptyOrBlankString(fieldName))
        {
            fieldName = fieldName.trim();
            for (NSField field : fields)
            {
                if (field != null && fieldName.equals(field.getName()))
                {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Uses the same trimming and matching as containsField and returns a clone of the first match,
     * or null when nothing matches or the name is blank.
     */
    public NSField getField(String fieldName)
    {
        if (!StringUtil.isNullEmptyOrBlankString(fieldName))
        {
            fieldName = fieldName.trim();
            for (NSField field : fields)
            {
                if (field != null && fieldName.equals(field.getName()))
                {
                    return (NSField) field.deepClone();
                }
            }
        }
        return null;
    }

    public static DocTypeInfo create(String nsName) throws Exception
    {
        // Same as the two-argument form with no colonized name.
        return create(nsName, null);
    }

    public static DocTypeInfo create(String nsName, String colonizedName) throws Exception
    {
        // The checks run in order: blank name, no node under the trimmed name, then a node that is
        // not a record. Each one throws an Exception whose message comes from the resource bundle.
        if (StringUtil.isNullEmptyOrBlankString(nsName))
        {
            throw new Exception(ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0503.0277").getMessage());
        }
        nsName = nsName.trim();
        NSNode nsNode = Namespace.current().getNode(nsName);
        if (nsNode == null)
        {
            throw new Exception(ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0503.0278", new String[] { nsName }).getMessage());
        }
        if (!(nsNode instanceof NSRecord))
        {
            throw new Exception(ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0503.0279", new String[] { nsName, nsNode.getNodeTypeObj().getType() }).getMessage());
        }
        String schemaDomain = ((NSRecord) nsNode).getSchemaDomain();
        NSField[] fields = processRecord((NSRecord) nsNode);
        // Returns null rather than throwing when the record reports no field array; an empty array
        // still yields an instance with zero fields.
        return fields == null ? null : (StringUtil.isNullEmptyOrBlankString(colonizedName) ? new DocTypeInfo(nsName, schemaDomain, null, fields) : new DocTypeInfo(nsName, schemaDomain, colonizedName.trim(), fields));
    }

    // Collapses nested records and replaces record references with the referenced record
    private static NSField[] processRecord(NSRecord record)
    {
        if (record == null)
        {
            return null;
        }
        NSField[] fields = record.getFields();
        if (fields != null && fields.length > 0)
        {
            // For a record with fields [a, ref to Address], the second slot is replaced by the
            // Address record, and that record gets the reference node as its parent.
            for (int i = 0; i < fields.length; i++)
            {
                NSField child = fields[i];
                if (child instanceof NSRecord)
                {
                    ((NSRecord) child).setExpanded(false);
                }
                if (child instanceof NSRecordRef)
                {
                    NSRecordRef nsRecordRef = ((NSRecordRef) child);
                    child = nsRecordRef.getNSRecord();
                    // A reference whose target does not resolve fails with an
                    // IllegalStateException naming the target, and create does not catch it.
                    if (child == null)
                    {
                        throw new IllegalStateException(ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0503.0278", new String[] { String.valueOf(nsRecordRef.getTargetName()) }).getMessage());
                    }
                    child.setParent(nsRecordRef);
                    fields[i] = child;
                }
            }
        }
        return fields;
    }
}
