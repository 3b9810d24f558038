/*
 * Holds the parameters of an extended batch update: the package, source and target folders, source
 * and target connector IDs, optional pre- and post-update callbacks, and whether the source is
 * retained. Values arrive either directly or from an IData whose keys match those that getIData
 * writes.
 */
package com.zallador.cloudstreams.update.model;

import com.zallador.cloudstreams.client.common.util.StringUtil;
import com.zallador.util.IDataMap;
import com.wm.data.IData;

import java.io.Serializable;

public final class BatchUpdateExtInput implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String packageName;
	private final String sourceFolder;
	private final String targetFolder;
	private final String sourceConnectorID;
	private final String targetConnectorID;
	private final String preUpdateCallback;
	private final String postUpdateCallback;
	private final boolean retainSource;

	/**
	 * Stores values as given, with no null or blank checks; retainSource is taken literally here,
	 * unlike the default of true on the IData path.
	 */
	public BatchUpdateExtInput(final String packageName,
							   final String sourceFolder,
							   final String targetFolder,
							   final String sourceConnectorID,
							   final String targetConnectorID,
							   final String preUpdateCallback,
							   final String postUpdateCallback,
							   final boolean retainSource) {

		this.packageName = packageName;
		this.sourceFolder = sourceFolder;
		this.targetFolder = targetFolder;
		this.sourceConnectorID = sourceConnectorID;
		this.targetConnectorID = targetConnectorID;
		this.preUpdateCallback = preUpdateCallback;
		this.postUpdateCallback = postUpdateCallback;
		this.retainSource = retainSource;
	}

	public BatchUpdateExtInput(final IData data) {

		final IDataMap dataMap = new IDataMap(data);
		// All strings are read as they are; this constructor requires none of them.
		this.packageName = dataMap.getAsString("packageName");
		this.sourceFolder = dataMap.getAsString("sourceFolder");
		this.targetFolder = dataMap.getAsString("targetFolder");
		this.sourceConnectorID = dataMap.getAsString("sourceConnectorID");
		this.targetConnectorID = dataMap.getAsString("targetConnectorID");
		this.preUpdateCallback = dataMap.getAsString("preUpdateCallback");
		this.postUpdateCallback = dataMap.getAsString("postUpdateCallback");
		// retainSource defaults to true. Only a non-blank value equal to "false", in any case,
		// turns it off, so a missing key, "  ", "no" or "0" all leave it true.
		final String bRetainSource = dataMap.getAsString("retainSource");
		if (StringUtil.isNullEmptyOrBlankString(bRetainSource) == false
				&& bRetainSource.equalsIgnoreCase(Boolean.FALSE.toString()) == true) {
			this.retainSource = false;
		} else {
			this.retainSource = true;
		}
	}

	public final String getPackageName() {
		return packageName;
	}

	public final String getSourceFolder() {
		return sourceFolder;
	}

	public final String getTargetFolder() {
		return targetFolder;
	}

	public final String getSourceConnectorID() {
		return sourceConnectorID;
	}

	public final String getTargetConnectorID() {
		return targetConnectorID;
	}

	public final String getPreUpdateCallback() {
		return preUpdateCallback;
	}

	public final String getPostUpdateCallback() {
		return postUpdateCallback;
	}

	public final boolean isRetainSource() {
		return retainSource;
	}

	public final IData getIData() {

		final IDataMap dataMap = new IDataMap();
		dataMap.put("packageName", packageName);
		dataMap.put("sourceFolder", sourceFolder);
		dataMap.put("targetFolder", targetFolder);
		dataMap.put("sourceConnectorID", sourceConnectorID);
		dataMap.put("targetConnectorID", targetConnectorID);
		// Callbacks are left out when null, while the other strings are always put.
		if (preUpdateCallback != null) {
			dataMap.put("preUpdateCallback", preUpdateCallback);
		}
		if (postUpdateCallback != null) {
			dataMap.put("postUpdateCallback", postUpdateCallback);
		}
		// Written as "true" or "false" so that the IData constructor reads it back to the same
		// value.
		dataMap.put("retainSource", Boolean.toString(retainSource));
		return dataMap.getIData();
	}

}
