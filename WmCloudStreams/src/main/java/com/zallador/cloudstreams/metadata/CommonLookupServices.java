/*
 * Builds one sorted label/value list per message handler phase from the handler names registered
 * with the message handler manager, and returns the lists in the pipeline under contentTypes,
 * keyed by phase name.
 */
package com.zallador.cloudstreams.metadata;

import com.zallador.cloudstreams.vs.api.MessageHandlerPhase;
import com.zallador.cloudstreams.vs.impl.MessageHandlerManager;
import com.zallador.pg.util.ConfigUtil;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

/**
 * wm.cloudstreams.service.common:supportedContentTypes: the content types the message handler
 * manager has builders or formatters for, per phase (contentTypes/INBOUND_REQUEST, ...), each as
 * label and value.
 */
public class CommonLookupServices {

	public static void supportedContentTypes(IData pipeline) throws Exception {
		MessageHandlerManager manager = (MessageHandlerManager) ConfigUtil.getInstance().getBean("messageHandlerManager");
		IData contentTypes = IDataFactory.create();
		for (MessageHandlerPhase phase : MessageHandlerPhase.values()) {
			List<IData> types = new ArrayList<IData>();
			// The TreeSet sorts the names and drops duplicates, so "text/xml" and
			// "application/json" come out as application/json first.
			for (String type : new TreeSet<String>(manager.getMessageHandlers(phase))) {
				types.add(IDataFactory.create(new Object[][] { { "label", type }, { "value", type } }));
			}
			// Every phase gets a key, with an empty array when it has no handlers.
			ValuesEmulator.put(contentTypes, phase.name(), types.toArray(new IData[0]));
		}
		ValuesEmulator.put(pipeline, "contentTypes", contentTypes);
	}
}
