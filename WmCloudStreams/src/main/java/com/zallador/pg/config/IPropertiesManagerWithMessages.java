/*
 * A properties manager that also collects text messages and returns them as an array.
 */
package com.zallador.pg.config;

public interface IPropertiesManagerWithMessages extends IPropertiesManager {
	
	public void addMessage(String message);
	
	public String[] getMessages();
}
