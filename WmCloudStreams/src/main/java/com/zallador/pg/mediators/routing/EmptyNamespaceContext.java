/*
 * Jaxen namespace context that resolves prefixes from the namespaces declared on an element
 * supplied before each evaluation, and falls back to mappings held by SimpleNamespaceContext.
 */
package com.zallador.pg.mediators.routing;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMNamespace;
import org.jaxen.SimpleNamespaceContext;

public class EmptyNamespaceContext extends SimpleNamespaceContext
{
    private OMElement element;
    private Map nsMap;
    
    /**
     * Rebuilds the prefix map on each call, so prefixes from an earlier element do not linger; if
     * the iterator is null, the old map stays.
     */
    public void setElement(OMElement element)
    {
        this.element = element;
        Iterator allDeclaredNamespaces = element.getAllDeclaredNamespaces();
        if (allDeclaredNamespaces != null)
        {
            nsMap = new HashMap();
            while (allDeclaredNamespaces.hasNext())
            {
                OMNamespace ns = (OMNamespace) allDeclaredNamespaces.next();
                nsMap.put(ns.getPrefix(), ns.getNamespaceURI());
            }
        }
    }

    @Override
    public String translateNamespacePrefixToUri(String prefix)
    {
        if (nsMap != null && nsMap.containsKey(prefix))
        {
            return (String)nsMap.get(prefix);
        }
        
        return super.translateNamespacePrefixToUri(prefix);
    }
    
}
