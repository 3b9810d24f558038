/*
 * Immutable, serializable pair of a cache state and the uid of the member that set it. toString
 * gives state@member, e.g. RUNNING@m1.
 */
package com.zallador.pg.pgmen.cache;

import java.io.Serializable;

/** The cluster cache state with the member that set it. */
public class CacheUpdateState implements Serializable {
    private static final long serialVersionUID = 1L;
    protected final CacheState _state;
    protected final String _memberUid;

    public CacheUpdateState(CacheState inState, String inMemberUid) {
        _state = inState;
        _memberUid = inMemberUid;
    }

    public CacheState getState() { return _state; }
    public String getMemberUid() { return _memberUid; }

    @Override
    public String toString() { return _state + "@" + _memberUid; }
}
