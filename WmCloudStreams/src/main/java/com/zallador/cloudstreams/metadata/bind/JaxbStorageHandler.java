/*
 * Reads and writes objects of one JAXB-bound class as XML files, reusing the context, marshaller
 * and unmarshaller built once in the constructor. Load and save share the same event handler and,
 * when a schema file is given, the same schema, so invalid content raises in both directions.
 */
package com.zallador.cloudstreams.metadata.bind;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.xml.XMLConstants;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import org.xml.sax.SAXException;

/**
 * This is a helper class to simplify the loading and saving of JAXB objects to and from files.
 * 
 */
public class JaxbStorageHandler {

	private JAXBContext jaxbContext;
	/**
	 * JAXB marshallers and unmarshallers are not thread-safe, so concurrent use of one handler
	 * needs outside locking.
	 */
	private Marshaller marshaller;
	private Unmarshaller unmarshaller;

	public JaxbStorageHandler(Class<?> holderClass) throws JAXBException, SAXException {
		this(holderClass, null);
	}

	/**
	 * A null schema file skips XSD validation entirely; an unreadable or invalid schema file fails
	 * here with SAXException.
	 */
	public JaxbStorageHandler(Class<?> holderClass, File schemaURL) throws JAXBException, SAXException {
		this.jaxbContext = JAXBContext.newInstance(holderClass);
		this.unmarshaller = jaxbContext.createUnmarshaller();
		this.marshaller = jaxbContext.createMarshaller();

		unmarshaller.setEventHandler(new DefaultJaxbValidator());
		marshaller.setEventHandler(new DefaultJaxbValidator());

		if (schemaURL != null) {
			SchemaFactory sf = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI); 
			Schema schema = sf.newSchema(schemaURL);

			unmarshaller.setSchema(schema);
			marshaller.setSchema(schema);
		}

		// Formatted output only affects save, which writes indented XML.
		marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
	}

	public Object load(File inFile) throws JAXBException, IOException {
		FileInputStream fis = null;
		Object obj = null;

		try {
			fis = new FileInputStream(inFile);
			obj = unmarshaller.unmarshal(fis);
		} finally {
			// fis stays null when opening the file throws, so this check lets the original
			// exception propagate without a NullPointerException.
			if (fis != null) {
				fis.close();
			}
		}
		return obj;
	}

	/**
	 * FileOutputStream truncates an existing outFile before marshalling begins.
	 */
	public void save(Object obj, File outFile) throws JAXBException, IOException {
		FileOutputStream fos = null;

		try {
			fos = new FileOutputStream(outFile);
			marshaller.marshal(obj, fos);
		} finally {
			if (fos != null) {
				fos.close();
			}
		}
	}

}
