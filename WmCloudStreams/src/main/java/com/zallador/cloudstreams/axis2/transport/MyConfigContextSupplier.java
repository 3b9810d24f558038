/*
 * When init runs, creates a new ListenerManager and initialises it against the configuration
 * context inherited from the parent supplier.
 */
package com.zallador.cloudstreams.axis2.transport;

import com.zallador.pg.config.PGConfigContextSupplier;

import org.apache.axis2.context.ConfigurationContext;
import org.apache.axis2.engine.ListenerManager;

public class MyConfigContextSupplier extends PGConfigContextSupplier{
	public void init() {
		
		ConfigurationContext cfgCtx = this.getConfigurationContext();
		ListenerManager listenerMgr = new ListenerManager();
	    listenerMgr.init(cfgCtx);
		
	}
}
