/* Stand-in for the host integration server's API: a node of a parsed XML document (over the JDK's DOM). */
package com.wm.lang.xml;

public class Node {
    protected org.w3c.dom.Node domNode;

    protected Node(org.w3c.dom.Node domNode) {
        this.domNode = domNode;
    }

    /** The DOM node this node stands for. */
    public org.w3c.dom.Node getDomNode() {
        return domNode;
    }

    public String toString() {
        return domNode == null ? "" : domNode.getTextContent();
    }
}
