package com.zallador.pg.pgmen.cache;

/**
 * A cluster-implementation listener that passes member events to a call-out.
 */
public abstract class GenericMemberListener {
    protected final MemberListenerCallOut listenerCode;

    public GenericMemberListener(MemberListenerCallOut inCode) {
        listenerCode = inCode;
    }

    /** The listener object registered with the cluster implementation. */
    public abstract Object getSpecificListener();
}
