package com.zallador.pg.consumers;

import java.util.Iterator;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.namespace.QName;

import org.apache.axiom.om.OMElement;

/**
 * Reads the consumers element of a service definition, whose "consumer" children name (by their
 * name attribute or their text) the consumer applications registered for the service, and
 * registers them for the service the element belongs to.
 */
public class RegisteredConsumersParser {

	private static final QName Q_NAME = new QName("name");

	public RegisteredConsumerNames parseXML(OMElement consumersEl) {
		if (consumersEl == null || !(consumersEl.getParent() instanceof OMElement)) {
			return null;
		}
		String svcName = ((OMElement) consumersEl.getParent()).getAttributeValue(Q_NAME);
		if (svcName == null) {
			return null;
		}
		RegisteredConsumerNames names = new RegisteredConsumerNames();
		names.setServiceName(svcName);
		for (Iterator<?> it = consumersEl.getChildElements(); it.hasNext();) {
			OMElement child = (OMElement) it.next();
			if ("consumer".equals(child.getLocalName())) {
				String name = child.getAttributeValue(Q_NAME);
				if (name == null) {
					name = child.getText();
				}
				if (name != null && name.trim().length() > 0) {
					names.addConsumerName(name.trim());
				}
			}
		}
		try {
			names.setModified(DatatypeFactory.newInstance().newXMLGregorianCalendar(new java.util.GregorianCalendar()));
		} catch (DatatypeConfigurationException e) {
			names.setModified(null);
		}
		RegisteredConsumerNamesManager.getInstance().addRegisteredConsumerNames(names);
		return names;
	}
}
