/*
 * Builds input and output signatures for an interaction that runs several operations on one object
 * type. It walks each handler reference and the interaction wrappers stored under that reference's
 * name in the multi-interaction options. Each wrapper yields a business object record from the
 * inherited getRecord. That record is optionally nested under a record named by the operation and,
 * when record numbers are configured, under one named by the wrapper's reference id. Output nests
 * all of this under a "result" record; for REST services it also adds a "status" field before it
 * and the common error document after it.
 */
package com.zallador.cloudstreams.cdk.api.template;

import com.zallador.cloudstreams.cdk.api.InteractionException;
import com.zallador.cloudstreams.cdk.api.SignatureTemplate;
import com.zallador.cloudstreams.client.common.InteractionModelHandlerRef;
import com.zallador.cloudstreams.client.common.InteractionWrapper;
import com.zallador.cloudstreams.client.common.MultiInteraction;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSRecord;

import java.util.LinkedList;

/**
* Class implementation for single type multiple operations template.
* 
*/
public class SingleTypeMultipleOperationsTemplate extends SignatureTemplate{

   /* (non-Javadoc)
    * @see com.zallador.cloudstreams.cdk.api.SignatureTemplate#populateInput(com.wm.lang.ns.NSRecord)
    */
   @Override
   public void populateInput(NSRecord record) throws InteractionException {
       populateRecord(record, IN);

   }

   /*
    * (non-Javadoc)
    * @see
    * com.zallador.cloudstreams.cdk.api.SignatureTemplate#populateOutput(com.wm.lang.ns.NSRecord)
    */
   @Override
   public void populateOutput(NSRecord record) throws InteractionException {
       if(isRestService()) {
           NSField status = new NSField(null,"status");
           record.addField(status);
       }

       NSRecord result = new NSRecord(null);
       result.setName("result");
       record.addField(result);

       // The OUT context makes populateRecord append the per-record error document to each
       // business object record inside "result".
       populateRecord(result, OUT);

       NSRecord commonErrorDoc = this.handler.getCommonErrorDocument();
       if(isRestService() && commonErrorDoc != null)
       {
           record.addField(commonErrorDoc);
       }
   }

   /**
    * 
    * @param record
    * @param context
    * @throws InteractionException
    * 
    * Populate the record layout for both IN and OUT context
    * 
    */
   private void populateRecord(NSRecord record,String context) throws InteractionException {
       NSRecord boNSRecord = null;
       NSRecord boNavigationNSRecord = null;
       NSRecord recordErrorDoc = this.handler.getErrorDocument();
       
       // When object collections are allowed, every business object record gets dimension 1, so it
       // is typed as a list.
       boolean allowMutipleObject = interactionContext.getMetadata().getConfiguration().isAllowObjectCollection();
       InteractionModelHandlerRef[] ref = interactionContext.getMetadata().getInteractionModelHandler().getRef();
      
       MultiInteraction multiInteraction = interactionContext.getOptions().getMultiInteraction();
       // Without multi-interaction options, no fields are added to the record.
       if(multiInteraction != null) {
           for (InteractionModelHandlerRef refObject : ref)
           {
               LinkedList<InteractionWrapper> interactionWrapper = multiInteraction.getList(refObject.getName());
               // Continuing here skips only this handler ref; the remaining refs are still processed.
               if(interactionWrapper == null) {
                   continue;
               }
               for(InteractionWrapper  subInteraction : interactionWrapper)
               {
                   NSRecord refId = null;
                   NSRecord subInteractionName = null;
                   // A reference-id record is created only when record numbers are configured and
                   // the wrapper carries an id; both must hold.
                   if(interactionContext.getMetadata().getConfiguration().includeRecordNumbers() && subInteraction.getReferenceId() != null) {
                       refId = new NSRecord(Namespace.current());
                       refId.setName(subInteraction.getReferenceId());
                   }

                   if(subInteraction.getInteractionName() != null) {
                       subInteractionName = new NSRecord(Namespace.current());
                       subInteractionName.setName(subInteraction.getInteractionName());
                   }
                   // With both wrappers present, they nest as reference id, then operation name,
                   // then object; for example, id "1" and operation "create" give 1/create/object.
                   if(refId !=null && subInteractionName !=null) {
                       refId.addField(subInteractionName);
                   }
                   boNSRecord = getRecord(subInteraction, context, allowMutipleObject);
                   if(allowMutipleObject) {
                       boNSRecord.setDimensions(1);
                   }
                   // Only the innermost existing wrapper receives the object (or navigation)
                   // record, so it is placed once in the tree.
                   if(subInteractionName!=null) {
                       if(boNavigationNSRecord==null) {
                           subInteractionName.addField(boNSRecord);
                       }else {
                           subInteractionName.addField(boNavigationNSRecord);
                       }
                   }else if(refId != null) {
                       refId.addField(boNSRecord);
                   }
                   // The per-record error document is placed inside the business object record,
                   // for output only.
                   if(OUT.equalsIgnoreCase(context) &&  recordErrorDoc!= null)
                   {
                       boNSRecord.addField(recordErrorDoc);
                   }

                   // Only the outermost existing record is added, since the inner ones are already
                   // nested in it; without any wrapper, a navigation record, if set, is added in
                   // place of the bare object record.
                   if(refId != null) {
                       record.addField(refId);
                   }else if(subInteractionName !=null){
                       record.addField(subInteractionName);
                   }else if(boNavigationNSRecord!=null) {
                       record.addField(boNavigationNSRecord);
                   }else {
                       record.addField(boNSRecord);
                   }
                   boNavigationNSRecord =null;
               }
           }
       }
   }
}
