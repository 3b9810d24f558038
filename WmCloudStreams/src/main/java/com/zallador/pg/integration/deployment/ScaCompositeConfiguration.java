package com.zallador.pg.integration.deployment;

import com.zallador.pg.logging.PGLoggingResources;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.namespace.QName;

import org.apache.axiom.om.OMAttribute;
import org.apache.axiom.om.OMElement;

/**
 * Simple container for the content of a deployable SCA composite wrapping one or more internal
 * mediator-run components.
 * <p>
 * It recognizes virtual service, registered consumer names and consumer application components
 * among the children of the composite element. It does <em>not</em> validate the document.
 * </p>
 *
 */
public class ScaCompositeConfiguration {
    /**
     * Messages are logged under ScaDeploymentPayload's class in the core runtime facility, not
     * under this class.
     */
    static PGLoggingResources LOG_RES = new PGLoggingResources(ScaDeploymentPayload.class, PGLoggingResources.LoggingFacility.CORE_RUNTIME);

    /**
     * Name of the attribute holding the composite name.
     */
    private static final String NAME_ATTR = "name";

    /**
     * Prefix of sca implementation element tag names for mediator components.
     */
    static final String IMPL_TAG_PREFIX = "implementation.mediator";

    /**
     * Exact element tag name for the virtual service component.
     */
    static final String VS_IMPL_TAG = IMPL_TAG_PREFIX + ".vs";

    /**
     * Exact element tag name for the registered consumer names component.
     */
    static final String RCN_IMPL_TAG = IMPL_TAG_PREFIX + ".rcn";

    /**
     * Exact element tag name for the consumer application component.
     */
    static final String CA_IMPL_TAG = IMPL_TAG_PREFIX + ".ca";

    /**
     * Name of the composite.
     */
    protected String name;

    /**
     * Original virtual service element.
     */
    protected OMElement vsElement;

    /**
     * Virtual service object built from the virtual service element.
     */
    protected VirtualServiceComponent vsComponent;

    /**
     * Original registeredConsumerNames element.
     */
    protected OMElement rcnElement;

    /**
     * List of consumer application component elements.
     */
    protected List<OMElement> caElements;

    /**
     * List of consumer application objects built from the consumer application elements.
     */
    protected List<ConsumerApplicationComponent> caComponents;

    /**
     * Build a new object out of the supplied description specific to Mediator for the 
     * "primary" component, including:
     * <ul>
     * <li>Virtual service presence.</li>
     * <li>Consumer application presence.</li>
     * </ul>
     * 
     * @param inElem Element to decode.
     * @throws DatatypeConfigurationException Upon error in decoding Gregorian calendar date text objects.
     */
    public ScaCompositeConfiguration(OMElement inElem) throws DatatypeConfigurationException {
        // With an empty namespace URI, only an unqualified "name" attribute matches. If it is
        // absent, the name stays null.
        name = getAttributeValue(inElem, "", NAME_ATTR);
        vsElement = null;
        vsComponent = null;
        rcnElement = null;
        // The lists must exist before extractComponents appends to them. They stay empty when no
        // consumer application component is found.
        caElements = new ArrayList<OMElement>();
        caComponents = new ArrayList<ConsumerApplicationComponent>();
        // Runs last, so every field already holds its default. A DatatypeConfigurationException
        // from building a component aborts construction.
        extractComponents(inElem);
    }

    /**
     * Getter for this payload's name.
     * 
     * @return Name of the composite as a string.
     */
    public String getName() {
        return name;
    }
    
    /**
     * Setter for this payload's name.
     * 
     * @param inName Name of the composite as a string.
     */
    public void setName(String inName) {
        name = inName;
    }

    /**
     * Getter for virtual service element.
     * 
     * @return Service element or <code>null</code> if none was found.
     */
    public OMElement getVirtualServiceElement(){
        return vsElement;
    }

    /**
     * Getter for virtual service object.
     * 
     * @return Service object which may be <code>null</code> if none was found.
     */
    public VirtualServiceComponent getVirtualServiceComponent(){
        return vsComponent;
    }

