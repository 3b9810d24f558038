/*
 * Stores consumers in one XML document whose root "consumers" element holds repeated "consumer"
 * elements. Reading streams the file with StAX and unmarshals one consumer fragment at a time into
 * an ordered set, while writing wraps the whole collection in ConsumersHolder and marshals it in
 * one pass, creating missing parent directories first. Both paths resolve the file from
 * consumerFileStore on every call, so setConsumerFileStore affects the next read or write.
 * Failures are logged and never thrown to the caller.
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

/**
 * Implements IConsumerStore to persist consumers. Implementation uses JAXB
 * serialization and a File backing strategy.
 * 
 *
 */
public class JaxbFileStore implements IConsumerStore {

	public final String DEFAULT_CONSUMERS_FILE = "consumers/pg-consumers.xml";
	JAXBContext ctx;
	String consumerFileStore;
	Unmarshaller unmarshaller;
	Marshaller marshaller;

	private static final PGLoggingResources LOG_RES = new PGLoggingResources(JaxbFileStore.class,
			PGLoggingResources.LoggingFacility.CORE);
	static WmJournalLogger logger = LOG_RES.logger();



	/**
	 * The JAXB context, unmarshaller and marshaller are built once here and reused by every read
	 * and write; a JAXBException is only logged.
	 */
	public JaxbFileStore() {
		try {
			consumerFileStore = DEFAULT_CONSUMERS_FILE;
			ctx = JAXBContext.newInstance(ConsumersHolder.class);
			unmarshaller = ctx.createUnmarshaller();
			marshaller = ctx.createMarshaller();
			marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
		} catch (JAXBException e) {
			logger.error("0010.0183", e.getMessage(), e);
		}
	}

	private void shutdown() {
		ctx = null;
		marshaller = null;
		unmarshaller = null;
	}

	/**
	 * The configured path, "consumers/pg-consumers.xml" unless changed, is resolved through
	 * ConfigUtil each time rather than cached.
	 */
	protected File getConsumerFile() throws Exception {
		String resolvedPath = ConfigUtil.getInstance().getResourceByPath(
				consumerFileStore);
		return new File(resolvedPath);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.zallador.pg.consumers.IConsumerStore#read()
	 */
	@Override
	public Collection<Consumer> read() {

		// Insertion order follows the file, and a consumer equal to one read earlier is dropped by
		// the set.
		Collection<Consumer> consumers = new LinkedHashSet<Consumer>();

		try {
			File consumerFile = getConsumerFile();
			logger.trace("0010.0176", new Object[] { consumerFile.getAbsolutePath() });

			if (consumerFile.exists()) {
				readUsingStAX(consumerFile, consumers);
			} else {
				logger.warn("0010.0020", consumerFile.getAbsolutePath());

			}
		} catch (Exception e) {
			// Consumers added before a parse failure stay in the set, so a partly read file still
			// returns its leading entries.
			logger.error("0010.0184", new Object[] {consumerFileStore, e.getMessage()}, e);
		}

		return consumers;
	}

	/**
	 * Read elements from file iteratively (fragment-by-fragment) using the
	 * JAXB-StAX approach
	 * 
	 * @param dataFile
	 *            - the file to read
	 * @param population
	 *            - the collection the read consumers are added to
	 * @throws Exception
	 *             - if the file can't be read or parsed
	 */
	private void readUsingStAX(File dataFile, Collection<Consumer> population)
			throws Exception {

		XMLInputFactory xif = XMLInputFactory.newInstance();
		// no DTDs or external entities in the consumers file
		xif.setProperty(XMLInputFactory.SUPPORT_DTD, false);
		xif.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
		int count = 0;

		FileInputStream fis = new FileInputStream(dataFile);
		try {
			XMLEventReader xer = xif.createXMLEventReader(fis);

			// The filtered view only finds the root and tests for further elements; unmarshalling
			// reads the unfiltered reader so each fragment keeps its text and end tags.
			XMLEventReader fer = xif.createFilteredReader(xer,
					new EventFilter() {
						@Override
						public boolean accept(XMLEvent event) {
							return event.getEventType() == XMLStreamConstants.START_ELEMENT;
						}
					});

			// If the first start element is not "consumers", nothing is read and no count is
			// logged.
			StartElement firstEl = (StartElement) fer.nextEvent();
			if (firstEl != null && firstEl.getName().getLocalPart().equals("consumers")) {
				

				// Peeking on the filtered reader looks ahead past whitespace and end tags to the
				// next start element; null means the document holds none, which ends the loop.
				while (fer.peek() != null) {
					Object o = unmarshaller.unmarshal(xer);
					assert (o != null && o instanceof Consumer);

					population.add((Consumer) o);
					count++;
				}
				
				logger.info("0010.0021", new Object[] { count, dataFile });

				fer.close();
			}
		} finally {
			fis.close();
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.zallador.pg.consumers.IConsumerStore#write()
	 */
	@Override
	public void write(Collection<Consumer> consumers) {

		// A null collection writes nothing, while an empty one writes a root element with no
		// consumers.
		if (consumers != null) {
			ConsumersHolder holder = new ConsumersHolder();
			holder.allConsumers = consumers;

			try {

				File output = getConsumerFile();
				// Directories are checked only when the file is absent; an existing file is simply
				// overwritten by marshal.
				if (!output.exists()) {
					ensurePath(output);
				}
				logger.info("0010.0022", output.getAbsolutePath());
				marshaller.marshal(holder, output);
			} catch (Exception e) {
				logger.error("0010.0185", new Object[] {consumerFileStore, e.getMessage()}, e);
			}
		}
	}

	/**
	 * Check/create the directory structure for the specified file
	 * 
	 * @param inFile
	 *            - the file to check
	 * @throws IOException
	 *             - if we can't retrieve the canonical path
	 */
	private void ensurePath(final File inFile) throws IOException {

		// The canonical form gives a relative path a real parent directory. A failed mkdirs is
		// only logged, and the marshal that follows then fails inside write's catch.
		final File parentFile = inFile.getCanonicalFile().getParentFile();
		if (!parentFile.exists() && (!parentFile.mkdirs())) {
			logger.error("0010.0733", new Object[] { parentFile });
		}
	}

	/**
	 * @param consumerFileStore
	 *            the consumerFileStore to set
	 */
	public void setConsumerFileStore(String consumerFileStore) {
		this.consumerFileStore = consumerFileStore;
	}

	/** 
	 * Root holder for the individual consumers
	 */
	@XmlType(name = "")
	@XmlRootElement(name = "consumers")
	public static class ConsumersHolder {
		/**
		 * Each entry becomes a "consumer" element directly under the root, which is the layout
		 * readUsingStAX expects.
		 */
		@XmlElement(name="consumer")
		Collection<Consumer> allConsumers = new HashSet<Consumer>();
	}
}
