/*
 * Reuses the single-operation signature layout unchanged: both overrides pass straight to the
 * parent, so business object records are added for each handler ref, and output places them
 * directly in the record with no "result" wrapper.
 */
package com.zallador.cloudstreams.cdk.api.template;

import com.zallador.cloudstreams.cdk.api.InteractionException;
import com.wm.lang.ns.NSRecord;

/**
* 
*         Signature for multiple types for one operation.
*/
public class MultipleTypesOneOperationTemplate extends SingleTypeSingleOperationTemplate {

   /* (non-Javadoc)
    * @see com.zallador.cloudstreams.cdk.api.SignatureTemplate#populateInput(com.wm.lang.ns.NSRecord)
    */
   @Override
   public void populateInput(NSRecord input) throws InteractionException {
       // Input records come only from the options' multi-business-object lists, one per handler
       // ref name.
       super.populateInput(input);
   }

   /*
    * (non-Javadoc)
    * @see
    * com.zallador.cloudstreams.cdk.api.SignatureTemplate#populateOutput(com.wm.lang.ns.NSRecord)
    */
   @Override
   public void populateOutput(NSRecord output) throws InteractionException {
       // REST output keeps the parent's "status" field first and common error document last.
       super.populateOutput(output);
   }

}
