/*
 * Copies a changed subscriber resource path and method from the new subscriber type onto a
 * listener model. update handles the path and the method separately by the same rule. It does
 * nothing when the model or the new type is null.
 */
package com.zallador.cloudstreams.update;

import com.zallador.cloudstreams.client.common.ListenerNodeModel;
import com.zallador.cloudstreams.client.common.util.StringUtil;
import com.zallador.cloudstreams.exception.DetailedServiceException;
import com.zallador.cloudstreams.metadata.handler.model.SubscriberType;

final class ListenerSubscriberUpdater {

	private final UpdateListenerDelta delta;
	private final ListenerNodeModel listenerNodeModel;
	private final SubscriberType subscriberType;

	ListenerSubscriberUpdater(UpdateListenerDelta delta) {
		if (delta == null)
			throw new NullPointerException("delta can not be null");
		this.delta = delta;
		listenerNodeModel = this.delta.getListenerNodeModel();
		subscriberType = this.delta.getNewSubscriberType();
	}

	public void update() throws DetailedServiceException {
		if (listenerNodeModel != null && subscriberType != null) {
			String newResourcePath = subscriberType.getPath();
			String existingResourcePath = listenerNodeModel.getSubscriberPath();
			// A value is replaced only when the stored value and the new one are both non-blank
			// and differ. So a blank stored value is never filled in, and a blank new value never
			// clears the stored one.
			if (!StringUtil.isNullEmptyOrBlankString(existingResourcePath) &&
					!StringUtil.isNullEmptyOrBlankString(newResourcePath) &&
					!existingResourcePath.equals(newResourcePath)) {
				listenerNodeModel.setSubscriberPath(newResourcePath);
			}
			String newMethod = null;
			// The method is compared in its toString form. A null method leaves newMethod null, so
			// the stored method stays unchanged.
			if (subscriberType.getMethod() != null) {
				newMethod = subscriberType.getMethod().toString();
			}
			String existingMethod = listenerNodeModel.getSubscriberMethod();
			if (!StringUtil.isNullEmptyOrBlankString(existingMethod) &&
					!StringUtil.isNullEmptyOrBlankString(newMethod) &&
					!existingMethod.equals(newMethod)) {
				listenerNodeModel.setSubscriberMethod(newMethod);
			}
		}
	}
}
