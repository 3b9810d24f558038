package com.zallador.cloudstreams.ctk.admin.api.impl.importimpl;

import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;

import java.util.Objects;

/**
 * One error or warning found while inspecting or importing a connector: its message and the action
 * that resolves it, if any. Equal message and action make equal entries, so a set keeps each once.
 */
public class ErrorInfo {

	private final String message;
	private String action;

	public ErrorInfo(String message) {
		this.message = message;
	}

	public String getMessage() {
		return message;
	}

	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}

	// Keys message and action; action only when set.
	public IData getIdata() {
		IData idata = IDataFactory.create();
		ValuesEmulator.put(idata, "message", message);
		if (action != null) {
			ValuesEmulator.put(idata, "action", action);
		}
		return idata;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof ErrorInfo))
			return false;
		ErrorInfo other = (ErrorInfo) o;
		return Objects.equals(message, other.message) && Objects.equals(action, other.action);
	}

	@Override
	public int hashCode() {
		return Objects.hash(message, action);
	}
}
