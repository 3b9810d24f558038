package com.zallador.pg.config;

import com.zallador.pg.exceptions.PGConfigurationException;
import com.zallador.pg.logging.PGLoggingResources;
import com.webmethods.sc.LocalizedMessage;
import com.webmethods.sc.logging.log4j.WmJournalLogger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.Iterator;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import org.apache.axiom.om.OMAttribute;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.impl.builder.StAXOMBuilder;

/**
 * PGServiceGlobalConfig is responsible to get/set the global service executor
 * configuration and persist it out to file.
 */
public class PGServiceGlobalConfig implements IServiceGlobalConfig {
	
	static PGLoggingResources LOG_RES = new PGLoggingResources(
			PGServiceGlobalConfig.class,
			PGLoggingResources.LoggingFacility.CORE);

	static WmJournalLogger logger = LOG_RES.logger();
	
	final static String SERVICE_FAULT_CONFIG_FILE = "serviceConfig.xml";
	final static String SERVICE_CONFIG = "serviceConfig";
	
	final static String MAKE_FAULT = "makefault";
	final static String REASON = "reason";
	final static String VALUE_ATTR = "value";
	final static String SEND_NATIVE_FAULT_ATTR = "sendNativeProviderFault";
	
	protected OMElement serviceConfig = null;
	/**
	 * Static, so it is shared by every instance. Each init call replaces it for all of them. Null
	 * means getServiceConfigFile picks the default path.
	 */
	protected static File serviceConfigFile = null;
	protected String faultReason = null;
	protected boolean sendNativeProviderFault = false;

	public PGServiceGlobalConfig() {
	}

