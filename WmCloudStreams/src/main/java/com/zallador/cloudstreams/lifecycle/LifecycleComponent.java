package com.zallador.cloudstreams.lifecycle;

import com.zallador.cloudstreams.metadata.handler.model.HandlerType;

/**
 * Exposes the basic contract for a lifecycle component,
 * which is either a connector or a service.
 */
public interface LifecycleComponent {

    /**
     * Returns the type of the lifecycle component
     * @return the type.
     */
    LifecycleComponentType getLifecycleComponentType();

    /**
     * Returns the handler of the lifecycle component.
     * @return the handler.
     */
    HandlerType getHandler();

    /**
     * Returns the identifier of the lifecycle component.
     * @return identifier for the lifecycle component.
     */
    String getLifecycleComponentId();
}
