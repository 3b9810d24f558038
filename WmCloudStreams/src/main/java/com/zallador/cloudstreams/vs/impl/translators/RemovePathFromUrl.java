package com.zallador.cloudstreams.vs.impl.translators;

import java.net.URI;
import java.net.URL;

/**
 * This translator is used to remove the path from a URL (String, Java.Net.Url, or Java.Net.Uri).
 * When the url looks like "http://host.example/Jabc/Zabc", this translator would reduce 
 * it to "http://host.example"
 */
public class RemovePathFromUrl {

    /**
     * 
     * 
     * @param source_value URL, either an instance of URI, URL or String.
     * @param params Not used.
     * @return Value of the same type as source_value, but without the path.
     * @throws Exception
     */
    public static Object translate(Object source_value, String... params) throws Exception {
        // Values that are not a URI, URL or String are returned unchanged.
        Object new_value = source_value;
        String path = null;
        String uriString = null;
        int pos = 0;
        if (source_value instanceof URI) {
            URI uri = (URI) source_value;
            path = uri.getPath();
            uriString = uri.toString();
            // Search for the path only after the "//" that precedes the authority.
            pos = uriString.indexOf(path, uriString.indexOf("//") + 2);
            // If pos is not positive, for example when the path is not found, the value is left
            // unchanged.
            if (pos > 0 && !path.isEmpty()) new_value = new URI(uriString.substring(0, pos));   
        } else if (source_value instanceof URL) {
            URL url = (URL) source_value;
            path = url.getPath();
            uriString = url.toString();
            pos = uriString.indexOf(path, uriString.indexOf("//") + 2);
            if (pos > 0 && !path.isEmpty()) new_value = new URL(uriString.substring(0, pos));
        } else if (source_value instanceof String) {
            // A String that is not a valid URL throws MalformedURLException to the caller.
            URL url = new URL((String) source_value);
            path = url.getPath();
            uriString = url.toString();
            pos = uriString.indexOf(path, uriString.indexOf("//") + 2);
            if (pos > 0 && !path.isEmpty()) new_value = uriString.substring(0, pos);
        }
        return new_value;
    }
}
