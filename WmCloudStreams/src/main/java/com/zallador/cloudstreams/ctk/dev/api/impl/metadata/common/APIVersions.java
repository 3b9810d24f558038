/*
 * Lists API versions, each holding a level number and major and minor version numbers that are set
 * once when the constant is built.
 */
package com.zallador.cloudstreams.ctk.dev.api.impl.metadata.common;

public enum APIVersions {
	/**
	 * Arguments follow the constructor order: V912 gets level 2, major 9, minor 12.
	 */
	V912(2,9,12), V910(1,9,10);
	
	int level;
	int majorVersion;
	int minorVersion;
	
	public int getLevel() {
		return level;
	}
	
	public int getMajorVersion() {
		return majorVersion;
	}
	
	public int getMinorVersion() {
		return minorVersion;
	}
	
	APIVersions(int level, int majorVersion, int minorVersion) {
		this.level = level;
		this.majorVersion = majorVersion;
		this.minorVersion = minorVersion;
	}
}
