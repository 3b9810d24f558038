/* Stand-in for the host integration server's API: an XML schema node (its simple and complex types and top-level elements). */
package com.wm.lang.ns;

import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;
import com.wm.lang.schema.ComplexType;
import com.wm.lang.schema.ContentType;
import com.wm.lang.schema.SimpleType;
import com.wm.lang.schema.SimpleTypeUtil;
import com.wm.util.QName;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class NSSchema extends NSNode implements ContentType {
    public static final NSType TYPE = NSType.create("schema");
    public static final String W3C_DATATYPES = "pub.schema.w3c:datatypes";
    static final String[] XSD_BUILTINS = ("string normalizedString token language Name NCName ID IDREF IDREFS ENTITY ENTITIES NMTOKEN NMTOKENS "
            + "boolean decimal integer nonPositiveInteger negativeInteger long int short byte nonNegativeInteger unsignedLong unsignedInt "
            + "unsignedShort unsignedByte positiveInteger float double duration dateTime time date gYearMonth gYear gMonthDay gDay gMonth "
            + "hexBinary base64Binary anyURI QName NOTATION anySimpleType").split(" ");

    private String targetNamespace;
    private String schemaDomain;
    private final Map<String, SimpleType> simpleTypes = new LinkedHashMap<>();
    private final Map<String, ComplexType> complexTypes = new LinkedHashMap<>();
    private final List<QName> elements = new ArrayList<>();

    public NSSchema(Namespace ns, NSPackage pkg, NSName name, String targetNamespace) {
        super(ns, pkg, name, TYPE);
        this.targetNamespace = targetNamespace;
    }

    /** The schema of the XML Schema built-in simple types, named "pub.schema.w3c:datatypes". */
    public static NSSchema createW3CDatatypes(Namespace ns) {
        NSSchema s = new NSSchema(ns, null, NSName.create(W3C_DATATYPES), SimpleType.XSD_NS);
        for (String t : XSD_BUILTINS) s.simpleTypes.put(t, "string".equals(t) || "normalizedString".equals(t) || "token".equals(t)
                ? new com.wm.lang.schema.datatypev2.WmString(SimpleType.XSD_NS, t) : new com.wm.lang.schema.datatypev2.Datatype(SimpleType.XSD_NS, t));
        return s;
    }

    /** Reads the XSD at url (a URL or a file path); returns "schemas" (NSSchema[]), one per schema document. */
    public static IData createFromXSD2(Namespace ns, String url, String schemaDomain, boolean ignoreErrors) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        f.setExpandEntityReferences(false);
        f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        String uri = url.matches("^[a-zA-Z][a-zA-Z0-9+.-]+:.*") && !url.matches("^[a-zA-Z]:\\\\.*") ? url : new java.io.File(url).toURI().toString();
        Element root = f.newDocumentBuilder().parse(uri).getDocumentElement();
        String tns = root.getAttribute("targetNamespace");
        NSSchema s = new NSSchema(ns, null, null, tns.isEmpty() ? null : tns);
        s.schemaDomain = schemaDomain;
        for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (!(n instanceof Element) || !SimpleType.XSD_NS.equals(n.getNamespaceURI())) continue;
            Element e = (Element) n;
            String name = e.getAttribute("name");
            if (name.isEmpty()) continue;
            switch (e.getLocalName()) {
                case "element": s.elements.add(QName.create(s.targetNamespace, name)); break;
                case "simpleType": s.simpleTypes.put(name, new com.wm.lang.schema.datatypev2.Datatype(s.targetNamespace, name)); break;
                case "complexType": s.complexTypes.put(name, new ComplexType(name, "true".equals(e.getAttribute("abstract")))); break;
                default: break;
            }
        }
        IData out = IDataFactory.create();
        ValuesEmulator.put(out, "schemas", new NSSchema[] { s });
        return out;
    }

    public String getName() { return name == null ? targetNamespace : name.getFullName(); }
    public String getTargetNamespace() { return targetNamespace; }
    public String getSchemaDomain() { return schemaDomain; }
    public void setSchemaDomain(String d) { this.schemaDomain = d; }
    public boolean containsSimpleType(String name) { return simpleTypes.containsKey(name); }
    public SimpleType getSimpleType(String name) { return simpleTypes.get(name); }
    public ComplexType getComplexType(String name) { return complexTypes.get(name); }
    public QName[] getQNamesOfElements() { return elements.toArray(new QName[0]); }
    public void addSimpleType(SimpleType t) { simpleTypes.put(t.getName(), t); }
}
