package com.zallador.cloudstreams.cdk.api;

import com.zallador.cloudstreams.client.common.BusinessObjectWrapper;
import com.zallador.cloudstreams.client.common.InteractionMetadata;
import com.zallador.cloudstreams.client.common.InteractionWrapper;
import com.zallador.cloudstreams.client.common.RESTInteractionMetaData;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSRecordWmPathProcessor;

/**
 * Base for the templates that build an interaction's input and output records. initialize must run
 * before getRecord or isRestService, since the context and handler stay null until then.
 */
public abstract class SignatureTemplate {

    protected InteractionContext interactionContext = null;
    protected DynamicInteractionHandler handler = null;
    protected static final String IN = "IN";
    protected static final String OUT = "OUT";

    public void initialize(InteractionContext interactionContext,
            DynamicInteractionHandler handler) {
        this.interactionContext = interactionContext;
        this.handler = handler;

    }

    public abstract void populateInput(NSRecord nativeData)
            throws InteractionException;

    public abstract void populateOutput(NSRecord nativeData)
            throws InteractionException;

    /**
     * Same steps as the BusinessObjectWrapper overload below; keep the two in step.
     */
    protected NSRecord getRecord(InteractionWrapper interactionWrapper,
            String context, boolean allowMutipleObject)
            throws InteractionException {
        NSRecord boNSRecord = null;
        NSRecord boNavigationNSRecord = null;

        // first try to get the object's native data from the handler
        if ((boNSRecord = handler.getRecord(interactionWrapper, context)) != null) {
            // A record from the handler is returned as is, so no navigation merging is done on it,
            // even for IN.
            return boNSRecord;
        }
        // get it from the wrapper
        boNSRecord = interactionWrapper.getBusinessObject().getAsNSRecord(
                Namespace.current());

        // context must be non-null. Only input with a navigation gets merged; output always
        // returns the plain business object record.
        if (context.equals(IN)
                && interactionWrapper.getBusinessObjectNavigation() != null) {
            // in case of input, prepare info of navigation
            boNavigationNSRecord = interactionWrapper
                    .getBusinessObjectNavigation().getAsNSRecord(
                            Namespace.current());
            // This fills the navigation record in place, and that record is returned instead of
            // the business object record.
            prepareBONavigationRecord(boNSRecord, boNavigationNSRecord,
                    allowMutipleObject, interactionWrapper);
            // assign the navigation nsrecord as the bo nsrecord
            boNSRecord = boNavigationNSRecord;
        }
        return boNSRecord;
    }

    protected NSRecord getRecord(BusinessObjectWrapper boWrapper,
            String context, boolean allowMutipleObject)
            throws InteractionException {
        NSRecord boNSRecord = null;
        NSRecord boNavigationNSRecord = null;

        // first try to get the object's native data from the handler
        if ((boNSRecord = handler.getRecord(boWrapper, context)) != null) {
            return boNSRecord;
        }
        // get it from the wrapper
        boNSRecord = boWrapper.getBusinessObject().getAsNSRecord(
                Namespace.current());
        if (context.equals(IN) && boWrapper.getBusinessObjectNavigation() != null) {
            // in case of input, prepare info of navigation
            boNavigationNSRecord = boWrapper.getBusinessObjectNavigation()
                    .getAsNSRecord(Namespace.current());
            prepareBONavigationRecord(boNSRecord, boNavigationNSRecord,
                    allowMutipleObject, boWrapper);
            // assign the navigation nsrecord as the bo nsrecord
            boNSRecord = boNavigationNSRecord;
        }
        return boNSRecord;
    }

    /**
     * True only when the metadata is a RESTInteractionMetaData or a subclass of it; null metadata
     * gives false.
     */
    protected boolean isRestService() {
        InteractionMetadata metadata = interactionContext.getMetadata();
        if (metadata instanceof RESTInteractionMetaData) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Adds each business object field to the record at the end of the navigation path, unless a
     * field of that name is already there. Changes boNavigationNSRecord in place.
     */
    protected void prepareBONavigationRecord(NSRecord boNSRecord,
            NSRecord boNavigationNSRecord, boolean allowMutipleObject,
            BusinessObjectWrapper boWrapper) {
        String fullNavigationPath = boWrapper.getBusinessObjectNavigation()
                .getPathByName();

        // The navigation record is wrapped as a field of a parent so a path that starts with its
        // own name can resolve from the top.
        NSRecord tempContainerRecord = new NSRecord(
                boNavigationNSRecord.getNamespace());
        tempContainerRecord.addField(boNavigationNSRecord);
        // The path must lead to a record field, because the cast and the calls below depend on it.
        NSRecord leafNode = (NSRecord) NSRecordWmPathProcessor.get(
                tempContainerRecord, fullNavigationPath);
        // in case multiple object
        if (allowMutipleObject) {
            // mark the type as a list
            leafNode.setDimensions(1);
        }
        // Fields already in the leaf win on a name clash, and a business object field is added at
        // most once.
        NSField[] fields = boNSRecord.getFields();
        for (NSField nsField : fields) {
            // for each field, check if it exists in request
            if (leafNode.getFieldByName(nsField.getName()) == null) {
                // update the nsrecord with the nsfield of the bo - whether
                // scalar or complex
                leafNode.addField(nsField);
            }
        }
    }

}
