package com.zallador.pg.pgmen.policy;

/**
 * Decides whether a policy lets a request through.
 */
public interface IPolicyEnforcer {
    String getPolicyName();
    /** True when the request may proceed; the consumer may be null. */
    boolean requestCanProceed(String inConsumer);
    /** Details of the last rejection, or null. */
    RejectionDetails getRejectionDetails();
}
