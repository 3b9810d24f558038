/*
 * Validates a pipeline that describes one CometD extension, then builds that extension through a
 * handler from CometdExtensionHandlerFactory and stores it back into the pipeline.
 * handleCometdExtension requires a non-empty pipeline with an extensionInput document whose name
 * and properties strings are non-empty, then delegates to processExtension. processExtension looks
 * up the handler for the id, validates the properties and initializes the extension. If an
 * extension results, it writes a one-entry map from id to extension under extensionOutput.
 */
package com.zallador.cloudstreams.streaming.impl.client.cometd;

import com.zallador.cloudstreams.client.common.util.StringUtil;
import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.zallador.util.IDataMap;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.data.ValuesEmulator;

import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.cometd.bayeux.client.ClientSession;

/**
 * This class is supposed to contain methods to work upon extensions which need
 * specific attention in invocation of msource, for example auth & reply
 * extensions of cometd
 */
public class CometdExtensionProcessor implements ICloudStreamsLogger{

	public static final String COMETD_EXTENSION = "extensionInput";
	public static final String EXT_OUTPUT = "extensionOutput";
	// attribute containing the type of cometd extension - like auth, replay
	private final static String COMETD_EXT_NAME = "name";
	// attribute containing the set of parameters pertaining to cometd extension
	private final static String COMETD_EXT_PROPERTIES = "properties";

	public final static String ADDITIONAL_INPUT = "additionalInput";
	public final static String ADDITIONAL_INPUT_LISTENER_ALIAS = "listenerAlias";
	
	public final static String SPECIFIC_REPLAY_ID = "customService";
	
	public static final void handleCometdExtension(IData pipeline) throws Exception {
		streamingLogger.debug("0103.0054", "Pipeline received for initializing Extension:" + pipeline);
		// Emptiness is tested by comparing against a freshly created IData with no keys.
		if (pipeline == null || IDataUtil.equals(IDataFactory.create(), pipeline)) {
			throw new Exception(
					"Error while initializing cometd extension. Pipeline can not be null or empty");
		}
		
		IDataMap map = new IDataMap(pipeline);
		IData extensionDetails = map.getAsIData(COMETD_EXTENSION);
		if (extensionDetails == null) {
			throw new Exception(
					"Error while initializing cometd extension. The input idata is not in desired format");
		}

		String extId = ValuesEmulator.getString(extensionDetails, COMETD_EXT_NAME);
		if (StringUtil.isEmpty(extId)) {
			throw new Exception(
					"Error while initializing cometd extension. The value for the '"+COMETD_EXT_NAME+"' key can not be null or empty");
		}

		String extProperties = ValuesEmulator.getString(extensionDetails,
				COMETD_EXT_PROPERTIES);

		if (StringUtil.isEmpty(extProperties)) {
			throw new Exception(
					"Error while initializing cometd extension. The value for the '"+COMETD_EXT_PROPERTIES+"' key can not be null or empty");
		}

		try {
			processExtension(extId, extProperties, pipeline);
		} catch (Exception e) {
			e.printStackTrace();
			// The stack trace is printed, and the rethrown exception carries only the original
			// localized message, appended straight after the prefix.
			throw new Exception(
					"Error while initializing cometd extension." + e.getLocalizedMessage());
		}
	}

	private static Optional<ClientSession.Extension> processExtension(String extId, String properties, IData pipeline ) throws Exception {

			try {
				Optional<ICometdExtensionHandler> cometdExtHandler = CometdExtensionHandlerFactory
						.createCometdExtensionHandler(extId,
								properties);
				ICometdExtensionHandler cometdExtensionHandler = cometdExtHandler
						.orElseThrow(() -> new Exception("No CometdExtensionHandler for " + extId));
				cometdExtensionHandler.validateProperties(properties);
				Optional<ClientSession.Extension> optionalExtension = cometdExtensionHandler
						.initAndGetReplayExtension(properties, pipeline);
	
				// When the handler returns an empty Optional, extensionOutput is not written and
				// the pipeline is left as it was.
				optionalExtension.ifPresent(n->{
					streamingLogger.debug("0103.0054", "Going to put Adapter with key: " + extId + " and Adapter: "+ n + "in the pipeline");
					ConcurrentHashMap<String, ClientSession.Extension> m = new ConcurrentHashMap<>();
					m.put(extId, n);
					ValuesEmulator.put(pipeline, EXT_OUTPUT, m);
				});
				
				return optionalExtension;
			} catch (Exception e) {

				throw e;
			}
	}
}
