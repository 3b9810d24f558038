package com.zallador.pg.config;

import com.zallador.pg.exceptions.DeploymentException;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.util.ConfigUtil;
import com.zallador.pg.util.FileFilterImpl;
import com.webmethods.sc.logging.log4j2.logger.WmJournalLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import org.apache.axiom.om.OMAttribute;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.impl.builder.StAXOMBuilder;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;

/**
 * The purpose of this class is to perform loading and initializing of proxy
 * services. Proxy service loader scans look into a specified directory to
 * retrieve files that match a pre-configured (extension) filter that define
 * proxy services. This class also holds references for the following:
 * <ul>
 * <li>proxy services configuration bean</li>
 * <li>service factory which is used to create proxy services</li>
 * </ul>
 */
public class ProxyLoader {

    public static final String BEAN_NAME = "proxyLoader";

    protected static final PGLoggingResources LOG_RES =
            new PGLoggingResources(ProxyLoader.class,
                    PGLoggingResources.LoggingFacility.CORE_RUNTIME);

    protected static WmJournalLogger logger = LOG_RES.logger();

    protected String proxyLocation;

    protected File proxyLocationDir;

    protected String fileNameExtension = ".xml";

    protected FileFilterImpl fileExtensionFilter = new FileFilterImpl(
            fileNameExtension);

    private PGConfiguration config;

    /**
     * Keyed by the definition file's absolute path; the value holds that file's timestamp at its
     * last successful deploy.
     */
    protected final Hashtable<String, ProxyDetails> proxyFilesTable = new Hashtable<String, ProxyLoader.ProxyDetails>();

    boolean deleteProxyOnDeployFail;

    protected IServiceFactory serviceFactory;

    public void setServiceFactory(IServiceFactory serviceFactory) {
        this.serviceFactory = serviceFactory;
    }

    /**
     * When no factory was injected, it is looked up once from the "pgServiceFactory" bean and
     * cached. That bean must be an IServiceFactory or the cast fails.
     */
    public IServiceFactory getServiceFactory() {
        if (this.serviceFactory == null) {
            this.serviceFactory =
                    (IServiceFactory) ConfigUtil.getInstance().getBean(
                            "pgServiceFactory");
        }

        return this.serviceFactory;
    }

    public void setConfig(PGConfiguration config) {
        this.config = config;
    }

    public PGConfiguration getConfig() {
        return config;
    }

    private static class ProxyDetails {
        long lastModifiedTime;

        ProxyDetails(String proxyName, long lastModified) {
            this.lastModifiedTime = lastModified;
        }
    }

    public ProxyLoader() {
    }

    /**
     * With no configured location the default directory is used. An existing proxyLocationDir, as
     * set by setProxyLocation, is kept. A missing one is rebuilt from proxyLocation.
     */
    public void init() {
        if (StringUtils.isEmpty(this.proxyLocation)) {
            this.proxyLocation = getDefaultVirtualServiceDirectory();
        }

        if ((this.proxyLocationDir == null) ||
                (!this.proxyLocationDir.exists())) {
            this.proxyLocationDir = new File(this.proxyLocation);
        }
    }

    /**
     * Clearing the table makes the next load treat every file as new and deploy it again.
     */
    protected void shutdown() {
        this.config = null;
        serviceFactory = null;
        this.proxyFilesTable.clear();
    }

    /**
     * Scans each sub-directory of the proxy location and invokes
     * <code>processProxyFile</code> for every file matching the extension
     * filter.
     */
    public void loadProxies() {
        // A missing location, or one that is not a directory, loads nothing and raises no error.
        if (this.proxyLocationDir.exists() &&
                this.proxyLocationDir.isDirectory()) {
            File proxyDirs[] = this.proxyLocationDir.listFiles();

            // Scans are serialized on this loader, so two concurrent loads cannot deploy the same
            // file or update the table at the same time.
            synchronized (this) {
                for (File proxyDir : proxyDirs) {
                    // Only definition files one level down are read, e.g.
                    // proxies/Orders/Orders.xml. Files placed directly in the location, or nested
                    // deeper, are ignored.
                    if (proxyDir.isDirectory()) {
                        File proxyFiles[] =
                                proxyDir.listFiles(fileExtensionFilter);
                        for (File proxyFile : proxyFiles) {
                            processProxyFile(proxyFile);
                        }
                    }
                }
            }
        }
    }

