/*
 * Applies an optional XSL stylesheet to XML given as a string or a stream. The input comes back
 * unchanged when it is empty or null, when no usable stylesheet is configured, or when the
 * transformation fails. setXslFilePath must be called before init(), which finds the stylesheet,
 * drops it if it is missing or is a directory, and creates the factory. Each transform call
 * compiles the stylesheet again from disk and keeps the transformer, source and result in fields
 * that are shared across calls. ProxyLoader gets this object as the "vsdTransformer" bean and
 * passes each proxy file stream through transform(InputStream) before parsing it.
 */
package com.zallador.pg.config;

import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.util.ConfigUtil;
import com.webmethods.sc.logging.log4j2.logger.WmJournalLogger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import javax.xml.XMLConstants;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.commons.lang.StringUtils;

public class VSTransformer {

    public static final String CHAR_SET = "UTF-8";

    String xslFilePath;
    /**
     * A null value here turns both transform methods into pass-throughs. init sets it in the same
     * branch that creates transformerFactory, so a non-null file always comes with a factory.
     */
    File xslFile;

    TransformerFactory transformerFactory;
    Transformer transformer;
    StreamSource source;
    StreamResult result;

    static final PGLoggingResources LOG_RES =
            new PGLoggingResources(VSTransformer.class,
                    PGLoggingResources.LoggingFacility.CORE_RUNTIME);

    static WmJournalLogger logger = LOG_RES.logger();

    public void init() {
        // If no path is configured, xslFile and transformerFactory stay null.
        if ((xslFilePath != null) && (!xslFilePath.trim().isEmpty())) {

            xslFile = new File(xslFilePath);
            if (!xslFile.exists()) {

                try {
                    // If the path is not a file on disk, it is looked up as a resource path
                    // through ConfigUtil, and the resolved path replaces xslFilePath. If the
                    // lookup throws, xslFile still points at the missing file and is cleared just
                    // below.
                    xslFilePath =
                            ConfigUtil.getInstance().getResourceByPath(
                                    xslFilePath);
                    xslFile = new File(xslFilePath);
                } catch (Exception e) {
                    logger.error("0050.0215", new Object[] { xslFilePath,
                            e.getMessage()
                    }, e);
                }
                if (!xslFile.exists()) {
                    xslFile = null;
                }
            }

            // A directory cannot serve as a stylesheet, so it is rejected in the same way as a
            // missing file.
            if (xslFile != null && xslFile.isDirectory()) {
                xslFile = null;
                logger.error("0050.0610", new String[] { xslFilePath });
            }

            transformerFactory = TransformerFactory.newInstance();
            // do not resolve external DTDs of transformed documents
            try {
                // Factories that do not support this attribute throw IllegalArgumentException,
                // which is ignored so that init still completes.
                transformerFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
            } catch (IllegalArgumentException e) {
                // attribute not supported by this factory
            }

        }
    }

    /**
     * Returns inXml itself when it is null or empty (so "" gives ""), when no stylesheet is set,
     * when the stylesheet file has gone, or when any step throws.
     */
    public String transform(String inXml) {
        String outXml = inXml;
        if (StringUtils.isNotEmpty(inXml)) {
            try {
                if (xslFile != null) {

                    // This is checked on every call because the file may have been removed or
                    // replaced since init; in that case an error is logged and the input is
                    // returned.
                    if (xslFile.isFile()) {

                        // The stylesheet is read and compiled on every call, so edits to the XSL
                        // file apply to the next transform.
                        try (InputStream xslIn = new FileInputStream(xslFile)) {
                            Source xslSrc = new StreamSource(xslIn);
                            transformer =
                                    transformerFactory.newTransformer(xslSrc);
                        }

                        // The output is indented by two spaces. The second key is
                        // processor-specific and only sets the indent width.
                        transformer.setOutputProperty(OutputKeys.INDENT,
                                "yes");
                        transformer.setOutputProperty(
                                "{http://xml.apache.org/xslt}indent-amount",
                                "2");
                        ByteArrayOutputStream baos =
                                new ByteArrayOutputStream();
                        // The input is encoded as UTF-8 and the output is decoded as UTF-8, so the
                        // text keeps its characters in both directions.
                        source =
                                new StreamSource(new ByteArrayInputStream(
                                        inXml.getBytes(CHAR_SET)));

                        result = new StreamResult(baos);

                        transformer.transform(source, result);

                        outXml = baos.toString(CHAR_SET);
                    } else {
                        logger.error("0050.0221",
                                xslFile.getAbsoluteFile());
                    }
                }

            } catch (Exception e) {
                // Compilation and transformation errors both end here; the whole input XML is
                // logged and outXml keeps the original string.
                logger.error("0050.0216", new Object[] { e.getMessage(),
                        inXml
                }, e);
            }
        }
        return outXml;
    }

    /**
     * Stream form: on success it returns a new in-memory stream that holds the whole result;
     * otherwise it returns the stream it was given.
     */
    public InputStream transform(InputStream inXml) {
        InputStream outXml = inXml;
        if (inXml != null) {
            try {
                if (xslFile != null) {

                    if (xslFile.isFile()) {

                        try (InputStream xslIn = new FileInputStream(xslFile)) {
                            Source xslSrc = new StreamSource(xslIn);
                            transformer =
                                    transformerFactory.newTransformer(xslSrc);
                        }

                        transformer.setOutputProperty(OutputKeys.INDENT,
                                "yes");
                        transformer.setOutputProperty(
                                "{http://xml.apache.org/xslt}indent-amount",
                                "2");
                        ByteArrayOutputStream baos =
                                new ByteArrayOutputStream();
                        source = new StreamSource(inXml);

                        result = new StreamResult(baos);

                        transformer.transform(source, result);
                        // The entire result is buffered in memory. ProxyLoader closes both the
                        // original stream and this one.
                        outXml =
                                new ByteArrayInputStream(baos.toByteArray());
                    } else {
                        logger.error("0050.0221",
                                xslFile.getAbsoluteFile());
                    }
                }
            } catch (Exception e) {
                logger.error("0050.0216", new Object[] { e.getMessage(),
                        inXml
                }, e);
            }
        }
        return outXml;
    }

    /**
     * Takes effect only at the next init() call.
     */
    public void setXslFilePath(String xslFilePath) {
        this.xslFilePath = xslFilePath;
    }

}
