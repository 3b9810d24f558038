/*
 * Wraps one JAXB context, built either from a context path or from a set of classes, and hands out
 * a marshaller and an unmarshaller. Each of these is created on its first request and reused by
 * later calls. Errors in building the context or either of them are caught and reported rather
 * than thrown.
 */
package com.zallador.pg.pgmen.util;

import com.zallador.pg.logging.PGLoggingResources;
import com.webmethods.sc.logging.log4j2.logger.WmJournalLogger;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;

public class JAXBContextHelper {

    /**
     * Set once by a constructor and left null if JAXBContext.newInstance fails.
     */
    JAXBContext ctx;
    Unmarshaller unmarshaller;
    Marshaller marshaller;
    static WmJournalLogger logger =  new PGLoggingResources(PGLoggingResources.LoggingFacility.CORE).logger();

    public JAXBContextHelper(String ctxPath) {
        try {
            ctx = JAXBContext.newInstance(ctxPath);
        } catch (JAXBException e) {
            e.printStackTrace();
        }
    }

    public JAXBContextHelper(Class<?>... classArr) {
        try {
            ctx = JAXBContext.newInstance(classArr);
        } catch (JAXBException e) {
            logger.error("0203.0073",e);
        }
    }

    /**
     * Lazily creates the unmarshaller of the context.
     *
     * @return the unmarshaller, or null if it could not be created
     */
    public Unmarshaller getUnmarshaller() {
        // A new unmarshaller is built only on the first call, or after an earlier attempt failed.
        // A failure is logged and null is returned, and the next call tries again.
        if (unmarshaller == null) {
            try {
                unmarshaller = ctx.createUnmarshaller();
            } catch (JAXBException e) {
                logger.error("0203.0043",e);
            }
        }
        return unmarshaller;
    }

    public Marshaller getMarshaller() {
        // Same lazy pattern as getUnmarshaller: cached after the first success, and null on
        // failure.
        if (marshaller == null) {
            try {
                marshaller = ctx.createMarshaller();
            } catch (JAXBException e) {
                logger.error("0203.0043",e);
            }
        }
        return marshaller;
    }

    public JAXBContext getContext() {
        return ctx;
    }
}
