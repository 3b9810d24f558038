/*
 * Writes a service definition to disk and, if the service has one, its WSDL jar. Each write
 * replaces the service's directory. Subclasses supply getProxyLocation, the directory for that one
 * service. store first writes the serialized definition, then gives the jar bytes to a
 * WSDLAssetPersister that is pointed at the same directory. All storeVSD overloads end in the
 * byte-array version, which does the delete, create and write.
 */
package com.zallador.pg.config;

import com.zallador.pg.logging.PGLoggingResources;
import com.webmethods.sc.logging.log4j2.logger.WmJournalLogger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.xml.stream.XMLStreamException;

import org.apache.axiom.om.OMElement;
import org.apache.commons.io.IOUtils;

public abstract class VirtualServicePersister {

    static final PGLoggingResources LOG_RES =
            new PGLoggingResources(VirtualServicePersister.class,
                    PGLoggingResources.LoggingFacility.CORE_RUNTIME);

    static WmJournalLogger logger = LOG_RES.logger();

    protected VirtualServicePersister() {

    }

    /**
     * Serializes the specified PG Service to disk storage.
     * 
     * @param proxyService
     *            the proxy service
     * @throws IOException
     *             if the WSDL assets cannot be written
     */
    public void store(PGService proxyService) throws IOException {
        // store the virtual service definition
        OMElement vsdElement = proxyService.getVSDElement();
        // The definition is written before the jar because the byte-array storeVSD deletes and
        // recreates the directory. In the reverse order, the extracted assets would be wiped.
        String serviceName = proxyService.getName();
        storeVSD(serviceName, vsdElement);

        // also store the WSDL jar if any
        byte wsdlJarBytes[] = proxyService.getWsdlJarBytes();

        // A service with no jar bytes ends up with only its XML file in the directory.
        if (wsdlJarBytes != null) {
            WSDLAssetPersister assetPersister =
                    new WSDLAssetPersister(serviceName, wsdlJarBytes) {

                        // The jar is sent to the directory that was just recreated, not to the
                        // location WSDLAssetPersister would look up from the proxyLoader bean.
                        @Override
                        protected File getVSDLocation() {
                            return VirtualServicePersister.this.getProxyLocation();
                        }
                    };
            assetPersister.store();
        }
    }

    /**
     * A serialization error is logged and swallowed; only write errors from the byte-array
     * overload reach the caller.
     */
    public void storeVSD(String serviceName, OMElement vsdElement) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        try {
            vsdElement.serialize(baos);
            storeVSD(serviceName, baos.toByteArray());

        } catch (XMLStreamException e) {
            logger.error("0050.0046",
                    new Object[] { serviceName, e.getMessage() });
        }
    }

    public void storeVSD(String serviceName, String vsdXml) {
        // Uses the platform default charset. A write failure is only logged, so that a backup of a
        // failed service does not hide the failure itself.
        try {
            storeVSD(serviceName, vsdXml.getBytes());
        } catch (IOException e) {
            // logged by storeVSD
        }
    }

    /**
     * Null bytes are logged and nothing is written; no exception is raised.
     */
    public void storeVSD(String serviceName, byte[] bytes) throws IOException {

        if (bytes == null) {
            logger.error("0050.0045", "null input for VS byte content");
        } else {

            File serviceDir = getProxyLocation();
            // An existing directory is removed together with all of its contents. If the removal
            // fails, a warning is logged and the write still goes ahead, so old files may stay
            // next to the new one.
            if (serviceDir.exists() && !delete(serviceDir)) {
                logger.warn("0050.0100",
                        new Object[] { serviceDir.getAbsoluteFile() });
            }

            // mkdirs also returns false when the directory is still there, for example after a
            // failed delete, so this warning can appear even when the write then succeeds.
            if (!serviceDir.mkdirs()) {
                logger.warn("0050.0101",
                        new Object[] { serviceDir.getAbsoluteFile() });
            }

            File outputFile =
                    new File(serviceDir, getServiceFileName(serviceName));

            // The file is overwritten. On failure the error is logged and the IOException is
            // passed up to store's caller.
            try (FileOutputStream fos = new FileOutputStream(outputFile)) {

                IOUtils.write(bytes, fos);

                fos.flush();
            } catch (IOException e) {
                logger.error("0050.0046", new Object[] { serviceName,
                        e.getMessage()
                });
                throw e;
            }
        }
    }

    /**
     * For example, "Orders" becomes "Orders.xml", which matches ProxyLoader's default ".xml"
     * filter.
     */
    protected String getServiceFileName(String serviceName) {

        return serviceName + ".xml";
    }

    /**
     * Must return the directory for this one service, because storeVSD deletes that directory and
     * everything in it.
     */
    protected abstract File getProxyLocation();

    /**
     * Depth-first removal. Returns true only if f itself was deleted; failures on children are
     * logged only.
     */
    private boolean delete(File f) {
        boolean ok = false;

        if (f != null) {
            for (File file : f.listFiles()) {
                if (file.isDirectory())
                    delete(file);
                if (!file.delete()) {
                    logger.warn("0050.0099",
                            new Object[] { file.getAbsoluteFile() });
                }
            }
            ok = f.delete();

            if (!ok) {
                logger.warn("0050.0099",
                        new Object[] { f.getAbsoluteFile() });
            }
        }

        return ok;
    }
}
