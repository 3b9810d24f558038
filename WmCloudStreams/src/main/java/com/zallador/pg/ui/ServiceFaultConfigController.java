package com.zallador.pg.ui;

import com.zallador.pg.config.IServiceGlobalConfig;
import com.zallador.pg.exceptions.PGConfigurationException;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.util.ConfigUtil;
import com.webmethods.sc.logging.log4j.WmJournalLogger;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Pipeline handlers that read and save the provider fault settings of the "serviceFaultConfig"
 * bean. Failures are caught and written back into the pipeline as messages instead of being
 * thrown.
 */
public class ServiceFaultConfigController {
	
	static PGLoggingResources LOG_RES = new PGLoggingResources(ServiceFaultConfigController.class, PGLoggingResources.LoggingFacility.CORE);

	static WmJournalLogger logger = LOG_RES.logger();
	final static String FAULT_REASON_VAR = "pg.providerFault.reason";
	final static String SEND_NATIVE_PROVIDER_FAULT_VAR = "pg.providerFault.enabled";
	
	/**
	 * Copies the current fault reason and the native provider fault flag into the pipeline under
	 * the two pg.providerFault keys.
	 */
	public static void getServiceFaultConfig(IData pipeline) throws ServiceException {
		List<String> errMsgs = new ArrayList<String>();
		IDataCursor cursor = null;
		try {
			cursor = pipeline.getCursor();
			
			String reasonString = getServiceGlobalCfg().getFaultReason();
			IDataUtil.put(cursor, FAULT_REASON_VAR, reasonString);
						
			boolean sendFault  = getServiceGlobalCfg().isSendNativeProviderFault();
			IDataUtil.put(cursor, SEND_NATIVE_PROVIDER_FAULT_VAR , sendFault);
		} catch (Throwable t) {
			logAndSendErrorsToDSP("0010.0028", errMsgs, t, cursor);
		} finally {
			if (cursor != null)
				cursor.destroy();
		}
		
	}
	
	/**
	 * The flag arrives as a string: only "true" in any case saves true, while null or any other
	 * text saves false. Both setters run before saveConfig, so a single save writes both values.
	 */
	public static void saveServiceFaultConfig(IData pipeline) throws ServiceException {
		List<String> errMsgs = new ArrayList<String>();
		IDataCursor cursor = null;
		try {
			cursor = pipeline.getCursor();
			
			String reasonString = (String) IDataUtil.get(cursor, FAULT_REASON_VAR);
			String faultStr = (String) IDataUtil.get(cursor, SEND_NATIVE_PROVIDER_FAULT_VAR);
			boolean sendProviderFault = Boolean.parseBoolean(faultStr);
			getServiceGlobalCfg().setFaultReason(reasonString);
			getServiceGlobalCfg().setSendNativeProviderFault(sendProviderFault);
			getServiceGlobalCfg().saveConfig();
			
		} catch (Throwable t) {
			logAndSendErrorsToDSP("0010.0029", errMsgs, t, cursor);
		} finally {
			if (cursor != null)
				cursor.destroy();
		}
	}
	
	private static IServiceGlobalConfig getServiceGlobalCfg() {
		// Looked up by bean name on every call rather than held in a field.
		return (IServiceGlobalConfig) ConfigUtil.getInstance().getBean("serviceFaultConfig");
	}
	
	/**
	 * Logs the errors in the journal and sends them to the DSP by adding them to the
	 * cursor passed. A <code>PGConfigurationException</code> is assumed to be logged
	 * already and is not logged again.
	 * 
	 * @param resourceKey the resource key for the error message logged in journal.
	 * @param errMsgs the error messages to be send in the DSP
	 * @param t the exception to be logged in the DSP as well
	 * @param cursor the cursor to set the error messages 
	 */
	private static void logAndSendErrorsToDSP(String resourceKey, List<String> errMsgs, Throwable t, IDataCursor cursor) {
		// log if it is a different exception type.
		if (!(t instanceof PGConfigurationException))
			logger.error(resourceKey,
					new Object[] {t.getClass().getName() + " " + t.getMessage(), errMsgs},
					t);
		// Moves to the end of the pipeline before the "messages" and "count" entries are put.
		cursor.last();
		int sz = errMsgs == null ? 0 : errMsgs.size();
		// For example, no collected messages plus one exception gives 1. Two messages plus an
		// exception gives 3, with the exception's entry at index 0.
		sz = t == null ? sz : sz + 1;
		IData[] values = new IData[sz];
		int idx = 0;
		if (sz > 0) {
			if (t != null) {
				values[0] = IDataFactory.create();
				values[0].getCursor().insertAfter("message", t.getClass().getName() + " " + t.getMessage());
				idx = 1;
			}
			for (int i = 0; i < errMsgs.size(); i++) {
				values[idx] = IDataFactory.create();
				values[idx].getCursor().insertAfter("message", errMsgs.get(i));
				idx++;
			}
		}
		IDataUtil.put(cursor, "messages", values);
		// Always equals the length of the messages array.
		IDataUtil.put(cursor, "count", sz);
	}
}
