/*
 * Exposes two pipeline entry points: update switches one CloudStreams service to a new connection
 * through ServiceUpdater, and batchUpdate applies Updater.batchUpdate to each entry of an input
 * array. Both resolve the simulate and force flags, write them back into the pipeline, log a start
 * message chosen by the flag pair, warn with the caller's user name when force is set, and log a
 * matching end message in a finally block. Failures are rethrown as ServiceException.
 */
package com.zallador.cloudstreams.update;

import com.zallador.cloudstreams.client.common.util.StringUtil;
import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.zallador.cloudstreams.update.model.BatchUpdateInput;
import com.zallador.cloudstreams.update.model.BatchUpdateOutput;
import com.zallador.cloudstreams.update.model.UpdateInput;
import com.zallador.cloudstreams.update.model.UpdateOutput;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.User;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.data.ValuesEmulator;

import java.util.Locale;

/**
 * Services that update CloudStreams services to a new connection, either a
 * single service or all matching services of a package.
 */
public final class UpdateService {

	private UpdateService() {
	}

	public static final void update(IData pipeline) throws ServiceException {
		boolean success = false;
		String errorMessage = null;
		// These defaults hold if UpdateInput construction fails, so the finally block still picks
		// end-log keys for a simulated, non-forced run.
		boolean simulate = true;
		boolean force = false;
		String s = null;
		Locale locale = InvokeState.getCurrentLocale();
		try {
			UpdateInput input = new UpdateInput(pipeline);
			simulate = input.isSimulate();
			force = input.isForce();
			
			// put the resolved values back into the pipeline
			ValuesEmulator.put(pipeline, "simulate", simulate);
			ValuesEmulator.put(pipeline, "force", force);

			// Each of the four simulate and force combinations has its own start-log key.
			s = simulate ? (force ? "0503.0370" : "0503.0371")
					: (force ? "0503.0372" : "0503.0305");
			ICloudStreamsLogger.cloudServiceLogger.info(s);
			if (simulate) {
				ICloudStreamsLogger.cloudServiceLogger.info("0503.0335");
			}
			if (force) {
				String userName = null;
				User user = InvokeState.getCurrentUser();
				if (user != null) {
					userName = user.getName();
				}
				if(userName == null) {
					userName = "";
				}
				ICloudStreamsLogger.cloudServiceLogger.warn("0503.0336", new String[] {userName});
			}
			UpdateOutput output = ServiceUpdater.update(input);
			success = output.isSuccess();
			errorMessage = output.getErrorMessage();
		} catch (Exception e) {
			throw new ServiceException(e);
		} finally {
			// Runs even while an exception is being rethrown, so the pipeline always gets success
			// and, on failure, an error message, falling back to a generic localized one when
			// ServiceUpdater gave none or was never reached.
			ValuesEmulator.put(pipeline, "success", success);
			if (!success) {
				if (errorMessage == null) {
					errorMessage = ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0503.0263").getMessage(locale);
				}
				ValuesEmulator.put(pipeline, "errorMessage", errorMessage);
			}

			s = simulate ? (force ? "0503.0373" : "0503.0374") : (force ? "0503.0375" : "0503.0306");
			ICloudStreamsLogger.cloudServiceLogger.info(s);
		}
	}

	public static final void batchUpdate(IData pipeline) throws ServiceException {
		IData[] output = null;
		IDataCursor cursor = null;
		Locale locale = InvokeState.getCurrentLocale();
		boolean simulate = true;   // default
		boolean force = false; // default
		try {
			cursor = pipeline.getCursor();
			String s = IDataUtil.getString(cursor, "simulate");
			// Simulate stays true unless the value is exactly "false" in any case; "no", "0",
			// blank or absent all keep a simulated run.
			if (!StringUtil.isNullEmptyOrBlankString(s) && s.equalsIgnoreCase(Boolean.FALSE.toString())) {
				simulate = false;
			}
			s = IDataUtil.getString(cursor, "force");
			// Boolean.valueOf is true only for "true" ignoring case, so null or any other text
			// means no force.
			force = Boolean.valueOf(s);
			IDataUtil.put(cursor, "simulate", simulate);
			IDataUtil.put(cursor, "force", force);
			s = simulate ? (force ? "0503.0376" : "0503.0377") : (force ? "0503.0378" : "0503.0307");
			ICloudStreamsLogger.cloudServiceLogger.info(s);
			IData[] input = IDataUtil.getIDataArray(cursor, "input");
			if (input == null || input.length == 0) {
				throw new Exception(ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0503.0103", new String[] { "input" }).getMessage(locale));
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
				if(userName == null) {
					userName = "";
				}
				ICloudStreamsLogger.cloudServiceLogger.warn("0503.0336", new String[] {userName});
			}
			output = new IData[input.length];
			// One Updater serves every entry, entries are processed in order, and an exception
			// while building or updating any entry aborts the rest.
			Updater updater = new Updater();
			BatchUpdateInput[] bui = new BatchUpdateInput[input.length];
			BatchUpdateOutput[] buo = new BatchUpdateOutput[input.length];
			for (int i = 0; i < input.length; i++) {
				bui[i] = new BatchUpdateInput(input[i]);
				buo[i] = updater.batchUpdate(bui[i], simulate, force);
				output[i] = buo[i].getIData();
			}
		} catch (Exception e) {
			// Only the exception message is kept, not the cause.
			throw new ServiceException(e.getMessage());
		} finally {
			if (cursor != null) {
				// Output is written whether or not an error occurred; it is null when the failure
				// came before the array was created, and holds nulls for entries not reached.
				IDataUtil.put(cursor, "output", output);
				cursor.destroy();
			}
			String s = simulate ? (force ? "0503.0379" : "0503.0380") : (force ? "0503.0381" : "0503.0308");
			ICloudStreamsLogger.cloudServiceLogger.info(s);
		}
	}

}
