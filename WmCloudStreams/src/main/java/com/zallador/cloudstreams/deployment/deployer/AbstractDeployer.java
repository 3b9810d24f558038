/*
 * Base for deployers that holds the shared JAXB helper, from which response objects come through
 * its object factory, and a configuration that subclasses use once it is injected.
 */
package com.zallador.cloudstreams.deployment.deployer;

import com.zallador.cloudstreams.config.CloudStreamsConfiguration;
import com.zallador.cloudstreams.deployment.JaxbHelper;
import com.zallador.cloudstreams.deployment.model.ObjectFactory;

/**
 * Base class for deployers
 * 
 */
public abstract class AbstractDeployer implements IDeployer {

	protected JaxbHelper jaxbHelper = JaxbHelper.get();
	/**
	 * Package-private and set only by setCloudStreamsConfig; stays null until that setter is
	 * called.
	 */
	CloudStreamsConfiguration clsConfig;

	protected AbstractDeployer() {
		;
	}

	protected JaxbHelper getJaxbHelper() {
		return jaxbHelper;
	}

	protected ObjectFactory getObjFactory() {
		return getJaxbHelper().getObjectFactory();
	}

	public void setCloudStreamsConfig(CloudStreamsConfiguration pgCfg) {
		this.clsConfig = pgCfg;
	}
}
