/*
 * Keeps the consumer applications shared across the cluster, each stored as an XML Document under
 * its consumer name. add converts the consumer before taking the write lock for that name, so a
 * conversion failure throws PgMenException and leaves the cache untouched. remove takes the same
 * per-name lock. listEntries reads every key without locking and converts each document back,
 * skipping null values and null conversions.
 */
package com.zallador.pg.pgmen.cache.ehcache;

import com.zallador.pg.consumers.Consumer;
import com.zallador.pg.integration.deployment.cluster.ConsumerApplicationsCacheListener;
import com.zallador.pg.pgmen.PgMenException;
import com.zallador.pg.pgmen.cache.CacheManager;
import com.zallador.pg.pgmen.cache.ConsumerApplicationsCache;
import com.zallador.pg.pgmen.cache.GenericEntryListener;
import java.util.HashSet;
import java.util.Set;
import net.sf.ehcache.Element;
import org.w3c.dom.Document;

/** The consumer applications of the cluster, as XML documents keyed by consumer name. */
public class EhcacheConsumerApplicationsCache extends EhcacheCacheImplementationBase implements ConsumerApplicationsCache {
    public static final String CACHE_NAME = "ConsumerApplicationsCache";

    public EhcacheConsumerApplicationsCache(CacheManager inFacade) {
        super(inFacade, CACHE_NAME);
    }

    @Override
    public void add(Consumer inConsumer) {
        final Document doc;
        try {
            doc = ConsumerApplicationsCache.consumerToDoc(inConsumer);
        } catch (Exception e) {
            throw new PgMenException("0203.0101", new Object[]{inConsumer.getName(), e.getMessage()}, e,
                                     LOG_RES.bundleName(), LOG_RES.loader());
        }
        executeWithWriteLock(new KeyedOperation<String>(inConsumer.getName()) {
            // Replaces any earlier document stored under the same name.
            public void run() { getCache().put(new Element(key, doc)); }
        });
    }

    @Override
    public void remove(String inConsumerName) {
        executeWithWriteLock(new KeyedOperation<String>(inConsumerName) {
            public void run() { getCache().remove(key); }
        });
    }

    @Override
    public Set<Consumer> listEntries() {
        Set<Consumer> consumers = new HashSet<Consumer>();
        // A null value, such as one from an entry removed after getKeys, is skipped rather than
        // converted.
        for (Object key : getCache().getKeys()) {
            Document doc = getElementValue(getCache().get(key), Document.class);
            Consumer c = (doc == null) ? null : ConsumerApplicationsCache.docToConsumer(doc);
            if (c != null) consumers.add(c);
        }
        return consumers;
    }

    @Override
    public GenericEntryListener addCacheListener(ConsumerApplicationsCacheListener inListener) {
        // Narrows the base registration to the consumer-applications listener type.
        return super.addCacheListener(inListener);
    }
}
