package com.zallador.cloudstreams.metadata.handler.model;

import com.zallador.cloudstreams.metadata.model.CloudstreamsConnection;
import com.wm.data.IData;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlType;

/**
 * JAXB-mapped connection definition. propOrder fixes the order of child elements in the XML.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ConnectionType", propOrder = {
        "properties",
        "interoperability",
        "groups",
        "start",
        "stop",
        "test"
})
public class ConnectionType
        extends CSObjectType
        implements CloudstreamsConnection {

    @XmlElementWrapper(name = "properties")
    @XmlElement(name = "property")
    protected List<PropertyType> properties;

    @XmlElementWrapper(name = "groups")
    @XmlElement(name = "group", required = true)
    protected List<GroupType> groups;

    @XmlElement(name = "interoperability")
    protected InteroperabilityType interoperability;

    protected WrapperOperation start;

    protected WrapperOperation stop;

    protected WrapperOperation test;

    // Defaults to sagcloud when the type attribute is absent.
    @XmlAttribute(name = "type")
    protected com.zallador.cloudstreams.conn.api.ConnectionType type = com.zallador.cloudstreams.conn.api.ConnectionType.sagcloud;

    public List<PropertyType> getProperties() {
        // Created on demand so that getProperty can iterate without a null check.
        if (properties == null) {
            properties = new ArrayList<PropertyType>();
        }
        return this.properties;
    }

    public void setProperties(List<PropertyType> properties) {
        this.properties = properties;
    }

    // Linear scan that returns the first property whose name equals the given name, or null when
    // none matches.
    public PropertyType getProperty(String name) {
        for (PropertyType propertyType : getProperties()) {
            if (propertyType.getName().equals(name))
                return propertyType;
        }
        return null;
    }

    /**
     * Gets the value of the groups property.
     *
     * @return
     *     possible object is
     *     {@link List }&lt;{@link GroupType }&gt;
     *
     */
    public List<GroupType> getGroups() {
        if (groups == null) {
            groups = new ArrayList<GroupType>();
        }
        return this.groups;
    }

    /**
     * Sets the value of the groups property.
     *
     * @param value
     *     allowed object is
     *     {@link List }&lt;{@link GroupType }&gt;
     *
     */
    public void setGroups(List<GroupType> value) {
        this.groups = value;
    }

    /**
     * Gets the value of the start property.
     *
     * @return
     *     possible object is
     *     {@link WrapperOperation }
     *
     */
    public WrapperOperation getStart() {
        return start;
    }

    /**
     * Sets the value of the start property.
     *
     * @param value
     *     allowed object is
     *     {@link WrapperOperation }
     *
     */
    public void setStart(WrapperOperation value) {
        this.start = value;
    }

    /**
     * Gets the value of the stop property.
     *
     * @return
     *     possible object is
     *     {@link WrapperOperation }
     *
     */
    public WrapperOperation getStop() {
        return stop;
    }

    /**
     * Sets the value of the stop property.
     *
     * @param value
     *     allowed object is
     *     {@link WrapperOperation }
     *
     */
    public void setStop(WrapperOperation value) {
        this.stop = value;
    }

    /**
     * Gets the value of the test property.
     *
     * @return
     *     possible object is
     *     {@link WrapperOperation }
     *
     */
    public WrapperOperation getTest() {
        return test;
    }

    /**
     * Sets the value of the test property.
     *
     * @param value
     *     allowed object is
     *     {@link WrapperOperation }
     *
     */
    public void setTest(WrapperOperation value) {
        this.test = value;
    }

    @Override
    public String getType() {
        // Treats a null type as sagcloud, matching the field default.
        if (type == null) {
            return com.zallador.cloudstreams.conn.api.ConnectionType.sagcloud.name();
        }
        return type.name();
    }

    public String getTypeDisplayName() {
        return type.getDisplayName();
    }

    // valueOf accepts only an exact constant name. It throws for unknown names and for null, and
    // the current type is then kept.
    public void setType(String value) {
        this.type = com.zallador.cloudstreams.conn.api.ConnectionType.valueOf(value);
    }

    public InteroperabilityType getInteroperability() {
        return interoperability;
    }

    public void setInteroperability(InteroperabilityType interoperability) {
        this.interoperability = interoperability;
    }

    // Adds nothing beyond the superclass conversion.
    @Override
    public IData toIData() {
        return super.toIData();
    }

    @Override
    public boolean isCompatible(String connectionType) {
        // An exact type match wins first. Otherwise the interoperability ref of type "connection"
        // decides.
        if (getType().equals(connectionType)) {
            return true;
        }
        return matchesConnection(connectionType);
    }

    private boolean matchesConnection(String connectionType) {
        // Without interoperability data, only an exact type match counts as compatible.
        if (interoperability != null) {
            RefType refType = interoperability.getRefs().stream()
                    .filter(ref -> ref.getType().equals("connection"))
                    .findFirst().orElse(null);
            String refValues = refType == null ? null : refType.getValues();
            if (refValues != null) {
                // The ref values form a comma-separated list whose entries are trimmed. For
                // example, "x, *" accepts any type, and so does "ALL" in any letter case.
                String[] compatibilities = refValues.split(",");
                for (String compatibility : compatibilities) {
                    String trimedcompatibility = compatibility.trim();
                    if (connectionType.equals(trimedcompatibility)
                    || "*".equals(trimedcompatibility)
                    || "all".equalsIgnoreCase(trimedcompatibility)){
                    	return true;
                    }
                }
            }
        }
        return false;
    }

}
