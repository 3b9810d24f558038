/*
 * A lifecycle manager whose load hooks do nothing and which declares no component info type.
 */
package com.zallador.cloudstreams.lifecycle.api;

public class DefaultLifecycleManager extends LifecycleManager {
	
	@Override
	public void preLoad() {
		
	}
	
	@Override
	public void postLoad() {
		
	}

	@Override
	public Class<?> getComponentInfoType() {
		return null;
	}

}
