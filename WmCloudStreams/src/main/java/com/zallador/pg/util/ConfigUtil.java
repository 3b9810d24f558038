package com.zallador.pg.util;

import com.zallador.pg.PolicyGateway;
import com.zallador.pg.exceptions.PGException;
import com.zallador.pg.logging.PGLoggingResources;
import com.webmethods.sc.logging.log4j2.logger.WmJournalLogger;

import java.io.File;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.xml.XmlBeanDefinitionReader;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.Resource;

/**
 * The ConfigUtil class is a utility class that allows to initialize and manage Bean
 * Configurations. The ConfigUtil is a singleton class that basically loads
 * beans from a XML configuration file. An instance of ConfigUtil can be
 * accessed by a {@code getInstance()} invocation.
 *
 *
 */
public class ConfigUtil {

    /**
     * The singleton instance of this class.
     */
    private static ConfigUtil _instance = new ConfigUtil();

    /** The XML application context. */
    protected GenericApplicationContext ctx;

    /**
     * Configuration directory. It is initialized when {@link #init()} is
     * invoked or when an existing package configuration directory is set.
     */
    protected File configDir;

    /**
     * Specific XML configuration file to use in order to load beans.
     */
    protected File pgConfigFile;


    /**
     * Set by setBeanContext. initAppContext then keeps the supplied context and reads no XML, but
     * init still requires the configuration file to exist.
     */
    protected boolean externalCtx = false;

    /**
     * Flag indicating state of ctx.
     */
    protected boolean contextLoaded = false;

    /**
     * Common Logger class for resource bundle
     */
    private static PGLoggingResources LOG_RES = new PGLoggingResources(
            ConfigUtil.class, PGLoggingResources.LoggingFacility.CORE);

    private static WmJournalLogger LOGGER = LOG_RES.logger();

    private String packageConfigPath;

    private String beanConfigRelativePath;

    /**
     * Empty private constructor - This class must be instantiated from the
     * getInstance() method
     *
     */
    private ConfigUtil() {
    }

    /**
     * Initializing the Product by loading the corresponding beans
     *
     */
    public void init() {
        try {
            // Reset first, so an init that throws leaves the flag false even if an earlier init
            // succeeded.
            contextLoaded = false;

            initConfigDirAndFile();
            if (!pgConfigFile.exists()) {
                LOGGER.fatal("0010.0041", pgConfigFile.getAbsolutePath());
                throw new PGException(ConfigUtil.class, LOG_RES
                        .bundleName(), "0010.0041", new Object[] { pgConfigFile
                        .getAbsolutePath() });
            }
            initAppContext();

            contextLoaded = true;
        } catch (PGException pge) {
            throw pge;
        } catch (Exception e) {
            LOGGER.fatal("0010.0076", e);
            throw new PGException(ConfigUtil.class, LOG_RES.bundleName(),
                    "0010.0076", e);
        }
        finally {
            // Runs even when init throws, so the product-started message is logged whenever some
            // active context exists, such as an externally supplied one.
            if (ctx != null && ctx.isActive()) {
                LOGGER.info("0010.0045",new Object[]{PolicyGateway.getInstance()
                        .getProductName()});
            }
        }
    }

    /**
     * Returns flag indicating if context was loaded.
     *
     * @return boolean contextLoaded
     */
    public boolean isContextLoaded() {
        return contextLoaded;
    }

    /**
     * Releases the application context.
     */
    public void shutdown() {
        // After this, getBean returns null and containsBean false. externalCtx is left unchanged,
        // so if it was set, a later init creates no new context and ctx stays null.
        if (ctx!=null) {
            LOGGER.debug("0010.0044");
            ctx.close();
            ctx = null;
        }
    }

    public void setBeanContext(GenericApplicationContext appContext) {
        this.ctx = appContext;
        this.externalCtx = true;
    }

    /**
     * Gives access to the ConfigUtil singleton instance.
     *
     * @return the ConfigUtil instance
     */
    public static ConfigUtil getInstance() {
        // The instance is created when the class loads, so getInstance needs no locking.
        return _instance;
    }

    /**
     * Gets a bean from XML application context file using the bean name.
     *
     * @param beanName
     *            It is the bean name
     * @return the bean, or null if it is not available
     */
    public Object getBean(String beanName) {
        // Returns null both when there is no context and when the bean cannot be obtained; callers
        // such as PGKeystoreManager.initPassMan test for that null.
        if (ctx != null) {
            try {
                return ctx.getBean(beanName);
            } catch (BeansException be) {
                LOGGER.error("0010.0047",beanName);
            }
        }
        return null;
    }

