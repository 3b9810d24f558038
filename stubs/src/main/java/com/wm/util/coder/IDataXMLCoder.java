/* Stand-in for the host integration server's API: IData to and from its XML document form. */
package com.wm.util.coder;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.util.Values;
import java.io.*;
import java.lang.reflect.Array;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The form: {@code <IDataXMLCoder version="1.0"><record javaclass="com.wm.data.ISMemDataImpl">} holding
 * {@code <value name="k">text</value>}, nested {@code <record name="k">}, {@code <array name="k" type="value|record|object" depth="n">},
 * {@code <number name="k" type="java.lang.Integer">}, {@code <boolean name="k">}, {@code <object name="k" javaclass="...">} (a byte[] as {@code <object name="k" javaclass="[B">} with its bytes in base64, an XML node as its XML text) and {@code <null name="k"/>}.
 */
public class IDataXMLCoder {
    protected String encoding = "UTF-8";

    public IDataXMLCoder() {
    }

    public IDataXMLCoder(String encoding) {
        if (encoding != null && !encoding.isEmpty() && Charset.isSupported(encoding)) this.encoding = encoding;
    }

    public void encode(OutputStream out, IData data) throws IOException {
        Writer w = new OutputStreamWriter(out, encoding);
        w.write("<?xml version=\"1.0\" encoding=\"" + encoding + "\"?>\n\n<IDataXMLCoder version=\"1.0\">\n");
        writeItem(w, null, data == null ? IDataFactory.create() : data, 1);
        w.write("</IDataXMLCoder>\n");
        w.flush();
    }

