/*
 * Loads a Spring context from the classpath file pg-mediators.xml when the class is first
 * initialized, and caches its PGServiceFactory bean. The factory provider and mediator provider
 * are fetched from that context on each call. Both createService overloads delegate to the cached
 * factory.
 */
package com.zallador.pg.util;

import com.zallador.pg.config.PGService;
import com.zallador.pg.config.PGServiceFactory;
import com.zallador.pg.mediators.factory.IMediatorFactoryProvider;
import com.zallador.pg.mediators.factory.IMediatorProvider;

import org.apache.axiom.om.OMElement;
import org.springframework.context.support.ClassPathXmlApplicationContext;

public class PGServiceFactoryUtil {

    static String cfgFile = "/resources/conf/resources/pg-mediators.xml";
    static PGServiceFactory serviceFactory;
    /**
     * The initializer runs before the static block below because of textual order, so ctx is ready
     * when the factory bean is fetched. A missing or broken file fails class initialization.
     */
    static ClassPathXmlApplicationContext ctx = new ClassPathXmlApplicationContext(cfgFile);

    static {
        serviceFactory = (PGServiceFactory) ctx.getBean(PGServiceFactory.BEAN_NAME);
    }
    
    public static IMediatorFactoryProvider getFactoryProvider() {
        return (IMediatorFactoryProvider) ctx.getBean(IMediatorFactoryProvider.NAME);
    }

    public static IMediatorProvider getMediatorProvider() {
    	return (IMediatorProvider) ctx.getBean(IMediatorProvider.NAME);
    }

    public static PGServiceFactory getServiceFactory() {

        return serviceFactory;
    }

    public static PGService createService(String vsdXml) {
        return serviceFactory.createService(vsdXml);
    }

    public static PGService createService(OMElement vsdEl) {
        return serviceFactory.createService(vsdEl);
    }
}