    // deploy the service defined in the file unless it is unchanged since the last load
    protected void processProxyFile(File proxyFile) {
        if (this.proxyFilesTable.containsKey(proxyFile.getAbsolutePath())) {
            ProxyDetails savedFile =
                    this.proxyFilesTable.get(proxyFile.getAbsolutePath());

            // An unchanged timestamp, or an older one, skips the file. Only a newer timestamp
            // triggers redeployment.
            if (savedFile.lastModifiedTime >= proxyFile.lastModified()) {
                return;
            }
        }

        logger.debug("0050.0075", proxyFile.getAbsolutePath());

        StAXOMBuilder stab = null;
        FileInputStream fis = null;
        PGService pgSvc = null;
        InputStream is = null;
        try {
            fis = new FileInputStream(proxyFile);

            // The transformer bean is optional. Without it the raw file content is parsed.
            VSTransformer transformer =
                    (VSTransformer) ConfigUtil.getInstance().getBean(
                            "vsdTransformer");

            // run the transformer if there is one, otherwise work on the stream directly
            if (transformer != null) {

                is = transformer.transform(fis);

            } else {
                is = fis;
            }

            stab = new StAXOMBuilder(is);
            OMElement proxyDef = stab.getDocumentElement();
            // This forces the whole document to be read now, so the streams can be closed in
            // finally while the element tree is still in use.
            proxyDef.build();
            // Files whose root is not the service element are skipped without being recorded, so
            // every scan reads them again.
            if (PGService.SERVICE_ELEMENT.equals(proxyDef.getQName())) {
                OMAttribute name =
                        proxyDef.getAttribute(PGServiceFactory.Q_NAME_ATTRIBUTE);

                // if service is already deployed un-deploy
                if (config.getPGService(name.getAttributeValue()) != null) {
                    config.undeployService(name.getAttributeValue(), false);
                }

                pgSvc = getServiceFactory().createService(proxyDef);

                // The jar is looked up beside the definition, named after its directory.
                byte jarFileBytes[] = getWsdlJarFileBytes(proxyFile);
                if (jarFileBytes != null) {
                    pgSvc.setWsdlJarBytes(jarFileBytes);
                }

                if (pgSvc != null) {
                    config.deployService(pgSvc, false);
                    // Recorded only after deployService returns, so a file that failed is retried
                    // on the next scan.
                    this.proxyFilesTable.put(proxyFile.getAbsolutePath(),
                            new ProxyDetails(name.getAttributeValue(),
                                    proxyFile.lastModified()));
                }
            }
        } catch (Throwable t) {
            // Any failure, including errors, is caught so one bad file does not stop the scan. The
            // entry is dropped so the file is retried next time, even if it loaded before.
            logger.error("0050.0074", new Object[] { t.getMessage(), proxyFile
            }, t);
            this.proxyFilesTable.remove(proxyFile.getAbsolutePath());
            // Only a DeploymentException, and only with the flag set, undoes the service that was
            // just created.
            if (t instanceof DeploymentException &&
                    this.deleteProxyOnDeployFail) {
                if (pgSvc != null) {
                    this.config.undeployService(pgSvc, true);
                }
            }
        } finally {
            if (stab != null && !stab.isClosed()) {
                stab.close();
            }
            // Without a transformer, fis and is are the same stream; closing a closed stream has
            // no effect.
            if (fis != null) {
                try {
                    fis.close();
                } catch (Exception e) {
                    // noop
                }
            }
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    // noop
                }
            }
        }
    }

    /**
     * Reads <dir>/<dir>.jar, e.g. proxies/Orders/Orders.jar. Returns null when it is missing or
     * unreadable; both cases are logged only at trace level.
     */
    private byte[] getWsdlJarFileBytes(File proxyFile) {
        byte bytes[] = null;
        File proxyDir = proxyFile.getParentFile();
        String svcName = proxyDir.getName();
        File schemaJarFile = new File(proxyDir, svcName + ".jar");
        if (schemaJarFile.exists()) {
            try (FileInputStream fis = new FileInputStream(schemaJarFile)) {
                bytes = IOUtils.toByteArray(fis);
                logger.trace("0050.0228", new Object[] {
                        schemaJarFile.getPath(), bytes.length, svcName
                });
            } catch (Exception e) {
                logger.trace("0050.0227", svcName, e);
            }
        } else {
            logger.trace("0050.0226", svcName);
        }

        return bytes;
    }

    public String getDefaultVirtualServiceDirectory() {
        String synapseHome = System.getProperty("synapse.home");
        return synapseHome + File.separator + "proxies";

    }

    /**
     * Set the location of proxy service files. If not set the location will
     * default to "${synapse.home}/proxies"
     * 
     * @param proxyLoc
     *            the location on disk
     */
    public void setProxyLocation(String proxyLoc) {
        // The path is tried as given, then through the resource lookup. proxyLocation changes only
        // if a directory is found. Otherwise init replaces the missing proxyLocationDir.
        if (StringUtils.isNotEmpty(proxyLoc)) {
            try {

                this.proxyLocationDir = new File(proxyLoc);

                if (!this.proxyLocationDir.exists()) {
                    String loc =
                            ConfigUtil.getInstance().getResourceByPath(
                                    proxyLoc);
                    this.proxyLocationDir = new File(loc);
                }

                if (this.proxyLocationDir.exists()) {
                    this.proxyLocation =
                            this.proxyLocationDir.getAbsolutePath();
                }

            } catch (Exception e) {
                logger.error("0050.0210", new Object[] { proxyLoc,
                        e.getMessage()
                }, e);
            }
        }
    }

    public String getProxyLocation() {
        // May name a directory that does not exist. Null until a location is set or init has run.
        return (this.proxyLocationDir != null) ? this.proxyLocationDir.getAbsolutePath() : null;
    }

    /**
     * Sets the file name extension filter to restrict the search of proxy
     * definition files found on disk
     * 
     * @param fileExtension
     *            the extension
     */
    public void setFileNameExtension(String fileExtension) {
        // A null or empty extension keeps the current filter.
        if ((fileExtension != null) && (fileExtension.length() > 0)) {
            this.fileExtensionFilter = new FileFilterImpl(fileExtension);
        }
    }

    /**
     * Set whether to undeploy the created service when its deployment fails.
     * 
     * @param deleteProxyOnDeployFail
     *            true to undeploy on deployment failure
     */
    public void setDeleteProxyOnDeployFail(boolean deleteProxyOnDeployFail) {
        this.deleteProxyOnDeployFail = deleteProxyOnDeployFail;
    }

    /**
     * Gets number of service loaded from startup
     * 
     * @return the number of loaded service files
     */
    public int getServicesLoadedCount() {
        // Counts the definition files currently recorded as deployed, which shrinks when a reload
        // fails.
        return (proxyFilesTable != null) ? proxyFilesTable.size() : 0;
    }
}
