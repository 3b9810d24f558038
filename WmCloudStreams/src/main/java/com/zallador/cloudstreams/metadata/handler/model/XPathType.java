/*
 * Wraps a single XPath string as the element's own text, since @XmlValue maps content to the
 * element body rather than to a child element or attribute.
 */
package com.zallador.cloudstreams.metadata.handler.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "XPathType",  propOrder = {
    "content"
})
public class XPathType {

    @XmlValue
    protected String content;

    public String getContent() {
        return content;
    }

    public void setContent(String value) {
        this.content = value;
    }

}
