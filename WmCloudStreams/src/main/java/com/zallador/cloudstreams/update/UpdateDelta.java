/*
 * Every field is final and set once in the constructor, and each getter returns the stored value
 * as is. Besides the old and new pairs, an instance carries the node name, the service node model,
 * the simulate and force flags and a locale. The two comparison methods treat null differently: a
 * document type path going from null to a value counts as a change, but a connector ID doing the
 * same does not.
 */
package com.zallador.cloudstreams.update;

import com.zallador.cloudstreams.client.common.InteractionMetadata;
import com.zallador.cloudstreams.client.common.ServiceNodeModel;
import com.zallador.cloudstreams.metadata.model.CloudstreamsInteraction;

import java.util.Locale;

/**
 * Small container holding the old and new interaction metadata, service interactions, document
 * type paths and connectors of a service update.
 */
final class UpdateDelta {

    /**
     * Stores the values exactly as given, with no null checks or copying.
     */
    UpdateDelta(final String nodeName,
                final ServiceNodeModel serviceNodeModel,
                InteractionMetadata oldInteractionMetadata,
                InteractionMetadata newInteractionMetadata,
                CloudstreamsInteraction oldServiceInteraction,
                CloudstreamsInteraction newServiceInteraction,
                String oldDocTypeNSPath,
                String newDocTypeNSPath,
                String oldConnectorID,
                String newConnectorID,
                boolean simulate,
                boolean force,
                Locale locale) {
        this.nodeName = nodeName;
        this.serviceNodeModel = serviceNodeModel;
        this.oldInteractionMetadata = oldInteractionMetadata;
        this.newInteractionMetadata = newInteractionMetadata;
        this.oldServiceInteraction = oldServiceInteraction;
        this.newServiceInteraction = newServiceInteraction;
        this.oldDocTypeNSPath = oldDocTypeNSPath;
        this.newDocTypeNSPath = newDocTypeNSPath;
        this.oldConnectorID = oldConnectorID;
        this.newConnectorID = newConnectorID;
        this.simulate = simulate;
        this.force = force;
        this.locale = locale;
    }

    public String getNodeName() {
        return nodeName;
    }

    public ServiceNodeModel getServiceNodeModel() {
        return serviceNodeModel;
    }

    public InteractionMetadata getOldInteractionMetadata() {
        return oldInteractionMetadata;
    }

    public InteractionMetadata getNewInteractionMetadata() {
        return newInteractionMetadata;
    }

    public CloudstreamsInteraction getOldServiceInteraction() {
        return oldServiceInteraction;
    }

    public CloudstreamsInteraction getNewServiceInteraction() {
        return newServiceInteraction;
    }

    public String getOldDocTypeNSPath() {
        return oldDocTypeNSPath;
    }

    public String getNewDocTypeNSPath() {
        return newDocTypeNSPath;
    }

    public String getOldConnectorID() {
        return oldConnectorID;
    }

    public String getNewConnectorID() {
        return newConnectorID;
    }

    public boolean isSimulate() {
        return simulate;
    }

    public boolean isForce() {
        return force;
    }

    public Locale getLocale() {
        return locale;
    }

    /**
     * Two null paths are equal; otherwise the comparison is case-sensitive.
     */
    public boolean areDocTypeNSPathsDifferent() {
        // With old null and new "a:b" the result is true; with both null it is false.
        if (oldDocTypeNSPath == null) {
            return newDocTypeNSPath != null;
        }
        // Old is non-null here, so equals returns false for a null new value, which makes the
        // result true; old "a:b" with new "a:B" is also reported as different.
        return !oldDocTypeNSPath.equals(newDocTypeNSPath);
    }

    /**
     * Only two non-null IDs can differ. If exactly one side is null the result is false.
     * Comparison is case-sensitive.
     */
    public boolean areConnectorsDifferent() {
        // For example, old "c1" with new "c2" returns true, while old "c1" with new null returns
        // false, so a connector being added or removed is not detected by this method.
        if (oldConnectorID != null && newConnectorID != null) {
            return !oldConnectorID.equals(newConnectorID);
        }
        // Reached when either ID is null, including when both are null.
        return false;
    }

    /**
     * The fields are declared after the methods but are all final and assigned only in the
     * constructor, so no method here can change them later.
     */
    private final String nodeName;

    private final ServiceNodeModel serviceNodeModel;

    private final InteractionMetadata oldInteractionMetadata;

    private final InteractionMetadata newInteractionMetadata;

    private final CloudstreamsInteraction oldServiceInteraction;

    private final CloudstreamsInteraction newServiceInteraction;

    private final String oldDocTypeNSPath;

    private final String newDocTypeNSPath;

    private final String oldConnectorID;

    private final String newConnectorID;

    private final boolean simulate;

    private final boolean force;

    private final Locale locale;
}
