package com.zallador.pg.pgmen.events.smtp;

import java.util.HashMap;
import java.util.Map;

/**
 * Bean "EmailResourceHandler": the file suffix of each payload content type (mime type to
 * suffix), used to name e-mail attachments.
 */
public class EmailResourceHandler {
    protected Map<String, String> _mimeTypes = new HashMap<String, String>();

    public EmailResourceHandler() {
        _mimeTypes.put("text/xml", "xml");
        _mimeTypes.put("application/xml", "xml");
        _mimeTypes.put("application/soap+xml", "xml");
        _mimeTypes.put("application/json", "json");
        _mimeTypes.put("text/plain", "txt");
        _mimeTypes.put("text/html", "html");
    }

    public Map<String, String> getResourceMimeTypes() { return _mimeTypes; }
    public void setResourceMimeTypes(Map<String, String> inTypes) { _mimeTypes = inTypes; }
}
