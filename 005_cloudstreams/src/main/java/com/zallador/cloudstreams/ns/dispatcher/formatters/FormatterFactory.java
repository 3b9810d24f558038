/*
 * Creates formatter instances from a type name. The name is mapped to a FormatterTypes constant,
 * that constant's implementation class is loaded through the thread's context class loader, the
 * class is checked against CloudStreamsFormatter, and a new instance is built with its public
 * no-argument constructor on every call.
 */
package com.zallador.cloudstreams.ns.dispatcher.formatters;

import com.zallador.cloudstreams.logging.ICloudStreamsLogger;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

public class FormatterFactory {

    /**
     * Written only in the static block below, after which it is only read. Its key matches
     * FormatterConstants.TYPE_PARAM_FORMATTER.
     */
    static final Map<String,FormatterTypes> defaultFormatters=new HashMap<String,FormatterTypes>();
    
    static{
        
        defaultFormatters.put("paramFormatter", FormatterTypes.PARAMETER_FORMATTER);
    }
    
    public static boolean isValidFormatterType(String type)
    {
        return defaultFormatters.containsKey(type);
    }
    
    public static CloudStreamsFormatter createFormatter(String type) throws FormatterException
    {
        // An unknown or null type fails fast with 0503.0227 before any class loading.
        if(! isValidFormatterType(type))
        {
            String msg=ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0503.0227", new Object[]{type}).getMessage();
            throw new FormatterException(msg);
        }
        FormatterTypes formatterType=defaultFormatters.get(type);
  
        String implClassname=formatterType.defaultImplementation();
        try {
            // Uses the context class loader, so the implementation must be visible to the calling
            // thread's loader.
            Class<?> formatterImpl=Thread.currentThread().getContextClassLoader().loadClass(implClassname);
            if(! CloudStreamsFormatter.class.isAssignableFrom(formatterImpl))
            {
                // This FormatterException is thrown inside the try, so the catch below replaces it
                // with the 0503.0229 message.
                String msg=ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0503.0228", new Object[]{implClassname}).getMessage();
                throw new FormatterException(msg);
            }
            
            // Requires a public no-argument constructor; if there is none, getConstructor throws
            // and the failure reaches the catch.
            Constructor<?> constructor = formatterImpl.getConstructor();
            Object o = constructor.newInstance();
            if (! (o instanceof CloudStreamsFormatter))
            {
                return null;
            }
            
            // At this point we are good to return an instance.
            return (CloudStreamsFormatter)o;
            
        } catch (Exception e) {
            // Every failure in loading, checking or instantiating is reported as 0503.0229, naming
            // the class and the exception.
            String msg=ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0503.0229", new Object[]{implClassname,e}).getMessage();
            throw new FormatterException(msg);
        } 

    }
}
