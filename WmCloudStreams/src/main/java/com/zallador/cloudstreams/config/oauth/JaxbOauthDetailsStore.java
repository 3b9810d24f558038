/*
 * Persists OauthFileDetails entries to the XML file "auth/cls-oauthDetails.xml", resolved through
 * ConfigUtil, under a root "accessDetails" with one "cloudstreamsOauthDetails" element per entry.
 * read streams the file with StAX and unmarshals each child on its own; write wraps the collection
 * in a DetailsHolder and marshals it in one go. Both depend on the unmarshaller and marshaller
 * that init creates, which shutdown drops. Both also catch and log their errors instead of
 * throwing, so read returns whatever entries it gathered before a failure.
 */
package com.zallador.cloudstreams.config.oauth;

import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.zallador.pg.util.ConfigUtil;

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
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

public class JaxbOauthDetailsStore implements IOauthDetailsStore {
    public static final String DETAILS_FILE_NAME = "auth/cls-oauthDetails.xml";

    JAXBContext ctx;
    Unmarshaller unmarshaller;
    Marshaller marshaller;

    /**
     * The context is built from DetailsHolder, which brings in OauthFileDetails through its
     * element field. A JAXBException is only logged, and the fields it failed to set stay null.
     */
    private void init() {
        try {
            this.ctx = JAXBContext.newInstance(DetailsHolder.class);
            this.unmarshaller = ctx.createUnmarshaller();
            this.marshaller = ctx.createMarshaller();
            this.marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
        } catch (JAXBException e) {
            ICloudStreamsLogger.deployLogger.error("0101.0075", e.getMessage(), e);
        }

        if (ICloudStreamsLogger.deployLogger.isTraceEnabled()){
            ICloudStreamsLogger.deployLogger.trace("0101.0088");
        }
    }

    private void shutdown() {
        this.ctx = null;
        this.marshaller = null;
        this.unmarshaller = null;
        if (ICloudStreamsLogger.deployLogger.isTraceEnabled()){
            ICloudStreamsLogger.deployLogger.trace("0101.0089");
        }
    }

    @SuppressWarnings("boxing")
    @Override
    public Collection<OauthFileDetails> read() {
        // A LinkedHashSet keeps file order and drops entries that OauthFileDetails.equals treats
        // as duplicates.
        Collection<OauthFileDetails> names = new LinkedHashSet<>();
        try {
            File aliasFile = getFile();
            ICloudStreamsLogger.deployLogger.trace("0101.0081", new Object[]{aliasFile.getAbsolutePath()});
            // A missing file is logged as an error, and an empty collection is returned.
            if (aliasFile.exists()){
            readUsingStAX(aliasFile, names);
            }else{
               ICloudStreamsLogger.deployLogger.error("0101.0078", aliasFile.getAbsolutePath());
            }
        } catch (Exception e) {
            // Entries parsed before the failure stay in names, because readUsingStAX adds to it in
            // place.
            ICloudStreamsLogger.deployLogger.error("0101.0076", new Object[]{ DETAILS_FILE_NAME, e.getMessage()}, e);
            e.printStackTrace();
        }
        return names;
    }

    @SuppressWarnings("boxing")
    private void readUsingStAX(File dataFile, Collection<OauthFileDetails> population) throws Exception {
        XMLInputFactory xif = XMLInputFactory.newInstance();
        // do not resolve external entities
        xif.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
        int count = 0;
        XMLEventReader filteredReader = null;
        XMLEventReader eventReader = null;
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(dataFile);
            eventReader = xif.createXMLEventReader(fis);
            // only start elements pass the filter
            filteredReader = xif.createFilteredReader(eventReader, new EventFilter() {
                @Override
                public boolean accept(XMLEvent event) {
                    return event.getEventType() == XMLEvent.START_ELEMENT;
                }
            });
            Object o = null;
            StartElement firstEl = (StartElement) filteredReader.nextEvent();
            // Any other root element leaves the collection empty, and nothing is logged.
            if (firstEl != null && firstEl.getName().getLocalPart().equals("accessDetails")) {
                // peek moves the filtered reader to the next start element. Each child is then
                // unmarshalled from the underlying reader eventReader, and the loop ends when no start
                // element remains.
                while (filteredReader.peek() != null) {
                    // Unmarshals from the unfiltered reader so that JAXB sees the child's full
                    // event stream, including text and end tags, and consumes it through the
                    // child's end tag. A root with two children makes the loop run twice, and
                    // count ends at 2.
                    o = unmarshaller.unmarshal(eventReader);
                    // Asserts run only with assertions enabled; otherwise an element of another
                    // type fails at the cast with ClassCastException, which read catches and logs.
                    assert (o != null && o instanceof OauthFileDetails);
                    population.add((OauthFileDetails) o);
                    count++;
                }
                ICloudStreamsLogger.deployLogger.info("0101.0079", new Object[]{count, dataFile});
            }
        } finally {
            // Readers are closed before the stream they read from, each only if it was created.
            if (filteredReader != null) {
                filteredReader.close();
            }
            if (eventReader != null) {
                eventReader.close();
            }
            if (fis != null) {
                fis.close();
            }
        }

    }

    @SuppressWarnings("boxing")
    @Override
    public void write(Collection<OauthFileDetails> inDetails){
        // A null collection is ignored without logging; an empty one writes a root with no
        // children.
        if (inDetails != null) {
            try {
                File output = getFileForOutput();
                ICloudStreamsLogger.deployLogger.info("0101.0080", new Object[]{inDetails.size(), output.getAbsolutePath()});
                marshalDetails(inDetails, output);
            } catch (Exception e) {
                ICloudStreamsLogger.deployLogger.error("0101.0077", new Object[]{ DETAILS_FILE_NAME, e.getMessage()}, e);
            }
        }
    }

    private void marshalDetails(Collection<OauthFileDetails> inDetails, File inTargetFile) throws Exception {
        DetailsHolder holder = new DetailsHolder();
        holder.allDetails = inDetails;
        // Marshalling to a File replaces the existing file's contents.
        marshaller.marshal(holder, inTargetFile);
    }

    private File getFile() throws Exception {
        String resolvedPath = ConfigUtil.getInstance().getResourceByPath("auth/cls-oauthDetails.xml");
        return new File(resolvedPath);
    }

    private File getFileForOutput() throws Exception {
        File returnFile = getFile();
        // Only the parent directories are created here; the file itself is created by the
        // marshaller.
        if (returnFile.exists() == false) {
            ensurePath(returnFile);
        }
        return returnFile;
    }

    /**
     * Creates the parent directories of the specified file, if they do not already exist
     *
     * @param inFile
     * @throws java.io.IOException
     */
    private void ensurePath(File inFile) throws IOException {
        // The canonical form is used so that a relative path still has a parent directory to
        // create.
        File parentFile = inFile.getCanonicalFile().getParentFile();
        if (parentFile.exists() == false) {
            parentFile.mkdirs();
        }
    }

    @SuppressWarnings("PublicInnerClass")
    @XmlType(name = "")
    @XmlRootElement(name = "accessDetails")
    public static class DetailsHolder {

        /**
         * Each entry of the collection becomes one element of this name under the "accessDetails"
         * root, the same structure read expects.
         */
        @XmlElement(name = "cloudstreamsOauthDetails")
        Collection<OauthFileDetails> allDetails;

        public DetailsHolder() {
            allDetails = new HashSet<OauthFileDetails>();
        }

        public DetailsHolder(Collection<OauthFileDetails> inDetails) {
            allDetails = inDetails;
        }
    }
}
