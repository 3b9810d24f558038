/*
 * Callback that receives a SubscriberRuntimeStateContext whenever its implementer is told of a
 * runtime state change.
 */
package com.zallador.cloudstreams.ns;

import com.zallador.cloudstreams.client.common.SubscriberRuntimeStateContext;

public interface IRuntimeStateCallback {
	
	public void onRuntimeStateChange(SubscriberRuntimeStateContext runtimeStateCxt);
}
