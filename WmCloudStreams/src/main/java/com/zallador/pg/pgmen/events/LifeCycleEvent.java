/*
 * Carries only a start-up or shut-down state and a description. The empty base constructor leaves
 * service, consumer and session null, and the timestamp is the creation time.
 */
package com.zallador.pg.pgmen.events;

/**
 * Event telling that the gateway starts up or shuts down.
 */
public class LifeCycleEvent extends DCEvent {
    private static final long serialVersionUID = 1L;

    public enum LifeCycleState { STARTING_UP, SHUTTING_DOWN }

    protected LifeCycleState _state;

    public LifeCycleEvent(LifeCycleState inState, String inDescription) {
        super();
        _state = inState;
        _description = inDescription;
    }

    @Override
    public EventType getEventType() { return EventType.Lifecycle; }
    public LifeCycleState getLifeCycleState() { return _state; }
}
