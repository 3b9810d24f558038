/*
 * Points a listener at a new event document namespace when the subscriber metadata's namespace has
 * changed. update writes the new namespace to the listener model only when the old and new
 * namespaces are both non-null and differ. Both metadata objects are read whenever the listener
 * model is present, so both must be non-null in that case.
 */
package com.zallador.cloudstreams.update;

import com.zallador.cloudstreams.client.common.ListenerNodeModel;
import com.zallador.cloudstreams.client.common.ListenerSubscriberMetaData;
import com.zallador.cloudstreams.exception.DetailedServiceException;

final class ListenerEventUpdater {

	private final UpdateListenerDelta delta;
	private final ListenerNodeModel listenerNodeModel;
	private final ListenerSubscriberMetaData oldSubscriberMetadata;
	private final ListenerSubscriberMetaData newSubscriberMetadata;

	ListenerEventUpdater(UpdateListenerDelta delta) {
		if (delta == null)
			throw new NullPointerException("delta can not be null");
		this.delta = delta;
		listenerNodeModel = this.delta.getListenerNodeModel();
		oldSubscriberMetadata = this.delta.getOldSubscriberMetadata();
		newSubscriberMetadata = this.delta.getNewSubscriberMetadata();
	}

	public void update() throws DetailedServiceException {
		if (listenerNodeModel != null) {
			String oldEventDocRef = oldSubscriberMetadata.getNamespace();
			String newEventDocRef = newSubscriberMetadata.getNamespace();
			if (oldEventDocRef != null && newEventDocRef != null && !oldEventDocRef.equals(newEventDocRef)) {
				listenerNodeModel.setEventNamespace(newEventDocRef);
			}
		}
	}

}
