package com.zallador.cloudstreams.client.common;

public enum SubscriberRuntimeState {
    CONNECTED,
    RECONNECTING,
    DISCONNECTED;

    /**
     * Simple util which decides if given subscriberRuntimeState is in suspended state or not.
     * @param subscriberRuntimeState state to check
     * @return true for DISCONNECTED or RECONNECTING, false otherwise
     */
    public static boolean isSuspendedState(SubscriberRuntimeState subscriberRuntimeState) {
        // A null state throws NullPointerException. Only CONNECTED counts as not suspended.
        if (!subscriberRuntimeState.equals(DISCONNECTED) && !subscriberRuntimeState.equals(RECONNECTING)) {
            return false;
        } else {
            return true;
        }
    }
}
