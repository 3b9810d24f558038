/* Stand-in for the host integration server's API: converts documents (IData) to XML and back. */
package com.wm.app.b2b.services;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * The document convention: each key is an element ("prefix:name" takes the namespace that nsDecls
 * or an "@xmlns:prefix" key gives the prefix; an undeclared prefix is dropped), "@name" keys are attributes of the enclosing element, "*body" is its text, a
 * String is a text-only element, an IData a nested element and an array repeated elements. Back
 * from XML, a text-only element without attributes becomes a String, repeated elements an array.
 */
public class XmlRecords {
	private static final String XMLNS = "http://www.w3.org/2000/xmlns/";

	/** The elements of the document, in a fragment of a new DOM document. */
	public static DocumentFragment toFragment(IData doc, IData nsDecls) throws Exception {
		Document d = newBuilderFactory().newDocumentBuilder().newDocument();
		Map<String, String> ns = prefixes(nsDecls);
		DocumentFragment frag = d.createDocumentFragment();
		appendAll(d, frag, doc, ns);
		for (Node n = frag.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element) {
				for (Map.Entry<String, String> e : ns.entrySet()) {
					((Element) n).setAttributeNS(XMLNS, e.getKey().isEmpty() ? "xmlns" : "xmlns:" + e.getKey(), e.getValue());
				}
			}
		}
		return frag;
	}

	/** The document as XML text, with an XML declaration when header is true. */
	public static String toXml(IData doc, IData nsDecls, boolean header) throws Exception {
		StringBuilder sb = new StringBuilder();
		if (header) sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		for (Node n = toFragment(doc, nsDecls).getFirstChild(); n != null; n = n.getNextSibling()) sb.append(serialize(n));
		return sb.toString();
	}

	public static String serialize(Node n) throws Exception {
		Transformer t = TransformerFactory.newInstance().newTransformer();
		t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		StringWriter w = new StringWriter();
		t.transform(new DOMSource(n), new StreamResult(w));
		return w.toString();
	}

	/** An AXIOM element of XML text (one element), fully built. */
	public static org.apache.axiom.om.OMElement toOM(org.apache.axiom.om.OMFactory f, String xml) throws Exception {
		javax.xml.stream.XMLInputFactory xif = javax.xml.stream.XMLInputFactory.newInstance();
		xif.setProperty(javax.xml.stream.XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
		org.apache.axiom.om.OMElement e = new org.apache.axiom.om.impl.builder.StAXOMBuilder(f, xif.createXMLStreamReader(new StringReader(xml))).getDocumentElement();
		e.build();
		e.detach();
		return e;
	}

	public static Document parse(String xml) throws Exception {
		return newBuilderFactory().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
	}

	/**
	 * The document of a DOM node: for a document its root element, for an element itself, as one
	 * key. Element names take the prefix nsDecls gives their namespace, else their own.
	 */
	public static IData fromNode(Node node, IData nsDecls) {
		IData out = IDataFactory.create();
		if (node instanceof Document) node = ((Document) node).getDocumentElement();
		if (node instanceof Element) {
			Map<String, String> byUri = new HashMap<String, String>();
			for (Map.Entry<String, String> e : prefixes(nsDecls).entrySet()) byUri.put(e.getValue(), e.getKey());
			IDataUtil.put(out.getCursor(), name(node, byUri), content((Element) node, byUri));
		}
		return out;
	}

	/** The content of an element: a String when it has only text, else an IData. */
	public static Object content(Element e, Map<String, String> byUri) {
		NamedNodeMap attrs = e.getAttributes();
		Map<String, List<Object>> kids = new LinkedHashMap<String, List<Object>>();
		StringBuilder text = new StringBuilder();
		NodeList nl = e.getChildNodes();
		for (int i = 0; i < nl.getLength(); i++) {
			Node n = nl.item(i);
			if (n instanceof Element) {
				String k = name(n, byUri);
				List<Object> l = kids.get(k);
				if (l == null) kids.put(k, l = new ArrayList<Object>());
				l.add(content((Element) n, byUri));
			} else if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE) {
				text.append(n.getNodeValue());
			}
		}
		List<Attr> own = new ArrayList<Attr>();
		for (int i = 0; i < attrs.getLength(); i++) {
			Attr a = (Attr) attrs.item(i);
			if (!XMLNS.equals(a.getNamespaceURI()) && !a.getName().startsWith("xmlns")) own.add(a);
		}
		if (kids.isEmpty() && own.isEmpty()) return text.toString();
		IData d = IDataFactory.create();
		IDataCursor c = d.getCursor();
		for (Attr a : own) IDataUtil.put(c, "@" + a.getName(), a.getValue());
		for (Map.Entry<String, List<Object>> k : kids.entrySet()) IDataUtil.put(c, k.getKey(), single(k.getValue()));
		if (text.toString().trim().length() > 0) IDataUtil.put(c, "*body", text.toString());
		c.destroy();
		return d;
	}

	private static Object single(List<Object> l) {
		if (l.size() == 1) return l.get(0);
		boolean strings = true, records = true;
		for (Object o : l) { strings &= o instanceof String; records &= o instanceof IData; }
		if (strings) return l.toArray(new String[0]);
		if (records) return l.toArray(new IData[0]);
		return l.toArray();
	}

	private static String name(Node n, Map<String, String> byUri) {
		String uri = n.getNamespaceURI();
		String local = n.getLocalName() != null ? n.getLocalName() : n.getNodeName();
		String p = uri == null ? null : byUri.get(uri);
		if (p == null) return n.getNodeName();
		return p.isEmpty() ? local : p + ":" + local;
	}

	private static void appendAll(Document d, Node parent, IData data, Map<String, String> ns) {
		if (data == null) return;
		IDataCursor c = data.getCursor();
		while (c.next()) append(d, parent, c.getKey(), c.getValue(), ns);
		c.destroy();
	}

	private static void append(Document d, Node parent, String key, Object value, Map<String, String> ns) {
		if (key == null) return;
		if (key.startsWith("@")) {
			if (parent instanceof Element && value != null) {
				String an = key.substring(1);
				if (an.equals("xmlns") || an.startsWith("xmlns:")) {
					((Element) parent).setAttributeNS(XMLNS, an, value.toString());
					return;
				}
				String uri = an.indexOf(':') > 0 ? ns.get(an.substring(0, an.indexOf(':'))) : null;
				if (uri != null) ((Element) parent).setAttributeNS(uri, an, value.toString());
				else ((Element) parent).setAttribute(an, value.toString());
			}
		} else if (key.equals("*body")) {
			if (value != null) parent.appendChild(d.createTextNode(value.toString()));
		} else if (key.startsWith("*")) {
			return;
		} else if (value instanceof Object[]) {
			for (Object o : (Object[]) value) append(d, parent, key, o, ns);
		} else {
			Map<String, String> scope = value instanceof IData ? withDecls((IData) value, ns) : ns;
			Element e = element(d, key, scope);
			parent.appendChild(e);
			if (value instanceof IData) appendAll(d, e, (IData) value, scope);
			else if (value != null) e.appendChild(d.createTextNode(value.toString()));
		}
	}

	private static Element element(Document d, String qname, Map<String, String> ns) {
		int i = qname.indexOf(':');
		String uri = i > 0 ? ns.get(qname.substring(0, i)) : ns.get("");
		if (uri != null) return d.createElementNS(uri, qname);
		return d.createElementNS(null, i > 0 ? qname.substring(i + 1) : qname);
	}

	/** The namespaces in scope inside a record: the outer ones and its "@xmlns:p" keys. */
	private static Map<String, String> withDecls(IData data, Map<String, String> ns) {
		Map<String, String> m = ns;
		IDataCursor c = data.getCursor();
		while (c.next()) {
			String k = c.getKey();
			if (k == null || c.getValue() == null || !(k.equals("@xmlns") || k.startsWith("@xmlns:"))) continue;
			if (m == ns) m = new LinkedHashMap<String, String>(ns);
			m.put(k.equals("@xmlns") ? "" : k.substring(7), c.getValue().toString());
		}
		c.destroy();
		return m;
	}

	/** prefix -> namespace URI of nsDecls ("" or "xmlns" for the default namespace). */
	private static Map<String, String> prefixes(IData nsDecls) {
		Map<String, String> m = new LinkedHashMap<String, String>();
		if (nsDecls == null) return m;
		IDataCursor c = nsDecls.getCursor();
		while (c.next()) {
			if (c.getValue() == null) continue;
			String p = c.getKey();
			if (p.startsWith("xmlns:")) p = p.substring(6);
			else if (p.equals("xmlns")) p = "";
			m.put(p, c.getValue().toString());
		}
		c.destroy();
		return m;
	}

	private static DocumentBuilderFactory newBuilderFactory() throws Exception {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setNamespaceAware(true);
		f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		return f;
	}
}
