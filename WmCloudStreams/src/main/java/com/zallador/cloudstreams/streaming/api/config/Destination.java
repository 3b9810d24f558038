/*
 * Base for event destinations. The type is written as an XML attribute, and the ESB and
 * journal-log subclasses set it in their constructors; the class also holds the namespace of the
 * event document provider.
 */
package com.zallador.cloudstreams.streaming.api.config;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "Destination")
public abstract class Destination {
    @XmlAttribute DestinationType type;

    String eventDocProviderNS;

    public String getEventDocProviderNS()
    {
        return eventDocProviderNS;
    }

    public void setEventDocProvider(String eventDocProviderNS)
    {
        this.eventDocProviderNS = eventDocProviderNS;
    }

    public DestinationType getType() { return type; }

    public void setType(DestinationType type) { this.type = type; }
}
