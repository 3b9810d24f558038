/*
 * Extends the base general page observer. After the base handling, a notification from a
 * properties manager with messages is also passed to the connection factory, target name and large
 * data updaters, in that order.
 */
package com.zallador.cloudstreams.ui;

import com.zallador.pg.config.IPropertiesManagerWithMessages;

import java.util.Observable;
import java.util.Observer;

public class GeneralPageObserver extends com.zallador.pg.ui.GeneralPageObserver implements Observer {

	private ConnectionFactoryUpdater connFactoryUpdater = null;
	private TargetNameUpdater targetNameUpdater = null;
	private LargeDataConfigurationUpdater largeDataConfigUpdater = null;

	public GeneralPageObserver() {
		super();
		connFactoryUpdater = new ConnectionFactoryUpdater();
		targetNameUpdater = new TargetNameUpdater();
		largeDataConfigUpdater = new LargeDataConfigurationUpdater();
	}
	/**
	 * Only drops the updater references, so update must not be called after this.
	 */
	@Override
	public void shutdown() {
        this.connFactoryUpdater = null;
        this.targetNameUpdater = null;
        this.largeDataConfigUpdater = null;
	}

	@Override
	public void update(Observable o, Object arg) 
	{
		super.update(o, arg);
		if(o instanceof IPropertiesManagerWithMessages) 
		{
			connFactoryUpdater.update(o, arg);
			targetNameUpdater.update(o, arg);
			largeDataConfigUpdater.update(o, arg);
		}
	}
}
