/*
 * Applies saved database page settings to the running event and metrics configuration when
 * notified with a Properties set. It toggles the JDBC event sender. While publishing is active, it
 * also validates the report interval, syncs performance data collection, and spreads one
 * publish-events flag over three stored flags and config setters. It then redeploys the
 * performance data services when the interval or the collection setting changed. Deployment
 * failures are queued in errorMsgs and handed to the notifying properties manager at the end of
 * the call.
 */
package com.zallador.cloudstreams.ui;

import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.zallador.pg.config.IPGServiceDeployer;
import com.zallador.pg.config.IPropertiesManagerWithMessages;
import com.zallador.pg.pgmen.config.PgMenConfiguration;
import com.zallador.pg.pgmen.events.jdbc.JdbcEventDestination;
import com.zallador.pg.pgmen.processors.PerformanceDataDeployer;
import com.zallador.pg.util.ConfigUtil;
import com.webmethods.sc.LocalizedMessage;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;
import java.util.Properties;

public class DatabasePageObserver implements Observer, ICloudStreamsLogger {

	public static final String FORM_TAG = "db-config-edit";

	/**
	 * Filled during one update call and emptied at its end. Entries are delivered only through an
	 * IPropertiesManagerWithMessages observable.
	 */
	private ArrayList<String> errorMsgs = new ArrayList<String>();// To capture real time performance metrics deployment
																															// errors

	public void init() {}

	public void shutdown() {}

	@Override
	public void update(Observable observable, Object arg) {

		IPropertiesManagerWithMessages mgr = null;

		if (observable instanceof IPropertiesManagerWithMessages) {
			mgr = (IPropertiesManagerWithMessages) observable;
		}

		if (arg instanceof Properties) {

			String value = null;
			int interval = 0;
			boolean refreshPerfMetrics = false;
			boolean isPDEnabledNow = false;

			Properties props = (Properties) arg;

			// 1. Check whether event publishing has been enabled or not
			// 2. Apply the change, if any
			JdbcEventDestination eventSender = (JdbcEventDestination) ConfigUtil.getInstance().getBean("JdbcEventSender");
			// A missing value or any value other than "true" counts as inactive. The sender is
			// changed only when its current state differs.
			boolean isPublishingActive = Boolean.parseBoolean(props.getProperty(DBConfig.PG_JDBC_ACTIVE));

			if (isPublishingActive != eventSender.isActive()) {
				eventSender.setActive(isPublishingActive);
			}

			// If Event publishing is enabled
			if (isPublishingActive) {

				// 3. Check the report interval
				// 4. Apply the change, if any
				value = props.getProperty(DBConfig.REPORT_INTERVAL);
				try {
					// Non-numeric and non-positive values both end in a NumberFormatException
					// carrying a localized message with the raw text. For example, "0" or "abc"
					// stops the update before any metrics or event setting is applied, although
					// the sender activation above has already happened.
					interval = Integer.parseInt(value);

					if (interval <= 0) {
						throw new NumberFormatException("" + interval);
					}

					int old = PgMenConfiguration.inst().getReportInterval();
					if (old != interval) {
						PgMenConfiguration.inst().setReportInterval(interval);
						refreshPerfMetrics = true;
					}
				} catch (NumberFormatException nfe) {
					LocalizedMessage msg = CORE_LOG_RES.newMessage("0101.0203", new Object[] {value});
					throw new NumberFormatException(msg.getMessage());
				}

				// 5. Check whether the performance data collection is enabled
				// 6. Apply the change, if any
				boolean enablePd = Boolean.parseBoolean(props.getProperty(DBConfig.PERF_DATA_ENABLED));
				// Writes the parsed value back into props, so the stored text is "true" or "false"
				// even when the input was missing.
				props.setProperty(DBConfig.PERF_DATA_ENABLED, enablePd + "");
				// Keeps the state from before this update; step 9 uses it to decide whether
				// services must be undeployed first.
				isPDEnabledNow = PgMenConfiguration.inst().isPdCollectionEnabled();

				if (isPDEnabledNow != enablePd) {
					PgMenConfiguration.inst().setPdCollectionEnabled(enablePd);
					refreshPerfMetrics = true;
				}

				// 7. Check whether the events have been enabled
				// 8. Set them in properties and configuration
				boolean publishEvents = Boolean.parseBoolean((String) props.remove(DBConfig.PG_PUBLISH_EVENTS));
				props.setProperty(DBConfig.PUB_ERR_EVTS, publishEvents + "");
				props.setProperty(DBConfig.PUB_LIFECYCLE_EVTS, publishEvents + "");
				props.setProperty(DBConfig.PUB_PV_EVTS, publishEvents + "");

				PgMenConfiguration.inst().setErrorEventPublished(publishEvents);
				PgMenConfiguration.inst().setLifeCycleEventPublished(publishEvents);
				PgMenConfiguration.inst().setPolicyViolationEventPublished(publishEvents);

				// 9. Undeploy/deploy the performance data services
				if (refreshPerfMetrics) {

					IPGServiceDeployer svcDeployer = (IPGServiceDeployer) ConfigUtil.getInstance().getBean("pgservicedeployer");

					// undeploy services
					if (isPDEnabledNow) {
						PerformanceDataDeployer pdDeployer = new PerformanceDataDeployer(svcDeployer, false);
						pdDeployer.run();
					}

					// deploy services
					if (PgMenConfiguration.inst().isPdCollectionEnabled()) {
						PerformanceDataDeployer pdDeployer = new PerformanceDataDeployer(svcDeployer, true);
						pdDeployer.run();

						// When the deployer fails without an exception, both params become the
						// string "null" so the message still gets its two arguments.
						if (!pdDeployer.isSuccess()) {
							Throwable exc = pdDeployer.getThrownException();
							Object[] params = new Object[2];
							if (exc != null) {
								params[0] = exc.getClass().getName();
								params[1] = exc.getLocalizedMessage();
							} else {
								params[1] = "null";
								params[0] = "null";
							}
							coreLogger.error("0101.0204", params);
							LocalizedMessage msg = CORE_LOG_RES.newMessage("0101.0204", params);
							this.errorMsgs.add(msg.getMessage());
						}
					}
				}
			}
		}
		// Errors reach the user through the manager's messages. The list is cleared so they are
		// not repeated on the next notification.
		if (this.errorMsgs.size() > 0) // Pass errors from the performance data services deployment on to the
																		// properties manager
		{
			for (String nextMsg : this.errorMsgs) {
				mgr.addMessage(nextMsg);
			}
			this.errorMsgs.clear();
		}
	}
}
