/* Stand-in for the host integration server's API: the host's XML services pub.xml:documentToXMLString,
 * xmlStringToXMLNode and xmlNodeToDocument (documents <-> XML, with "@" attributes, "*body" text and prefixed
 * names resolved through nsDecls); register() puts them. */
package com.wm.app.b2b.server;

import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;
import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class XmlServices {
    private static final Package HOST = new Package("WmPublic");

    /** Registers each public static (IData) method as "pub.xml:<name>". */
    public static synchronized void register() {
        for (Method m : XmlServices.class.getMethods()) {
            if (!Modifier.isStatic(m.getModifiers()) || m.getParameterCount() != 1 || m.getParameterTypes()[0] != IData.class) continue;
            NSName name = NSName.create("pub.xml", m.getName());
            if (!Namespace.current().nodeExists(name)) new JavaService(HOST, name, m).register();
        }
    }

    /** document (IData), nsDecls (prefix -> URI), addHeader -> xmldata. */
    public static void documentToXMLString(IData pipe) throws Exception {
        IDataCursor c = pipe.getCursor();
        IData doc = IDataUtil.getIData(c, "document");
        Map<String, String> ns = map(IDataUtil.getIData(c, "nsDecls"));
        Document d = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        if (doc != null) {
            IDataCursor dc = doc.getCursor();
            while (dc.next()) if (!dc.getKey().startsWith("@")) { add(d, d, dc.getKey(), dc.getValue(), ns); break; }
            if (d.getDocumentElement() != null)
                for (Map.Entry<String, String> e : ns.entrySet()) d.getDocumentElement().setAttribute("xmlns:" + e.getKey(), e.getValue());
        }
        javax.xml.transform.Transformer t = TransformerFactory.newInstance().newTransformer();
        t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, Boolean.parseBoolean(String.valueOf(IDataUtil.get(c, "addHeader"))) ? "no" : "yes");
        StringWriter w = new StringWriter();
        if (d.getDocumentElement() != null) t.transform(new DOMSource(d), new StreamResult(w));
        IDataUtil.put(c, "xmldata", w.toString());
    }

    private static void add(Document d, Node parent, String name, Object value, Map<String, String> ns) {
        if (value instanceof Object[]) { for (Object v : (Object[]) value) add(d, parent, name, v, ns); return; }
        int colon = name.indexOf(':');
        String uri = colon > 0 ? ns.get(name.substring(0, colon)) : null;
        Element e = uri != null ? d.createElementNS(uri, name) : d.createElement(name);
        parent.appendChild(e);
        if (value instanceof IData) {
            IDataCursor vc = ((IData) value).getCursor();
            while (vc.next()) {
                String k = vc.getKey();
                Object v = vc.getValue();
                if (k.startsWith("@")) e.setAttribute(k.substring(1), String.valueOf(v));
                else if (k.equals("*body")) e.appendChild(d.createTextNode(String.valueOf(v)));
                else if (v != null) add(d, e, k, v, ns);
            }
        } else if (value != null) e.setTextContent(String.valueOf(value));
    }

    /** xmldata -> node (a DOM document). */
    public static void xmlStringToXMLNode(IData pipe) throws Exception {
        IDataCursor c = pipe.getCursor();
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        IDataUtil.put(c, "node", f.newDocumentBuilder().parse(new InputSource(new StringReader(IDataUtil.getString(c, "xmldata")))));
    }

    /** node, nsDecls (prefix -> URI) -> document: elements by prefixed name, attributes as "@name", mixed text as "*body". */
    public static void xmlNodeToDocument(IData pipe) {
        IDataCursor c = pipe.getCursor();
        Object node = IDataUtil.get(c, "node");
        Element root = node instanceof Document ? ((Document) node).getDocumentElement() : (Element) node;
        Map<String, String> prefixes = new LinkedHashMap<>();
        for (Map.Entry<String, String> e : map(IDataUtil.getIData(c, "nsDecls")).entrySet()) prefixes.put(e.getValue(), e.getKey());
        IData doc = IDataFactory.create();
        if (root != null) IDataUtil.put(doc.getCursor(), name(root, prefixes), value(root, prefixes));
        IDataUtil.put(c, "document", doc);
    }

    private static String name(Node n, Map<String, String> prefixes) {
        String local = n.getLocalName() != null ? n.getLocalName() : n.getNodeName();
        String prefix = n.getNamespaceURI() != null && prefixes.containsKey(n.getNamespaceURI()) ? prefixes.get(n.getNamespaceURI()) : n.getPrefix();
        return prefix == null || prefix.isEmpty() ? local : prefix + ":" + local;
    }

    private static Object value(Element e, Map<String, String> prefixes) {
        Map<String, List<Object>> children = new LinkedHashMap<>();
        StringBuilder text = new StringBuilder();
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) children.computeIfAbsent(name(n, prefixes), k -> new ArrayList<>()).add(value((Element) n, prefixes));
            else if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE) text.append(n.getNodeValue());
        }
        List<Node> attrs = new ArrayList<>();
        for (int i = 0; i < e.getAttributes().getLength(); i++)
            if (!e.getAttributes().item(i).getNodeName().startsWith("xmlns")) attrs.add(e.getAttributes().item(i));
        if (children.isEmpty() && attrs.isEmpty()) return text.toString();
        IData out = IDataFactory.create();
        IDataCursor oc = out.getCursor();
        for (Node a : attrs) IDataUtil.put(oc, "@" + name(a, prefixes), a.getNodeValue());
        if (!text.toString().trim().isEmpty()) IDataUtil.put(oc, "*body", text.toString());
        for (Map.Entry<String, List<Object>> ch : children.entrySet()) {
            List<Object> v = ch.getValue();
            if (v.size() == 1) IDataUtil.put(oc, ch.getKey(), v.get(0));
            else if (v.stream().allMatch(x -> x instanceof String)) IDataUtil.put(oc, ch.getKey(), v.toArray(new String[0]));
            else IDataUtil.put(oc, ch.getKey(), v.stream().map(x -> x instanceof IData ? x : single("*body", x)).toArray(IData[]::new));
        }
        return out;
    }

    private static IData single(String k, Object v) { IData d = IDataFactory.create(); IDataUtil.put(d.getCursor(), k, v); return d; }

    private static Map<String, String> map(IData d) {
        Map<String, String> m = new LinkedHashMap<>();
        if (d != null) for (IDataCursor c = d.getCursor(); c.next(); ) m.put(c.getKey(), String.valueOf(c.getValue()));
        return m;
    }
}
