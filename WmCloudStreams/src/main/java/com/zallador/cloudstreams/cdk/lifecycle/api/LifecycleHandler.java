package com.zallador.cloudstreams.cdk.lifecycle.api;

/**
 * LifecycleHandler provides callbacks to execute custom code.
 * This handler will be executed before and after an instance or asset is loaded.
 */
public interface LifecycleHandler<C> {

    /**
     * Execute custom code. It will be executed before an instance or asset is loaded.
     *
     * @throws Exception Custom implementation can trigger a blocking failure
     */
    void preLoad(C config) throws Exception;

    /**
     * Execute custom code. It will be executed after an instance or asset is loaded. 
     *
     * @throws Exception Custom implementation can trigger a blocking failure
     */
    void postLoad(C config) throws Exception;
}
