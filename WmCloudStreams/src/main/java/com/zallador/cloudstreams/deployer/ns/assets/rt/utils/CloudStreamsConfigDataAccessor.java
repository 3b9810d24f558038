package com.zallador.cloudstreams.deployer.ns.assets.rt.utils;

import java.io.File;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Static helpers for reading CloudStreams XML config files through the DOM.
 */
public class CloudStreamsConfigDataAccessor {
	/*
	 * Gets and returns the text value of a specified child element of a specified parent element.
	 * Returns null if the specified child element-node is not found as a child node under the specified parent-node
	 * */
	public static String getChildElementValue(Node parentNode, String childElementName)
	{
		String childNodeValue = null;
		if(childElementName != null)
		{
			NodeList childNodes = parentNode.getChildNodes();
			for (int i = 0;i < childNodes.getLength();i++)
			{
				Node childNode = childNodes.item(i);
				// Only direct children are checked, and getNodeName includes any namespace prefix,
				// so "p:name" does not match "name". getTextContent joins the text of all
				// descendants.
				if(childElementName.equals(childNode.getNodeName()) && childNode.getNodeType() == Node.ELEMENT_NODE)
				{
					childNodeValue = childNode.getTextContent();					
					break;
				}
			}
		}
		return childNodeValue;
	}
	
	/*
	 * Parses the given XML file and returns the node(element) list of the specified element name,
	 * searching the child elements when none is found at document level.
	 * Returns null if the file cannot be parsed.
	 * */	
	public static NodeList getNodes(File assetConfigFile, String assetNodeName) {
		NodeList elementsByTagName = null;
		try {
			DocumentBuilderFactory factory= DocumentBuilderFactory.newInstance();
			// Do not resolve external entities
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder builder= factory.newDocumentBuilder();
			Document doc= builder.parse(assetConfigFile);
			// Merges adjacent text nodes, so later walks over child nodes see one text node per
			// run of text.
			doc.getDocumentElement().normalize();
			// Searches the whole document. The fallback below runs only when this finds nothing.
			elementsByTagName = doc.getElementsByTagName(assetNodeName);
			if(elementsByTagName == null || elementsByTagName.getLength() == 0 )
			{
				NodeList documentChildNodes = doc.getChildNodes();
				if(documentChildNodes != null && documentChildNodes.getLength() > 0)
				{
					for(int i = 0;i < documentChildNodes.getLength();i++)
					{
						Node documentChildNode = documentChildNodes.item(i);
						elementsByTagName = getChildElementNodes(documentChildNode, assetNodeName);
						if(elementsByTagName != null)
						{
							break;
						}
					}
				}	
			}
		} catch (Exception e) {		
			
		}
		// Any read or parse failure is swallowed, so null here means the file was missing,
		// unreadable or not well-formed XML.
		return elementsByTagName;
	}
	
	/*
	 * Gets and returns the node(element) list of the specified element name below a parent element-node,
	 * searching its child elements when none is found directly.
	 * Returns null if the specified parent node is null or not an element
	 * */
	public static NodeList getChildElementNodes(Node parentNode, String childElementName)
	{
		NodeList elementsByTagName = null; 
		// Null and non-element nodes yield null, which makes the caller's loop move on to the next
		// sibling.
		if(parentNode != null && parentNode.getNodeType() == Node.ELEMENT_NODE)
		{
			Element parentNodeEle = (Element)parentNode;
			elementsByTagName = parentNodeEle.getElementsByTagName(childElementName);
			if(elementsByTagName == null || elementsByTagName.getLength() == 0 )
			{
				NodeList elementChildNodes = parentNode.getChildNodes();
				if(elementChildNodes != null && elementChildNodes.getLength() > 0)
				{
					for(int i = 0;i < elementChildNodes.getLength();i++)
					{
						Node elementChildNode = elementChildNodes.item(i);
						// An element child always returns a list, possibly empty, so the loop
						// stops at the first element child.
						elementsByTagName = getChildElementNodes(elementChildNode, childElementName);
						if(elementsByTagName != null)
						{
							break;
						}
					}
				}
			}
		}
		return elementsByTagName;
	}

}
