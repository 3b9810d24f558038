/*
 * Describes an asset by a name and a subType, and derives a coarse Type from the name alone.
 * getIData writes only name and subType, and the IData constructor re-derives type, so a round
 * trip keeps all three consistent.
 */
package com.zallador.cloudstreams.update.model;

import com.zallador.util.IDataMap;
import com.wm.data.IData;

import java.io.Serializable;
import java.util.Locale;

public final class AssetType implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	public static final String FLOW = "flow"; // also known as the wrapper service
	public static final String CLOUD_SERVICE = "CloudService"; // also known as native service
	// types
	public static final String CLOUD_CONNECTION_NODE = "CloudConnectionNode";
	
	public enum Type {
		UNKNOWN, CONNECTION, NATIVE_SERVICE, WRAPPER_SERVICE;
		
		@Override
		public String toString() {
			// Lowercasing with Locale.ROOT keeps the form stable across default locales, e.g.
			// WRAPPER_SERVICE becomes "wrapper_service"; getType relies on this form.
			return name().toLowerCase(Locale.ROOT);
		}
		
		/**
		 * Case-sensitive exact match on the three name constants: "flow" gives WRAPPER_SERVICE and
		 * "CloudService" gives NATIVE_SERVICE, while "Flow" or null gives UNKNOWN.
		 */
		public static Type determineAssetType(final String assetName) {
			Type type = Type.UNKNOWN;
			
			if (assetName != null) {
				switch (assetName) {
					case CLOUD_CONNECTION_NODE: {
						type = Type.CONNECTION;
						break;
					}
					case CLOUD_SERVICE: {
						type = Type.NATIVE_SERVICE;
						break;
					}
					case FLOW: {
						type = Type.WRAPPER_SERVICE;
						break;
					}
					default: {
						break;
					}
				}
			}
			
			return type;
		}
		
		/**
		 * Compares against the lowercase toString form, ignoring the caller's case, so
		 * "Native_Service" gives NATIVE_SERVICE; null or blank input gives UNKNOWN.
		 */
		public static Type getType(final String typeName) {
			Type type = Type.UNKNOWN;
			
			if (typeName != null && typeName.trim().isEmpty() == false) {
				for (Type t : Type.values()) {
					if (t.toString().equals(typeName.toLowerCase(Locale.ROOT))) {
						type = t;
						break;
					}
				}
			}
			
			return type;
		}
	}
	
	private final Type type;
	private final String name;
	private final String subType;
		
	public AssetType(final String name, final String subType) {
		this.name = name;
		this.subType = subType;
		this.type = Type.determineAssetType(name);
	}
	
	public AssetType(final IData data) {
		final IDataMap dataMap = new IDataMap(data);
		
		this.name = dataMap.getAsString("name");		
		this.subType = dataMap.getAsString("subType");
		this.type = Type.determineAssetType(this.name);
	}

	public final Type getType() {
		return type;
	}
	
	public final String getName() {
		return name;
	}
	
	public final String getSubType() {
		return subType;
	}
	
	public final IData getIData() {
		final IDataMap dataMap = new IDataMap();
		dataMap.put("name", name);
		dataMap.put("subType", subType);
		return dataMap.getIData();
	}
	
	/**
	 * Compares subType ignoring case, so "soap" counts; a null type or null subType gives false.
	 */
	public static final boolean isSOAPType(final AssetType type) {
		if (type != null && "SOAP".equalsIgnoreCase(type.getSubType())) {
			return true;
		}
		return false;
	}
	
	/**
	 * Same rule as isSOAPType, for the value "REST".
	 */
	public static final boolean isRESTType(final AssetType type) {
		if (type != null && "REST".equalsIgnoreCase(type.getSubType())) {
			return true;
		}
		return false;
	}
}
