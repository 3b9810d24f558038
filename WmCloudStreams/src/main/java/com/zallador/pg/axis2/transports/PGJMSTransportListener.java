package com.zallador.pg.axis2.transports;

import com.zallador.pg.config.IConfigurationContextSupplier;
import com.zallador.pg.config.PGConfiguration;
import com.zallador.pg.config.PGService;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.util.ConfigUtil;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.wss.JMSTransportListener;

import java.util.HashMap;

import org.apache.axis2.AxisFault;
import org.apache.axis2.addressing.EndpointReference;
import org.apache.axis2.context.ConfigurationContext;
import org.apache.axis2.description.AxisService;
import org.apache.axis2.description.Parameter;
import org.apache.axis2.description.TransportInDescription;
import org.apache.axis2.engine.AxisConfiguration;
import org.apache.axis2.engine.ListenerManager;
import org.apache.axis2.transport.TransportListener;

/**
 * This class extends the com.wm.app.b2b.server.wss.JMSTransportListener to get the JMS endpoint configuration from the pgconfiguration
 * bean. It also tries to stop the system jms Listener and then register its own JMSTransportListener in its init() method. When it is asked
 * to stop, this class reregisters the system jms listener and drops itself.
 */
@SuppressWarnings("rawtypes")
public class PGJMSTransportListener extends JMSTransportListener {
	protected static final PGLoggingResources LOG_RES = new PGLoggingResources(
			PGJMSTransportListener.class,
			PGLoggingResources.LoggingFacility.CORE_RUNTIME);

	protected TransportInDescription systemJMSListener;
    private boolean isStopped;
	
	/**
	 * Get available endpoint references for a service
	 * 
	 * @param serviceName - name of the service
	 * @param ip - IP of the address
	 * 
	 * @return EPRs of the service
	 * @throws org.apache.axis2.AxisFault
	 */
	@Override
	public EndpointReference[] getEPRsForService(String serviceName, String ip)
			throws AxisFault {
		EndpointReference[] eprs = null;

		// A null or empty service name returns null without asking the superclass.
		if (serviceName == null || serviceName.length() < 1) {
			return null;
		}

		ConfigUtil cUtil = ConfigUtil.getInstance();
		PGConfiguration pgConfig = (PGConfiguration) cUtil
				.getBean("pgconfiguration");
		if (pgConfig != null) {
			PGService pgService = pgConfig.getPGService(serviceName);
			if (pgService != null) {
				AxisService aService = pgService.getAxisService();
				if (aService != null) {
					// The alias in "transport.jms.entry.isalias" is taken as a String. EPRs built
					// from it take precedence, and the superclass is used when the alias is
					// missing or yields null.
					Parameter wsProviderAlias = aService
							.getParameter("transport.jms.entry.isalias");
					if (wsProviderAlias != null) {
						eprs = getEPRsBasedOnWsEndpoint(serviceName,
								(String) wsProviderAlias.getValue());
					}

				}
			}
		}

		if (eprs != null)
			return eprs;

		return super.getEPRsForService(serviceName, ip);
	}

	/**
	 * This method stops the system "jms" receiver and registers this listener under "jms".
	 * Registration still happens when stopping fails, because that failure is only logged.
	 */
	public void init() {
		// Get the Axis Configuration
		IConfigurationContextSupplier configCtxSupplier = (IConfigurationContextSupplier) ConfigUtil
				.getInstance().getBean("configurationcontextsupplier");
		if (configCtxSupplier != null) {
			ConfigurationContext cCtx = configCtxSupplier
					.getConfigurationContext();
			if (cCtx != null) {
				AxisConfiguration axisCfg = cCtx.getAxisConfiguration();
				if (axisCfg != null) {
					// The system listener is kept so that stop() can register it again. A null
					// value means no system listener existed.
					systemJMSListener = axisCfg.getTransportIn("jms");
					if (systemJMSListener != null) {
						TransportListener receiver = systemJMSListener
								.getReceiver();
						if (receiver != null) {
							// Stop the Listener
							LOG_RES.logger().debug("0050.0079", "jms");
							try {
								receiver.stop();
							} catch (AxisFault e) {
								LOG_RES.logger().error("0050.0078",
										new Object[] { "jms", e.getMessage() });
							}
						}
					}
				}

				// Get the Listener Manager
				ListenerManager listenerManager = cCtx.getListenerManager();
				if (listenerManager != null) {
					TransportInDescription transportInDescription = new TransportInDescription(
							"jms");
					transportInDescription.setReceiver(this);
					try {
						listenerManager.addListener(transportInDescription,
								false);
						LOG_RES.logger().debug("0050.0080", "jms");
					} catch (AxisFault e) {
						LOG_RES.logger().fatal("0050.0077", e);
					}
				}
			}
		}
	}

	@Override
	public synchronized void stop() throws AxisFault {
		// Repeated calls return at once after the first successful stop.
		if(isStopped)
		{
			return;
		}
		// During server shutdown nothing is re-registered, and the listener is only marked as
		// stopped.
		if (!Server.isShuttingDown()) {
			IConfigurationContextSupplier configCtxSupplier = (IConfigurationContextSupplier) ConfigUtil
					.getInstance().getBean("configurationcontextsupplier");
			if (configCtxSupplier != null) {
				ConfigurationContext cCtx = configCtxSupplier
						.getConfigurationContext();
				if (cCtx != null) {
					ListenerManager listenerManager = cCtx.getListenerManager();
					if (listenerManager != null) {
						if (systemJMSListener != null) {
							// Add the original input JMS transport handler
							LOG_RES.logger().debug("0050.0081", "jms");
							// An AxisFault here propagates before isStopped is set, so a later
							// stop() call tries again.
							listenerManager.addListener(systemJMSListener, true);
						} else {
							// Here drop this listener from
							// transportsIn
							AxisConfiguration axisCfg = cCtx
									.getAxisConfiguration();
							if (axisCfg != null) {
								HashMap transportsIn = axisCfg
										.getTransportsIn();
								if (transportsIn != null) {
									// Without a system listener, the "jms" entry is removed
									// entirely so that this listener no longer stays registered.
									transportsIn.remove("jms");
									LOG_RES.logger()
											.debug("0050.0082", "jms");
								}
							}
						}
					}
				}
			}
		}
		// The listener is marked stopped even when the configuration context or listener manager
		// is unavailable.
		isStopped = true;
	}
}
