/*
 * Adds a Rampart security configuration to the first wsp:All alternative of each service policy,
 * with keystore settings filled in at runtime. init builds replacement values from the signing
 * alias, the username token user and the "keystore" bean's type, file and password. It substitutes
 * them for "$(...)" placeholders in the XML held by the "rampartcreationhandler" bean definition,
 * parses the result into rampartElement and compiles the policy XPath. handleCreate rejects
 * policy-bearing services while keystore data is incomplete, and handleDeploy appends a clone of
 * rampartElement to the policy alternative. init sets preventCreation and rampartElement, which
 * both handlers read, so init must run before either handler.
 */
package com.zallador.pg.axis2.rampart;

import com.zallador.pg.config.ICreationHandler;
import com.zallador.pg.config.IDeploymentHandler;
import com.zallador.pg.config.PGService;
import com.zallador.pg.config.PGServiceFactory;
import com.zallador.pg.exceptions.DeploymentException;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.security.IKeystoreManager;
import com.zallador.pg.util.ConfigUtil;
import com.zallador.pg.util.RampartConfigPasswordMasker;
import com.webmethods.sc.logging.log4j2.logger.WmJournalLogger;

import java.io.File;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.xml.stream.XMLStreamException;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.util.AXIOMUtil;
import org.apache.axiom.om.xpath.AXIOMXPath;
import org.jaxen.JaxenException;
import org.springframework.beans.BeansException;
import org.springframework.beans.MutablePropertyValues;
import org.springframework.beans.PropertyValue;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.config.PropertyPlaceholderConfigurer;
import org.springframework.beans.factory.config.TypedStringValue;
import org.springframework.beans.factory.support.AbstractBeanDefinition;
import org.springframework.context.support.GenericApplicationContext;

public class RampartCreationHandler implements ICreationHandler, IDeploymentHandler
{
    protected static final PGLoggingResources LOG_RES = new PGLoggingResources(RampartCreationHandler.class,
        PGLoggingResources.LoggingFacility.CORE_RUNTIME);

    protected static WmJournalLogger logger = LOG_RES.logger();

    public static final String BEAN_NAME = "rampartcreationhandler";
    
    protected static final String RAMPART_CONFIGURATION_ELEMENT_NAME = "rampartConfiguration";

    /**
     * Holds the Rampart XML text; replacePropertyValues overwrites it with the
     * placeholder-resolved text, and the setter ignores null or empty input so an earlier value
     * stays.
     */
    protected String rampartConfiguration;

    protected String signingCertAlias;

    protected String usernameTokenUser;

    protected OMElement rampartElement;

    /**
     * Stays null until init runs; before then selectSingleNode throws a NullPointerException,
     * which findPolicyElement catches and logs before returning null.
     */
    protected AXIOMXPath firstAllAlternative;

    /**
     * Holds the unresolved template captured on the first replacement, so each later init resolves
     * placeholders from the template and not from text already filled in.
     */
    protected String origRampartConfigXml;

    /**
     * createPropertyValues resets this to false and sets it to true when the keystore manager, its
     * type, file or password is missing, or when the lookup throws.
     */
    protected boolean preventCreation = false;

    /**
     * Checks on service creation that a Rampart configuration can be supplied
     * for services declaring a policy.
     * 
     */
    public void handleCreate(OMElement vsdDefinition, PGService pgService) throws DeploymentException
    {
        // findPolicyElement also detaches any RampartConfig elements already in the definition,
        // even when creation is allowed.
        OMElement policyElement = findPolicyElement(vsdDefinition);

        if (policyElement != null)
        {
            // previous configuration was incomplete, re-initialize handler
            if (preventCreation)
            {
                // Re-running init recomputes preventCreation, so a keystore configured after the
                // first init lets creation go ahead.
                init();
            }

            if (preventCreation)
            {
                logger.fatal("0050.0007", new Object[]{pgService.getName()});
                throw new DeploymentException(RampartCreationHandler.class,
                    "0050.0007", pgService.getName());
            }
        }
    }

    public void handleDeploy(PGService pgService) throws DeploymentException
    {
        OMElement vsdDefinition = pgService.getVSDElement();
        OMElement wspAllElement = findPolicyElement(vsdDefinition);

        // Both a policy alternative and a parsed Rampart element are required; if parsing failed
        // in init, deployment goes on without any Rampart configuration.
        if (wspAllElement != null && rampartElement != null)
        {
            if (preventCreation)
            {
                logger.fatal("0050.0007", new Object[]{pgService.getName()});
                throw new DeploymentException(RampartCreationHandler.class,
                    "0050.0007", pgService.getName());
            }

            // Only a clone is attached, which keeps the shared template free of a parent so it can
            // be reused for every service.
            OMElement clonedRampEl = rampartElement.cloneOMElement();
            wspAllElement.addChild(clonedRampEl);
        }
    }

