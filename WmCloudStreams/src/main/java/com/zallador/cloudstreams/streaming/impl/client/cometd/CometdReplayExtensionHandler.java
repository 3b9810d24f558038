/*
 * Turns a configured replay option into a CometD client extension. validateProperties checks the
 * option name against the four replay option constants, ignoring case. initAndGetReplayExtension
 * loads the extension class named by CometdExtensionManager.REPLAY_EXT_PROVIDER_NAME by
 * reflection, maps the option to a negative replay id and sets it on the new instance.
 */
package com.zallador.cloudstreams.streaming.impl.client.cometd;

import com.zallador.cloudstreams.client.common.util.StringUtil;
import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.zallador.util.IDataMap;
import com.wm.data.IData;
import com.wm.data.ValuesEmulator;

import java.lang.reflect.Constructor;
import java.util.Optional;

import org.cometd.bayeux.client.ClientSession;

public class CometdReplayExtensionHandler implements ICometdExtensionHandler, ICloudStreamsLogger{

	String replayExtId;
	String properties;

	public CometdReplayExtensionHandler() {
	}
	
	public CometdReplayExtensionHandler(String extId, String properties) {
		this.replayExtId = extId;
		this.properties = properties;
	}

	/* 
	Support replay semantics like NEW/ALL/LAST-RECEIVED/CUSTOM.
	Option names map to replay ids: NEW -> -1, ALL -> -2, LAST-RECEIVED -> -3, CUSTOM -> -4.
	An invalid option is logged and still accepted.
	 */ 	
	 public boolean validateProperties (String properties) throws Exception{
		 // An empty option is the only case that throws; every other input returns true.
		 if(StringUtil.isEmpty(properties)) {
			String errMsg = "Error while validating extension properties.No properties or empty properties provoded";  
			streamingLogger.warn("0103.0054"
					, errMsg);
			throw  new Exception(errMsg);
		 }
		 
		 // Matching here ignores case, and so does the switch in transformAndGetReplayOption. For
		 // example, "all" passes here and then maps to -2.
		 if((CometdExtensionManager.REPLAY_OPTION_NEW.equalsIgnoreCase(properties)) || 
				 (CometdExtensionManager.REPLAY_OPTION_ALL.equalsIgnoreCase(properties))	||
				 (CometdExtensionManager.REPLAY_OPTION_LAST_RECEIVED.equalsIgnoreCase(properties) || CometdExtensionManager.REPLAY_OPTION_CUSTOM.equalsIgnoreCase(properties))){
			 return true;
		 }
		 else {
			 streamingLogger.warn("0103.0054", "Error while validating extension properties. Invalid Replay Option specified, "
					 + " must be either " + CometdExtensionManager.REPLAY_OPTION_NEW
					 + " or " + CometdExtensionManager.REPLAY_OPTION_ALL
					 + " or " + CometdExtensionManager.REPLAY_OPTION_LAST_RECEIVED);

			 streamingLogger.warn("0103.0054", "Setting Replay Id as " + CometdExtensionManager.REPLAY_OPTION_NEW 
					 + " as invalid Replay Option/Id value specified");

			 properties = CometdExtensionManager.REPLAY_OPTION_NEW;
			 return true;
		 }
	 }
	 

	 /*
	 * properties - config replay option, one of NEW/ALL/LAST-RECEIVED/CUSTOM.
	 * The listener alias is read from the pipeline's additional input.
	 */ 
		public Optional<ClientSession.Extension> initAndGetReplayExtension(String properties, IData pipeline) throws Exception{
			try {

				// The class must be on the classpath, have a public no-argument constructor and be
				// a ReplayExtension, otherwise the lookup, construction or cast below throws and
				// the exception leaves this method.
				Class<?> replayExtClass =  Class.forName(CometdExtensionManager.REPLAY_EXT_PROVIDER_NAME);

				Constructor<?> constructor	= replayExtClass.getConstructor();

				Object object	= constructor.newInstance();

				ReplayExtension replayExtInstance = (ReplayExtension) object;



				// Empty when the pipeline has no additionalInput document.
				String listenerAlias = getListenerAlias(pipeline);

				Long replayId = transformAndGetReplayOption(properties, listenerAlias);

				streamingLogger.debug("0103.0054", "Handler find replay Id as: " + replayId);
				// The same id goes in as both the current and the configured replay id.
				replayExtInstance.setReplayId(replayId);
				replayExtInstance.setConfigReplayID(replayId);

				ClientSession.Extension extension = replayExtInstance;

				// The instance is never null here, so the Optional is always present.
				return Optional.ofNullable(extension);
			}
			catch (ClassNotFoundException e) {
				throw e;
			} catch (NoSuchMethodException e) {
				throw e;
			} catch (SecurityException e) {
				throw e;
			}
		}


		/**
		 * Upper-casing with Locale.ROOT keeps the match independent of the default locale. An
		 * option that matches no case is logged and keeps the starting "-1", so the method returns
		 * -1 for it.
		 */
		private static Long transformAndGetReplayOption(String property, String listenerAlias) {	
			String replayAsStr = "-1";
			switch(property.toUpperCase(java.util.Locale.ROOT))   
			{  
			case CometdExtensionManager.REPLAY_OPTION_NEW:   
				replayAsStr = "-1";  
				break;
			case CometdExtensionManager.REPLAY_OPTION_ALL:   
				replayAsStr = "-2";    
				break;  
			case CometdExtensionManager.REPLAY_OPTION_LAST_RECEIVED:   
				replayAsStr = "-3";  
				break;
			case CometdExtensionManager.REPLAY_OPTION_CUSTOM:
				replayAsStr = "-4";
				break;
			default:   
				streamingLogger.warn("0103.0054", "Could not find a match for given replay option: " );
			}   
			return Long.parseLong(replayAsStr);
		}
		
		
		/**
		 * Returns the listenerAlias value of the additionalInput document inside the pipeline, or
		 * an empty string when that document is missing.
		 */
		private String getListenerAlias(IData pipeline) {
			String listenerAlias = "";
			IDataMap map = new IDataMap(pipeline);
			IData additionalInput = map.getAsIData("additionalInput");

			if(additionalInput != null) {
				listenerAlias = ValuesEmulator.getString(additionalInput, "listenerAlias");
			}
			return listenerAlias;
		}
	 
}
