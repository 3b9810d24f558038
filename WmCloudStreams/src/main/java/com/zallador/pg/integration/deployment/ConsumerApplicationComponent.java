/*
 * Reads one consumer application component element of an SCA composite into plain fields. The
 * constructor does all the parsing: it takes the name attribute, then finds the implementation
 * child and, under it, the consumerKey, description and modifiedDate children, each as the first
 * match from ScaCompositeConfiguration.filterChildren. Missing elements leave fields null rather
 * than failing.
 */
package com.zallador.pg.integration.deployment;

import java.util.ArrayList;
import java.util.List;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.XMLGregorianCalendar;
import javax.xml.namespace.QName;

import org.apache.axiom.om.OMElement;

/**
 * A consumer application component of an SCA composite: the application's name (the component's
 * name without a "Component" suffix), and the key, description and modification date held by
 * its implementation element.
 */
public class ConsumerApplicationComponent {

	private static final String NL = System.getProperty("line.separator");

	protected String name;
	protected String key;
	protected String description;
	protected XMLGregorianCalendar modificationDate;

	public ConsumerApplicationComponent(OMElement inElem) throws DatatypeConfigurationException {
		name = inElem.getAttributeValue(new QName("", "name"));
		// Example: "OrdersAppComponent" becomes "OrdersApp"; only one trailing suffix is removed,
		// and a name without it is kept as it is.
		if (name != null && name.endsWith("Component")) {
			name = name.substring(0, name.length() - "Component".length());
		}
		OMElement impl = child(inElem, ScaCompositeConfiguration.CA_IMPL_TAG);
		key = text(child(impl, "consumerKey"));
		description = text(child(impl, "description"));
		String date = text(child(impl, "modifiedDate"));
		// The date is converted only when present, so a missing modifiedDate gives a null date.
		modificationDate = (date == null) ? null : ScaDeploymentPayload.stringToCalendar(date);
	}

	/**
	 * A null parent yields null, so a missing implementation element leaves key, description and
	 * date all null.
	 */
	private static OMElement child(OMElement parent, String tag) {
		if (parent == null) {
			return null;
		}
		List<OMElement> found = new ArrayList<OMElement>();
		ScaCompositeConfiguration.filterChildren(found, parent, tag);
		return found.isEmpty() ? null : found.get(0);
	}

	private static String text(OMElement elem) {
		return (elem == null) ? null : elem.getText();
	}

	public String getName() {
		return name;
	}

	public String getKey() {
		return key;
	}

	public String getDescription() {
		return description;
	}

	public XMLGregorianCalendar getModificationDate() {
		return modificationDate;
	}

	/**
	 * Builds multi-line debug text with the platform line separator.
	 */
	public String inspect() {
		StringBuilder buff = new StringBuilder("ConsumerApplicationComponent:");
		buff.append(NL).append("...name(").append(name).append(")");
		buff.append(NL).append("...key(").append(key).append(")");
		buff.append(NL).append("...description(").append(description).append(")");
		buff.append(NL).append("...modDate(").append(modificationDate).append(")");
		return buff.toString();
	}
}
