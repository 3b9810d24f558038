/*
 * Lists the payload content types an e-mail alert can attach, each paired with its MIME type
 * string, which getMimeType returns exactly as given to the constructor.
 */
package com.zallador.pg.pgmen.events.smtp;

/** The content types of payloads that e-mail alerts attach. */
public enum ResourceContentTypes {
    TEXT_XML("text/xml"),
    APPLICATION_XML("application/xml"),
    SOAP_XML("application/soap+xml"),
    APPLICATION_JSON("application/json"),
    TEXT_PLAIN("text/plain"),
    TEXT_HTML("text/html");

    private final String _mimeType;

    ResourceContentTypes(String inMimeType) {
        _mimeType = inMimeType;
    }

    public String getMimeType() { return _mimeType; }
}
