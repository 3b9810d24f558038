package com.zallador.pg;

import com.zallador.pg.axis2.PGSynapseEnvironment;
import com.zallador.pg.config.IConfigurationContextSupplier;
import com.zallador.pg.config.PGConfiguration;
import com.zallador.pg.config.ProductType;
import com.zallador.pg.config.ProxyLoader;
import com.zallador.pg.exceptions.PGException;
import com.zallador.pg.util.ConfigUtil;
import com.zallador.pg.util.ProductUtils;
import com.zallador.pg.util.spring.PGPropertyPlaceholderConfigurer;

import org.apache.axis2.context.ConfigurationContext;

/**
 * The gateway as a whole: its configuration of virtual services, the Synapse environment that
 * mediates their messages, the name it reports itself under and the times its deployments
 * last changed. The configuration and the Axis2 context are the beans "pgconfiguration" and
 * "configurationcontextsupplier".
 */
public class PolicyGateway {

	public static final String KEY_TARGET_NAME = "pg.policygateway.targetName";
	public static final String PG_CONFIGURATION_BEAN = "pgconfiguration";
	public static final String CONFIG_CONTEXT_SUPPLIER_BEAN = "configurationcontextsupplier";

	private static final PolicyGateway INSTANCE = new PolicyGateway();

	/** Set only by the licence check; false until that check has passed. */
	private static volatile boolean licensed = false;

	private static PGSynapseEnvironment synapseEnvironment;

	private volatile String targetName;
	private volatile int tenantId;
	private volatile long lastServiceUpdateTime;
	private volatile long lastConsumerUpdateTime;
	private volatile long lastRegisteredConsumerNamesUpdateTime;

	protected PolicyGateway() {
	}

	public static PolicyGateway getInstance() {
		return INSTANCE;
	}

	public static boolean isLicensed() {
		return licensed;
	}

	public static void setLicensed(boolean isLicensed) {
		licensed = isLicensed;
	}

	public static PGConfiguration getPGConfiguration() {
		return (PGConfiguration) ConfigUtil.getInstance().getBean(PG_CONFIGURATION_BEAN);
	}

	/**
	 * The Synapse environment over the current gateway configuration and Axis2 context, built on
	 * first use and again when the configuration bean has been replaced.
	 */
	public static synchronized PGSynapseEnvironment getPGSynapseEnvironment() {
		PGConfiguration pgCfg = getPGConfiguration();
		if (synapseEnvironment == null || synapseEnvironment.getSynapseConfiguration() != pgCfg) {
			IConfigurationContextSupplier supplier = (IConfigurationContextSupplier) ConfigUtil.getInstance()
					.getBean(CONFIG_CONTEXT_SUPPLIER_BEAN);
			ConfigurationContext cfgCtx = supplier == null ? null : supplier.getConfigurationContext();
			if (pgCfg != null && pgCfg.getAxisConfiguration() == null && cfgCtx != null) {
				pgCfg.setAxisConfiguration(cfgCtx.getAxisConfiguration());
			}
			synapseEnvironment = (cfgCtx == null) ? new PGSynapseEnvironment(pgCfg)
					: new PGSynapseEnvironment(cfgCtx, pgCfg);
		}
		return synapseEnvironment;
	}

	/**
	 * Sets a JVM system property; a null value removes it.
	 */
	public static void setSystemProp(String key, String value) {
		if (value == null) {
			System.clearProperty(key);
		} else {
			System.setProperty(key, value);
		}
	}

	/**
	 * The name this gateway reports itself under: the name last set, else the setting
	 * pg.policygateway.targetName.
	 */
	public String getTargetName() {
		String name = targetName;
		if (name == null) {
			name = PGPropertyPlaceholderConfigurer.getAllProperties().getProperty(KEY_TARGET_NAME);
		}
		return name;
	}

	public void setTargetName(String targetName) {
		this.targetName = targetName;
	}

	public int getTenantId() {
		return tenantId;
	}

	public void setTenantId(int tenantId) {
		this.tenantId = tenantId;
	}

	public String getProductName() {
		ProductType product = ProductUtils.getProduct();
		return product == null ? "PolicyGateway" : product.getProductName();
	}

	/**
	 * Deploys the virtual services kept in the gateway's repository, the proxies folder that the
	 * bean "proxyLoader" reads.
	 */
	public void deployServicesFromPGRepository() throws PGException {
		ProxyLoader loader = (ProxyLoader) ConfigUtil.getInstance().getBean(ProxyLoader.BEAN_NAME);
		if (loader == null) {
			throw new PGException(PolicyGateway.class, "0010.0040", ProxyLoader.BEAN_NAME);
		}
		if (loader.getConfig() == null) {
			loader.setConfig(getPGConfiguration());
		}
		if (loader.getProxyLocation() == null) {
			loader.init();
		}
		loader.loadProxies();
		updateLastServiceUpdateTime();
	}

	public void updateLastServiceUpdateTime() {
		lastServiceUpdateTime = System.currentTimeMillis();
	}

	public void updateLastConsumerUpdateTime() {
		lastConsumerUpdateTime = System.currentTimeMillis();
	}

	public void updateLastRegisteredConsumerNamesUpdateTime() {
		lastRegisteredConsumerNamesUpdateTime = System.currentTimeMillis();
	}

	public long getLastServiceUpdateTime() {
		return lastServiceUpdateTime;
	}

	public long getLastConsumerUpdateTime() {
		return lastConsumerUpdateTime;
	}

	public long getLastRegisteredConsumerNamesUpdateTime() {
		return lastRegisteredConsumerNamesUpdateTime;
	}
}
