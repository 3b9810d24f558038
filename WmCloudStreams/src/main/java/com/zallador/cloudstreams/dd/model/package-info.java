/**
 * Binds every JAXB model class in this package to the data dictionary namespace, so each element
 * in loaded dictionary files must be namespace-qualified.
 */
@XmlSchema(namespace = "http://www.zallador.com/cloudstreams/datadictionary/model", elementFormDefault = XmlNsForm.QUALIFIED)
package com.zallador.cloudstreams.dd.model;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
