/*
 * Lists the API levels the backend supports, each carrying a level number and a
 * major.minor.subminor version. There is one constant, V101, with level 3 and version 10.1.0, and
 * LATEST points to it. getVersion finds a constant by the decimal text of its level, and
 * getSupportedApiLevels returns the levels in declaration order.
 */
package com.zallador.cloudstreams.ctk.dev.api;

/**
 * Enum to represent the API versions supported by the CTK Backend. 
 * 
 */
public enum VERSION {
	V101(3,10,1,0);

	public final static VERSION LATEST = V101;
	private final static String versionPrefix = "API Level";
	
	/**
	 * Mutates a shared enum constant, so the change is seen by every user and by toString.
	 */
	public void setSubMinorVersion(int subMinorVersion) {
		this.subMinorVersion = subMinorVersion;
	}

    int level;
    int majorVersion;

	int minorVersion;

	int subMinorVersion;

	public int getLevel() {
		return level;
	}

	public int getMajorVersion() {
		return majorVersion;
	}

	public int getMinorVersion() {
		return minorVersion;
	}

	public int getSubMinorVersion() {
		return subMinorVersion;
	}

	VERSION(int level, int majorVersion, int minorVersion,
			int subMinorVersion) {
		this.level = level;
		this.majorVersion = majorVersion;
		this.minorVersion = minorVersion;
		this.subMinorVersion = subMinorVersion;
	}

	public static VERSION getVersion(String level) {
		for (VERSION version : VERSION.values()) {
			// Compares decimal strings, so "3" matches V101, while "03" or null returns null.
			if (String.valueOf(version.getLevel()).equals(level)) {
				return version;
			}
		}
		return null;
	}
	
	public static int[] getSupportedApiLevels() {
		VERSION[] values = VERSION.values();
		int[] supportedLevels = new int[values.length];
		for (int i =0;i<supportedLevels.length;i++) {
			supportedLevels[i]=values[i].getLevel();
		}
		return supportedLevels;
	}
	
	/**
	 * For V101 this gives "API Level 3 (10.1.0)".
	 */
	@Override
	public String toString() {
		StringBuffer retString = new StringBuffer();
		retString.append(versionPrefix).append(" ")
				.append(getLevel())
				.append(" (")
				.append(getMajorVersion())
				.append(".")
				.append(getMinorVersion())
				.append(".")
				.append(getSubMinorVersion())
				.append(")");
		return retString.toString();
	}
}