    /**
     * Getter for RCN service element.
     * 
     * @return RCN element or <code>null</code> if none was found.
     */
    public OMElement getRegisteredConsumerNamesElement(){
        return rcnElement;
    }


    /**
     * Getter for consumer application elements.
     * 
     * @return List of consumer application elements found in input, empty if none were found.
     */
    public List<OMElement> getConsumerApplicationElements(){
        return caElements;
    }

    /**
     * Getter for consumer application objects.
     * 
     * @return List of consumer application component objects found in input, empty if none
     * were found.
     */
    public List<ConsumerApplicationComponent> getConsumerApplicationComponents(){
        return caComponents;
    }

    private static final String NL = System.getProperty("line.separator");

    /**
     * Inspect and format this object to a string.
     *
     * @return Formatted representation of this config strings.
     */
    public String inspect() {
        StringBuilder buff = new StringBuilder("ScaCompositeConfiguration:");
        buff.append(NL).append("...compositeName(").append(name).append(")");
        buff.append(NL).append("...vs element(").append(vsElement).append(")");
        if (vsComponent == null) {
            buff.append(NL).append("...vs component(NULL)");
        } else {
            buff.append(NL).append("...vs component(");
            buff.append(vsComponent.inspect()).append(")");
        }
        buff.append(NL).append("...rcn element(").append(rcnElement).append(")");
        buff.append(NL).append("...ca elements:");
            for (OMElement nextElem : caElements) {
                buff.append(NL).append("......").append(nextElem);
            }
        buff.append(NL).append("...ca components:");
            for (ConsumerApplicationComponent nextComp : caComponents) {
                buff.append(NL).append(nextComp.inspect()).append(")");
            }
        return buff.toString();
    }

   
    /**
     * Search the children elements under this element and append any child that
     * has an element tag that is an exact match to the target tag supplied.
     * 
     * @param inList List to which to append all matched elements.
     * @param inElem Element under which to search all children with the input tag.
     * Be aware that this does not search the entire sub-dom, only children and only
     * of the supplied element.
     * @param inTagToMatch Tag that must be must be matched exactly to select a child.
     */
    public static void filterChildren(List<OMElement> inList, OMElement inElem, String inTagToMatch) {
        // Only direct children are examined, compared on local name alone, so namespace prefixes
        // are ignored. Non-element nodes are skipped.
        Iterator childrenIter = inElem.getChildren();
        while (childrenIter.hasNext()) {
            Object nextChild = childrenIter.next();
            if (nextChild instanceof OMElement) {
                OMElement nextElem = (OMElement) nextChild;
                String childTag = nextElem.getLocalName();
                if (childTag.equals(inTagToMatch)) {
                    inList.add(nextElem);
                }
            }
        } // while
    } // filterChildren()

    /**
     * Search the children elements under this element and return <code>true</code> if at least
     * one child has an exact match to the tag supplied, else <code>false</code>.
     *
     * @param inElem Element under which to search all children with the input tag.
     * Be aware that this does not search the entire sub-dom, only children and only
     * of the supplied element.
     * @param inTagToMatch Tag that must be must be matched exactly by an actual child in order to
     * return <code>true</code>.
     * @return <code>true</code> when there is at least one matched tag at this level, otherwise
     * <code>false</code>.
     */
    public static boolean hasMatchingChild(OMElement inElem, String inTagToMatch) {
        boolean rc = false;
        Iterator childrenIter = inElem.getChildren();
        while (childrenIter.hasNext()) {
            Object nextChild = childrenIter.next();
            if (nextChild instanceof OMElement) {
                OMElement nextElem = (OMElement) nextChild;
                // Compares local names only. Scanning continues after a hit, but the result stays
                // true.
                rc = rc || inTagToMatch.equals(nextElem.getLocalName());
            }
        } // while
        return rc;
    } // hasMatchingChild()

