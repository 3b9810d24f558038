package com.zallador.cloudstreams.deployment.model;

import java.util.Calendar;

import javax.xml.bind.DatatypeConverter;
import javax.xml.bind.annotation.adapters.XmlAdapter;

/**
 * Binds xs:dateTime text to a Calendar and back, e.g. "2024-05-01T10:15:30.000+02:00". A null on
 * either side stays null.
 */
public class Adapter1
    extends XmlAdapter<String, Calendar>
{

    public Calendar unmarshal(String value) {
        return (value == null ? null : DatatypeConverter.parseDateTime(value));
    }

    public String marshal(Calendar value) {
        return (value == null ? null : DatatypeConverter.printDateTime(value));
    }

}
