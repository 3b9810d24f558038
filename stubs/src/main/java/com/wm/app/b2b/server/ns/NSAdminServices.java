/* Stand-in for the host integration server's API: the host's own services wm.server.ns:getNodes, getNodeList, wm.server.ns:makeNode and wm.server.ws:generateDocumentTypesFromWSDL. */
package com.wm.app.b2b.server.ns;

import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import java.util.ArrayList;
import java.util.List;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class NSAdminServices {
    private static final String WSDL = "http://schemas.xmlsoap.org/wsdl/";

    /** In: interface, package. Out: nodes, the interface node and the nodes under it that belong to the package (none when it does not exist). */
    public static void getNodes(IData pipeline) {
        String ifc = ValuesEmulator.getString(pipeline, "interface"), pkg = ValuesEmulator.getString(pipeline, "package");
        List<NSNode> nodes = new ArrayList<>();
        for (NSNode n : Namespace.current().getNodes(pkg == null ? null : Namespace.current().findPackage(pkg))) {
            String name = n.getNSName().getFullName();
            if (name.equals(ifc) || name.startsWith(ifc + ".") || name.startsWith(ifc + ":")) nodes.add(n);
        }
        ValuesEmulator.put(pipeline, "nodes", nodes.toArray(new NSNode[0]));
    }

    /** In: interface, package. Out: nodeList, a document (node_nsName, node_type) for each node under the interface in the package. */
    public static void getNodeList(IData pipeline) {
        String ifc = ValuesEmulator.getString(pipeline, "interface");
        getNodes(pipeline);
        List<IData> list = new ArrayList<>();
        for (NSNode n : (NSNode[]) ValuesEmulator.get(pipeline, "nodes")) {
            if (n.getNSName().getFullName().equals(ifc)) continue;
            IData d = IDataFactory.create();
            ValuesEmulator.put(d, "node_nsName", n.getNSName().getFullName());
            ValuesEmulator.put(d, "node_type", n.getNodeTypeObj().getType());
            list.add(d);
        }
        ValuesEmulator.remove(pipeline, "nodes");
        ValuesEmulator.put(pipeline, "nodeList", list.toArray(new IData[0]));
    }

    /** In: node_nsName, node_pkg, node_type and the node's data. Makes the node and puts it in the namespace. */
    public static void makeNode(IData pipeline) throws ServiceException {
        try {
            Namespace.current().makeNode(pipeline);
        } catch (RuntimeException e) {
            throw new ServiceException(e.getMessage(), e);
        }
    }

    /**
     * In: wsdlURL, targetPackageName, targetFolderName. Out: wsdlDocTypeModel, the WSDL 1.1 document's services with
     * their ports and bound operations (name, soapAction, input and output signatures naming the body element under
     * the target folder). The document types themselves are not generated.
     */
    public static void generateDocumentTypesFromWSDL(IData pipeline) throws ServiceException {
        String url = ValuesEmulator.getString(pipeline, "wsdlURL"), folder = ValuesEmulator.getString(pipeline, "targetFolderName");
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setNamespaceAware(true);
            Document doc = f.newDocumentBuilder().parse(url);
            List<IData> services = new ArrayList<>();
            for (Element svc : children(doc.getDocumentElement(), "service")) {
                List<IData> ports = new ArrayList<>();
                for (Element port : children(svc, "port")) {
                    Element binding = named(doc, "binding", local(port.getAttribute("binding")));
                    Element portType = binding == null ? null : named(doc, "portType", local(binding.getAttribute("type")));
                    List<IData> ops = new ArrayList<>();
                    for (Element op : binding == null ? new ArrayList<Element>() : children(binding, "operation")) {
                        IData o = IDataFactory.create();
                        ValuesEmulator.put(o, "name", op.getAttribute("name"));
                        NodeList soapOps = op.getElementsByTagNameNS("*", "operation");
                        if (soapOps.getLength() > 0 && !((Element) soapOps.item(0)).getAttribute("soapAction").isEmpty())
                            ValuesEmulator.put(o, "soapAction", ((Element) soapOps.item(0)).getAttribute("soapAction"));
                        Element abstractOp = portType == null ? null : child(portType, "operation", op.getAttribute("name"));
                        ValuesEmulator.put(o, "inputSignature", signature(doc, abstractOp, "input", folder));
                        ValuesEmulator.put(o, "outputSignature", signature(doc, abstractOp, "output", folder));
                        ops.add(o);
                    }
                    IData b = IDataFactory.create();
                    ValuesEmulator.put(b, "name", binding == null ? null : binding.getAttribute("name"));
                    ValuesEmulator.put(b, "operations", ops.toArray(new IData[0]));
                    IData p = IDataFactory.create();
                    ValuesEmulator.put(p, "name", port.getAttribute("name"));
                    ValuesEmulator.put(p, "binding", b);
                    ports.add(p);
                }
                IData name = IDataFactory.create();
                ValuesEmulator.put(name, "ncName", svc.getAttribute("name"));
                ValuesEmulator.put(name, "namespace", doc.getDocumentElement().getAttribute("targetNamespace"));
                IData s = IDataFactory.create();
                ValuesEmulator.put(s, "serviceName", name);
                ValuesEmulator.put(s, "ports", ports.toArray(new IData[0]));
                services.add(s);
            }
            IData model = IDataFactory.create();
            ValuesEmulator.put(model, "services", services.toArray(new IData[0]));
            ValuesEmulator.put(pipeline, "wsdlDocTypeModel", model);
        } catch (Exception e) {
            throw new ServiceException("Cannot read the WSDL " + url + ": " + e.getMessage(), e);
        }
    }

    private static IData signature(Document doc, Element abstractOp, String dir, String folder) {
        IData sig = IDataFactory.create();
        Element io = abstractOp == null ? null : child(abstractOp, dir, null);
        Element msg = io == null ? null : named(doc, "message", local(io.getAttribute("message")));
        if (msg != null) {
            for (Element part : children(msg, "part")) {
                String element = part.hasAttribute("element") ? part.getAttribute("element") : part.getAttribute("name");
                ValuesEmulator.put(sig, "body", NSName.create(folder, local(element)).getFullName());
            }
        }
        ValuesEmulator.put(sig, "headers", new String[0]);
        ValuesEmulator.put(sig, "faults", new String[0]);
        return sig;
    }

    private static String local(String qname) { return qname.substring(qname.indexOf(':') + 1); }

    private static List<Element> children(Element parent, String name) {
        List<Element> out = new ArrayList<>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element && WSDL.equals(n.getNamespaceURI()) && name.equals(n.getLocalName())) out.add((Element) n);
        return out;
    }

    private static Element child(Element parent, String name, String nameAttr) {
        for (Element e : children(parent, name)) if (nameAttr == null || nameAttr.equals(e.getAttribute("name"))) return e;
        return null;
    }

    private static Element named(Document doc, String kind, String name) {
        return child(doc.getDocumentElement(), kind, name);
    }
}
