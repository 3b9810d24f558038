/*
 * Reports the result of an extended batch update: the package, an overall Status, a Summary, an
 * optional error message, and one Detail per asset giving its names, AssetType, Status and
 * message. Both the outer class and Detail convert to and from IData using the same keys. Statuses
 * are carried as the code string from getCodeString, and details as an IData array under "detail".
 * The details array is copied on the way in and on the way out, so callers cannot reorder or swap
 * the entries an instance holds.
 */
package com.zallador.cloudstreams.update.model;

import com.zallador.util.IDataMap;
import com.wm.data.IData;

import java.io.Serializable;
import java.util.Arrays;

public final class BatchUpdateExtOutput implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	public static final class Detail implements Serializable {
		
		private static final long serialVersionUID = 1L;
		
		private final String name;
		private final String sourceNSName;
		private final String targetNSName;
		private final AssetType assetType;
		private final Status assetStatus;
		private final String message;

		public Detail(final String name,
					  final String sourceNSName,
					  final String targetNSName,
					  final AssetType assetType,
					  final Status assetStatus,
					  final String message) {

			this.name = name;
			this.sourceNSName = sourceNSName;
			this.targetNSName = targetNSName;
			this.assetType = assetType;
			// A null status becomes UNKNOWN, so getStatusCode and getIData never meet a null
			// status from this constructor.
			this.assetStatus = (assetStatus == null ? Status.UNKNOWN : assetStatus);
			this.message = message;
		}

		public Detail(final IData data) {

			final IDataMap dataMap = new IDataMap(data);

			this.name = dataMap.getAsString("name");
			this.sourceNSName = dataMap.getAsString("sourceNSName");
			this.targetNSName = dataMap.getAsString("targetNSName");
			// The type value is always handed to the AssetType constructor, even when the key is
			// absent.
			this.assetType = new AssetType(dataMap.getAsIData("type"));
			this.assetStatus = Status.getStatus(dataMap.getAsString("statusCode"));
			this.message = dataMap.getAsString("message");
		}

		public final String getName() {
			return name;
		}

		public final String getSourceNSName() {
			return sourceNSName;
		}

		public final String getTargetNSName() {
			return targetNSName;
		}

		public final AssetType getAssetType() {
			return assetType;
		}

		public final Status getAssetStatus() {
			return assetStatus;
		}
		
		public final int getStatusCode() {
			return this.assetStatus.getCode();
		}

		public final String getMessage() {
			return message;
		}

		public final IData getIData() {

			final IDataMap dataMap = new IDataMap();
			dataMap.put("name", name);
			dataMap.put("sourceNSName", sourceNSName);
			dataMap.put("targetNSName", targetNSName);
			// A null AssetType is written as a null type entry rather than omitted; message is
			// left out when null.
			dataMap.put("type", assetType != null ? assetType.getIData() : null);
			dataMap.put("statusCode", assetStatus.getCodeString());
			if (message != null) {
				dataMap.put("message", message);
			}

			return dataMap.getIData();
		}

	}
	
	private final String packageName;
	private final Status status;
	private final Summary summary;
	private final String errorMessage;
	private final Detail[] details;

	public BatchUpdateExtOutput(final String packageName,
			  final Status status,
			  final Summary summary,
			  final String errorMessage,
			  final Detail[] details) {

		this.packageName = packageName;
		this.status = (status == null ? Status.UNKNOWN : status);
		this.summary = summary;
		this.errorMessage = errorMessage;
		this.details = (details != null ? Arrays.copyOf(details, details.length) : null);
	}

	public BatchUpdateExtOutput(final IData data) {

		final IDataMap dataMap = new IDataMap(data);
		this.packageName = dataMap.getAsString("packageName");
		this.status = Status.getStatus(dataMap.getAsString("statusCode"));
		// A Summary is always constructed here, whatever the summary key holds, while getIData
		// omits summary when it is null.
		this.summary = new Summary(dataMap.getAsIData("summary"));
		this.errorMessage = dataMap.getAsString("errorMessage");

		// Each IData element becomes a Detail in the same order. A missing key leaves details null
		// rather than empty, and getDetails and getIData keep that distinction.
		IData[] detailsData = dataMap.getAsIDataArray("detail");
		if (detailsData != null) {
			this.details = new Detail[detailsData.length];
			for (int i = 0; i < detailsData.length; i++) {
				details[i] = new Detail(detailsData[i]);
			}
		} else {
			this.details = null;
		}
	}

	public final String getPackageName() {
		return packageName;
	}

	public final Status getStatus() {
		return status;
	}
	
	public final int getStatusCode() {
		return status.getCode();
	}

	public final Summary getSummary() {
		return summary;
	}

	public final String getErrorMessage() {
		return errorMessage;
	}

	/**
	 * Returns a fresh copy on each call, or null when no details were given.
	 */
	public final Detail[] getDetails() {
		return details != null ? Arrays.copyOf(details, details.length) : null;
	}

	public final IData getIData() {

		final IDataMap dataMap = new IDataMap();
		dataMap.put("packageName", packageName);
		dataMap.put("statusCode", status.getCodeString());
		if (summary != null) {
			dataMap.put("summary", summary.getIData());
		}
		if (errorMessage != null) {
			dataMap.put("errorMessage", errorMessage);
		}
		if (details != null) {
			// Converts each Detail in order, so the IData constructor rebuilds the same sequence.
			IData[] detailsData = new IData[details.length];
			for (int i = 0; i < details.length; i++) {
				detailsData[i] = details[i].getIData();
			}
			dataMap.put("detail", detailsData);
		}
		return dataMap.getIData();
	}

}