    /**
     * Search the children components of this element and record every recognized mediator
     * component found.
     *
     * @param inElem Sub-tree root to search immediately all children components for interesting mediator-related ones.
     * @throws DatatypeConfigurationException Upon error in decoding Gregorian calendar date elements.
     */
    private void extractComponents(OMElement inElem) throws DatatypeConfigurationException {
        Iterator childrenIter = inElem.getChildren();
        while (childrenIter.hasNext()) {
            Object nextChild = childrenIter.next();
            if (nextChild instanceof OMElement) {
                OMElement nextElem = (OMElement) nextChild;
                // Null when the component has no child whose tag starts with
                // "implementation.mediator"; such a component falls through to the info log below.
                String implType = extractImplementationType(nextElem);
                // Every element child is traced with its type before classification. The same code
                // is also logged at info for unrecognized types.
                LOG_RES.logger().trace("0050.0515", new Object[] { implType });
                // For example, a component whose implementation child is
                // "implementation.mediator.vs" becomes the virtual service. A second such
                // component replaces the first.
                if (VS_IMPL_TAG.equals(implType)) {
                    vsElement = nextElem;
                    vsComponent = new VirtualServiceComponent(vsElement);
                } else if (RCN_IMPL_TAG.equals(implType)) {
                    // Only the raw element is kept; no object is built from it here. A later one
                    // replaces an earlier one.
                    rcnElement = nextElem;

                } else if (CA_IMPL_TAG.equals(implType)) {
                    // Consumer application components accumulate in document order, with each
                    // element and its component at the same index.
                    caElements.add(nextElem);
                    caComponents.add(new ConsumerApplicationComponent(nextElem));
                } else {
                    LOG_RES.logger().info("0050.0515", new Object[] { implType });
                }
            } // not an element? skip it
        } // while
        if (LOG_RES.logger().isTraceEnabled()) {
            // The trace summarizes whether a virtual service was found and how many consumer
            // application components were built.
            Object[] params = { vsElement != null, String.valueOf(caComponents.size()) };
            LOG_RES.logger().trace("0050.0514", params);
        }
    } // extractComponents()

    /**
     * Determine the type of this component from the local name of its last child element
     * whose tag starts with the implementation tag prefix.
     *
     * @param inElem Component for which to examine the child elements that indicate its type.
     * @return Component type name or <code>null</code> if not determined.
     */
    private String extractImplementationType(OMElement inElem) {
        String returnType = null;
        Iterator childrenIter = inElem.getChildren();
        while (childrenIter.hasNext()) {
            Object nextChild = childrenIter.next();
            if (nextChild instanceof OMElement) {
                OMElement nextElem = (OMElement) nextChild;
                String localName = nextElem.getLocalName();
                // This is a prefix match, so any tag starting with "implementation.mediator"
                // counts. If several children match, the last one in document order wins.
                if (localName.startsWith(IMPL_TAG_PREFIX)) {
                    returnType = localName;
                }
            } // not an element? skip it
        } // while
        return returnType;
    }

	/**
	 * Search the grand children elements under this element and append any grand child that
	 * has an element tag that <em>matches</em> the target tag supplied.
	 * 
	 * @param inList List to which to append all matched elements.
	 * @param inElem Element under which to search all grand children with the input tag.
	 * @param inTagToMatch Tag that must be must be matched exactly to select a grand child.
	 */
	private static void filterGrandChildren(List<OMElement> inList, OMElement inElem, String inTagToMatch) {
		Iterator childrenIter = inElem.getChildren();
		while (childrenIter.hasNext()) {
			OMElement nextChild = (OMElement) childrenIter.next();
			// Collects matches from the children of each direct child, in document order.
			filterChildren(inList, nextChild, inTagToMatch);
		}
	}

	/**
	 * Get an attribute's value or <code>null</code> if not found.
	 *
	 * @param inElem Element from which to find supplied attribute.
	 * @param inNamespaceAbbrev Namespace URI of this attribute.
	 * @param inAttrName Name of attribute for which to find value.
	 * @return Value for the supplied attribute name of the supplied element, or
	 * <code>null</code> if it was not found.
	 */
	private String getAttributeValue(OMElement inElem, String inNamespaceAbbrev, String inAttrName) {
		// The first QName argument is a namespace URI; "" selects attributes that have no
		// namespace.
		QName attrQname = new QName(inNamespaceAbbrev, inAttrName);
		OMAttribute attr = inElem.getAttribute(attrQname);
		return (attr == null) ? null : attr.getAttributeValue();
	}
}
