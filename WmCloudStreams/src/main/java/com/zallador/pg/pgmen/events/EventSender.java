/*
 * Handles the common steps around a subclass's onSend. It drops content while the sender is
 * inactive, runs onLazyInit once before the first send, and wraps other exceptions in
 * PgMenException. Senders start inactive and with no destination type, so both must be set before
 * EventPublisher will pick them.
 */
package com.zallador.pg.pgmen.events;

import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.pgmen.PgMenException;
import com.zallador.pg.pgmen.policy.config.DestinationConfigType;
import java.io.Serializable;

/**
 * Base of the event destinations. init and destroy are the bean life cycle; the first send of an
 * active sender runs onLazyInit once. Inactive senders drop what they are given.
 */
public abstract class EventSender implements IEventSender {
    protected static final PGLoggingResources LOG_RES =
        new PGLoggingResources(EventSender.class, PGLoggingResources.LoggingFacility.MEN_EVENTS);
    protected final String BUNDLE_NAME = LOG_RES.bundleName();
    protected final ClassLoader CLASS_LOADER = LOG_RES.loader();

    protected boolean _active = false;
    /**
     * Volatile, so the unsynchronized first check in send sees a value that another thread's
     * lazyInit has set.
     */
    protected volatile boolean _lazyInitDone = false;
    protected DestinationConfigType _destType = null;

    public EventSender() {
    }

    public void init() throws Exception { onInit(); }
    public void destroy() throws Exception { onDestroy(); }

    /** Runs the lazy initialisation again, for example after the sender's settings changed. */
    public synchronized void lazyInit() {
        try {
            onLazyInit();
            _lazyInitDone = true;
        } catch (Exception e) {
            // On failure the flag stays false, so the next send tries the initialisation again.
            _lazyInitDone = false;
            throw new PgMenException(BUNDLE_NAME, "0205.0020", new Object[]{e.getMessage()}, e, CLASS_LOADER);
        }
    }

    @Override
    public void send(Serializable inContent) throws PgMenException {
        if (!isActive())
            return;
        // Double-checked: only the earliest sends take the lock, and the inner check stops two
        // threads from both running onLazyInit. A lazy-init failure leaves send as a
        // PgMenException.
        if (!_lazyInitDone) {
            synchronized (this) {
                if (!_lazyInitDone)
                    lazyInit();
            }
        }
        try {
            onSend(inContent);
        } catch (PgMenException pe) {
            throw pe;
        } catch (Exception e) {
            throw new PgMenException(BUNDLE_NAME, "0205.0020", new Object[]{e.getMessage()}, e, CLASS_LOADER);
        }
    }

    protected abstract void onInit() throws Exception;
    protected abstract void onDestroy() throws Exception;
    protected abstract void onSend(Serializable inContent) throws Exception;
    protected void onLazyInit() throws Exception {
    }

    @Override
    public boolean isActive() { return _active; }
    public void setActive(boolean inActive) { _active = inActive; }
    @Override
    public DestinationConfigType getDestinationConfigType() { return _destType; }
    public void setDestinationConfigType(DestinationConfigType inType) { _destType = inType; }
}
