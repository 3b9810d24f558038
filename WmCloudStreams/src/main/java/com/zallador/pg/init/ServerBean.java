package com.zallador.pg.init;

import com.wm.app.b2b.server.Server;

/**
 * The state of the server the gateway runs in. A mock server (no host around, as in tests) counts
 * as running at once; safe boot, in which no services are deployed at start, is a setting.
 */
public class ServerBean {

	private boolean mock;
	private boolean safeBoot = Boolean.getBoolean("watt.server.safeboot");

	public boolean isMock() {
		return mock;
	}

	public void setMock(boolean mock) {
		this.mock = mock;
	}

	public boolean isRunning() {
		return mock || Server.isRunning();
	}

	public boolean isSafeBoot() {
		return safeBoot;
	}

	public void setSafeBoot(boolean safeBoot) {
		this.safeBoot = safeBoot;
	}
}
