package com.zallador.cloudstreams.vs.impl;

import com.zallador.cloudstreams.vs.api.VirtualServiceRuntimeException;
import com.zallador.cloudstreams.vs.api.XPathMapValue;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.stream.XMLStreamException;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.OMAttribute;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMFactory;
import org.apache.axiom.om.OMNode;
import org.apache.axiom.om.OMText;
import org.apache.axiom.om.util.AXIOMUtil;
import org.apache.axiom.om.xpath.AXIOMXPath;
import org.jaxen.JaxenException;

/**
 * Processor to get or set the value found at a specific location in an XML document. The
 * location is identified by an XPath expression.
 */
class XPathMapValueHandler extends BaseMapValueHandler {
    /** <code>OMElement</code> used when getting or setting values */
    private OMElement omElement = null;
    /** Cached <code>OMFactory</code> */
    private OMFactory omFactory = null;
    
    /**
     * New XPath processor configured with a runtime destination messages and the specification of the location within the
     * destination for a given map_signature. Create one of these for each xpath you wish to process.
     * @param xpathMap XPath entry from the map
     * @param omElement The XML document the XPath expression of the map will be applied to
     */
    public XPathMapValueHandler(XPathMapValue xpathMap, OMElement omElement) throws XMLStreamException
    {
        super(xpathMap);
        if (omElement == null) {
            throw new IllegalArgumentException("omElement is a required parameter.");
        }
        // A parentless element is reparsed from its serialized string, so this handler works on a
        // new tree attached to a document. In that case, setValue changes the copy and not the
        // caller's element, and getOMElement returns the copy.
        if (omElement.getParent() == null) {
            if (msgTransLogger.isTraceEnabled()) msgTransLogger.trace("0301.0022", omElement.toString());
            omElement = AXIOMUtil.stringToOM(omElement.toString());
        }
        this.omElement = omElement;
    }
    
    @Override
    protected Object getValue() throws VirtualServiceRuntimeException {
        String response = null;
        Object omObj = getOMValue();
        // Only text and attribute nodes can be read. An XPath that selects an element, such as
        // "/a/b" instead of "/a/b/text()", ends in error 0301.0025.
        if (omObj instanceof OMText) {
            response = ((OMText) omObj).getText();
        } else if (omObj instanceof OMAttribute) {
            response = ((OMAttribute) omObj).getAttributeValue();
        } else {
            // A null node is reported with an empty class name.
            String om_classname = omObj == null ? "" : omObj.getClass().getName();
            msgTransLogger.trace("0301.0025", new Object[] {mapValue.getName(), om_classname});
            throw new VirtualServiceRuntimeException("0301.0025", new Object[] { mapValue.getName(), om_classname },
                msgTransLogger.getBundleName(), msgTransLogger.getResourceClassLoader());
        }
        return response;
    }

    /**
     * Accessor the OMElement being evaluated in getValue() and setValue().
     * @return the document the XPath expression is applied to
     */
    protected OMElement getOMElement() {
        return omElement;
    }

    /**
     * Obtains an object in the OMElement document using an XPath expression.
     * 
     * @return the single node the XPath expression selects in the document
     * @throws VirtualServiceRuntimeException indicating failure to evaluate XPATH to a single node
     */
    protected Object getOMValue() throws VirtualServiceRuntimeException {
        Object omResponse = null;
        try {
            // Evaluate the XPath to obtain a node.
            Object jaxenObj = getXPathExpr().evaluate(omElement);
            // Exactly one node is expected; anything else is an error.
            if (jaxenObj instanceof List) {
                List oList = (List) jaxenObj; 
                int sz = oList.size();
                if (sz == 1) {
                    omResponse = oList.get(0);
                } else {
                    msgTransLogger.trace("0301.0020", new Object[] {mapValue.getName(), Integer.valueOf(sz)} );
                    throw new VirtualServiceRuntimeException("0301.0020",
                        new Object[] { mapValue.getName(), Integer.valueOf(sz) },
                        msgTransLogger.getBundleName(), msgTransLogger.getResourceClassLoader());
                }
            } else {
                msgTransLogger.trace("0301.0017", new Object[] { mapValue.getName() });
                throw new VirtualServiceRuntimeException("0301.0017",
                    new Object[] { mapValue.getName() }, msgTransLogger.getBundleName(),
                    msgTransLogger.getResourceClassLoader());
            }
        } catch (VirtualServiceRuntimeException vsre) {
            throw vsre;
        } catch (Exception e) {
            msgTransLogger.trace("0301.0021", new Object[] {mapValue.getName(), e.getMessage()}, e);
            throw new VirtualServiceRuntimeException("0301.0021",
                new Object[] { mapValue.getName(), e.getMessage() },
                e, msgTransLogger.getBundleName(), msgTransLogger.getResourceClassLoader());
        }
        return omResponse;
    }

