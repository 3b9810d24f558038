/*
 * Injects a keystore-specific Rampart security configuration into the WS-Policy of each virtual
 * service as it is created and deployed. init fills placeholders in the bean's raw
 * rampartConfiguration XML with keystore and user settings, parses the result into rampartElement
 * and prepares the XPath that finds the first wsp:All alternative. handleCreate and handleDeploy
 * both locate that alternative through findPolicyElement, which also strips any RampartConfig
 * already present, and handleDeploy then appends a copy of rampartElement. The preventCreation
 * flag is recomputed on each init and halts both steps with a DeploymentException when the
 * keystore settings are incomplete.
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
import com.webmethods.sc.logging.log4j.WmJournalLogger;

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

/**
 *
 * RampartCreationHandler is a handler which is listening for service
 * creation/deployment/undeployment events.
 */
public class RampartCreationHandler implements ICreationHandler,
		IDeploymentHandler {

	protected static final PGLoggingResources LOG_RES = new PGLoggingResources(
			RampartCreationHandler.class,
			PGLoggingResources.LoggingFacility.CORE_RUNTIME);
	protected static WmJournalLogger logger = LOG_RES.logger();
	public static final String BEAN_NAME = "rampartcreationhandler";

	protected static final String RAMPART_CONFIGURATION_ELEMENT_NAME = "rampartConfiguration";
	/**
	 * Raw Rampart XML; after replacePropertyValues it holds the placeholder-resolved text that
	 * init parses.
	 */
	protected String rampartConfiguration;
	protected String signingCertAlias;
	protected String usernameTokenUser;
	/**
	 * Parsed form of rampartConfiguration; it is null when parsing failed, and handleDeploy then
	 * injects nothing.
	 */
	protected OMElement rampartElement;
	/**
	 * Built by init and used by findPolicyElement, so init must run before any create or deploy
	 * event.
	 */
	protected AXIOMXPath firstAllAlternative;
	/**
	 * Unresolved template text, captured once so every later init resolves placeholders from the
	 * original rather than from already-substituted XML.
	 */
	protected String origRampartConfigXml;
	/**
	 * Set by createPropertyValues when the keystore settings are incomplete or could not be read.
	 */
	protected boolean preventCreation = false;

	/**
	 * handleCreate checks to see if there is a policy in the VSD so that the
	 * service creation can be halted if a policy is present but the keystore
	 * configuration to apply is incomplete
	 */
	public void handleCreate(OMElement vsdDefinition, PGService pgService)
			throws DeploymentException {
		OMElement policyElement = findPolicyElement(vsdDefinition);
		if (policyElement != null) {
			// A failed earlier check is retried, because init recomputes preventCreation from the
			// current keystore state; when the flag is already false, init is not rerun here.
			if (preventCreation) {
				init();
			}

			if (preventCreation) {
				logger.fatal("0050.0007", new Object[] { pgService.getName() });
				throw new DeploymentException(RampartCreationHandler.class,
						"0050.0007", pgService.getName());
			}
		}
	}// handleCreate

	public void handleDeploy(PGService pgService) throws DeploymentException {
		OMElement vsdDefinition = pgService.getVSDElement();
		OMElement wspAllElement = findPolicyElement(vsdDefinition);
		// Nothing is injected when the VSD has no wsp:All alternative or the configuration failed
		// to parse.
		if (wspAllElement != null && rampartElement != null) {
			if (preventCreation) {
				logger.fatal("0050.0007", new Object[] { pgService.getName() });
				throw new DeploymentException(RampartCreationHandler.class,
						"0050.0007", pgService.getName());
			}
			// add rampart element to first all policy
			OMElement clonedRampEl = this.rampartElement.cloneOMElement();
			wspAllElement.addChild(clonedRampEl);
		}
	}

	@Override
	public void handleUndeploy(PGService pgDispatcher, boolean shuttingDown) {
		return;
	}// handleUndeploy

	/**
	 * init performs the injection of additional information into the overall
	 * rampart config in the spring bean definition
	 */
	public void init() {
		Properties props = createPropertyValues();
		// Placeholders are resolved only when at least one value was collected; otherwise
		// rampartConfiguration is parsed as it currently stands.
		if (props != null && props.size() > 0) {
			replacePropertyValues(props); // will update "rampartConfiguration"
		}
		try {
			// On a parse error, rampartElement is cleared.
			rampartElement = AXIOMUtil.stringToOM(rampartConfiguration);
		} catch (XMLStreamException e) {
			rampartElement = null;
			logger.error("0050.0004", e.getMessage(), e);
		}

		try {
			// Matches a wsp:All that is the first All child of a wsp:ExactlyOne; selectSingleNode
			// later takes the first such match in document order.
			firstAllAlternative = new AXIOMXPath("//wsp:ExactlyOne/wsp:All[1]");
			firstAllAlternative.addNamespace("wsp",
					"http://schemas.xmlsoap.org/ws/2004/09/policy");
		} catch (org.jaxen.JaxenException e) {
			logger.error("0050.0005", e.getMessage());
		}
	}

	/**
	 * setRampartConfiguration sets the raw xml rampart configuration into the
	 * bean. Null or empty values are ignored.
	 */
	public void setRampartConfiguration(String rampartConfig) {
		if (rampartConfig != null && rampartConfig.length() > 0) {
			rampartConfiguration = rampartConfig;
		}
	}

	public String getRampartConfiguration() {
		return this.rampartConfiguration;
	}

	/**
	 * setSigningCertAlias sets the alias of the keystore entry that should be
	 * used for signing.
	 */
	public void setSigningCertAlias(String signingAlias) {
		this.signingCertAlias = signingAlias;
	}

	public String getSigningCertAlias() {
		return this.signingCertAlias;
	}

	/**
	 * setUsernameTokenUser sets the user to be injected into the rampart
	 * configuration
	 */
	public void setUsernameTokenUser(String usernameTokenUser) {
		this.usernameTokenUser = usernameTokenUser;
	}

	public String getUsernameTokenUser() {
		return this.usernameTokenUser;
	}

	/**
	 * Locate the wsp:All element in the WSDL policies and remove existing
	 * rampart configurations from it
	 * 
	 * @param runtimeVSD
	 *            -- the vsd of the service
	 * @return the wsp:All element
	 */
	protected OMElement findPolicyElement(OMElement runtimeVSD) {
		OMElement wspElement = null;

		OMElement resources = runtimeVSD
				.getFirstChildWithName(PGServiceFactory.Q_RESOURCES_ELEMENT);
		if (resources != null) {
			try {
				wspElement = (OMElement) firstAllAlternative
						.selectSingleNode(resources);
				// Runs before handleDeploy appends, so a deployed service carries the injected
				// RampartConfig without a leftover one beside it.
				removeExistingRampartConfigs(wspElement);
			} catch (Exception e) {
				logger.error("0050.0001", e.getMessage(), e);
			}
		}
		return wspElement;

	}

	/**
	 * we'll remove all pre-existing rampart configurations from within the
	 * WSDL
	 * 
	 * @param allAlternative
	 *            -- the wsp:All element within the wsdl
	 */
	protected void removeExistingRampartConfigs(OMElement allAlternative) {
		if (allAlternative == null) {
			return;
		}
		try {
			// The leading // makes the search run from the document root, so it matches every
			// ramp:RampartConfig in the document that contains allAlternative.
			AXIOMXPath rampXPath = new AXIOMXPath("//ramp:RampartConfig");
			rampXPath.addNamespace("ramp",
					"http://ws.apache.org/rampart/policy");

			List rampElements = rampXPath.selectNodes(allAlternative);
			if (rampElements != null && rampElements.size() > 0) {
				Iterator it = rampElements.iterator();
				while (it.hasNext()) {
					OMElement rampElement = (OMElement) it.next();
					// Detaching during iteration does not disturb the loop, because selectNodes
					// returned its own list of matches.
					rampElement.detach();
				}
			}
		} catch (JaxenException e) {
			logger.error("0050.0006", e.getMessage(), e);
		}
	}

	protected Properties createPropertyValues() {
		// Reset first so each call judges only the current keystore state; any missing type, file,
		// password or manager, or any exception, sets it again.
		preventCreation = false;
		Properties props = new Properties();

		// Alias and user are optional: when null their placeholders stay unresolved, but creation
		// is not blocked.
		if (this.signingCertAlias != null) {
			// Keys match the $(...) placeholder names in the bean XML, for example
			// $(pg.RampartDeploymentConfigurator.keystoreType) becomes the keystore manager's
			// type.
			props.put("pg.RampartDeploymentConfigurator.signingCertAlias",
					signingCertAlias);
		}
		if (this.usernameTokenUser != null) {
			props.put("pg.RampartDeploymentConfigurator.usernameTokenUser",
					usernameTokenUser);
		}

		try {
			IKeystoreManager pgKMgr = (IKeystoreManager) ConfigUtil
					.getInstance().getBean("keystore");
			if (pgKMgr != null) {
				if (pgKMgr.getKeyStoreType() != null) {
					props.put(
							"pg.RampartDeploymentConfigurator.keystoreType",
							pgKMgr.getKeyStoreType());
				} else {
					preventCreation = true;
					logger.debug("0050.0008", "type");
				}

				File file = pgKMgr.getKeyStoreFile();

				if (file != null) {
					props.put(
							"pg.RampartDeploymentConfigurator.keystoreFile",
							file.getAbsolutePath());
				} else {
					preventCreation = true;
					logger.debug("0050.0008", "file");
				}

				if (pgKMgr.getKeyStorePwd() != null) {
					props.put(
							"pg.RampartDeploymentConfigurator.keystorePassword",
							pgKMgr.getKeyStorePwd());
				} else {
					preventCreation = true;
					logger.debug("0050.0008", "password");
				}
			} else {
				preventCreation = true;
				logger.debug("0050.0008", "Keystore Manager");
			}
		} catch (Throwable t) {
			// Any failure while reading the keystore bean counts as an incomplete configuration.
			preventCreation = true;
			logger.error("0050.0002", t.getMessage(), t);
		}

		return props;
	}

	protected void replacePropertyValues(Properties props) {
		BeanDefinition bDef = ConfigUtil.getInstance().getBeanDefinition(
				RampartCreationHandler.BEAN_NAME);
		if (bDef != null) {
			if (origRampartConfigXml == null) {
				origRampartConfigXml = getRampartConfigXml(bDef);
			}

			try {
				// Restores the unresolved template on the bean definition so substitution starts
				// from untouched placeholders each time.
				setRampartConfigXml(origRampartConfigXml,
						(AbstractBeanDefinition) bDef);
				// A new context containing only this definition gives the placeholder configurer a
				// bean factory to process.
				GenericApplicationContext ctx = new GenericApplicationContext();
				ctx.registerBeanDefinition(RampartCreationHandler.BEAN_NAME,
						bDef);
				PropertyPlaceholderConfigurer cfg = new PropertyPlaceholderConfigurer();
				// Unknown $(...) names are left in the text instead of raising an error, and the
				// $( ) delimiters leave ordinary ${...} placeholders alone.
				cfg.setIgnoreUnresolvablePlaceholders(true);
				cfg.setProperties(props);
				cfg.setPlaceholderPrefix("$(");
				cfg.setPlaceholderSuffix(")");
				cfg.postProcessBeanFactory(ctx.getBeanFactory());
				bDef = ctx.getBeanDefinition(RampartCreationHandler.BEAN_NAME);
				// The substituted XML read back here is what init then parses into rampartElement.
				rampartConfiguration = getRampartConfigXml(bDef);
				// Masked before logging because the resolved XML contains the keystore password.
				if (logger.isDebugEnabled()) {
					logger.debug(
							"0050.0092",
							new RampartConfigPasswordMasker()
									.maskPassword(rampartConfiguration));
				}
			} catch (BeansException be) {
				logger.error("0050.0003", be.getMessage(), be);
			}

		}

	}

	protected String getRampartConfigXml(BeanDefinition beanDef) {
		// Returns empty text when the definition has no property values or no rampartConfiguration
		// entry; the value is expected to be a TypedStringValue, the type setRampartConfigXml
		// stores.
		String rampCfg = "";
		MutablePropertyValues pValues = beanDef.getPropertyValues();
		if (pValues != null) {
			PropertyValue pValue = pValues
					.getPropertyValue(RAMPART_CONFIGURATION_ELEMENT_NAME);
			if (pValue != null) {
				rampCfg = ((TypedStringValue) pValue.getValue()).getValue();
			}
		}
		return rampCfg;
	}

	protected void setRampartConfigXml(String rampCfgXml,
			AbstractBeanDefinition beanDef) {
		MutablePropertyValues propVal = beanDef.getPropertyValues();
		// Stored as a TypedStringValue under the same name, replacing the property that
		// getRampartConfigXml reads.
		propVal.addPropertyValue(new PropertyValue(
				RAMPART_CONFIGURATION_ELEMENT_NAME, new TypedStringValue(
						rampCfgXml)));
	}

}// class
