/*
 * Takes a snapshot of a document type from the current namespace. create looks up the node by
 * name, requires it to be an NSRecord and prepares its top-level fields, and the constructor
 * stores deep clones of those fields with the record's schema domain and an optional colonized
 * name. Lookups search that private copy by exact name, and each field handed out is a further
 * deep clone, so callers never hold the stored instances.
 */
package com.zallador.cloudstreams.migration;

import com.zallador.cloudstreams.client.common.util.StringUtil;
import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSRecordRef;

/**
 * Contains the information about a document type in the namespace.
 */	
public final class DocTypeInfo {	
	private final String nsName;
	private final String schemaDomain;
	private final String colonizedName;
	private final NSField[] fields;
	
	private DocTypeInfo(String nsName, String schemaDomain, String colonizedName, NSField[] fields) {
		this.nsName = nsName;
		this.schemaDomain = schemaDomain;
		this.colonizedName = colonizedName;
		this.fields = cloneFields(fields);
	}
	
	/**
	 * Null entries stay null and the array length is unchanged.
	 */
	private NSField[] cloneFields(NSField[] fields) {
		NSField[] clonedFields = new NSField[fields.length];
		for (int i = 0; i < fields.length; i++) {
			clonedFields[i] = (null == fields[i]) ? null : (NSField)fields[i].deepClone();
		}
		return clonedFields;
	}
	
	public String getNSName() {
		return nsName;
	}
	
	public String getSchemaDomain() {
		return schemaDomain;
	}
	
	public String getColonizedName() {
		return colonizedName;
	}
	
	public NSField[] getFields() {
		return cloneFields(this.fields);
	}
	
	/**
	 * The name is trimmed and then compared case-sensitively; a null, empty or blank name returns
	 * false.
	 */
	public boolean containsField(String fieldName) {
		if (!StringUtil.isNullEmptyOrBlankString(fieldName)) {
			fieldName = fieldName.trim();
			for ( NSField field : this.fields ) {
				if (null != field && fieldName.equals(field.getName())) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Returns a clone of the first field with that name, or null when none matches or the name is
	 * blank.
	 */
	public NSField getField(String fieldName) {
		if (!StringUtil.isNullEmptyOrBlankString(fieldName)) {
			fieldName = fieldName.trim();
			for ( NSField field : this.fields ) {
				if (null != field && fieldName.equals(field.getName())) {
					return (NSField)field.deepClone();
				}
			}
		}
		return null;
	}	
	
	public static DocTypeInfo create(String nsName) throws Exception {
		return create(nsName, null);
	}
	
	/**
	 * Throws for a blank name, for a name with no node, or for a node that is not a record.
	 * Returns null only when the record has no field array. A blank colonizedName is stored as
	 * null; any other value is trimmed.
	 */
	public static DocTypeInfo create(String nsName, String colonizedName) throws Exception {
		
		if (StringUtil.isNullEmptyOrBlankString(nsName)) {
			String s = ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0503.0277").getMessage();
			throw new Exception(s);
		}		
		nsName = nsName.trim();
		
		NSNode nsNode = Namespace.current().getNode(nsName);
		if (null == nsNode) {
			String s = ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0503.0278", new String[] { nsName }).getMessage();
			throw new Exception(s);
		}
		
		if (!((Object)nsNode instanceof NSRecord)) {
			String s = ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0503.0279", new String[] { nsName, nsNode.getNodeTypeObj().getType() }).getMessage();
			throw new Exception(s);
		}
		
		NSRecord rec = (NSRecord)(Object)nsNode;
		String schemaDomain = rec.getSchemaDomain();
		NSField[] fields = DocTypeInfo.processRecord(rec);
		if (null == fields) {
			return null;
		}
		return (StringUtil.isNullEmptyOrBlankString(colonizedName)) ?
			new DocTypeInfo(nsName, schemaDomain, null, fields) :
			new DocTypeInfo(nsName, schemaDomain, colonizedName.trim(), fields);
	}

	/**
	 * For each top-level field, nested records are marked collapsed, and record references are
	 * replaced in the array by their target record, with the reference set as its parent. A
	 * reference whose target can't be resolved throws IllegalStateException. Only the first level
	 * is processed.
	 */
	private static NSField[] processRecord(NSRecord record) {
		if (null == record) {
			return null;
		}
		
		NSField[] fields = record.getFields();
		if (null != fields && fields.length > 0) {
			for (int i = 0; i < fields.length; i++) {
				NSField child = fields[i];
				if ( child instanceof NSRecord ) {
					((NSRecord)child).setExpanded( false );
				}
				if ( child instanceof NSRecordRef ) {
					NSRecordRef nsRecordRef = (NSRecordRef)child;
					child = nsRecordRef.getNSRecord();
					if ( child == null ) {
						String s = ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0503.0278", new String[] { String.valueOf(nsRecordRef.getTargetName()) }).getMessage();
						throw new IllegalStateException( s );
					}
					child.setParent( nsRecordRef );
					fields[i] = child;
				}				
			}
		}
		return fields;
	}

}
