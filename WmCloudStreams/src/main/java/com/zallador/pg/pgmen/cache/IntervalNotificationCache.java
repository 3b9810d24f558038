/*
 * Declares the registry of scheduled policy actions keyed by PolicyActionKey. Actions are
 * registered with a schedule, looked up by key, listed, removed one at a time or per service, and
 * bumped when their interval ends. Changes may throw PgMenException.
 */
package com.zallador.pg.pgmen.cache;

import com.zallador.pg.pgmen.PgMenException;
import com.zallador.pg.pgmen.Schedule;
import com.zallador.pg.pgmen.policy.PolicyAction;
import com.zallador.pg.pgmen.util.PolicyActionKey;
import java.util.Collection;

/** The scheduled policy actions, by their keys; bumping an action ends its interval. */
public interface IntervalNotificationCache extends CacheOperations {
    void registerAction(PolicyAction inAction, Schedule inSchedule) throws PgMenException;
    void unregisterAction(PolicyAction inAction) throws PgMenException;
    PolicyAction getRegisteredAction(PolicyActionKey inKey);
    int removePolicyActions(String inServiceName) throws PgMenException;
    Collection<PolicyAction> getPolicyActions();
    Collection<PolicyActionKey> getPolicyActionKeys();
    void bumpPolicyAction(PolicyAction inAction) throws PgMenException;
}
