package com.zallador.pg.pgmen.cache;

/** Called when a cluster member joins or leaves. */
public interface MemberListenerCallOut {
    void nodeJoined(String inMemberUid);
    void nodeLeft(String inMemberUid);
}
