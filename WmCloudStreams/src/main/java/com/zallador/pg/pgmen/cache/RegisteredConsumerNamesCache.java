package com.zallador.pg.pgmen.cache;

import com.zallador.pg.consumers.RegisteredConsumerNames;
import com.zallador.pg.integration.deployment.cluster.RegisteredConsumerNamesCacheListener;
import java.util.Collection;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.namespace.QName;
import org.w3c.dom.Document;

/**
 * The registered consumer names of each service of the cluster; each entry is held as a DOM
 * document of its XML form.
 */
public interface RegisteredConsumerNamesCache extends CacheOperations {
    void addRegisteredConsumers(RegisteredConsumerNames inNames);
    RegisteredConsumerNames get(String inServiceName);
    Collection<String> listServiceNames();
    GenericEntryListener addCacheListener(RegisteredConsumerNamesCacheListener inListener);
    void removeCacheListener(GenericEntryListener inListener);

    /** The names a document holds, or null when the document does not hold them. */
    static RegisteredConsumerNames docToNames(Document inDoc) {
        try {
            return JAXBContext.newInstance(RegisteredConsumerNames.class).createUnmarshaller()
                .unmarshal(inDoc, RegisteredConsumerNames.class).getValue();
        } catch (Exception e) {
            return null;
        }
    }

    /** The XML document of registered names. */
    static Document namesToDoc(RegisteredConsumerNames inNames) throws Exception {
        Document doc = javax.xml.parsers.DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        JAXBContext.newInstance(RegisteredConsumerNames.class).createMarshaller()
            .marshal(new JAXBElement<RegisteredConsumerNames>(new QName("registeredConsumerNames"),
                RegisteredConsumerNames.class, inNames), doc);
        return doc;
    }
}
