/* Stand-in for the host integration server's API: a property of a deployable component, offered for variable substitution. */
package com.wm.app.b2b.server.deployer.config;

public class PropertyConfig {
	private String name;
	private String value;
	private String displayName;
	private boolean secure;

	public PropertyConfig(String name, String value) { this(name, value, null); }

	public PropertyConfig(String name, String value, String displayName) {
		this.name = name;
		this.value = value;
		this.displayName = displayName;
	}

	public String getName() { return name; }
	public String getValue() { return value; }
	public void setValue(String value) { this.value = value; }
	public String getDisplayName() { return displayName != null ? displayName : name; }
	public void setDisplayName(String displayName) { this.displayName = displayName; }
	public boolean isSecure() { return secure; }
	public void setSecure(boolean secure) { this.secure = secure; }

	public String toString() { return name + "=" + (secure ? "****" : value); }
}
