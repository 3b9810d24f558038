/*
 * Applies OAuth dynamic variables to the CloudStreams OAuth details XML file. process parses the
 * file and collects the attributes of each cloudstreamsOauthDetails element per alias. For each
 * alias in the grouped input properties, it maps XML keys to property names through
 * oauthSubstitutableProps. Keys with passman handles have encrypted values stored through
 * DynamicVariableUtils; other keys overwrite the XML attribute when the value differs. The whole
 * DOM is then written back to the same file.
 */
package com.zallador.cloudstreams.dynamicvariables.processors;

import com.zallador.cloudstreams.deployer.ns.assets.rt.utils.CloudStreamsConfigFileAccessor;
import com.zallador.cloudstreams.dynamicvariables.DynamicVariablesConstants;
import com.zallador.cloudstreams.dynamicvariables.utils.DynamicVariableUtils;
import com.zallador.is.dynamicvariables.DynamicVariablesEncryptor;
import com.zallador.is.dynamicvariables.DynamicVariablesException;
import com.zallador.is.dynamicvariables.DynamicVariablesHelper;
import com.zallador.is.dynamicvariables.processors.AbstractDynamicVariablesProcessor;
import com.wm.app.b2b.server.Resources;
import com.wm.app.b2b.server.Server;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class OAuthConfigProcessor extends AbstractDynamicVariablesProcessor {
	/**
	 * Maps an XML key to the name of the input property that supplies its value. It is filled by
	 * initOAuthSubstitutableProps on every process call, and the repeated puts leave the same
	 * entries.
	 */
	private Map<String, String> oauthSubstitutableProps = new HashMap<String, String>();

	public String getType() {
		return DynamicVariablesConstants.CLS_ASSET_TYPE_OAUTH;
	}

	/**
	 * Every failure, including parse and write errors, reaches the caller wrapped in a
	 * DynamicVariablesException.
	 */
	public void process(Properties p) throws DynamicVariablesException {
		Map<String, Properties> cloudStreamsProperties = DynamicVariablesHelper
				.groupProperties(p);

		try {
			Resources resources = Server.getResources();
			CloudStreamsConfigFileAccessor csConfigFileAccessor = new CloudStreamsConfigFileAccessor(resources);
			File oauthConfigFile = csConfigFileAccessor.getOAuthDetailsConfigFile();

			initOAuthSubstitutableProps();

			DocumentBuilderFactory factory = DocumentBuilderFactory
					.newInstance();
			// Do not resolve external entities
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			// A missing auth directory or missing file ends the call quietly, before any parsing
			// or writing happens.
			if (oauthConfigFile == null || !oauthConfigFile.exists()) {
				return;
			}
			Document doc = builder.parse(oauthConfigFile);

			Map<String, Map<String, Attr>> propertiesPerOAuthFromFile = getPropertiesPerOAuthFromFile(doc);

			if (cloudStreamsProperties != null && oauthConfigFile != null && oauthConfigFile.exists()) {				
				// Worked example: for alias sf1 whose group holds clientSecret, the XML key
				// clientSecretHandle maps to clientSecret. Because that key has a passman handle,
				// an encrypted value is stored under cloudstreamsOauth.client.secret.handle.sf1
				// instead of being written into the XML.
				for (String oauthAlias : cloudStreamsProperties.keySet()) {
					Map<String, String> passmanHandles = getPassmanHandles(oauthAlias);
					Properties oauthProperties = cloudStreamsProperties
							.get(oauthAlias);

					// The cast holds because getAttributes fills a LinkedHashMap. An alias with no
					// matching element in the file yields null and is skipped.
					LinkedHashMap<String, Attr> propsFromConfigFile = (LinkedHashMap<String, Attr>) propertiesPerOAuthFromFile
							.get(oauthAlias);

					if (propsFromConfigFile != null) {						
						for (String key : propsFromConfigFile.keySet()) {
							String equivalentPropKey = oauthSubstitutableProps
									.get(key);
							if (equivalentPropKey != null) {
								String propValueFromPropsFile = (String) oauthProperties
										.get(equivalentPropKey);

								if (propValueFromPropsFile != null) {
									Attr xmlAttr = propsFromConfigFile.get(key);
									String propValueFromConfigFile = xmlAttr
											.getValue();

									// For handle-backed keys the XML attribute is never rewritten,
									// and a value that is not encrypted is not stored either.
									if (passmanHandles.get(key) != null) {
										if (DynamicVariablesEncryptor.instance().isEncrypted(propValueFromPropsFile)) {
											DynamicVariableUtils.storePasswordInPassman(
													passmanHandles.get(key), propValueFromPropsFile);
										}
									} else {
										// Only changed values are set, although the document is
										// persisted afterwards in either case.
										if (!propValueFromPropsFile
												.equals(propValueFromConfigFile)) {
											xmlAttr.setValue(propValueFromPropsFile);
										}
									}
								}
							}
						}
					}
				}
			}
			// Persist the DOM to the disk
			persistDoc(oauthConfigFile, doc);
		} catch (Exception e) {
			throw new DynamicVariablesException(e);
		}
	}

	private void initOAuthSubstitutableProps() {
		// Map Key is the key that is used in the OAuth config file and map value is an
		// equivalent(substitutable) key extracted from a user input OAuth
		// properties file.
		oauthSubstitutableProps.put("clientId", "clientId");
		oauthSubstitutableProps.put("clientSecretHandle", "clientSecret");
		oauthSubstitutableProps.put("accessTokenHandle", "accessToken");
		oauthSubstitutableProps.put("token.secret", "accessTokenSecret");
		oauthSubstitutableProps.put("cloudstreamsOauth.instance.url",
				"instanceUrl");
		oauthSubstitutableProps.put("cloudstreamsOauth.refresh.url",
				"refreshUrl");
		oauthSubstitutableProps.put("refreshRequestTypeCustomService",
				"refreshRequestTypeCustomService");
		oauthSubstitutableProps.put("refresh.token", "refreshToken");
	}

	/**
	 * Only accessTokenHandle, clientSecretHandle and refresh.token have handles. Each handle name
	 * is a fixed prefix plus the alias, for example cloudstreamsOauth.refresh.token.handle.sf1.
	 */
	private Map<String, String> getPassmanHandles(String oauthAlias) throws Exception{
		Map<String, String> encryptableFields = new HashMap<String, String>();

		encryptableFields.put("accessTokenHandle",	"cloudstreamsOauth.access.token.handle." + oauthAlias);
		encryptableFields.put("clientSecretHandle",	"cloudstreamsOauth.client.secret.handle." + oauthAlias);
		encryptableFields.put("refresh.token",		"cloudstreamsOauth.refresh.token.handle." + oauthAlias);

		return encryptableFields;
	}

	/**
	 * Finds cloudstreamsOauthDetails elements anywhere in the document and keys their attributes
	 * by each element's aliasKey attribute; when an alias repeats, only the last element's
	 * attributes are kept.
	 */
	private Map<String, Map<String, Attr>> getPropertiesPerOAuthFromFile(Document doc) throws Exception{
		NodeList nodes = doc.getElementsByTagName("cloudstreamsOauthDetails");
		Map<String, Map<String, Attr>> oauthProperties = new HashMap<String, Map<String, Attr>>();

		if (nodes != null && nodes.getLength() > 0) {
			for (int i = 0; i < nodes.getLength(); i++) {
				Node item = nodes.item(i);
				if (item.getNodeType() == Node.ELEMENT_NODE) {
					Element assetElement = (Element) nodes.item(i);
					String oauthAlias = assetElement.getAttribute("aliasKey");

					LinkedHashMap<String, Attr> oauthAttrs = new LinkedHashMap<String, Attr>();
					getAttributes(assetElement, oauthAttrs);

					oauthProperties.put(oauthAlias, oauthAttrs);
				}
			}
		}

		return oauthProperties;
	}

	private void persistDoc(File xmlFile, Document doc) throws Exception {
		// Serialising before opening the stream means the file is truncated only after the bytes
		// are ready.
		byte[] bytes = docToBytes(doc);

		FileOutputStream foStream = new FileOutputStream(xmlFile);
		foStream.write(bytes);
		foStream.flush();
		foStream.close();		
		
	}
	
	/**
	 * Serialises the whole document in memory through an identity Transformer, producing UTF-8
	 * output with indentation.
	 */
	public static byte[] docToBytes(Document doc) throws TransformerException, IOException {
	    DOMSource src = new DOMSource(doc);
	    ByteArrayOutputStream baos = new ByteArrayOutputStream();
	    StreamResult res = new StreamResult(baos);
	    Transformer tfmr = TransformerFactory.newInstance().newTransformer();
	    tfmr.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
	    tfmr.setOutputProperty(OutputKeys.INDENT, "yes");
	    tfmr.transform(src, res);
	    byte[] bytes = baos.toByteArray();
	    baos.close();
	    return bytes;
	}

	/**
	 * Flattens the attributes of the element and of all its descendant elements into retMap, so a
	 * name seen again deeper in the tree overwrites the earlier entry.
	 */
	private static LinkedHashMap<String, Attr> getAttributes(
			Element assetElement, LinkedHashMap<String, Attr> retMap) {
		Node attributeNode;
		Attr attr;
		NamedNodeMap attributes = assetElement.getAttributes();

		for (int j = 0; j < attributes.getLength(); j++) {
			attributeNode = attributes.item(j);
			if (attributeNode.getNodeType() == Node.ATTRIBUTE_NODE) {
				attr = (Attr) attributeNode;

				String name = attr.getName();
				// A propertyKey attribute is paired with the attribute at the next index, which is
				// stored under propertyKey's value. If propertyKey="clientId" sits at index j, the
				// Attr at j+1 is mapped to clientId, and incrementing j keeps that attribute from
				// also being stored under its own name.
				if ("propertyKey".equals(name)) {
					Attr valueAttr;
					++j;
					Node nextNode = attributes.item(j);

					if (nextNode.getNodeType() == Node.ATTRIBUTE_NODE) {
						valueAttr = (Attr) nextNode;
						retMap.put(attr.getValue(), valueAttr);
					}
				} else {
					retMap.put(name, attr);
				}

			}
		}

		// Recursing over child elements puts nested property elements into the same map as the
		// parent's attributes.
		NodeList childNodes = assetElement.getChildNodes();

		for (int i = 0; i < childNodes.getLength(); i++) {

			if (Node.ELEMENT_NODE == childNodes.item(i).getNodeType()) {
				getAttributes((Element) childNodes.item(i), retMap);
			}

		}

		return retMap;
	}

}
