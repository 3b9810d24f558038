/*
 * Static XML helpers that parse a string into an Axiom element or a W3C DOM document and write a
 * DOM node to a stream. They also convert XMLGregorianCalendar values to Calendar, Date or epoch
 * milliseconds, and rewrite the text of XPath-selected elements in a copy of an Axiom tree. The
 * date helpers all go through toCalendar and turn null input into null, or into 0 for
 * milliseconds.
 */
package com.zallador.pg.util;

import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javax.xml.datatype.XMLGregorianCalendar;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.impl.builder.StAXOMBuilder;
import org.apache.axiom.om.util.StAXUtils;
import org.apache.axiom.om.xpath.AXIOMXPath;
import org.jaxen.JaxenException;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class XMLUtils {
	
	public static final String ENCODING_CHAR_SET = "UTF-8";
	
	public static OMElement createOMElement(String xml) throws XMLStreamException, UnsupportedEncodingException{
		// The string is encoded to UTF-8 bytes so that the StAX reader parses a byte stream. Axiom
		// builds the rest of the tree from the reader as it is navigated.
		byte[] xmlBytes = xml.getBytes(ENCODING_CHAR_SET);
		ByteArrayInputStream s = new ByteArrayInputStream(xmlBytes);
		XMLStreamReader reader = StAXUtils.createXMLStreamReader(s);
		StAXOMBuilder builder = new StAXOMBuilder(reader);
		return builder.getDocumentElement();
		
	}
	
	
	public static void outDOMNode(Node node, OutputStream os)
    throws Exception
  {
    // A transformer created without a stylesheet is an identity transform, so the node is
    // serialized to the stream as it is.
    Transformer transformer = TransformerFactory.newInstance().newTransformer();
    Source source = new DOMSource(node);
    Result result = new StreamResult(os);
    
    transformer.transform(source, result);
  }
	
	public static Document toDoc(String xml)
    throws Exception
  {
    Document document = null;
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    // Without namespace awareness, parsed nodes report null from getLocalName and getNamespaceURI.
    factory.setNamespaceAware(true);
    // do not resolve external entities or DTDs
    try {
      // setFeature throws when the parser lacks a feature. The catch lets parsing go on with
      // whichever features were set before the failing one.
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    } catch (ParserConfigurationException e) {
      // parser does not support these features
    }
    
    InputSource is = new InputSource(new StringReader(xml));
    

    DocumentBuilder builder = factory.newDocumentBuilder();
    if (builder != null) {
      // Malformed input surfaces as a SAXException through the throws clause.
      document = builder.parse(is);
    }
    return document;
  }
	
	
public static long toMillis(XMLGregorianCalendar inCalendar) {
	// Null input gives 0 rather than an exception.
	long returnMs = 0;
	if (inCalendar != null) {
		returnMs = toCalendar(inCalendar).getTimeInMillis();		
	}
	return returnMs;
	
	
}

public static Calendar toCalendar(XMLGregorianCalendar inCalendar) {
	Calendar returnCal = null;
	if (inCalendar != null) {
		// Fields left undefined in the XML value get defaults; for example, a value with no time
		// zone takes the default zone.
		returnCal = inCalendar.toGregorianCalendar();
	}
	return returnCal;
}

public static Date toDate(XMLGregorianCalendar inCalendar) {
	Date returnDate = null;
	Calendar tempCalendar = toCalendar(inCalendar);
	if (tempCalendar != null) {
		// The Date is built from the millisecond value, so it keeps the instant but not the
		// calendar's time zone.
		returnDate = new Date(tempCalendar.getTimeInMillis());
		
	}
	return returnDate;
}



/**
 * Filters string values, if any exist, in an OMElement.
 * The {@code #sourceEl} will not be changed, instead a new OMElement will be returned
 * with the filtered values.
 * 
 * @param sourceEl	- the subject element
 * @param xpath		- the xpath used to access the nodes that should be filtered
 * @param filter	- the filter which will transform the string values.
 * @return a new OMElement with the filtered string values.
 */
public static OMElement filterStrings(OMElement sourceEl, AXIOMXPath xpath, IFilter2 filter) {
	// If any argument is null, the same source object is returned without a copy.
	OMElement updatedEl = sourceEl;
	
	if(sourceEl != null && xpath != null && filter != null) {
		// Evaluating the XPath against the clone means the matched nodes belong to the copy, so
		// sourceEl stays unchanged.
		updatedEl = sourceEl.cloneOMElement();
		try {
			List matches = xpath.selectNodes(updatedEl);
			if (CollectionUtils.neitherNullNorEmpty(matches)) {
				for (Object match : matches) {
					// Only element matches are rewritten; attribute, text or other nodes the XPath
					// selects are skipped.
					if(match instanceof OMElement) {
						OMElement el = (OMElement) match;
						String content = el.getText();
						String newTxt = filter.doFilter(content) ;
						el.setText(newTxt);
					}
				}	
			}
		} catch (JaxenException e) {
			// Only selectNodes throws JaxenException, so on an XPath error the clone is returned
			// unmodified.
			e.printStackTrace();
		} 
	}
	return updatedEl;
}
}
