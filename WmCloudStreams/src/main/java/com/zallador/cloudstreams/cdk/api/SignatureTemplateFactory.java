/*
 * Picks a concrete SignatureTemplate for an interaction and binds it to the interaction context
 * and handler before returning it. The multipart check runs first and wins regardless of the
 * configuration flags. Otherwise the two configuration flags select one of four templates, one for
 * each true/false combination.
 */
package com.zallador.cloudstreams.cdk.api;

import com.zallador.cloudstreams.cdk.api.template.MultipartSignatureTemplate;
import com.zallador.cloudstreams.cdk.api.template.MultipleTypesMultipleOperationsTemplate;
import com.zallador.cloudstreams.cdk.api.template.MultipleTypesOneOperationTemplate;
import com.zallador.cloudstreams.cdk.api.template.SingleTypeMultipleOperationsTemplate;
import com.zallador.cloudstreams.cdk.api.template.SingleTypeSingleOperationTemplate;
import com.zallador.cloudstreams.client.controller.ServiceManager;

public class SignatureTemplateFactory {
    public static SignatureTemplate getTemplate(InteractionContext interactionContext
            , DynamicInteractionHandler handler) {
        // Both flags come from the same metadata configuration, and each pair maps to exactly one
        // branch below; for example, multiple types true with multiple operations false gives
        // MultipleTypesOneOperationTemplate.
        boolean allowMultipleType = interactionContext.getMetadata().getConfiguration().isAllowMutipleAbstractObjects();
        boolean allowMultipleOperations = interactionContext.getMetadata().getConfiguration().isAllowMultipleInteractions();

        SignatureTemplate template = null;

        if (ServiceManager.isMultiparts(interactionContext.getMetadata(), interactionContext.getOptions().getPartContainer())) {
            template = new MultipartSignatureTemplate();
        } else if (allowMultipleType && allowMultipleOperations) {
            template = new MultipleTypesMultipleOperationsTemplate();
        } else if (!allowMultipleType && !allowMultipleOperations) {
            template = new SingleTypeSingleOperationTemplate();
        } else if (allowMultipleType && !allowMultipleOperations) {
            template = new MultipleTypesOneOperationTemplate();
        } else if (!allowMultipleType && allowMultipleOperations) {
            template = new SingleTypeMultipleOperationsTemplate();
        }

        if (template != null) {
            // Initializing here sets the context and handler that SignatureTemplate's getRecord
            // and isRestService read, so callers receive a ready template.
            template.initialize(interactionContext, handler);
        }
        return template;
    }
}