	public PGServiceGlobalConfig(File faultConfigFile) throws Exception {
		init(faultConfigFile);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.zallador.pg.config.IServiceGlobalConfig#setSendNativeProviderFault
	 * (boolean)
	 */
	@Override
	public void setSendNativeProviderFault(boolean sendProviderFault) {
		// Updates only the first <makefault> child. The sendNativeProviderFault attribute is
		// added if it is missing. With no config or no <makefault>, neither the element
		// nor the field changes.
		OMElement omMakeFault = null;
		if (serviceConfig != null) {
			Iterator<OMElement> itKids = serviceConfig.getChildElements();
			while (itKids.hasNext()) {
				omMakeFault = itKids.next();
				if (MAKE_FAULT.equals(omMakeFault.getLocalName())) {
					OMAttribute omBoolAttr = omMakeFault
							.getAttribute(new QName(SEND_NATIVE_FAULT_ATTR));
					// Stored as the text "true" or "false".
					if (omBoolAttr == null) {
						omMakeFault.addAttribute(SEND_NATIVE_FAULT_ATTR, sendProviderFault + "", null);
					} else {
						omBoolAttr.setAttributeValue(sendProviderFault + "");
					}
					this.sendNativeProviderFault = sendProviderFault;
					return;
				}
			} // end of while loop
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.zallador.pg.config.IServiceGlobalConfig#isSendNativeProviderFault()
	 */
	@Override
	public boolean isSendNativeProviderFault() {
		return this.sendNativeProviderFault;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.zallador.pg.config.IServiceGlobalConfig#setFaultReason(java.lang
	 * .String)
	 */
	@Override
	public void setFaultReason(String reason) {
		String newFaultReason = null;
		
		// A null, empty or whitespace-only reason is replaced by the localized default. A
		// non-blank reason is stored untrimmed.
		int sz = (reason == null ? 0 : reason.trim().length());
		if (sz == 0) {
			newFaultReason = getDefaultFaultReason();
		} else {
			newFaultReason = reason;
		}

		OMElement omMakeFault = null;
		OMElement omReason = null;
		if (serviceConfig != null) {
			Iterator<OMElement> itKids = serviceConfig.getChildElements();
			while (itKids.hasNext()) {
				// there is only one child
				omMakeFault = itKids.next();
				if (MAKE_FAULT.equals(omMakeFault.getLocalName())) {
					// Only the first <reason> under <makefault> is written. Its value attribute
					// is added if missing. The field is updated only when the element was.
					itKids = omMakeFault.getChildElements();
					while (itKids.hasNext()) {
						omReason = itKids.next();
						if (REASON.equals(omReason.getLocalName())) {
							OMAttribute omReasonAttr = omReason
									.getAttribute(new QName(VALUE_ATTR));
							if (omReasonAttr == null) {
								omReason.addAttribute(VALUE_ATTR, newFaultReason, null);
							} else {
								omReasonAttr.setAttributeValue(newFaultReason);
							}
							this.faultReason = newFaultReason;
							return;
						}
					}

				}
			} // end of while loop
		}
	}

	/**
	 * @see com.zallador.pg.config.IServiceGlobalConfig#getFaultReason()
	 */
	@Override
	public String getFaultReason() {
		// A blank reason is lazily replaced by the default, which is then cached in the field.
		int sz = (faultReason == null ? 0 : faultReason.trim().length());
		if (sz == 0) {
			faultReason = getDefaultFaultReason();
		}
		return this.faultReason;
	}
	
	/**
	 * Sets the service config element and validates it.
	 * @param serviceConfig the service config element
	 */
	public void setServiceConfig(OMElement serviceConfig) throws Exception {
		// Assigned before validation, so the element stays set even if validation throws.
		this.serviceConfig = serviceConfig;
		validateConfig();
	}
	
	/**
	 * Save the configuration to file
	 * @see com.zallador.pg.config.IServiceGlobalConfig#saveConfig()
	 */
	@Override
	public void saveConfig() throws PGConfigurationException {
		// Writes the in-memory element, including changes from the setters. Any failure is logged
		// and rethrown as PGConfigurationException 0010.0029.
		try {
			saveAxiomToFile(serviceConfig, getServiceConfigFile());
			if (logger.isTraceEnabled()){
				File f = getServiceConfigFile();
				String path = (f == null) ? "null" : f.getAbsolutePath();
				logger.trace("0010.0032",
					new Object[] { path, serviceConfig.toString() });
			}
		} catch (Exception e) {
			File f = getServiceConfigFile();
			String path = (f == null) ? "null" : f.getAbsolutePath();
			logger.error("0010.0029",
					new Object[] { e.getMessage(),
						path,
						SERVICE_CONFIG, 
						serviceConfig.getLocalName() });
			throw new PGConfigurationException(PGServiceGlobalConfig.class, 
					"0010.0029",
					new Object[] { e.getMessage(),
						path,
						SERVICE_CONFIG, 
						serviceConfig.getLocalName() }) ;
						
		}				
		
	}
	
	public void init() throws Exception {
		// A null file means the default path from getServiceConfigFile.
		init(null);
	}
	
	/**
	 * The one method to do the initialisation work.
	 * @param faultConfigFile The config file to load
	 * 
	 * @throws Exception
	 */
	private void init(File faultConfigFile) throws Exception {
		// Must be set before loading, because getServiceConfigFile reads it.
		serviceConfigFile = faultConfigFile;

		// create serviceConfig element from the config file
		this.serviceConfig = loadFileToAxiom(getServiceConfigFile());
		
		// Validation also copies the <makefault> values into the fields the getters return.
		validateConfig();
		
		if (logger.isTraceEnabled()){
			File f = getServiceConfigFile();
			String path = (f == null) ? "null" : f.getAbsolutePath();
			logger.trace("0010.0034",
				new Object[] { path, serviceConfig.toString() });
		}		

	}
	
	/**
	 * Checks the service config to see if it is valid or not.
	 * If valid reads directly the details of makefault element into local fields 
	 * for fast retreival later, rather than having to search through the
	 * element every time.
	 * @throws PGConfigurationException Thrown when invalid. 
	 */
	private void validateConfig() throws PGConfigurationException {
		try {
			// The root element must be named serviceConfig. Otherwise 0010.0031 is thrown.
			if (!SERVICE_CONFIG.equals(serviceConfig.getLocalName())) {
				logger.error("0010.0031",
						new Object[] { getServiceConfigFile().getAbsolutePath(), 
							SERVICE_CONFIG,
							serviceConfig.getLocalName() });
				throw new PGConfigurationException(
						PGServiceGlobalConfig.class, "0010.0031",
						new Object[] { getServiceConfigFile().getAbsolutePath(), 
							SERVICE_CONFIG,
							serviceConfig.getLocalName() });
			}

			OMElement omMakeFault = null;
			OMElement omReason = null;
			
			if (serviceConfig != null) {
				Iterator<OMElement> itKids = serviceConfig.getChildElements();
				
				// there is only one child
				if (itKids.hasNext()) {
					omMakeFault = itKids.next();
					if (MAKE_FAULT.equals(omMakeFault.getLocalName())) {
						// has attributes on the <makefault> element
						String boolAttr = omMakeFault.getAttributeValue(new QName(
								SEND_NATIVE_FAULT_ATTR));
						// A missing attribute or any text other than "true" (any case) gives
						// false.
						sendNativeProviderFault = Boolean.parseBoolean(boolAttr);
					}
	
					itKids = omMakeFault.getChildElements();
					while (itKids.hasNext()) {
						omReason = itKids.next();
						if (REASON.equals(omReason.getLocalName())) {
							// May leave the field null or blank. getFaultReason substitutes the
							// default then.
							faultReason = omReason.getAttributeValue(new QName(
									VALUE_ATTR));
						return;					
						}
					} // end of while loop
				}
			}

		} catch (PGConfigurationException pge) {
			// Rethrown as is, so the specific message is not wrapped a second time.
			throw pge;
		} catch (Exception e) {
			logger.error("0010.0030",
					new Object[] { getServiceConfigFile().getAbsolutePath(), 
						e.getMessage() }, e);
			throw new PGConfigurationException(
					PGServiceGlobalConfig.class, "0010.0030",
					new Object[] { getServiceConfigFile().getAbsolutePath(), 
							e.getMessage() });
		}		
	}

	public void destroy() {
	}

	/**
	 * Create an Axis2 OMElement from an XML string
	 * 
	 * @param xmlString
	 * @return
	 * @throws Exception
	 */
	public OMElement loadStringToAxiom(String xmlString) throws Exception {
		OMElement omElement = null;
		StringReader sr = new StringReader(xmlString);
		BufferedReader br = new BufferedReader(sr);
		XMLInputFactory factory = XMLInputFactory.newInstance();
		// DTD support and external entities are turned off, so parsing never loads content
		// declared outside the XML string.
		factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
		factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
		XMLStreamReader reader = factory.createXMLStreamReader(br);
		StAXOMBuilder builder = new StAXOMBuilder(reader);
		omElement = builder.getDocumentElement();
		
		return omElement;
	}
	
	/**
	 * Create an Axis2 OMElement from an XML file
	 * 
	 * @param xmlFile
	 * @return
	 * @throws Exception
	 */
	private OMElement loadFileToAxiom(File xmlFile) throws Exception {
		FileInputStream fis = null;
		OMElement omElement = null;
		try {
			fis = new FileInputStream(xmlFile);

			InputStreamReader ir = new InputStreamReader(fis);
			BufferedReader br = new BufferedReader(ir, 1024);
			XMLInputFactory factory = XMLInputFactory.newInstance();
			// Same parser settings as loadStringToAxiom, applied to file input.
			factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
			factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
			XMLStreamReader reader = factory.createXMLStreamReader(br);
			StAXOMBuilder builder = new StAXOMBuilder(reader);
			omElement = builder.getDocumentElement();
			omElement.build();
		} finally {
			if (fis != null)
				fis.close();
		}
		return omElement;
	}

	/**
	 * Save an Axis2 OMelement to file
	 * 
	 * @param omConfig
	 * @param xmlFile
	 * @throws Exception
	 */
	private void saveAxiomToFile(OMElement omConfig, File xmlFile)
			throws Exception {
		FileOutputStream fos = null;
		try {
			// Opening the stream truncates any existing file before the new content is written.
			fos = new FileOutputStream(xmlFile);
			XMLStreamWriter writer = XMLOutputFactory.newInstance()
					.createXMLStreamWriter(fos);
			omConfig.serialize(writer);
			// Flushes the writer's buffer into the stream before it is closed.
			writer.flush();
		} finally {
			if (fos != null)
				fos.close();
		}
	}

	static File getServiceConfigFile() {
		if (serviceConfigFile == null) {
			// <synapse.home>/resources
			String rootDir = System.getProperty("synapse.home", ".");
			serviceConfigFile = new File(rootDir, 
					"resources/" + SERVICE_FAULT_CONFIG_FILE);
		}
		return serviceConfigFile;
	}

	private static String getDefaultFaultReason() {
		// The default reason is the localized text of message 0010.0035.
		LocalizedMessage msg = LOG_RES.newMessage("0010.0035");		
		return msg.getMessage();
	}
}
