/*
 * Records the error data of a listener failure together with the time this context was created,
 * which the failure callback reports as the recovery start time.
 */
package com.zallador.cloudstreams.streaming.impl.client.cometd;

import com.zallador.cloudstreams.streaming.api.config.listener.errorhandler.CometDListenerErrorData;

import java.util.Date;

public class ListenerErrorRecoveryContext {
    private final CometDListenerErrorData listenerErrorData;
    private final Date startRecoveryTime;
    public ListenerErrorRecoveryContext(CometDListenerErrorData listenerErrorData) {
        this.listenerErrorData = listenerErrorData;
        this.startRecoveryTime = new Date();
    }

    public Date getStartRecoveryTime() {
        return startRecoveryTime;
    }

    public CometDListenerErrorData getListenerErrorData() {
        return listenerErrorData;
    }
}
