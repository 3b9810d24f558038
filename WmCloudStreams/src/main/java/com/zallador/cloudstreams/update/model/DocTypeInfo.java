/*
 * Captures a document type from the server namespace as its name, schema domain, an optional
 * colonized name and a deep-cloned set of top-level fields. The static create methods look the
 * node up by name and reject blank names, missing nodes and nodes that are not records. They then
 * pass the record through processRecord, which replaces references to other document types with
 * the records those references point to. Fields are deep-cloned when stored and again whenever
 * they are handed out, so the held copy cannot be altered through this class's getters.
 */
package com.zallador.cloudstreams.update.model;

import com.zallador.cloudstreams.client.common.util.StringUtil;
import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSRecordRef;

import java.util.Locale;

public final class DocTypeInfo {

   private final String          nsName;
   private final String          schemaDomain;
   private final String          colonizedName;
   private final NSField[]       fields;
   
   private DocTypeInfo(String nsName, String schemaDomain, String colonizedName, NSField[] fields) {
      this.nsName = nsName;
      this.schemaDomain = schemaDomain;
      this.colonizedName = colonizedName;
      this.fields = cloneFields(fields);
   }
   
   /**
    * Copies each field with deepClone and keeps null entries as null, so positions line up with
    * the input. A null array is not handled here; create never reaches the constructor with one.
    */
   private NSField[] cloneFields(NSField[] fields) {
      NSField[] clonedFields = new NSField[fields.length];
      for (int i = 0; i < fields.length; i++) {
         clonedFields[i] = (fields[i] == null) ? null : (NSField) fields[i].deepClone();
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
      return this.colonizedName;
   }

   public NSField[] getFields() {
      return this.cloneFields(this.fields);
   }

   /**
    * Compares the trimmed name case-sensitively with each non-null field's name. A name that fails
    * the blank check returns false without scanning.
    */
   public boolean containsField(String fieldName) {
      if (!StringUtil.isNullEmptyOrBlankString(fieldName)) {
         fieldName = fieldName.trim();
         for (NSField field : fields) {
            if (field != null) {
               if (fieldName.equals(field.getName())) {
                  return true;
               }
            }
         }
      }
      return false;
   }
   
   /**
    * Returns a deep clone of the first field whose name exactly equals the trimmed argument, or
    * null when none matches. For example, " Id " finds a field named "Id" but not one named "id".
    */
   public NSField getField(String fieldName) {
      if (!StringUtil.isNullEmptyOrBlankString(fieldName)) {
         fieldName = fieldName.trim();
         for (NSField field : fields) {
            if (field != null) {
               if (fieldName.equals(field.getName())) {
                  return (NSField) field.deepClone();
               }
            }
         }
      }
      return null;
   }
   
   public static DocTypeInfo create(String nsName) throws Exception {
      return create(nsName, null);
   }
   
   public static DocTypeInfo create(String nsName, String colonizedName) throws Exception {
      Locale locale = InvokeState.getCurrentLocale();
      if (StringUtil.isNullEmptyOrBlankString(nsName)) {
         String s = ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0503.0277").getMessage(locale);
         throw new Exception(s);
      }
      // The trimmed name is used both for the namespace lookup and as the stored nsName.
      nsName = nsName.trim();
      NSNode nsNode = Namespace.current().getNode(nsName);
      if (nsNode == null) {
         String s = ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0503.0278", new String[] { nsName }).getMessage(locale);
         throw new Exception(s);
      }
      if (!((Object) nsNode instanceof NSRecord)) {
         String s = ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0503.0279", new String[] { nsName, nsNode.getNodeTypeObj().getType() })
               .getMessage(locale);
         throw new Exception(s);
      }
      String schemaDomain = ((NSRecord) (Object) nsNode).getSchemaDomain();
      NSField[] fields = processRecord((NSRecord) (Object) nsNode);
      // A null field list yields a null result rather than an exception. A blank colonized name is
      // stored as null, and any other colonized name is trimmed.
      return (fields == null) ? null : (StringUtil.isNullEmptyOrBlankString(colonizedName) ? new DocTypeInfo(nsName, schemaDomain, null, fields) : new DocTypeInfo(nsName, schemaDomain, colonizedName.trim(), fields));
   }
   
   private static NSField[] processRecord(NSRecord record) {
      if (record == null) {
         return null;
      }
      NSField[] fields = record.getFields();
      if ((fields != null) && (fields.length > 0)) {
         for (int i = 0; i < fields.length; i++) {
            NSField child = fields[i];
            if (child instanceof NSRecord) {
               ((NSRecord) child).setExpanded(false);
            }
            // A record reference is swapped in place for the record it targets, with the reference
            // set as that record's parent, so callers see the referenced structure directly. A
            // target that cannot be resolved stops processing with an IllegalStateException naming
            // the target.
            if (child instanceof NSRecordRef) {
               NSRecordRef nsRecordRef = (NSRecordRef) child;
               child = nsRecordRef.getNSRecord();
               if (child == null) {
                  String s = ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0503.0278", new String[] { String.valueOf(nsRecordRef.getTargetName()) })
                        .getMessage(InvokeState.getCurrentLocale());
                  throw new IllegalStateException(s);
               }
               child.setParent(nsRecordRef);
               fields[i] = child;
            }
         }
      }
      return fields;
   }
}
