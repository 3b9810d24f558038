package com.zallador.pg.pgmen.cache;

import com.zallador.pg.consumers.Consumer;
import com.zallador.pg.integration.deployment.cluster.ConsumerApplicationsCacheListener;
import java.util.Set;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.namespace.QName;
import org.w3c.dom.Document;

/**
 * The consumer applications of the cluster, by name; each is held as a DOM document of its XML
 * form.
 */
public interface ConsumerApplicationsCache extends CacheOperations {
    void add(Consumer inConsumer);
    void remove(String inConsumerName);
    Set<Consumer> listEntries();
    GenericEntryListener addCacheListener(ConsumerApplicationsCacheListener inListener);
    void removeCacheListener(GenericEntryListener inListener);

    /** The consumer a document holds, or null when the document is not a consumer. */
    static Consumer docToConsumer(Document inDoc) {
        try {
            return JAXBContext.newInstance(Consumer.class).createUnmarshaller().unmarshal(inDoc, Consumer.class).getValue();
        } catch (Exception e) {
            return null;
        }
    }

    /** The XML document of a consumer. */
    static Document consumerToDoc(Consumer inConsumer) throws Exception {
        Document doc = javax.xml.parsers.DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        JAXBContext.newInstance(Consumer.class).createMarshaller()
            .marshal(new JAXBElement<Consumer>(new QName("consumer"), Consumer.class, inConsumer), doc);
        return doc;
    }
}
