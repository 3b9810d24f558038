/*
 * Lets one caller block until subscription callbacks have counted down three times, in any mix of
 * success and failure, or until a timeout passes. It then throws any exception a callback stored.
 * A failure callback must call setChannelException before notifyFailure or failNow, which the
 * assertions check. failNow drains the latch so the waiter is released at once.
 */
package com.zallador.cloudstreams.streaming.impl.client.cometd;

import com.zallador.cloudstreams.logging.ICloudStreamsLogger;

import java.util.Objects;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class CometdChannelSynchronizer implements ICloudStreamsLogger {
	/**
	 * With a count of three, two successes and one failure also release the waiter, which then
	 * throws the stored exception.
	 */
	private final CountDownLatch latch = new CountDownLatch(3);
    /**
     * Volatile so the waiting thread sees an exception set from a callback thread.
     */
    private volatile Exception channelException;

    public void waitForSuccessfulSubscription(long waitTimeInMs) throws Exception {
        while (latch.getCount() > 0) {
            try {
                                
                // A zero or negative wait time blocks with no limit.
                if (waitTimeInMs <= 0) {
                    latch.await();
                } else {
                    boolean subscribeSuccess = latch.await(waitTimeInMs, TimeUnit.MILLISECONDS);                    
                    // On timeout with a stored exception, the TimeoutException is skipped and the
                    // stored exception is thrown below instead.
                    if (!subscribeSuccess && Objects.isNull(channelException)) {
                        String errorMsg = CONNECTION_LOG_RES.newMessage("0502.0045").getMessage();
                        streamingLogger.error("9999.9999", "Throwing default exception " + errorMsg);
                        throw new TimeoutException(errorMsg);
                    }
                }
                // Any completed await ends the loop. Only an interruption repeats it, and each
                // retry waits the full waitTimeInMs again.
                break;
            } catch (InterruptedException e) {
                //Log it and keep waiting
                streamingLogger.warn("9999.9999", "CountDownLatch received interruption error while waiting " + e.getLocalizedMessage(), e);
            }
        }
        if (Objects.nonNull(channelException)) {
            throw channelException;
        }
    }

    public void notifySuccess() {
        latch.countDown();
        streamingLogger.info("9999.9999", "CountDownLatch countDown on success to "+latch.getCount());
    }

    public void notifyFailure() {
        assert (Objects.nonNull(channelException));
        latch.countDown();
        streamingLogger.info("9999.9999", "CountDownLatch countDown on failure to "+latch.getCount());
    }

    public void failNow() {
        assert (Objects.nonNull(channelException));
        // Counting down until zero releases the waiter whatever count remains, from three down to
        // one.
        while (latch.getCount() > 0){
            latch.countDown();
        }
        streamingLogger.error("9999.9999", "CountDownLatch countDown on failure to "+latch.getCount());
    }

    public void setChannelException(Exception channelException) {
        this.channelException = channelException;
    }

}
