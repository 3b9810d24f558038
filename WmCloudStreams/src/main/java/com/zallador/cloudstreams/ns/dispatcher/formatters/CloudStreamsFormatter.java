/*
 * Contract for formatters that render an input object as a string, with an overload that also
 * takes properties.
 */
package com.zallador.cloudstreams.ns.dispatcher.formatters;

import java.util.Collection;
import java.util.Properties;

public interface CloudStreamsFormatter {

    public String format(Object input) throws FormatterException;
    
    public String format(Object input,Properties properties) throws FormatterException;
    
    public Collection<String> getValidArguments();
    
}
