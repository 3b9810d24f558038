/**
 * Binds every JAXB type in this package to the deployment namespace, with qualified elements.
 */
@XmlSchema(namespace = "http://deployment.cloudstreams.zallador.com", elementFormDefault = XmlNsForm.QUALIFIED)
package com.zallador.cloudstreams.deployment.model;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
