/*
 * Base runnable for processors. run times the subclass's exec with a DateRange, catches every
 * Throwable and stores it, so a failed task never ends the thread that runs it. After run, callers
 * check isDone, isSuccess and getThrownException.
 */
package com.zallador.pg.pgmen.processors;

import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.pgmen.PgMenException;
import com.zallador.pg.pgmen.util.DateRange;

public abstract class DCProcessor implements Runnable {

    /**
     * Helper to handle resource bundle based logging
     */
    protected static PGLoggingResources LOG_RES = new PGLoggingResources(
            DCProcessor.class, PGLoggingResources.LoggingFacility.MEN_PROCESSORS);
    /**
     * Easier access to the bundle
     */
    protected final String BUNDLE_NAME = LOG_RES.bundleName();
    /**
     * Easier access to the classLoader
     */
    protected final ClassLoader CLASS_LOADER = LOG_RES.loader();

    /**
     * Stays null until exec throws. isSuccess is therefore also true before run has been called.
     */
    protected Throwable _thrownExc = null;
    protected DateRange _rtInterval = null;

    public DCProcessor() {
        super();
        // Each instance owns its own range. The state checks below read the start and stop times
        // that run sets.
        _rtInterval = new DateRange(false);
    }

    /*
     * (non-Javadoc)
     *
     * @see java.lang.Runnable#run()
     */
    @Override
    public void run() {
        LOG_RES.logger().trace("0206.0041", getClass().getName());
        try {
            _rtInterval.start();
            exec();
        } catch (PgMenException pgE) {
            // A PgMenException is stored without being logged again here. The processors shown log
            // it before throwing.
            _thrownExc = pgE;
        } catch (Throwable t) {
            LOG_RES.logger().error("0206.0002",
                    new Object[]{getClass().getName(), t.getClass().getName(), t.getMessage()},
                    t);
            _thrownExc = t;
        } finally {
            // The stop time is set in finally, so isDone becomes true even when exec fails.
            _rtInterval.stop();
        }
        LOG_RES.logger().trace("0206.0042",
                new Object[]{getClass().getName(),
                        Long.valueOf(_rtInterval.getStop() - _rtInterval.getStart())});
    }

    public DateRange getRTInterval() {
        return _rtInterval;
    }

    protected abstract void exec() throws Exception;

    /**
     * A stop time greater than zero is treated as finished. Combine with isSuccess to tell success
     * from failure.
     */
    public boolean isDone() {
        return (_rtInterval.getStop() > 0);
    }

    public boolean isRunning() {
        return (_rtInterval.getStart() > 0);
    }

    public boolean isSuccess() {
        return (_thrownExc == null);
    }

    public Throwable getThrownException() {
        return _thrownExc;
    }
}
