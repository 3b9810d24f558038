/*
 * Pushes load-balancer redirect URLs into the running Axis2 transports. init applies the
 * pg.lb.http.url and pg.lb.https.url values from the loaded properties; update does the same with
 * the values a properties manager sends on save. Each non-empty URL becomes the redirectLocation
 * parameter of the transport-in named http or https.
 */
package com.zallador.pg.ui;

import com.zallador.pg.PolicyGateway;
import com.zallador.pg.config.IPropertiesManagerWithMessages;
import com.zallador.pg.config.PGConfiguration;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.util.spring.PGPropertyPlaceholderConfigurer;

import java.util.Observable;
import java.util.Observer;
import java.util.Properties;

import org.apache.axis2.AxisFault;
import org.apache.axis2.description.Parameter;
import org.apache.axis2.description.TransportInDescription;
import org.apache.axis2.engine.AxisConfiguration;
import org.apache.commons.lang.StringUtils;

public class LoadBalancerUpdater implements Observer {

	public static final String LB_HTTP_URL_PROP = "pg.lb.http.url";
	public static final String LB_HTTPS_URL_PROP = "pg.lb.https.url";
	public static final String LB_PARAM = "redirectLocation";

	private static final String HTTP = "http";
	private static final String HTTPS = "https";

	/**
	 * Set on each update from the notifying manager so updateLBUrl can report Axis2 faults back to
	 * it; it is null during init, where faults are only logged.
	 */
	IPropertiesManagerWithMessages propMgr;
	PGLoggingResources res = new PGLoggingResources(PGLoggingResources.LoggingFacility.CORE_RUNTIME);

	public void init() {
		Properties props = PGPropertyPlaceholderConfigurer.getAllProperties();
		if(props != null) {
			//the load balancer info is read from the property file
			//set the runtime parameter only if present;
			String lbHttpVal = props.getProperty(LB_HTTP_URL_PROP);
			if(StringUtils.isNotEmpty(lbHttpVal)) {
				if(res.logger().isTraceEnabled()) {
					res.logger().trace("0050.0206",new Object[]{HTTP,lbHttpVal});
				}
				updateLBUrl(lbHttpVal,HTTP);
			}
			String lbHttpsVal = props.getProperty(LB_HTTPS_URL_PROP);
			if(StringUtils.isNotEmpty(lbHttpsVal)) {
				if(res.logger().isTraceEnabled()) {
					res.logger().trace("0050.0206",new Object[]{HTTPS,lbHttpsVal});
				}
				updateLBUrl(lbHttpsVal,HTTPS);
			}
		}
	}

	private void shutdown() {
		propMgr = null;
	}


	/* (non-Javadoc)
	 * @see java.util.Observer#update(java.util.Observable, java.lang.Object)
	 */
	@Override
	public void update(Observable o, Object arg) {
		// Only a manager that accepts messages is remembered, and only a Properties argument is
		// read; anything else leaves the transports unchanged.
		if(o != null && o instanceof IPropertiesManagerWithMessages) {
			propMgr = (IPropertiesManagerWithMessages)o;
			if(arg != null && arg instanceof Properties) {
				Properties properties = (Properties)arg;

				// A missing or empty URL does not remove an earlier redirectLocation; it only
				// produces a debug message.
				String lbHttpUrl = (String)properties.get(LB_HTTP_URL_PROP);
				String lbHttpsUrl = (String)properties.get(LB_HTTPS_URL_PROP);

				//update the runtime http transport
				if(StringUtils.isNotEmpty(lbHttpUrl)) {
					updateLBUrl(lbHttpUrl, HTTP);
				}else  {
					res.logger().debug("0050.0093");
				}

				//update the runtime https transport
				if(StringUtils.isNotEmpty(lbHttpsUrl)) {
					updateLBUrl(lbHttpsUrl, HTTPS);
				} else  {
					res.logger().debug("0050.0094");
				}
			}
		}

	}

	/**
	 * update the load balancer param in the runtime axis2 configuration.
	 * @param lbUrl
	 * @param protocol
	 */
	protected void updateLBUrl(String lbUrl, String protocol) {
		PGConfiguration cfg = PolicyGateway.getPGConfiguration();
		AxisConfiguration axisCfg = cfg.getAxisConfiguration();
		// Nothing is changed when there is no Axis2 configuration yet or no transport for the
		// protocol, for example an https URL on a server without an https transport.
		if(axisCfg != null) {
			TransportInDescription trIn = axisCfg.getTransportIn(protocol);
			if(trIn != null) {
				try {
					// Both protocols use the same parameter name; the protocol argument only
					// selects which transport receives it.
					trIn.addParameter(new Parameter(LB_PARAM, lbUrl));
				} catch (AxisFault axisFault) {
					// Adding the fault text to the manager lets a save through
					// FilePropertiesManager show it via getMessages, since saveProperties clears
					// its messages before notifying.
					String msg = axisFault.getLocalizedMessage();
					if(propMgr != null) {
						propMgr.addMessage(msg);
					}
					res.logger().error("0050.0083",msg);
				}
			}
		}

	}




}
