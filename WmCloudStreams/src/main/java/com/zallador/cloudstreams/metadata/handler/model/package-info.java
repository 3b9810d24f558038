/**
 * Binds this package's JAXB types to the model namespace and qualifies their local elements.
 */
@XmlSchema(namespace = "http://www.zallador.com/cloudstreams/metadata/handler/model", elementFormDefault = XmlNsForm.QUALIFIED)
package com.zallador.cloudstreams.metadata.handler.model;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
