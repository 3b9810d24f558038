/* Stand-in for the host integration server's API: the settings of one audit logger. */
package com.wm.app.audit.impl;

public class AuditLoggerDefaultConfig {
	private final String name;
	private boolean enabled;

	public AuditLoggerDefaultConfig(String name, boolean enabled) {
		this.name = name;
		this.enabled = enabled;
	}

	public String getName() { return name; }
	public boolean isEnabled() { return enabled; }
	public void setEnabled(boolean enabled) { this.enabled = enabled; }
}