    /**
     * Nothing to do on undeployment.
     */
    public void handleUndeploy(PGService pgService, boolean shuttingDown)
    {
        // Do nothing
    }

    /**
     * Must run before findPolicyElement is used, because the XPath is compiled here. Placeholders
     * are resolved before parsing, so rampartElement holds resolved values. If parsing fails,
     * rampartElement is cleared.
     */
    public void init()
    {
        Properties props = createPropertyValues();

        // createPropertyValues never returns null; with no values at all, the placeholder step is
        // skipped and rampartConfiguration keeps its current text.
        if (props != null && props.size() > 0)
        {
            replacePropertyValues(props);
        }

        try
        {
            rampartElement = AXIOMUtil.stringToOM(rampartConfiguration);
        }
        catch (XMLStreamException e)
        {
            rampartElement = null;
            logger.error("0050.0004", e.getMessage(), e);
        }

        try
        {
            // With "[1]" each ExactlyOne contributes its first All child, and selectSingleNode
            // later returns the first of these in document order.
            firstAllAlternative = new AXIOMXPath("//wsp:ExactlyOne/wsp:All[1]");
            firstAllAlternative.addNamespace("wsp", "http://schemas.xmlsoap.org/ws/2004/09/policy");
        }
        catch (JaxenException e)
        {
            logger.error("0050.0005", e.getMessage());
        }
    }

    public void setRampartConfiguration(String rampartConfig)
    {
        if (rampartConfig != null && rampartConfig.length() > 0)
        {
            this.rampartConfiguration = rampartConfig;
        }
    }

    public String getRampartConfiguration()
    {
        return rampartConfiguration;
    }

    public void setSigningCertAlias(String signingAlias)
    {
        signingCertAlias = signingAlias;
    }

    public String getSigningCertAlias()
    {
        return this.signingCertAlias;
    }

    public void setUsernameTokenUser(String usernameTokenUser)
    {
        this.usernameTokenUser = usernameTokenUser;
    }

    public String getUsernameTokenUser()
    {
        return usernameTokenUser;
    }

    /**
     * Helper method to find the first set of policy elements in the WS element
     * 
     * @param runtimeVSD The runtime VSD like data structure.
     * @return The policy element corresponding to the listed policies, null if
     *         none.
     */
    protected OMElement findPolicyElement(OMElement runtimeVSD)
    {
        OMElement wspElement = null;

        // The search starts only when a resources child exists; without one the method returns
        // null and nothing is removed.
        OMElement resources = runtimeVSD.getFirstChildWithName(PGServiceFactory.Q_RESOURCES_ELEMENT);

        if (resources != null)
        {
            try
            {
                wspElement = (OMElement) firstAllAlternative.selectSingleNode(resources);
                // Stale RampartConfig elements are cleared before a new one is added, so repeated
                // deployments do not stack copies.
                removeExistingRampartConfigs(wspElement);
            }
            catch (Exception e)
            {
                logger.error("0050.0001", e.getMessage(), e);
            }
        }

        return wspElement;
    }

    protected void removeExistingRampartConfigs(OMElement allAlternative)
    {
        if (allAlternative == null) return;

        try
        {
            // The leading // makes the search start at the document root, so RampartConfig
            // elements anywhere in the same tree are detached, not only those under the given
            // alternative.
            AXIOMXPath rampXPath = new AXIOMXPath("//ramp:RampartConfig");
            rampXPath.addNamespace("ramp", "http://ws.apache.org/rampart/policy");
            // selectNodes returns a separate list, so detaching the elements while iterating over
            // it does not disturb the iteration.
            List rampElements = rampXPath.selectNodes(allAlternative);

            if (rampElements != null && rampElements.size() > 0)
            {
                Iterator it = rampElements.iterator();
                while (it.hasNext())
                {
                    OMElement rampElement = (OMElement) it.next();
                    rampElement.detach();
                }
            }
        }
        catch (JaxenException e)
        {
            logger.error("0050.0006", e.getMessage(), e);
        }
    }