    public boolean containsBean(String beanName) {
        boolean flag = false;
        if (ctx != null) {
            flag = ctx.containsBean(beanName);
        }
        return flag;
    }

    public BeanDefinition getBeanDefinition(String beanName) {
        if (ctx != null) {
            try {
                return ctx.getBeanDefinition(beanName);
            } catch (NoSuchBeanDefinitionException nsbe) {
                LOGGER.error("0010.0046",beanName);
            }
        }
        return null;
    }

    /**
     * Resolves the given path relative to the configuration directory.
     *
     * @param pathToResource
     *            The path to resolve
     *
     * @return The resolved path
     *
     * @throws Exception
     */
    public String getResourceByPath(String pathToResource) throws Exception {
        // There is no existence check. If configDir is still null, the path is used as given,
        // relative to the working directory.
        File tempFile = new File(this.configDir, pathToResource);
        return new FileSystemResource(tempFile).getPath();
    }

    /**
     * Returns the absolute path of a resource of the application context.
     *
     * @param pathToResource
     * 			     It is the relative path of requested resource
     * @return the absolute path, or an empty string if the file does not exist
     * @throws Exception
     */
    public String getResource(String pathToResource) throws Exception {
        String path="";
        Resource resource = ctx.getResource(pathToResource);

        if(resource!=null){
            // getFile throws when the resource is not in the file system; that exception reaches
            // the caller.
            File file = resource.getFile();

            if (file!=null && file.exists())
                path = file.getAbsolutePath();
        }

        return path;
    }


       /**
     * Retrieves mediator configuration file path
     */
    public String getMediatorConfigPath() {
          // Precedence: an explicitly set package path, then the synapse.home system property,
          // then ".".
          return this.packageConfigPath!=null?this.packageConfigPath:System.getProperty("synapse.home", ".");
    }

    // Retrieves bean configuration file path (relative to configuration directory)
    public String getBeanRelativeConfigurationPath() {
        // Precedence: an explicitly set relative path, then the pg.spring.config.file system
        // property, then "resources/pg-config.xml".
        return this.beanConfigRelativePath!=null?beanConfigRelativePath:System.getProperty("pg.spring.config.file", "resources/pg-config.xml");
    }

    private void initConfigDirAndFile() throws Exception {
        String rootDir = getMediatorConfigPath();
        String pgConfigFilePath = getBeanRelativeConfigurationPath();

        // Rebuilt on every init, even when the directory does not exist; only the config file's
        // existence is checked, in init. E.g. root "." gives "./resources/pg-config.xml".
        configDir = new File(rootDir);
        if (LOGGER.isDebugEnabled() && configDir.exists()) {
            LOGGER.debug("0010.0042", configDir.getAbsoluteFile());
        }
        pgConfigFile = new File(configDir, pgConfigFilePath);
    }


    /**
     * Initialises the Application context
     *
     */
    protected void initAppContext() throws Exception {

        if (!this.externalCtx) {
            if (ctx != null) {
                ctx.close();
            }
            ctx = new GenericApplicationContext();

            try {

                XmlBeanDefinitionReader reader = new XmlBeanDefinitionReader(ctx);
                // Bean classes are resolved with the calling thread's context class loader rather
                // than the one that loaded ConfigUtil.
                reader.setBeanClassLoader(Thread.currentThread().getContextClassLoader());
                int numBeansLoaded = reader.loadBeanDefinitions(new FileSystemResource(this.pgConfigFile));

                LOGGER.debug("0010.0043",numBeansLoaded);
                // refresh creates the beans. A BeansException here is also turned into a
                // PGException; other exceptions reach init's generic handler.
                ctx.refresh();

            } catch (BeansException bde) {
                Object[] params = new Object[]{ pgConfigFile.getAbsolutePath(), bde.getMessage() };
                LOGGER.fatal("0010.0040", params);

                throw new PGException(ConfigUtil.class, "0010.0040", params);
            }
        }
    }

    public String getPackageConfigPath() {
        return packageConfigPath;
    }

    public void setPackageConfigPath(String packageConfigPath) {
        this.packageConfigPath = packageConfigPath;
        File dir = new File(packageConfigPath);
        // configDir changes only for an existing directory, but packageConfigPath is stored
        // regardless and init builds configDir from it.
        if(dir.exists() && dir.isDirectory()) {
            configDir = dir;
        }
    }

    public String getBeanConfigRelativePath() {
        return beanConfigRelativePath;
    }

    public void setBeanConfigRelativePath(String beanConfigRelativePath) {
        this.beanConfigRelativePath = beanConfigRelativePath;
    }
}
