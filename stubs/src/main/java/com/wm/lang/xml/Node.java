/* Stand-in for the host integration server's API: a node of a parsed XML document (over the JDK's DOM). */
package com.wm.lang.xml;

import java.io.StringWriter;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

public class Node {
    protected org.w3c.dom.Node domNode;

    protected Node(org.w3c.dom.Node domNode) {
        this.domNode = domNode;
    }

    /** The DOM node this node stands for. */
    public org.w3c.dom.Node getDomNode() {
        return domNode;
    }

    /** The node as XML text (a document without its XML declaration). */
    public String toString() {
        if (domNode == null) return "";
        try {
            Transformer t = TransformerFactory.newInstance().newTransformer();
            t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            StringWriter w = new StringWriter();
            t.transform(new DOMSource(domNode), new StreamResult(w));
            return w.toString();
        } catch (Exception e) {
            return String.valueOf(domNode.getTextContent());
        }
    }
}