    /**
     * Helper method to create replacement values for the PG standard Rampart
     * Config placeholders before inline deployments are performed.
     * 
     * @return A Properties object of replacement values.
     */
    protected Properties createPropertyValues()
    {
        // outcome of this property creation method established...
        preventCreation = false;

        Properties props = new Properties();
        if (signingCertAlias != null)
        {
            props.put("pg.RampartDeploymentConfigurator.signingCertAlias", signingCertAlias);
        }

        if (usernameTokenUser != null)
        {
            props.put("pg.RampartDeploymentConfigurator.usernameTokenUser", usernameTokenUser);
        }

        try
        {
            ConfigUtil util = ConfigUtil.getInstance();
            IKeystoreManager pgKMgr = (IKeystoreManager) util
                .getBean("keystore");

            // Each missing keystore value sets preventCreation independently, but the remaining
            // values are still collected and the placeholders they fill are still replaced.
            if (pgKMgr != null)
            {
                if (pgKMgr.getKeyStoreType() != null)
                {
                    props.put("pg.RampartDeploymentConfigurator.keystoreType", pgKMgr.getKeyStoreType());
                }
                else
                {
                    preventCreation = true;
                    logger.debug("0050.0008", "type");
                }

                File file = pgKMgr.getKeyStoreFile();
                if (file != null)
                {
                    props.put("pg.RampartDeploymentConfigurator.keystoreFile", file.getAbsolutePath());
                }
                else
                {
                    preventCreation = true;
                    logger.debug("0050.0008", "file");
                }

                if (pgKMgr.getKeyStorePwd() != null)
                {
                    props.put("pg.RampartDeploymentConfigurator.keystorePassword", pgKMgr.getKeyStorePwd());
                }
                else
                {
                    preventCreation = true;
                    logger.debug("0050.0008", "password");
                }
            }
            else
            {
                preventCreation = true;
                logger.debug("0050.0008", "Keystore Manager");
            }
        }
        catch (Throwable t)
        {
            preventCreation = true;
            logger.error("0050.0002", t.getMessage(), t);
        }

        return props;
    }

    /**
     * Helper method to replace the values for the PG standard Rampart Config
     * placeholders before inline deployments are performed.
     * 
     * @param props A Properties object of non-null replacement values. Any null
     *            placeholder values will be set to their value in the passed in
     *            Properties.
     */
    protected void replacePropertyValues(Properties props)
    {
        ConfigUtil util = ConfigUtil.getInstance();
        BeanDefinition bDef = util.getBeanDefinition(BEAN_NAME);

        if (bDef != null)
        {
            // The template is captured only once, on the first call that finds the bean
            // definition.
            if (origRampartConfigXml == null)
            {
                origRampartConfigXml = getRampartConfigXml(bDef);
            }

            try
            {
                // The template is written back first so that each resolution starts from the
                // placeholders and not from an earlier result.
                setRampartConfigXml(origRampartConfigXml, (AbstractBeanDefinition) bDef);

                GenericApplicationContext ctx = new GenericApplicationContext();
                // Registering the definition in a throwaway context lets the placeholder
                // configurer process it like any bean factory.
                ctx.registerBeanDefinition(BEAN_NAME, bDef);

                PropertyPlaceholderConfigurer cfg = new PropertyPlaceholderConfigurer();
                // Unknown placeholders remain as literal text; for example, with no keystore file
                // the text "$(pg.RampartDeploymentConfigurator.keystoreFile)" stays in the XML.
                cfg.setIgnoreUnresolvablePlaceholders(true);
                cfg.setProperties(props);
                // Placeholders use the "$(name)" syntax and not Spring's default "${name}".
                cfg.setPlaceholderPrefix("$(");
                cfg.setPlaceholderSuffix(")");
                cfg.postProcessBeanFactory(ctx.getBeanFactory());

                // readjust to make sure placeholder replacement took place also
                bDef = ctx.getBeanDefinition(BEAN_NAME);
                // The resolved XML is read back from the context's definition and becomes the text
                // that init parses.
                rampartConfiguration = getRampartConfigXml(bDef);
                if (logger.isDebugEnabled())
                {
                    // The configuration contains the keystore password, so it is masked before it
                    // is written to the debug log.
                    RampartConfigPasswordMasker masker = new RampartConfigPasswordMasker();
                    logger.debug("0050.0092",
                        masker.maskPassword(rampartConfiguration));
                }
            }
            catch (BeansException be)
            {
                logger.error("0050.0003", be.getMessage(), be);
            }
        }
    }

    /**
     * Helper method to get the particular bean definition property whose value
     * is the Rampart Configuration XML.
     */
    protected String getRampartConfigXml(BeanDefinition beanDef)
    {
        // Returns an empty string when the property is absent; a property value that is not a
        // TypedStringValue makes the cast throw.
        String rampCfg = "";
        MutablePropertyValues pValues = beanDef.getPropertyValues();
        if (pValues != null)
        {
            PropertyValue pValue = pValues.getPropertyValue(RAMPART_CONFIGURATION_ELEMENT_NAME);
            if (pValue != null)
            {
                rampCfg = ( (TypedStringValue) pValue.getValue() ).getValue();
            }
        }

        return rampCfg;
    }

    /**
     * Helper method to set the particular bean definition property whose value
     * is the Rampart Configuration XML.
     */
    protected void setRampartConfigXml(String rampCfgXml, AbstractBeanDefinition beanDef)
    {
        MutablePropertyValues propVal = beanDef.getPropertyValues();
        // addPropertyValue replaces any existing property of the same name, so the definition
        // holds only one Rampart configuration.
        propVal.addPropertyValue(new PropertyValue(RAMPART_CONFIGURATION_ELEMENT_NAME,
            new TypedStringValue(rampCfgXml)));
    }
}
