/*
 * Publishes the Axis2 configuration context from an injected supplier into
 * LocalTransportReceiver's static CONFIG_CONTEXT field, so setCfgCtxSupplier must run before init.
 */
package com.zallador.pg.axis2;

import com.zallador.pg.config.IConfigurationContextSupplier;
import com.zallador.pg.logging.PGLoggingResources;
import com.webmethods.sc.logging.log4j2.logger.WmJournalLogger;

import org.apache.axis2.transport.local.LocalTransportReceiver;

public class LocalTransportReceiverInitializer {

	private IConfigurationContextSupplier cfgCtxSupplier;
	private static WmJournalLogger logger = new PGLoggingResources(PGLoggingResources.LoggingFacility.CORE).logger();

	protected LocalTransportReceiverInitializer() {
	}

	public void init() {
		if (cfgCtxSupplier != null) {
			logger.debug("0010.0208");
			LocalTransportReceiver.CONFIG_CONTEXT = cfgCtxSupplier.getConfigurationContext();
		} else {
			logger.error("0010.0209");
		}
	}

	public void setCfgCtxSupplier(IConfigurationContextSupplier cfgCtxSupplier) {
		this.cfgCtxSupplier = cfgCtxSupplier;
	}

}
