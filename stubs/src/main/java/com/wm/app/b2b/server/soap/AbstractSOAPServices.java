/* Stand-in for the host integration server's API: reads and writes the blocks of SOAP envelopes as documents (IData). */
package com.wm.app.b2b.server.soap;

import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.soap.handler.MessageContextType;
import com.wm.app.b2b.services.XmlRecords;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSRecord;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.soap.SOAPBody;
import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.axiom.soap.SOAPFault;
import org.apache.axiom.soap.SOAPHeader;
import org.apache.axiom.soap.SOAPHeaderBlock;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public abstract class AbstractSOAPServices {

	public static Object getSOAPServices(MessageContextType type) {
		return new Axis2SOAPServices();
	}

	/** Appends the document's elements to the body. */
	public void addBodyBlock(SOAPEnvelope env, String style, String use, String soapVersion, NSRecord metadata, IData data,
			Object encodingStyle, boolean validate) throws ServiceException {
		// This stub ignores style, use, soapVersion, metadata, encodingStyle and validate and
		// writes the document's elements as they are, so nothing is checked against a document
		// type, unlike the host server's service, which validates the data when validate is true.
		for (OMElement e : toOM(data, env.getOMFactory())) env.getBody().addChild(e);
	}

	/** Appends the document's elements to the header as header blocks. */
	public void addHeaderBlock(SOAPEnvelope env, String style, String use, NSRecord metadata, IData data, boolean mustUnderstand,
			String actor, boolean validate) throws ServiceException {
		SOAPHeader header = env.getHeader() != null ? env.getHeader() : ((org.apache.axiom.soap.SOAPFactory) env.getOMFactory()).createSOAPHeader(env);
		for (OMElement e : toOM(data, env.getOMFactory())) {
			if (e.getNamespace() == null) throw new ServiceException("SOAP header block " + e.getLocalName() + " has no namespace");
			SOAPHeaderBlock block = header.addHeaderBlock(e.getLocalName(), e.getNamespace());
			for (Iterator<?> it = e.getChildren(); it.hasNext();) {
				Object n = it.next();
				it.remove();
				block.addChild((org.apache.axiom.om.OMNode) n);
			}
			for (Iterator<?> it = e.getAllAttributes(); it.hasNext();) block.addAttribute((org.apache.axiom.om.OMAttribute) it.next());
			if (mustUnderstand) block.setMustUnderstand(true);
			if (actor != null) block.setRole(actor);
		}
	}

	/** The document of the body's elements. */
	public IData getBodyBlock(SOAPEnvelope env, String style, String use, String soapVersion, NSRecord metadata, boolean validate)
			throws ServiceException {
		IData out = IDataFactory.create();
		SOAPBody body = env.getBody();
		if (body != null) for (Iterator<?> it = body.getChildElements(); it.hasNext();) IDataUtil.merge(fromOM((OMElement) it.next()), out);
		return out;
	}

	/**
	 * One document per header block; with metadata, only the blocks named like its first field.
	 * When none matches, one null entry.
	 */
	public IData[] getHeaderBlock(SOAPEnvelope env, String style, String use, NSRecord metadata, boolean validate)
			throws ServiceException {
		List<IData> out = new ArrayList<IData>();
		String want = metadata != null && metadata.getFieldCount() > 0 ? local(metadata.getField(0).getName()) : null;
		SOAPHeader header = env.getHeader();
		if (header != null) {
			for (Iterator<?> it = header.getChildElements(); it.hasNext();) {
				OMElement e = (OMElement) it.next();
				if (want == null || want.equals(e.getLocalName())) out.add(fromOM(e));
			}
		}
		if (out.isEmpty()) out.add(null);
		return out.toArray(new IData[0]);
	}

	/**
	 * The fault as a document: faultcode, faultstring, faultactor, reasons (each with "*body" and
	 * "@xml:lang") and detail.
	 */
	public IData getFaultBlock(SOAPEnvelope env, String style, String use, String soapVersion, NSRecord[] faultRecords,
			boolean useReasons, boolean validate) throws ServiceException {
		IData out = IDataFactory.create();
		SOAPFault fault = env.getBody() == null ? null : env.getBody().getFault();
		if (fault == null) return out;
		try {
			Element f = XmlRecords.parse(fault.toString()).getDocumentElement();
			IDataCursor c = out.getCursor();
			String code = text(child(f, "faultcode"));
			if (code == null) code = text(child(child(f, "Code"), "Value"));
			IDataUtil.put(c, "faultcode", code);
			List<IData> reasons = new ArrayList<IData>();
			String reasonText = text(child(f, "faultstring"));
			if (reasonText != null) reasons.add(reason(reasonText, null));
			Element r12 = child(f, "Reason");
			if (r12 != null) {
				NodeList nl = r12.getChildNodes();
				for (int i = 0; i < nl.getLength(); i++) {
					if (nl.item(i) instanceof Element) {
						Element t = (Element) nl.item(i);
						reasons.add(reason(t.getTextContent(), t.getAttributeNS("http://www.w3.org/XML/1998/namespace", "lang")));
						if (reasonText == null) reasonText = t.getTextContent();
					}
				}
			}
			IDataUtil.put(c, "faultstring", reasonText);
			IDataUtil.put(c, "reasons", reasons.toArray(new IData[0]));
			String actor = text(child(f, "faultactor"));
			if (actor == null) actor = text(child(f, "Role"));
			if (actor != null) IDataUtil.put(c, "faultactor", actor);
			Element detail = child(f, "detail") != null ? child(f, "detail") : child(f, "Detail");
			if (detail != null) IDataUtil.put(c, "detail", XmlRecords.content(detail, new java.util.HashMap<String, String>()));
			c.destroy();
			return out;
		} catch (Exception e) {
			throw new ServiceException(e);
		}
	}

	private static IData reason(String text, String lang) {
		IData r = IDataFactory.create();
		IDataCursor c = r.getCursor();
		IDataUtil.put(c, "*body", text);
		if (lang != null && !lang.isEmpty()) IDataUtil.put(c, "@xml:lang", lang);
		c.destroy();
		return r;
	}

	private static Element child(Element parent, String localName) {
		if (parent == null) return null;
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && localName.equals(n.getLocalName() != null ? n.getLocalName() : n.getNodeName())) return (Element) n;
		}
		return null;
	}

	private static String text(Element e) { return e == null ? null : e.getTextContent(); }

	private static String local(String name) { return name == null ? null : name.substring(name.indexOf(':') + 1); }

	protected static IData fromOM(OMElement e) throws ServiceException {
		try {
			return XmlRecords.fromNode(XmlRecords.parse(e.toString()), null);
		} catch (Exception ex) {
			throw new ServiceException(ex);
		}
	}

	protected static List<OMElement> toOM(IData data, org.apache.axiom.om.OMFactory f) throws ServiceException {
		List<OMElement> out = new ArrayList<OMElement>();
		if (data == null) return out;
		try {
			for (Node n = XmlRecords.toFragment(data, null).getFirstChild(); n != null; n = n.getNextSibling()) {
				if (n instanceof Element) out.add(XmlRecords.toOM(f, XmlRecords.serialize(n)));
			}
		} catch (Exception e) {
			throw new ServiceException(e);
		}
		return out;
	}
}
