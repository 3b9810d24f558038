/*
 * Runs a batch connection upgrade from an Integration Server pipeline: it reads the "simulate" and
 * "force" flags and an "input" array of IData entries. Each entry goes through
 * Upgrader.batchUpgrade, and the results are collected into an "output" array written back to the
 * pipeline. Begin and end log messages are chosen from the simulate/force combination, and the end
 * message is logged even when the run fails.
 */
package com.zallador.cloudstreams.update;

import com.zallador.cloudstreams.client.common.util.StringUtil;
import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.zallador.cloudstreams.update.model.BatchUpdateInput;
import com.zallador.cloudstreams.update.model.BatchUpdateOutput;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.User;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

import java.util.Locale;

public final class UpgradeService {

  private UpgradeService() {
  }

  public static final void batchUpgrade(IData pipeline) throws ServiceException {

	  final Locale locale = InvokeState.getCurrentLocale();

	  IData[] output = null;
	  IDataCursor cursor = null;
	  boolean simulate = true;
	  boolean force = false;
	  try {
		  cursor = pipeline.getCursor();

		  // simulation stays on unless explicitly set to "false"
		  String simulateValue = IDataUtil.getString(cursor, "simulate");
		  if (!StringUtil.isNullEmptyOrBlankString(simulateValue)) {
			  // Any non-blank value other than "false" (case-insensitive) keeps simulation on, so
			  // "no" or "0" still simulates; only a missing or blank value falls back to the
			  // default of true.
			  simulate = Boolean.FALSE.toString().equalsIgnoreCase(simulateValue) ? false : true;
		  }

		  // Boolean.valueOf is true only for "true" in any case; null or any other text gives
		  // false.
		  force = Boolean.valueOf(IDataUtil.getString(cursor, "force"));

		  // The normalized flags replace the raw strings in the pipeline, so the caller sees the
		  // mode that was actually used.
		  IDataUtil.put(cursor, "simulate", simulate);
		  IDataUtil.put(cursor, "force", force);

		  String beginsMessageKey = null;
		  
		  if (simulate) {
			  beginsMessageKey = force ? "0503.0376" : "0503.0377";
		  } else {
			  beginsMessageKey = force ? "0503.0378" : "0503.0307";
		  }
		  
		  ICloudStreamsLogger.cloudServiceLogger.info(beginsMessageKey);

		  IData[] input = IDataUtil.getIDataArray(cursor, "input");

		  // The begin message has already been logged at this point; this exception is rethrown by
		  // the catch below as a ServiceException.
		  if (input == null || input.length == 0) {
			  throw new Exception(ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0503.0103", new String[]{ "input" }).getMessage(locale));
		  }
		  
		  if (simulate) {
			  ICloudStreamsLogger.cloudServiceLogger.info("0503.0335");
		  }

		  if (force) {
			  String userName = null;

			  User user = InvokeState.getCurrentUser();
			  if (user != null) {
				  userName = user.getName();
			  }
			  if (userName == null) {
				  userName = "";
			  }
			  ICloudStreamsLogger.cloudServiceLogger.warn("0503.0336", new String [] { userName });
		  }

		  // One output slot per input entry, in the same order, filled as each entry is processed.
		  output = new IData[input.length];

		  Upgrader upgrader = new Upgrader();

		  BatchUpdateInput[] bui = new BatchUpdateInput[input.length];
		  BatchUpdateOutput[] buo = new BatchUpdateOutput[input.length];
		  for (int i = 0; i < input.length; i++) {
			  bui[i] = new BatchUpdateInput(input[i]);
			  buo[i] = upgrader.batchUpgrade(bui[i], simulate, force);
			  output[i] = buo[i].getIData();
		  }
	  } catch(Exception e) {
		  // Every failure, including the missing-input check, reaches the caller as a
		  // ServiceException carrying only the message text.
		  throw new ServiceException(e.getMessage());
	  } finally {
		  if (cursor != null) {
			  // Runs in the finally block, so "output" is written even on failure; it is null if
			  // the failure came before allocation, or partly null if it came during the loop.
			  IDataUtil.put(cursor, "output", output);
			  cursor.destroy();
		  }

		  String endsMessageKey = null;
		  if (simulate) {
			  endsMessageKey = force ? "0503.0379" : "0503.0380";
		  } else {
			  endsMessageKey = force ? "0503.0381" : "0503.0308";
		  }
			  
		  ICloudStreamsLogger.cloudServiceLogger.info(endsMessageKey);
	  }
	}
}
