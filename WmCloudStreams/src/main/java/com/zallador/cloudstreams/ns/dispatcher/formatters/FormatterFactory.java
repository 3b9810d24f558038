package com.zallador.cloudstreams.ns.dispatcher.formatters;

import com.zallador.cloudstreams.logging.ICloudStreamsLogger;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

/**
 * Factory class to create instance of a cloudstreams formatter.
 * <p>
 * 
 * Note - only supports the known formatter types, with their default implementation.
 */
public class FormatterFactory {

    /*
     * Set with formatter types and default implementation
     */
    static final Map<String, FormatterTypes> defaultFormatters;
    static {
        // Only written in this static block. These two entries are the complete set of types
        // createFormatter accepts.
        defaultFormatters = new HashMap<String, FormatterTypes>();
        defaultFormatters.put(FormatterConstants.TYPE_PARAM_FORMATTER, FormatterTypes.PARAMETER_FORMATTER);
        defaultFormatters.put(FormatterConstants.TYPE_OAS_PARAM_FORMATTER, FormatterTypes.OAS_PARAMETER_FORMATTER);
    }

    /**
     * A null type is also rejected, since no null key is ever stored.
     */
    public static boolean isValidFormatterType(String type) {
        return defaultFormatters.containsKey(type);

    }

    /**
     * Create a formatter based on type.
     * 
     * @param type formatter type
     * @return CloudStreamsFormatter
     */
    public static CloudStreamsFormatter createFormatter(String type) throws FormatterException {

        // Unknown types fail with 0503.0227 before any class loading.
        if (!isValidFormatterType(type)) {
            String msg = ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0503.0227", new Object[] { type })
                    .getMessage();
            throw new FormatterException(msg);
        }

        FormatterTypes formatterType = defaultFormatters.get(type);
        String implClassname = formatterType.defaultImplementation();

        try {
            // Loaded through the calling thread's context class loader, so the class must be
            // visible from that loader.
            Class<?> formatterImpl = Thread.currentThread().getContextClassLoader().loadClass(implClassname);

            if (!CloudStreamsFormatter.class.isAssignableFrom(formatterImpl)) {
                // Throw exception let user know implementation must implement intf class
                String msg = ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0503.0228",
                        new Object[] { implClassname }).getMessage();
                throw new FormatterException(msg);

            } else {

                // Instantiate class and return an instance of same
                Constructor<?> constructor = formatterImpl.getConstructor();
                // Requires a public no-argument constructor. A new instance is created on every
                // call and nothing is cached.
                Object o = constructor.newInstance();

                // If not of the right type
                if (!(o instanceof CloudStreamsFormatter))
                    return null;

                return (CloudStreamsFormatter) o;
            }

        } catch (Exception e) {
            // Failures in class loading, constructor lookup or instantiation surface as 0503.0229,
            // naming the class.
            String msg = ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0503.0229",
                    new Object[] { implClassname, e }).getMessage();
            throw new FormatterException(msg);

        }

    }
}
