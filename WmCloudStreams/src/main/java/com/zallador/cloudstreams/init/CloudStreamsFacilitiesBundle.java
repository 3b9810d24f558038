/*
 * Maps four-character codes to CloudStreams facility and component display names as a resource
 * bundle. getContents hands the static table to ListResourceBundle, which uses this class as the
 * base fallback for locales that have no variant of their own.
 */
package com.zallador.cloudstreams.init;

import java.util.ListResourceBundle;

/**
 * Resource bundle used to hold component and facility information for CloudStreams.
 */
public class CloudStreamsFacilitiesBundle extends ListResourceBundle {

    /**
     * Returns the shared array itself, which ListResourceBundle reads when it first builds its
     * lookup map.
     */
    @Override
    public Object[][] getContents() {
        return contents;
    }

    /**
     * Each row is a key followed by its value, and if a key repeats, only the later value is kept.
     */
    static final Object[][] contents = {
        // Facilities...
        { "0010", "Core" },
        { "0050", "Runtime" },
        { "0070", "Mediators" },
        { "0200", "Monitor and Event Notification (MEN)" },
        { "0201", "MEN - Runtime" },        
        { "0202", "MEN - Alerts" },
        { "0203", "MEN - Cache" },
        { "0204", "MEN - Interval Processing" },
        { "0205", "MEN - Events" },
        { "0206", "MEN - Processors" },
        { "0207", "MEN - Readers" },
        { "0300", "Connection Factory" },
        { "0301", "IData Translation" },
        { "0501", "Connector" },
        { "0502", "Connection" },
        { "0503", "Service" },
        
        // Components...
        { "0101", "CloudStreams Core" },
        { "0102", "Deployment" },
        { "0103", "Streaming" },
        { "0550", "CloudStreams-CTK" },
        { "0601", "Analytics" },
        
    };
}
