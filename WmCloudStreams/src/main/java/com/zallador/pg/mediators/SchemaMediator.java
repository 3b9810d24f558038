/*
 * Validates the first child element of the SOAP body against all XML schemas of the message's
 * Axis2 service, and raises a PolicyViolationException when validation fails. The first mediate
 * call runs init, which does three things: it serializes each schema document, compiles them
 * together into one Schema using a resolver that serves imports from a namespace-to-text map, and
 * fills a pool of schema-aware SAX parsers sized by configuration. Each later call borrows a
 * parser from the shared pool, waiting until one is free, validates with a new Validator, and
 * returns the parser in a finally block. The spf field marks finished setup because it is assigned
 * last.
 */
package com.zallador.pg.mediators;

import com.zallador.pg.config.PGConfiguration;
import com.zallador.pg.exceptions.PolicyViolationException;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.util.ConfigUtil;
import com.webmethods.sc.logging.log4j2.logger.WmJournalLogger;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.Source;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.sax.SAXSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.soap.SOAPBody;
import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.axis2.description.AxisOperation;
import org.apache.axis2.description.AxisService;
import org.apache.synapse.MessageContext;
import org.apache.synapse.core.axis2.Axis2MessageContext;
import org.apache.ws.commons.schema.XmlSchema;
import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.w3c.dom.Document;
import org.w3c.dom.ls.LSInput;
import org.w3c.dom.ls.LSResourceResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class SchemaMediator extends NamedAbstractMediator {
	/**
	 * Only exposed through the getter and setter; mediate names the Axis2 service in its messages
	 * instead.
	 */
	String proxyServiceName;
	/**
	 * Pool shared by concurrent mediate calls. Every access synchronizes on the list itself, which
	 * is also the monitor for wait and notify.
	 */
	List<SAXParser> parsers = new ArrayList<SAXParser>();
	static final PGLoggingResources LOG_RES = new PGLoggingResources(SchemaMediator.class, PGLoggingResources.LoggingFacility.MEDIATORS);
	static WmJournalLogger logger = LOG_RES.logger();

	/**
	 * Compiled once in init and afterwards only read. Each validation creates its own Validator,
	 * since JAXP Schema objects may be shared across threads but Validator instances may not.
	 */
	private Schema cachedSchema;
	/**
	 * volatile, so a thread that sees it non-null also sees the schema and pool written before it
	 * in init.
	 */
	private volatile SAXParserFactory spf = null;

	public SchemaMediator(String name) {
		super(name);
	}

	public SchemaMediator(String name, String proxyServiceName) {
		super(name);
		this.proxyServiceName = proxyServiceName;
	}

	@Override
	public boolean mediate(MessageContext synCtx) {
		boolean result = false;

		org.apache.axis2.context.MessageContext axis2MC = ((Axis2MessageContext) synCtx).getAxis2MessageContext();
		if (axis2MC != null) {

			String bodyStr = null;
			SOAPEnvelope soapEnv = axis2MC.getEnvelope();
			if (soapEnv != null) {
				SOAPBody body = soapEnv.getBody();
				if (body != null) {
					OMElement bodyEl = body.getFirstElement();
					if (bodyEl != null) {
						bodyStr = bodyEl.toString();
					}
				}
			}
			// A missing or empty body becomes "", which the parser rejects as a document with no
			// root element. That failure ends in the catch below and becomes a policy violation.
			if (bodyStr == null) {
				bodyStr = "";
			}
			// Unlocked fast check; init checks again while holding the lock, so only one thread
			// builds the schema and pool.
			if (spf == null) {
				init(synCtx);
			}
			SAXParser saxParser = null;
			try {
				// take a parser from the pool, waiting until one is returned
				synchronized (parsers) {
					// Waits while the pool is empty, then takes the head. The loop repeats when
					// another thread took the freed parser first or the wait returned with the
					// pool still empty.
					do {
						if (parsers.size() == 0) {
							parsers.wait();
						}
						if (parsers.size() > 0) {
							saxParser = parsers.remove(0);
						}
					} while (saxParser == null);
				}
				// The borrowed parser's namespace-aware XMLReader feeds the Validator. The body
				// text is encoded with the platform default charset.
				SAXSource bodySrc = new SAXSource(saxParser.getXMLReader(), new InputSource(new ByteArrayInputStream(bodyStr.getBytes())));
				Validator validator = cachedSchema.newValidator();
				validator.validate(bodySrc);
				result = true;
				logger.trace("0070.0034",
						new Object[] { axis2MC.getTo(), axis2MC.getAxisOperation().getMessageExchangePattern(), bodyStr });
			} catch (PolicyViolationException pve) {
				throw pve;
			} catch (Exception e) {
				AxisService as = axis2MC.getAxisService();
				AxisOperation ao = axis2MC.getAxisOperation();
				String proxyName = as.getName();
				logger.error("0070.0026", new Object[] { proxyName, ao.getMessageExchangePattern(), bodyStr }, e);
				String msg = LOG_RES.newMessage("0070.0026", new Object[] { proxyName, ao.getMessageExchangePattern(), bodyStr }).getMessage();
				throw getPolicyViolationException(synCtx, this.getClass(), "0070.0026", msg, e);
			} finally {
				// The parser is reset and returned to the pool, and notify wakes one waiting
				// thread, which keeps the pool size constant; this step is skipped only when no
				// parser was taken.
				if (saxParser != null) {
					saxParser.reset();
					synchronized (parsers) {
						parsers.add(saxParser);
						parsers.notify();
					}
				}
			}
		}
		return result;
	}

	/**
	 * This is synchronized, and the spf check makes repeated calls no-ops once the parser pool
	 * exists. The parsers are added only after the schema is compiled.
	 */
	protected synchronized void init(MessageContext synCtx) {
		// An I/O, parser-configuration or SAX failure is logged and rethrown as a
		// PolicyViolationException. Because spf is still null at that point, the next message
		// tries initialization again.
		org.apache.axis2.context.MessageContext axis2MC = ((Axis2MessageContext) synCtx).getAxis2MessageContext();
		String serviceName = null;
		try {
			if (spf == null) {
				if (axis2MC != null) {
					List<Source> allSources = new ArrayList<Source>();
					AxisService axisSvc = axis2MC.getAxisService();
					serviceName = axisSvc.getName();
					List schemas = axisSvc.getSchema();
					String systemID = null;
					Map<String, String> sourceMap = new HashMap<String, String>();
					// Entries of the service's schema list that are not XmlSchema instances are
					// skipped.
					for (Object o : schemas) {
						if (o instanceof XmlSchema) {
							XmlSchema xs = (XmlSchema) o;
							Document[] docArr = xs.getAllSchemas();
							for (Document d : docArr) {
								Source src = new DOMSource(d);
								StringWriter sw = new StringWriter();
								src.setSystemId(systemID);
								OutputFormat format = new OutputFormat(d);
								format.setLineWidth(65);
								format.setIndenting(true);
								format.setIndent(2);
								XMLSerializer serializer = new XMLSerializer(sw, format);
								serializer.serialize(d);
								String s = sw.toString();
								// A schema is registered for import resolution only when it
								// produced exactly one document and has a target namespace. It is
								// keyed by that namespace and stored as the serialized text built
								// above.
								if (docArr.length == 1 && xs.getTargetNamespace() != null)
									sourceMap.put(xs.getTargetNamespace(), s);
								logger.trace("0070.0038", new Object[] { serviceName, sw.toString() });
								allSources.add(src);
							}
						}
					}
					SchemaFactory sFac = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
					// The resolver is installed before newSchema, so imports between the service's
					// schemas are answered from sourceMap during compilation.
					sFac.setResourceResolver(new SchemaResourceResolver(sourceMap));
					// All documents are compiled into one Schema, so the body element may be
					// declared in any of the service's schemas.
					cachedSchema = sFac.newSchema(allSources.toArray(new Source[allSources.size()]));
					
					logger.debug("0070.0033", serviceName);
					SAXParserFactory factory = SAXParserFactory.newInstance();
					factory.setNamespaceAware(true);
					factory.setSchema(cachedSchema);

					PGConfiguration pgConfig = (PGConfiguration) ConfigUtil.getInstance().getBean("pgconfiguration");
					int pCount = pgConfig.getSchemaValidationPoolSize();
					// A configured size below 1 is raised to 1; for example, 0 or -3 yields one
					// parser, since an empty pool would leave mediate waiting with nothing ever
					// returned.
					if (pCount < 1) {
						pCount = 1;
					}
					// Parsers are created into a local list first and then published in one locked
					// step, so a failure while creating them leaves the pool empty. notifyAll then
					// wakes every thread already waiting.
					List<SAXParser> created = new ArrayList<SAXParser>();
					for (int idx = 0; idx < pCount; idx++) {
						SAXParser saxParser = factory.newSAXParser();
						created.add(saxParser);
					}
					synchronized (parsers) {
						parsers.addAll(created);
						parsers.notifyAll();
					}
					// Assigned only after the schema is compiled and the pool is filled, so
					// threads that skip init through the unlocked check find both ready.
					spf = factory;
				}
			}
		} catch (IOException e) {
			logger.error("0070.0032", new Object[] { serviceName }, e);
			throw getPolicyViolationException(synCtx, this.getClass(), "0070.0032", e, new Object[] { serviceName });
		} catch (ParserConfigurationException e) {
			logger.error("0070.0032", new Object[] { serviceName }, e);
			throw getPolicyViolationException(synCtx, this.getClass(), "0070.0032", e, new Object[] { serviceName });
		} catch (SAXException e) {
			logger.error("0070.0032", new Object[] { serviceName }, e);
			throw getPolicyViolationException(synCtx, this.getClass(), "0070.0032", e, new Object[] { serviceName });
		}
	}

	public String getProxyServiceName() {
		return proxyServiceName;
	}

	public void setProxyServiceName(String proxyServiceName) {
		this.proxyServiceName = proxyServiceName;
	}
	
	/**
	 * Maps an import's namespace to the text stored in sourceMap. For an unregistered namespace,
	 * the returned input has null string data, and by the DOM LS rules the schema factory then
	 * falls back to the system or public ID.
	 */
	class SchemaResourceResolver implements LSResourceResolver {
		private Map<String, String> sourceMap;
		public SchemaResourceResolver(Map<String, String> sourceMap) {
			this.sourceMap = sourceMap;
		}

		@Override
		public LSInput resolveResource(String type, String namespaceURI, String publicId, String systemId, String baseURI) {
			// resolve imported schemas by their target namespace
			return new SchemaLSInput(publicId, systemId, baseURI, this.sourceMap.get(namespaceURI));
		}

	}
	/**
	 * Carries schema text as string data only. The byte and character streams and the encoding are
	 * always null, and every setter except setBaseURI ignores its argument.
	 */
	class SchemaLSInput implements LSInput {
		private String publicId;
		private String systemId;
		private String baseURI;
		private String stringData;

		public SchemaLSInput(String publicId, String systemId, String baseURI, String stringData) {
			this.publicId = publicId;
			this.systemId = systemId;
			this.baseURI = baseURI;
			this.stringData = stringData;
		}

		@Override
		public String getBaseURI() {
			return baseURI;
		}

		@Override
		public InputStream getByteStream() {
			return null;
		}

		@Override
		public boolean getCertifiedText() {
			return false;
		}

		@Override
		public Reader getCharacterStream() {
			return null;
		}

		@Override
		public String getEncoding() {
			return null;
		}

		@Override
		public String getPublicId() {
			return publicId;
		}

		@Override
		public String getStringData() {
			return stringData;
		}

		@Override
		public String getSystemId() {
			return systemId;
		}

		@Override
		public void setBaseURI(String baseURI) {
			this.baseURI = baseURI;
		}

		@Override
		public void setByteStream(InputStream byteStream) {
		}

		@Override
		public void setCertifiedText(boolean certifiedText) {

		}

		@Override
		public void setCharacterStream(Reader characterStream) {

		}

		@Override
		public void setEncoding(String encoding) {
		}

		@Override
		public void setPublicId(String publicId) {
		}

		@Override
		public void setStringData(String stringData) {
		}

		@Override
		public void setSystemId(String systemId) {
		}

	}
}