    /**
     * Sets the object at the site indicated
     */
    @Override
    protected void setValue(Object value) throws VirtualServiceRuntimeException {
        // A null value clears the target. An element is left with one empty text child, and an
        // attribute gets an empty value.
        if (value == null) value = "";
        try {
            Object omObj = getOMValue();
            // Every direct text child of the element is replaced by a single new text node added
            // last. Child elements are kept, so in mixed content the text moves to the end.
            // overwrite records whether any text was removed.
            if (omObj instanceof OMElement) {
                OMElement targetElement = (OMElement) omObj;
                boolean overwrite = false;
                // Collect the existing text children while iterating and detach them afterwards.
                ArrayList<OMNode> nodesToRemove = new ArrayList<OMNode>();
                Iterator<OMNode> kids = targetElement.getChildren();
                OMNode node = null;
                while (kids.hasNext()) {
                    node = kids.next();
                    if (node instanceof OMText) {
                        nodesToRemove.add(node);
                        overwrite = true;
                    }
                }
                // Nodes are detached only after the loop, so the child list is not changed while
                // it is being iterated.
                for (OMNode n : nodesToRemove) {
                    n.detach();
                }
                // A value that is not a String causes a ClassCastException here. It is wrapped as
                // error 0301.0019.
                OMText textNode = getFactory().createOMText(targetElement, (String)value);
                targetElement.addChild(textNode);
                msgTransLogger.trace("0301.0018", new Object[] { value, mapValue.getName(), overwrite } );
            } else if (omObj instanceof OMAttribute) {
                OMAttribute omAttr = (OMAttribute) omObj;
                omAttr.setAttributeValue((String) value);
            } else {
                String om_classname = omObj == null ? "" : omObj.getClass().getName();
                msgTransLogger.trace("0301.0025", new Object[] {mapValue.getName(), om_classname});
                throw new VirtualServiceRuntimeException("0301.0025", new Object[] { mapValue.getName(), om_classname },
                    msgTransLogger.getBundleName(), msgTransLogger.getResourceClassLoader());
            }
        } catch (VirtualServiceRuntimeException vsre) {
            throw vsre;
        } catch (Exception e) {
            msgTransLogger.trace("0301.0019", new Object[] { mapValue.getName(), value, e.getMessage() }, e);
            throw new VirtualServiceRuntimeException("0301.0019",
                new Object[] { mapValue.getName(), value, e.getMessage() }, e,
                msgTransLogger.getBundleName(), msgTransLogger.getResourceClassLoader());
        }
    }

    /**
     * Returns an XPath expression configured with the namespaces declared in the XPathMapValue supplied in the Map landscape.
     * @return the XPath expression of the map value
     * @throws JaxenException if the expression cannot be compiled
     */
    private AXIOMXPath getXPathExpr() throws JaxenException {
        // The expression is compiled again on every get or set. It is not cached.
        XPathMapValue xpathMap = (XPathMapValue) mapValue;
        // The name of the map value is the XPath expression itself.
        AXIOMXPath expr = new AXIOMXPath(mapValue.getName());
        String uri = null;
        if (xpathMap.getNsDecls() != null) {
            // Each key is a namespace prefix used in the expression, and its value is the
            // namespace URI.
            for (String key : xpathMap.getNsDecls().keySet()) {
                uri = xpathMap.getNsDecls().get(key);
                expr.addNamespace(key, uri);
            }
        }
        return expr;
    }

    /**
     * Lazy access to the OMFactory we will be using to set values into the OMElement
     * @return the cached factory
     */
    private OMFactory getFactory() {
        // The factory is created lazily on first use, without synchronization.
        if (omFactory == null) {
            omFactory = OMAbstractFactory.getOMFactory();
        }
        return omFactory;
    }
}
