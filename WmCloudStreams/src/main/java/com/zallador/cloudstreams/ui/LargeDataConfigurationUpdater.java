/*
 * Checks the large data settings in a changed Properties set and reports an invalid threshold to
 * the notifying properties manager as a localized error message. The threshold must parse as a
 * long, and while binary streaming is enabled it must also be greater than zero. Parsed values are
 * kept only in locals, so the public static defaults are not changed here.
 */
package com.zallador.cloudstreams.ui;

import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.zallador.pg.config.IPropertiesManagerWithMessages;
import com.webmethods.sc.LocalizedMessage;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;

public class LargeDataConfigurationUpdater implements Observer,
		ICloudStreamsLogger {

	// default values
	public static boolean largeStreamEnabled = false;
	/**
	 * Default threshold in bytes: 5 * 1024 * 1024 = 5,242,880.
	 */
	public static long largeStreamThreshold = 5 * 1024 * 1024;// 5 MB

	private ArrayList<String> errorMsgs = new ArrayList<String>();

	public static final String FORM_TAG = "general-config-edit";

	@Override
	public void update(Observable o, Object arg) {
		IPropertiesManagerWithMessages mgr = null;
		if (o instanceof IPropertiesManagerWithMessages) {
			mgr = (IPropertiesManagerWithMessages) o;
		}
		boolean largeStreamEnabled = false;
		long largeStreamThreshold;
		if (arg instanceof Properties) 
		{
			Properties props = (Properties)arg;
			//Check if value for largeStreamEnabled is not empty
			String val = props.getProperty("wst.largedata.binaryStreamEnabled");
			// An absent or empty flag leaves streaming treated as disabled for the threshold
			// check.
			if (StringUtils.isNotEmpty(val)) {
				largeStreamEnabled = Boolean.parseBoolean(((Properties) arg)
						.getProperty("wst.largedata.binaryStreamEnabled"));
			}
			//Check if value for largeStreamThreshold is not empty
			val = props.getProperty("wst.largedata.threshold");
			if (StringUtils.isNotEmpty(val)) 
			{				
				try 
				{
					// Check if the larger threshold is a valid number > 0
					largeStreamThreshold = Long
							.parseLong(((Properties) arg)
									.getProperty("wst.largedata.threshold"));
					// A zero or negative threshold is an error only while streaming is enabled.
					// For example, enabled with -1 reports 0101.0206, while disabled with -1
					// reports nothing.
					if (largeStreamEnabled && largeStreamThreshold <= 0)
					{
						coreLogger.error("0101.0206",	new String[]{});
						LocalizedMessage msg = CORE_LOG_RES.newMessage("0101.0206", new String[]{});
						this.errorMsgs.add(msg.getMessage());
					}
				} catch (NumberFormatException e) 
				{
					// Text that does not parse, such as "5MB", reports the same message whether or
					// not streaming is enabled.
					coreLogger.error("0101.0206", new String[]{});
					LocalizedMessage msg = CORE_LOG_RES.newMessage("0101.0206", new String[]{});
					this.errorMsgs.add(msg.getMessage());
				}
			}
		}
		// Messages are passed to the manager and then cleared, so each notification reports only
		// its own errors.
		if (errorMsgs.size() > 0) 
		{
			for (String nextMsg : this.errorMsgs) 
			{
				mgr.addMessage(nextMsg);
			}
			this.errorMsgs.clear();
		}
	}
}
