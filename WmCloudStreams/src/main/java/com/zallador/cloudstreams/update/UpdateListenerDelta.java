/*
 * Carries, unchanged, the before and after state of a listener update for one node: subscriber
 * metadata, subscriber type, connector ID and connection group properties, plus the simulate and
 * force flags and the locale. All fields are final and set once by the constructor, so an instance
 * is a read-only snapshot. The three comparison methods each check one old and new pair, letting
 * callers decide which parts of the listener need to change.
 */
package com.zallador.cloudstreams.update;

import com.zallador.cloudstreams.client.common.ListenerNodeModel;
import com.zallador.cloudstreams.client.common.ListenerSubscriberMetaData;
import com.zallador.cloudstreams.metadata.handler.model.SubscriberType;
import com.wm.data.IData;

import java.util.Locale;

/**
 * Small container holding the old and new subscriber metadata, subscriber
 * types, connectors and connection group properties of a listener update.
 */
final class UpdateListenerDelta {

    /**
     * Stores every argument as given, without null checks; oldInteractionMetadata and
     * newInteractionMetadata become the old and new subscriber metadata, and the new connection
     * group properties array is kept by reference, so later changes to it by the caller show
     * through.
     */
    UpdateListenerDelta(final String nodeName,
                               final ListenerNodeModel listenerNodeModel,
                               ListenerSubscriberMetaData oldInteractionMetadata,
                               ListenerSubscriberMetaData newInteractionMetadata,
                               SubscriberType oldSubscriberType,
                               SubscriberType newSubscriberType,
                               IData oldConnectionGroupProperties,
                               IData[] newConnectionGroupProperties,
                               String oldConnectorID,
                               String newConnectorID,
                               boolean simulate,
                               boolean force,
                               Locale locale) {
        super();

        this.nodeName = nodeName;
        this.listenerNodeModel = listenerNodeModel;
        oldSubscriberMetadata = oldInteractionMetadata;
        this.newSubscriberMetadata = newInteractionMetadata;
        this.oldSubscriberType = oldSubscriberType;
        this.newSubscriberType = newSubscriberType;
        this.oldConnectorID = oldConnectorID;
        this.newConnectorID = newConnectorID;
        this.oldConnectionGroupProperties = oldConnectionGroupProperties;
        this.newConnectionGroupProperties = newConnectionGroupProperties;
        this.simulate = simulate;
        this.force = force;
        this.locale = locale;
    }

	public String getNodeName() {
		return nodeName;
	}

	public ListenerNodeModel getListenerNodeModel() {
		return listenerNodeModel;
	}

	public ListenerSubscriberMetaData getOldSubscriberMetadata() {
		return oldSubscriberMetadata;
	}

	public ListenerSubscriberMetaData getNewSubscriberMetadata() {
		return newSubscriberMetadata;
	}

	/**
	 * Returns the old subscriber type, the counterpart of getNewSubscriberType.
	 */
	public SubscriberType getOldServiceInteraction() {
		return this.oldSubscriberType;
	}

	public SubscriberType getNewSubscriberType() {
		return this.newSubscriberType;
	}
    
    public String getOldConnectorID() {
        return oldConnectorID;
    }

    public IData getOldConnectionGroupProperties() {
        return oldConnectionGroupProperties;
    }

    public IData[] getNewConnectionGroupProperties() {
        return newConnectionGroupProperties;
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
		return this.locale;
	}

    /**
     * Compares by reference, not equals, so two distinct metadata objects with the same content
     * count as different; only the same instance, or two nulls, counts as unchanged.
     */
    public boolean areInteractionMetadatasDifferent() {
        return oldSubscriberMetadata != newSubscriberMetadata;
    }

    /**
     * Also compares by reference, so a null old type with a non-null new type counts as different.
     */
    public boolean areServiceInteractionsDifferent() {
        return this.oldSubscriberType != this.newSubscriberType;
    }

    /**
     * True only when both IDs are present and unequal: "a" vs "b" gives true, "a" vs "a" gives
     * false, and "a" vs null or null vs "a" gives false, the same as two nulls.
     */
    public boolean areConnectorsDifferent() {
        if (oldConnectorID == null && newConnectorID == null) {
            return false;
        } else if (oldConnectorID != null && newConnectorID != null) {
            return !oldConnectorID.equals(newConnectorID);
        } else {
            return false;
        }
    }
    
    final private String nodeName;
    
    final private ListenerNodeModel listenerNodeModel;

    final private ListenerSubscriberMetaData oldSubscriberMetadata;

    final private ListenerSubscriberMetaData newSubscriberMetadata;

    private final SubscriberType oldSubscriberType;
    
    private final SubscriberType newSubscriberType;
    
    private final String oldConnectorID;

    private final String newConnectorID;

    private final IData oldConnectionGroupProperties;

    private final IData[] newConnectionGroupProperties;
    
    private final boolean simulate;
    
    private final boolean force;
    
    private final Locale locale;
}
