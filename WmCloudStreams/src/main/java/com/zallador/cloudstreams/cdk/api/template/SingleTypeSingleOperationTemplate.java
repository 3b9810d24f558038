/*
 * Builds input and output signatures for an interaction doing one operation on one object type. It
 * walks each handler reference and the business object wrappers stored under that reference's name
 * in the multi-business-object options. Each wrapper yields a record from the inherited getRecord;
 * that record is typed as a list when object collections are allowed and wrapped in a record named
 * by its reference id when record numbers are configured. Output records go straight into the
 * output record, with no "result" wrapper. REST services also get a leading "status" field and a
 * trailing common error document.
 */
package com.zallador.cloudstreams.cdk.api.template;

import com.zallador.cloudstreams.cdk.api.InteractionException;
import com.zallador.cloudstreams.cdk.api.SignatureTemplate;
import com.zallador.cloudstreams.client.common.BusinessObjectWrapper;
import com.zallador.cloudstreams.client.common.InteractionModelHandlerRef;
import com.zallador.cloudstreams.client.common.MultiBusinessObject;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSRecord;

import java.util.LinkedList;

/**
* Class implementation for single type single operation template.
* 
*/
public class SingleTypeSingleOperationTemplate extends SignatureTemplate{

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
       // The OUT context adds the per-record error document inside each business object record.
       populateRecord(record, OUT);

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
       boolean allowMutipleObject = interactionContext.getMetadata().getConfiguration().isAllowObjectCollection();

       InteractionModelHandlerRef[] ref = interactionContext.getMetadata().getInteractionModelHandler().getRef();

       MultiBusinessObject multiBusinessObject = interactionContext.getOptions().getMultiBusinessObject();
       // Without business object options, no object fields are added, though REST output still
       // gets status and the common error document.
       if(multiBusinessObject != null) {         
           for (InteractionModelHandlerRef refObj : ref)
           {
        	   LinkedList<BusinessObjectWrapper> boWrapperList = multiBusinessObject.getList(refObj.getName());
        	   if(boWrapperList == null) {
                   // A handler ref with no business objects is skipped; the rest are still processed.
                   continue;
               }
               for(BusinessObjectWrapper  boWrapper : boWrapperList)
               {
                   NSRecord refId = null;
                   // The reference-id wrapper needs both the record-number setting and an id on
                   // the wrapper; wrapper id "3" yields a record named 3 that contains the object
                   // record.
                   if(interactionContext.getMetadata().getConfiguration().includeRecordNumbers() && boWrapper.getReferenceId() != null) {
                       refId = new NSRecord(Namespace.current());
                       refId.setName(boWrapper.getReferenceId());
                   }

                   boNSRecord = getRecord(boWrapper, context, allowMutipleObject);
                   if(allowMutipleObject) {
                       boNSRecord.setDimensions(1);
                   }
                   // The reference-id record holds the navigation record if one is set, otherwise
                   // the object record.
                   if(refId !=null && boNSRecord!=null) {
                       if(boNavigationNSRecord==null) {
                           refId.addField(boNSRecord);
                       }else {
                           refId.addField(boNavigationNSRecord);
                       }
                   }
                   if(OUT.equalsIgnoreCase(context) &&  recordErrorDoc!= null)
                   {
                       boNSRecord.addField(recordErrorDoc);
                   }

                   // Only the outermost record is added; when the reference-id record exists, it
                   // already contains the object record.
                   if(refId != null) {
                       record.addField(refId);
                   }else if (boNavigationNSRecord == null){
                       record.addField(boNSRecord);
                   }else {
                       record.addField(boNavigationNSRecord);
                   }
               }
           }
       }
   }
}
