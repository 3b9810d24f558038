package com.zallador.pg.ui;

import java.util.Observable;
import java.util.Observer;

/**
 * Observer of the general settings page. The gateway's general page has no setting of its own
 * to apply; products extend this class with the updaters of their general settings and release
 * them in shutdown.
 */
public class GeneralPageObserver implements Observer {

	public GeneralPageObserver() {
	}

	public void update(Observable o, Object arg) {
	}

	public void shutdown() {
	}
}
