/*
 * Holds a migration request, an allPackages flag plus package names, built either directly or from
 * an IData pipeline and convertible back to IData.
 */
package com.zallador.cloudstreams.migration;

import com.zallador.util.IDataMap;
import com.wm.data.IData;

import java.io.Serializable;

public final class MigrateInput implements Serializable {
	private static final long serialVersionUID = 1L;
	private final boolean allPackages;
	private final String[] packages;

	public MigrateInput(boolean allPackages, String[] packages) {
		this.allPackages = allPackages;
		this.packages = packages;
	}

	public MigrateInput(IData data) {
		IDataMap dataMap = new IDataMap(data);

		this.allPackages = dataMap.getAsBoolean("allPackages");
		this.packages = dataMap.getAsStringArray("packages");
	}

	public boolean getAllPackages() {
		return allPackages;
	}

	public String[] getPackages() {
		return packages;
	}

	/**
	 * Always writes the flag and omits "packages" when it is null, using the same keys the IData
	 * constructor reads.
	 */
	public IData getIData() {
		IDataMap dataMap = new IDataMap();
		dataMap.put("allPackages", Boolean.valueOf(allPackages));

		if (packages != null)
			dataMap.put("packages", packages);

		return dataMap.getIData();
	}
}