    public byte[] encodeToBytes(IData data) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        encode(b, data);
        return b.toByteArray();
    }

    public IData decode(InputStream in) throws IOException {
        Element root = parse(in);
        if ("Values".equals(root.getNodeName())) return readRecord(root, true);
        for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element && "record".equals(n.getNodeName())) return readRecord((Element) n, false);
        return IDataFactory.create();
    }

    public IData decodeFromBytes(byte[] bytes) throws IOException {
        return decode(new ByteArrayInputStream(bytes));
    }

    public void writeToFile(File file, IData data) throws IOException {
        try (OutputStream out = new BufferedOutputStream(new FileOutputStream(file))) {
            encode(out, data);
        }
    }

    public IData readFromFile(File file) throws IOException {
        try (InputStream in = new BufferedInputStream(new FileInputStream(file))) {
            return decode(in);
        }
    }

    // ---- writing

    static void writeFields(Writer w, IData d, int depth) throws IOException {
        IDataCursor c = d.getCursor();
        for (boolean more = c.first(); more; more = c.next()) writeItem(w, c.getKey(), c.getValue(), depth);
    }

    static void writeItem(Writer w, String name, Object v, int depth) throws IOException {
        String ind = "  ".repeat(depth), nm = name == null ? "" : " name=\"" + esc(name) + "\"";
        if (v instanceof IDataCodable) v = ((IDataCodable) v).getIData();
        if (v == null) {
            w.write(ind + "<null" + nm + "/>\n");
        } else if (v instanceof String) {
            w.write(ind + "<value" + nm + ">" + esc((String) v) + "</value>\n");
        } else if (v instanceof IData) {
            w.write(ind + "<record" + nm + " javaclass=\"" + (v instanceof Values ? "com.wm.util.Values" : "com.wm.data.ISMemDataImpl") + "\">\n");
            writeFields(w, (IData) v, depth + 1);
            w.write(ind + "</record>\n");
        } else if (v instanceof Object[]) {
            Class<?> base = v.getClass();
            int dims = 0;
            while (base.isArray()) {
                base = base.getComponentType();
                dims++;
            }
            String type = base == String.class ? "value" : IData.class.isAssignableFrom(base) ? "record" : "object";
            w.write(ind + "<array" + nm + " type=\"" + type + "\" depth=\"" + dims + "\">\n");
            for (Object e : (Object[]) v) writeItem(w, null, e, depth + 1);
            w.write(ind + "</array>\n");
        } else if (v instanceof Number) {
            w.write(ind + "<number" + nm + " type=\"" + v.getClass().getName() + "\">" + v + "</number>\n");
        } else if (v instanceof Boolean) {
            w.write(ind + "<boolean" + nm + ">" + v + "</boolean>\n");
        } else if (v instanceof byte[]) {
            w.write(ind + "<object" + nm + " javaclass=\"[B\">" + Base64.getEncoder().encodeToString((byte[]) v) + "</object>\n");
        } else {
            w.write(ind + "<object" + nm + " javaclass=\"" + v.getClass().getName() + "\">" + esc(String.valueOf(v)) + "</object>\n");
        }
    }

    static String esc(String s) {
        StringBuilder b = new StringBuilder(s.length());
        for (char ch : s.toCharArray()) {
            switch (ch) {
                case '<': b.append("&lt;"); break;
                case '>': b.append("&gt;"); break;
                case '&': b.append("&amp;"); break;
                case '"': b.append("&quot;"); break;
                case '\r': b.append("&#13;"); break;
                default: b.append(ch);
            }
        }
        return b.toString();
    }

    // ---- reading

    static Element parse(InputStream in) throws IOException {
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setExpandEntityReferences(false);
            f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            return f.newDocumentBuilder().parse(in).getDocumentElement();
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("Cannot decode the XML document: " + e.getMessage(), e);
        }
    }

    static IData readRecord(Element e, boolean values) {
        IData d = values || "com.wm.util.Values".equals(e.getAttribute("javaclass")) ? new Values() : IDataFactory.create();
        IDataCursor c = d.getCursor();
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element) c.insertAfter(((Element) n).getAttribute("name"), readItem((Element) n));
        return d;
    }

    static Object readItem(Element e) {
        String tag = e.getNodeName(), text = e.getTextContent();
        switch (tag) {
            case "null": return null;
            case "value": return text;
            case "record": case "Values": return readRecord(e, false);
            case "boolean": return Boolean.valueOf(text.trim());
            case "number": return number(e.getAttribute("type"), text.trim());
            case "array": case "list": return readArray(e);
            case "object":
                if ("com.wm.lang.xml.Document".equals(e.getAttribute("javaclass")))
                    try { return new com.wm.lang.xml.Document(text, null, null, false, null); } catch (IOException x) { throw new UncheckedIOException(x); }
                return "[B".equals(e.getAttribute("javaclass")) ? Base64.getMimeDecoder().decode(text.trim()) : text;
            default: return text;
        }
    }

    static Object number(String type, String text) {
        try {
            switch (type) {
                case "java.lang.Integer": return Integer.valueOf(text);
                case "java.lang.Long": return Long.valueOf(text);
                case "java.lang.Short": return Short.valueOf(text);
                case "java.lang.Byte": return Byte.valueOf(text);
                case "java.lang.Float": return Float.valueOf(text);
                case "java.lang.Double": return Double.valueOf(text);
                case "java.math.BigInteger": return new java.math.BigInteger(text);
                default: return new java.math.BigDecimal(text);
            }
        } catch (NumberFormatException x) {
            return text;
        }
    }

    static Object readArray(Element e) {
        List<Object> items = new ArrayList<>();
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element) items.add(readItem((Element) n));
        String type = e.getAttribute("type");
        int dims = 1;
        try {
            dims = Math.max(1, Integer.parseInt(e.getAttribute("depth")));
        } catch (NumberFormatException x) {
            // depth 1
        }
        Class<?> base = "value".equals(type) ? String.class : "record".equals(type) ? IData.class : Object.class;
        Class<?> comp = dims == 1 ? base : Array.newInstance(base, new int[dims - 1]).getClass();
        Object a = Array.newInstance(comp, items.size());
        for (int i = 0; i < items.size(); i++) {
            Object v = items.get(i);
            Array.set(a, i, comp.isInstance(v) || v == null ? v : null);
        }
        return a;
    }
}
