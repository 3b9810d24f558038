package com.zallador.pg.init;

import java.util.ListResourceBundle;

/**
 * Resource bundle of the gateway's logging facilities: each facility code of
 * PGLoggingResources with its display name.
 */
public class MediatorFacilitiesBundle extends ListResourceBundle {

	@Override
	public Object[][] getContents() {
		return contents;
	}

	static final Object[][] contents = {
		{ "0001", "Local Event Log" },
		{ "0010", "Core" },
		{ "0030", "Integration" },
		{ "0050", "Runtime" },
		{ "0070", "Mediators" },
		{ "0200", "Monitor and Event Notification (MEN)" },
		{ "0201", "MEN - Runtime" },
		{ "0202", "MEN - Alerts" },
		{ "0203", "MEN - Cache" },
		{ "0204", "MEN - Interval Processing" },
		{ "0205", "MEN - Events" },
		{ "0206", "MEN - Processors" },
		{ "0207", "MEN - Readers" },
		{ "9999", "Test" },
	};
}
