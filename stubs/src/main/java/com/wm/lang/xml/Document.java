/* Stand-in for the host integration server's API: a parsed XML (or HTML-ish, when isXML is false) document. */
package com.wm.lang.xml;

import java.io.*;
import javax.xml.parsers.DocumentBuilderFactory;
import org.xml.sax.InputSource;

public class Document extends Node {
    private final String sourceURL;

    public Document(String text, String url, String encoding, boolean expandDTD, String expandGeneralEntities) throws IOException {
        this(text, url, encoding, expandDTD, expandGeneralEntities, true);
    }

    public Document(InputStream in, String url, String encoding, boolean expandDTD, String expandGeneralEntities) throws IOException {
        this(in, url, encoding, expandDTD, expandGeneralEntities, true);
    }

    /**
     * Here encoding and isXML are ignored and the text is always parsed as namespace-aware XML, so
     * HTML that is not well-formed fails with an IOException; the server instead reads the input
     * as HTML when isXML is false.
     */
    public Document(String text, String url, String encoding, boolean expandDTD, String expandGeneralEntities, boolean isXML) throws IOException {
        this(new InputSource(new StringReader(text == null ? "" : text)), url, expandDTD, expandGeneralEntities);
    }

    public Document(InputStream in, String url, String encoding, boolean expandDTD, String expandGeneralEntities, boolean isXML) throws IOException {
        this(source(in, encoding), url, expandDTD, expandGeneralEntities);
    }

    private Document(InputSource src, String url, boolean expandDTD, String expandGeneralEntities) throws IOException {
        super(parse(src, url, expandDTD, "true".equals(expandGeneralEntities)));
        this.sourceURL = url;
    }

    private static InputSource source(InputStream in, String encoding) {
        InputSource s = new InputSource(in);
        if (encoding != null) s.setEncoding(encoding);
        return s;
    }

    private static org.w3c.dom.Document parse(InputSource src, String url, boolean expandDTD, boolean expandEntities) throws IOException {
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setNamespaceAware(true);
            f.setExpandEntityReferences(expandEntities);
            if (!expandDTD) f.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            if (url != null) src.setSystemId(url);
            return f.newDocumentBuilder().parse(src);
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("Cannot parse the XML document: " + e.getMessage(), e);
        }
    }

    public org.w3c.dom.Document getDocument() {
        return (org.w3c.dom.Document) domNode;
    }

    public String getSourceURL() {
        return sourceURL;
    }
}
