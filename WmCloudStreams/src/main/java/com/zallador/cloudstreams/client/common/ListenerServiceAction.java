/*
 * Describes the service a listener invokes: its name, the user it runs as, and whether it runs
 * synchronously. It converts itself to and from IData and Values. getIData and setIData do the
 * real work; getValues, setValues and the deprecated getAsData and setFromData all pass through
 * them, so the mapping between fields and keys lives in one place.
 */
package com.zallador.cloudstreams.client.common;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataPortable;
import com.wm.data.IDataUtil;
import com.wm.util.Values;
import com.wm.util.coder.IDataCodable;
import com.wm.util.coder.ValuesCodable;

public class ListenerServiceAction implements ValuesCodable, IDataPortable,
		IDataCodable, Cloneable {
	private String name;

	private String runAsUser;

	private boolean syncMode;
	
	/**
	 * Leaves all fields unset, ready to be filled through setIData or setValues.
	 */
	public ListenerServiceAction() {};
	
	public ListenerServiceAction(String name, boolean syncMode, String runAsUser) {
		this.name = name;
		this.syncMode = syncMode;
		this.runAsUser = runAsUser;
	}

	/**
	 * @deprecated Use {@link #getIData()} instead.
	 */
	@Deprecated
	public IData getAsData() {
		return getIData();
	};

	/**
	 * @deprecated Use {@link #setIData(IData)} instead.
	 */
	@Deprecated
	public void setFromData(IData data) {
		setIData(data);
	};

	public Values getValues() {
		IData data = this.getIData();
		return Values.use(data);
	}

	public void setValues(Values values) {
		// A null Values is ignored and the fields keep their values.
		if (values == null)
			return;
		IData data = values.getIData();
		this.setIData(data);
	}

	public String getName() {
		return this.name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isSyncMode() {
		return this.syncMode;
	}

	public void setSyncMode(boolean mode) {
		this.syncMode = mode;
	}

	public String getRunAsUser() {
		return this.runAsUser;
	}

	public void setRunAsUser(String user) {
		this.runAsUser = user;
	}

	@Override
	public Object clone() {
		Object retval;
		try {
			// Shallow copy through Object.clone; the fields are strings and a boolean, so the copy
			// shares nothing mutable with the original.
			retval = super.clone();
		} catch (CloneNotSupportedException cloneNotSupportedException) {
			retval = null;
		}
		return retval;
	}

	@Override
	public void setIData(IData idata) {
		// A null IData leaves the current values in place; otherwise all three fields are
		// overwritten from the matching keys.
		if (idata != null) {
			IDataCursor cursor = idata.getCursor();
			this.name = IDataUtil.getString(cursor, "name");
			this.syncMode = IDataUtil.getBoolean(cursor, "syncMode");
			this.runAsUser = IDataUtil.getString(cursor, "runAsUser");
			cursor.destroy();
		}
	}

	@Override
	public IData getIData() {
		IData data = IDataFactory.create();
		IDataCursor cursor = data.getCursor();
		IDataUtil.put(cursor, "name", this.name);
		// syncMode is stored as the text true or false, and setIData reads it back with
		// IDataUtil.getBoolean.
		IDataUtil.put(cursor, "syncMode", String.valueOf(this.syncMode));
		IDataUtil.put(cursor, "runAsUser", this.runAsUser);
		cursor.destroy();
		return data;
	}

}
