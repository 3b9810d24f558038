/*
 * Persists the registered consumer names as an XML file. JAXB writes a "services" root with one
 * "registeredNames" element per entry, and a StAX reader plus JAXB loads them back one element at
 * a time. The file path is resolved through ConfigUtil on every read and write. The JAXB context,
 * marshaller and unmarshaller are built once in the constructor and shared by both directions
 * until shutdown clears them.
 */
package com.zallador.pg.consumers;

import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.util.ConfigUtil;
import com.webmethods.sc.logging.log4j2.logger.WmJournalLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.stream.EventFilter;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

public class JaxbNamesStore implements IRegisteredNamesStore {
    /**
     * Relative path passed to ConfigUtil.getResourceByPath. It is the location used until
     * setNamesFileStore replaces it.
     */
    public final String DEFAULT_NAMES_FILE = "consumers/pg-registeredNames.xml";

    JAXBContext ctx;
    String namesFileStore;
    Unmarshaller unmarshaller;
    Marshaller marshaller;
    
    private static final PGLoggingResources LOG_RES = new PGLoggingResources(JaxbNamesStore.class,
            PGLoggingResources.LoggingFacility.CORE);
    
    static WmJournalLogger logger = LOG_RES.logger();

    /**
     * Wrapper for writing: its root element is "services" and each entry of allNames is marshalled
     * as a "registeredNames" child.
     */
    @XmlType(name="")
    @XmlRootElement(name="services")
    static public class ServicesHolder {
        @XmlElement(name="registeredNames")
        Collection<RegisteredConsumerNames> allNames;
        
        public ServicesHolder() {
            allNames = new HashSet<RegisteredConsumerNames>();
        }
        
        public ServicesHolder(Collection<RegisteredConsumerNames> inNames) {
            allNames = inNames;
        }
    }

    /**
     * If building the JAXB context fails, the error is only logged and the JAXB fields stay null.
     * Later read and write calls then fail inside their own catch blocks and log instead of
     * throwing.
     */
    public JaxbNamesStore() {
        try {
            namesFileStore = DEFAULT_NAMES_FILE;
            ctx = JAXBContext.newInstance(ServicesHolder.class);
            unmarshaller = ctx.createUnmarshaller();
            marshaller = ctx.createMarshaller();
            // Indented output keeps the stored file readable by hand.
            marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
        } catch (JAXBException e) {
            logger.error("0010.0316", e.getMessage(), e);
        }
    }

    /**
     * After this, read and write hit null JAXB objects and only log an error.
     */
    protected void shutdown() {
        ctx = null;
        marshaller = null;
        unmarshaller = null;
    }
    
    /* (non-Javadoc)
     * @see com.zallador.pg.consumers.IRegisteredNamesStore#read()
     */
    @Override
    public Collection<RegisteredConsumerNames> read() {
        // LinkedHashSet keeps the file's order. This set is returned empty rather than null when
        // the file is missing or reading fails.
        Collection<RegisteredConsumerNames> names = new LinkedHashSet<>();
        try {
            String resolvedPath = ConfigUtil.getInstance().getResourceByPath(namesFileStore);
            File namesFile = new File(resolvedPath);
            logger.trace("0010.0176", new Object[] {namesFile.getAbsolutePath()});
            if (namesFile.exists()) {
                readUsingStAX(namesFile, names);
            } else {
                logger.warn("0010.0319", namesFile.getAbsolutePath());
            }
        } catch (Exception e) {
            logger.error("0010.0317", new Object[] {namesFileStore, e.getMessage()}, e);
            e.printStackTrace();
        }
        return names;
    }
    
    private void readUsingStAX(File dataFile, Collection<RegisteredConsumerNames> population) throws Exception {
        XMLInputFactory xif = XMLInputFactory.newInstance();
        // DTD processing and external entities are switched off so the parser does not pull in
        // content from outside the file.
        xif.setProperty(XMLInputFactory.SUPPORT_DTD, false);
        xif.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
        int count = 0;
        XMLEventReader xer = xif.createXMLEventReader(new FileInputStream(dataFile));
        // Filtered view that yields only START_ELEMENT events, while the underlying reader xer is
        // what JAXB consumes.
        XMLEventReader fer = xif.createFilteredReader(xer, new EventFilter() {
            @Override
            public boolean accept(XMLEvent event) {
                return (event.getEventType() == XMLStreamConstants.START_ELEMENT);
            }});

        
        XMLEvent ev = fer.nextEvent();
        if (ev != null) {
            StartElement firstEl = (StartElement)ev;
            // Any other root element is ignored and nothing is added. For a services root with two
            // registeredNames children the loop runs twice and logs a count of 2.
            if (firstEl.getName().getLocalPart().equals("services")) {
                for (; fer.peek() != null; )  {
                    // Peeking on the filtered reader moves past text and end tags to the next
                    // start element, so unmarshal begins at a child element and consumes its
                    // subtree.
                    Object o = unmarshaller.unmarshal(xer);
                    // Checked only when assertions are enabled; otherwise a wrong type shows up as
                    // a ClassCastException on the next line, which read catches and logs.
                    assert (o != null && o instanceof RegisteredConsumerNames);
                    population.add((RegisteredConsumerNames)o);
                    count++;
                }
                logger.info("0010.0320", new Object[] {count, dataFile});
                fer.close();
            }
        }
        
    }

    /* (non-Javadoc)
     * @see com.zallador.pg.consumers.IRegisteredNamesStore#write(java.util.Collection)
     */
    @Override
    public void write(Collection<RegisteredConsumerNames> names) {
        // A null collection writes nothing and leaves any existing file untouched.
        if (names != null) {
            ServicesHolder holder = new ServicesHolder();
            holder.allNames = names;
            try {
                String resolvedPath = ConfigUtil.getInstance().getResourceByPath(namesFileStore);
                File output = new File(resolvedPath) ;
                if (!output.exists()) {
                    ensurePath(output);
                }
                logger.trace("0010.0321", output.getAbsolutePath());
                // Overwrites the whole file with the given collection, so entries not in names are
                // dropped from storage.
                marshaller.marshal(holder, output);
            } catch (Exception e) {
                logger.error("0010.0318", new Object[] {namesFileStore, e.getMessage()}, e);
            }
        }
    }
    
    private void ensurePath(File inFile) throws IOException {
        // The canonical form gives a real parent directory even for a relative path such as the
        // default one.
        File parentFile = inFile.getCanonicalFile().getParentFile();
        if (!parentFile.exists()) {
            // A failed mkdirs is only logged; the marshal that follows then fails and is logged by
            // write.
            if (!parentFile.mkdirs()) {
                logger.error("0010.0733", new Object[] {parentFile});
            }
        }
    }

    /**
     * The path is resolved on each call, so the new name takes effect on the next read or write.
     */
    public void setNamesFileStore(String inFileName) {
        this.namesFileStore = inFileName;
    }

}
