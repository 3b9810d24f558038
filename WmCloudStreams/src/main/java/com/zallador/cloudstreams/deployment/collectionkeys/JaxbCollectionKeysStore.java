/*
 * Persists CollectionKeys groups in a single XML file, cls-collectionKeys.xml, inside the target
 * directory. write wraps the whole collection in a ServicesHolder, which produces a services root
 * with one cloudstreamsCollectionKeys child per group. read streams that file back with StAX and
 * unmarshals each child separately. Errors on either side are logged rather than thrown.
 */
package com.zallador.cloudstreams.deployment.collectionkeys;

import com.zallador.cloudstreams.logging.ICloudStreamsLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.TreeSet;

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

/** Stores and retrieves collection keys in an XML file using JAXB. */
public class JaxbCollectionKeysStore implements ICollectionKeysStore {
 
	public final static String KEYS_FILE_NAME = "cls-collectionKeys.xml";

	JAXBContext ctx;
	String namesFileStore;
	Unmarshaller unmarshaller;
	Marshaller marshaller;
	
	
	/**
	 * The JAXB context is built from ServicesHolder, which reaches CollectionKeys through its
	 * field. On a JAXBException only a log entry is made, and the marshaller and unmarshaller stay
	 * null.
	 */
	public JaxbCollectionKeysStore(String inTargetDir) {
		try {
			namesFileStore = inTargetDir + "/" + KEYS_FILE_NAME;
			ctx = JAXBContext.newInstance(ServicesHolder.class);
			unmarshaller = ctx.createUnmarshaller();
			marshaller = ctx.createMarshaller();
			marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
		} catch (JAXBException e) {
			ICloudStreamsLogger.deployLogger.error("0102.0031", e.getMessage(), e);
		}
	}

	public void shutdown() {
		ctx = null;
		marshaller = null;
		unmarshaller = null;
	}
	
	@Override
	public Collection<CollectionKeys> read() {
		// Keeps the order of groups in the file. CollectionKeys does not override equals, so this
		// set does not merge groups that share a service name.
		Collection<CollectionKeys> names = new LinkedHashSet<CollectionKeys>(); 
		try {
			File namesFile = new File(namesFileStore);
			ICloudStreamsLogger.deployLogger.trace("0102.0037", new Object[] {namesFile.getAbsolutePath()});
			// A missing file yields an empty result after an error log; an exception leaves
			// whatever groups were read before it.
			if(namesFile.exists()) {
				readUsingStAX(namesFile, names);
			}
			else
				ICloudStreamsLogger.deployLogger.error("0102.0034", namesFile.getAbsolutePath()); 
		} catch (Exception e) {
			ICloudStreamsLogger.deployLogger.error("0102.0032", new Object[] {namesFileStore, e.getMessage()}, e);
			e.printStackTrace();
		}
		return names;		
	}
	
	private void readUsingStAX(File dataFile, Collection<CollectionKeys> population) throws Exception {
		XMLInputFactory xif = XMLInputFactory.newInstance(); 
		xif.setProperty(XMLInputFactory.SUPPORT_DTD, false);
		xif.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
		int count = 0;
		FileInputStream fis = new FileInputStream(dataFile);
		try {
			XMLEventReader xer = xif.createXMLEventReader(fis);
			// The filtered reader sees only start elements and is used to find positions.
			// Unmarshalling reads from the underlying reader xer, so JAXB receives each whole
			// element.
			XMLEventReader fer = xif.createFilteredReader(xer, new EventFilter() {
				@Override
				public boolean accept(XMLEvent event) {
					return event.getEventType() == XMLEvent.START_ELEMENT;
				}
			});

			// skip to start element
			StartElement firstEl = (StartElement)fer.nextEvent();
			// Any root other than services is skipped, leaving the collection empty.
			if(firstEl != null && firstEl.getName().getLocalPart().equals("services")) {
				// After the root, peek on the filtered reader moves to the next start element,
				// which is each child in turn; it returns null once no start element remains,
				// which ends the loop.
				while(fer.peek() != null) {
					Object o = unmarshaller.unmarshal(xer);
					assert o != null && o instanceof CollectionKeys;
					population.add((CollectionKeys)o);
					count++;
				}
				ICloudStreamsLogger.deployLogger.info("0102.0035", new Object[] {count, dataFile});
				fer.close();
			}
		} finally {
			fis.close();
		}
	}
	
	@Override
	public void write(Collection<CollectionKeys> names) {
		if(names != null) {
			ServicesHolder holder = new ServicesHolder();
			holder.allNames = names;
			try {
				File output = new File(namesFileStore);
				if(!output.exists())
					ensurePath(output);
				ICloudStreamsLogger.deployLogger.trace("0102.0036", output.getAbsolutePath());
				marshaller.marshal(holder, output);
			} catch(Exception e) {
				ICloudStreamsLogger.deployLogger.error("0102.0033", new Object[] {namesFileStore, e.getMessage()}, e);
			}
		}
	}

	/**
	 * mkdirs returns false when the directory already exists, so an error is logged only if the
	 * parent still is not a directory afterwards.
	 */
	private void ensurePath(File inFile) throws IOException {
		File parentFile = inFile.getCanonicalFile().getParentFile();
		boolean isCreated = parentFile.mkdirs();
		if(!isCreated && !parentFile.isDirectory()) {
			ICloudStreamsLogger.deployLogger.error("0102.0038", new Object[] {parentFile});
		}
	}
	
	@XmlRootElement(name="services")
	@XmlType(name = "")
	public static class ServicesHolder {
		@XmlElement(name="cloudstreamsCollectionKeys")
		Collection<CollectionKeys> allNames;
		
		public ServicesHolder() {
			allNames = new TreeSet<CollectionKeys>();
		}
		
		public ServicesHolder(Collection<CollectionKeys> names) {
			allNames = names;
		}
	}
}
