/*
 * Runs a configured service for each event and lets its "continue" output decide whether
 * processing goes on. The input carries the listener alias and an "attributes" record holding each
 * Attribute under its name. The call runs with access checks off as the "Administrator" user, and
 * both settings are put back afterwards.
 */
package com.zallador.cloudstreams.streaming.api.config.listener.event.processor;

import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.zallador.cloudstreams.streaming.api.config.listener.event.extractor.Attribute;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.Session;
import com.wm.app.b2b.server.User;
import com.wm.app.b2b.server.UserManager;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;
import com.wm.lang.ns.NSName;

import java.util.Map;

public class DefaultProcessor implements Processor {
	
	protected String name = null;
	protected String nsName = null;
	protected String listenerAlias = null;
	
	public DefaultProcessor(String name,String nsName,String listenerAlias) {
		this.name = name;
		this.nsName = nsName;
		this.listenerAlias = listenerAlias;
	}

	@Override
	public boolean process (Map<String, Attribute> attributes) {
		boolean continueToProcess = false;

		IData serviceInput = IDataFactory.create();
		ValuesEmulator.put(serviceInput, "listenerAlias", listenerAlias);

		IData attributeIData = IDataFactory.create();
		if (attributes != null) {
			for (String attributeKey : attributes.keySet()) {
				// The values are the Attribute objects themselves, not their text values; a null
				// map gives an empty record.
				ValuesEmulator.put(attributeIData, attributeKey, attributes.get(attributeKey));
			}
		}
		ValuesEmulator.put(serviceInput, "attributes", attributeIData);

		// Reuses the thread's invoke state when one exists. Access checking is switched off on it
		// and restored after the service call.
		InvokeState invokeState = InvokeState.getCurrentState() == null ? InvokeState.create()
				: InvokeState.getCurrentState();
		boolean previousCheckAccess = invokeState.needAccessCheck();
		invokeState.setCheckAccess(false);
		
		User currentUser = InvokeState.getCurrentUser();
		InvokeState.setCurrentUser(UserManager.getUser("Administrator"));
		
		Session session = new Session(
				ICloudStreamsLogger.STREAMING_LOG_RES.newMessage("0103.0083", new Object[] { listenerAlias, nsName })
					.getMessage());

		try {
			// invoke the configured processor service
			IData serviceOutput = Service.doInvoke(NSName.create(nsName), session, serviceInput);
			// Only "true", in any letter case, continues; a missing or other value gives false.
			continueToProcess = Boolean.parseBoolean(ValuesEmulator.getString(serviceOutput, "continue"));
		} catch (Exception e) {
			// Any failure of the service is logged and stops processing of this event.
			ICloudStreamsLogger.STREAMING_LOG_RES.logger().error("0103.100",
					new Object[] { nsName, serviceInput, e.getMessage() });
			continueToProcess = false;
		}	
		
		// Put back after the try, so the thread's own user and access setting apply again to later
		// work.
		InvokeState.setCurrentUser(currentUser);
		invokeState.setCheckAccess(previousCheckAccess);

		return continueToProcess;
	}

	@Override
	public String getName() {
		return name;
	}
}
