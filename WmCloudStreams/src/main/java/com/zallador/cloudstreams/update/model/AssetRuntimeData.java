/*
 * Carries one asset through an update run: the node, its AssetType, the source and target
 * namespace names it moves between, the outcome status with any exception, and the backup,
 * overwrite, simulate and force flags. The constructors that take String names convert them with
 * NSName.create. The constructors without status and exception default them to UNKNOWN and null.
 * Each of those four reaches the NSName constructor, which does the null checks. The IData
 * constructor reads back the keys that getIData writes, so an instance can travel as IData and be
 * rebuilt.
 */
package com.zallador.cloudstreams.update.model;

import com.zallador.cloudstreams.client.common.util.StringUtil;
import com.zallador.util.IDataMap;
import com.wm.data.IData;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;

public final class AssetRuntimeData {
	
	private final NSNode asset;
	private final AssetType assetType;
	private final NSName sourceNSName;
	private final NSName targetNSName;
	private final Status status;
	private final Exception exception;
	
	// configs
	private final boolean backup;
	private final boolean overwrite;
	private final boolean simulate;
	private final boolean force;
	
	public AssetRuntimeData(final NSNode asset,
							final AssetType assetType,
							final String sourceNSName,
							final String targetNSName,
							final boolean backup,
							final boolean overwrite,
							final boolean simulate,
							final boolean force) {

		// Defaults the outcome to UNKNOWN with no exception.
		this(asset, assetType, sourceNSName, targetNSName, Status.UNKNOWN, null, backup, overwrite, simulate, force);
	}
	
	public AssetRuntimeData(final NSNode asset,
			final AssetType assetType,
			final String sourceNSName,
			final String targetNSName,
			final Status status,
			final Exception exception,
			final boolean backup,
			final boolean overwrite,
			final boolean simulate,
			final boolean force) {

		this(asset,
			 assetType,
			 NSName.create(sourceNSName),
			 NSName.create(targetNSName),
			 status,
			 exception,
			 backup,
			 overwrite,
			 simulate,
			 force);
	}
	
	public AssetRuntimeData(final NSNode asset,
			  final AssetType assetType,
			  final NSName sourceNSName,
			  final NSName targetNSName,
			  final boolean backup,
			  final boolean overwrite,
			  final boolean simulate,
			  final boolean force) {

		this(asset, assetType, sourceNSName, targetNSName, Status.UNKNOWN, null, backup, overwrite, simulate, force);
	}
	
	public AssetRuntimeData(final NSNode asset,
							final AssetType assetType,
							final NSName sourceNSName,
							final NSName targetNSName,
							final Status status,
							final Exception exception,
							final boolean backup,
							final boolean overwrite,
							final boolean simulate,
							final boolean force) {
		
		if (asset == null) {
			throw new NullPointerException("asset can not be null");
		}
		
		if (assetType == null) {
			throw new NullPointerException("asset type can not be null");
		}
		
		if (sourceNSName == null) {
			throw new NullPointerException("source NSName can not be null");
		}
		
		if (targetNSName == null) {
			throw new NullPointerException("target NSName can not be null");
		}
		
		this.asset = asset;
		this.assetType = assetType;
		this.sourceNSName = sourceNSName;
		this.targetNSName = targetNSName;
		// A null status becomes UNKNOWN, so getStatusCode and getIData can call status without a
		// null check on this path.
		this.status = (status == null ? Status.UNKNOWN : status);
		this.exception = exception;
		
		this.backup = backup;
		this.overwrite = overwrite;
		this.simulate = simulate;
		this.force = force;
	}
	
	/**
	 * Rebuilds an instance from the layout getIData produces. A missing node, type, sourceNSName
	 * or targetNSName fails at once. A blank name such as "  " is rejected just like null.
	 */
	public AssetRuntimeData(final IData data) {

		final IDataMap dataMap = new IDataMap(data);
		Object temp = dataMap.get("node");
		if (temp == null) {
			throw new NullPointerException("node is a required argument and can not be null");
		} else if ((temp instanceof NSNode) == false) {
			throw new IllegalArgumentException("node must be of type NSNode");
		}
		this.asset = (NSNode)temp;
		
		IData tempData = dataMap.getAsIData("type");
		if (tempData == null) {
			throw new NullPointerException("type data can not be null");
		}
		this.assetType = new AssetType(tempData);
		
		String sourceName = dataMap.getAsString("sourceNSName");
		if (StringUtil.isNullEmptyOrBlankString(sourceName)) {
			throw new NullPointerException("sourceNSName can not be null or empty");
		}
		this.sourceNSName = NSName.create(sourceName);
		
		String targetName = dataMap.getAsString("targetNSName");
		if (StringUtil.isNullEmptyOrBlankString(targetName)) {
			throw new NullPointerException("targetNSName can not be null or empty");
		}
		this.targetNSName = NSName.create(targetName);
		
		// statusCode is read as the string form that getIData writes through getCodeString.
		this.status = Status.getStatus(dataMap.getAsString("statusCode"));
		Object excp = dataMap.get("exception");
		// Any non-Exception value under the exception key is dropped to null rather than failing.
		if (excp instanceof Exception == true) {
			this.exception = (Exception)excp;
		} else {
			this.exception = null;
		}
		
		this.backup = dataMap.getAsBoolean("backup", Boolean.FALSE);
		this.overwrite = dataMap.getAsBoolean("overwrite", Boolean.FALSE);
		// Unlike the other flags, simulate defaults to true. An IData lacking all four keys
		// therefore yields isSimulate() true, while backup, overwrite and force read false.
		this.simulate = dataMap.getAsBoolean("simulate", Boolean.TRUE);
		this.force = dataMap.getAsBoolean("force", Boolean.FALSE);
	}

	public final NSNode getAsset() {
		return asset;
	}

	public final AssetType getAssetType() {
		return assetType;
	}

	public final NSName getSourceNSName() {
		return sourceNSName;
	}

	public final NSName getTargetNSName() {
		return targetNSName;
	}
	
	public final Status getStatus() {
		return status;
	}

	public final int getStatusCode() {
		return status.getCode();
	}

	public final Exception getException() {
		return exception;
	}

	public final boolean isBackup() {
		return backup;
	}

	public final boolean isOverwrite() {
		return overwrite;
	}

	public final boolean isSimulate() {
		return simulate;
	}

	public final boolean isForce() {
		return force;
	}

	/**
	 * Writes names as full-name strings and flags as "true"/"false" strings, the same forms the
	 * IData constructor parses. The exception entry is omitted when null.
	 */
	public final IData getIData() {
		
		final IDataMap dataMap = new IDataMap();
		dataMap.put("node", asset);
		dataMap.put("type", assetType.getIData());
		dataMap.put("sourceNSName", sourceNSName.getFullName());
		dataMap.put("targetNSName", targetNSName.getFullName());
		
		dataMap.put("statusCode", status.getCodeString());
		if (exception != null) {
			dataMap.put("exception", exception);
		}
		
		dataMap.put("backup", Boolean.toString(backup));
		dataMap.put("overwrite", Boolean.toString(overwrite));
		dataMap.put("simulate", Boolean.toString(simulate));
		dataMap.put("force", Boolean.toString(force));
		
		return dataMap.getIData();
	}
	
}
