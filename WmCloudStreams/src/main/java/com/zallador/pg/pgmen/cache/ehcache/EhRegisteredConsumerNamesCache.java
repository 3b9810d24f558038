/*
 * Stores each service's registered consumer names in the ehcache cache
 * RegisteredConsumerNamesCache. The names are turned into a DOM document on write and back on read
 * through the interface's static helpers. Writes run under the key's write lock from the base
 * class, while reads and listing take no lock. Listeners are wrapped by the base class so that
 * ehcache events reach the call-out.
 */
package com.zallador.pg.pgmen.cache.ehcache;

import com.zallador.pg.consumers.RegisteredConsumerNames;
import com.zallador.pg.integration.deployment.cluster.RegisteredConsumerNamesCacheListener;
import com.zallador.pg.pgmen.PgMenException;
import com.zallador.pg.pgmen.cache.CacheManager;
import com.zallador.pg.pgmen.cache.GenericEntryListener;
import com.zallador.pg.pgmen.cache.RegisteredConsumerNamesCache;
import java.util.ArrayList;
import java.util.Collection;
import net.sf.ehcache.Element;
import org.w3c.dom.Document;

/** The registered consumer names of the cluster, as XML documents keyed by service name. */
public class EhRegisteredConsumerNamesCache extends EhcacheCacheImplementationBase implements RegisteredConsumerNamesCache {
    public static final String CACHE_NAME = "RegisteredConsumerNamesCache";

    public EhRegisteredConsumerNamesCache(CacheManager inFacade) {
        super(inFacade, CACHE_NAME);
    }

    @Override
    public void addRegisteredConsumers(RegisteredConsumerNames inNames) {
        // The document is built before the lock is taken, so a marshalling failure throws
        // PgMenException with the service name and never holds the lock.
        final Document doc;
        try {
            doc = RegisteredConsumerNamesCache.namesToDoc(inNames);
        } catch (Exception e) {
            throw new PgMenException("0203.0101", new Object[]{inNames.getServiceName(), e.getMessage()}, e,
                                     LOG_RES.bundleName(), LOG_RES.loader());
        }
        executeWithWriteLock(new KeyedOperation<String>(inNames.getServiceName()) {
            public void run() { getCache().put(new Element(key, doc)); }
        });
    }

    @Override
    public RegisteredConsumerNames get(String inServiceName) {
        // A missing key, or a value that is not a Document, gives null; docToNames also yields
        // null when the document cannot be unmarshalled.
        Document doc = getElementValue(getCache().get(inServiceName), Document.class);
        return doc == null ? null : RegisteredConsumerNamesCache.docToNames(doc);
    }

    @Override
    public Collection<String> listServiceNames() {
        Collection<String> names = new ArrayList<String>();
        // The keys are the service names that addRegisteredConsumers used as keys.
        for (Object key : getCache().getKeys())
            names.add(String.valueOf(key));
        return names;
    }

    @Override
    public GenericEntryListener addCacheListener(RegisteredConsumerNamesCacheListener inListener) {
        return super.addCacheListener(inListener);
    }
}
