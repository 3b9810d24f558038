package com.zallador.pg.ui;

import com.zallador.pg.config.IPropertiesManagerWithMessages;
import com.zallador.pg.logging.PGLoggingResources;
import com.webmethods.sc.logging.log4j.WmJournalLogger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;

/**
 * Property manager framework for loading properties and notifying listeners of changes
 * It also manages errors generated as a result of observer call backs.
 * 
 */

public abstract class BasePropertiesManager extends Observable implements IPropertiesManagerWithMessages, FilePropertiesConstants {

	/**
	 * Each subclass declares its own LOG_RES and logger, which hide these for code in that
	 * subclass.
	 */
	static final PGLoggingResources LOG_RES = new PGLoggingResources(
			BasePropertiesManager.class,
			PGLoggingResources.LoggingFacility.CORE);
	static WmJournalLogger logger = LOG_RES.logger();
	

	protected boolean refresh; 
	protected Map<String, Observer> observers;
	
	protected List<String> errMsgs;

	/**
	 * initailze the properties manager 
	 * it also adds any observers that are registered to the observers list
	 */
	public void init() {
		// Observers are injected through setObservers before init. A null map means nothing is
		// registered with the Observable.
		if(observers != null) {
			Iterator<Observer> it = observers.values().iterator();
			Observer o = null;
			while(it.hasNext()) {
				o = it.next();
				addObserver(o);
			}
		}
		// Messages can be added only after init has run, because this is where the list is
		// created.
		errMsgs = new ArrayList<String>();
	}
	

	protected void shutdown() {
		observers.clear();
		observers = null;
	}


	public void setRefresh(boolean refresh) {
		this.refresh = refresh;
	}
	
	public void setObservers(Map<String, Observer> observers) {
		this.observers = observers;
	}



	@Override
	public void addMessage(String inMessage) {
		// Null and empty messages are dropped, so getMessages never returns them.
		if (StringUtils.isNotEmpty(inMessage))	errMsgs.add(inMessage);
	}
	
	public String[] getMessages()  {
		// Returns a new array, so later addMessage calls do not change what a caller already
		// holds.
		return errMsgs.toArray(new String[errMsgs.size()]);
	}

	
	/**
	 * notify observers of the modified properties
	 * The formTag of the observer determines the routing of the notification
	 * If the form-tag dont match with what exists in the observer list then a debug
	 * message is displayed in the log
	 * @param props The modified properties.
	 */
	public void notifyObservers(Properties props) {
		// For a Properties argument, this overload is chosen over
		// Observable.notifyObservers(Object). It ignores the changed flag and calls only the
		// observer mapped to the "form-tag" value. The props argument and the observers map must
		// be non-null.
		String formTag = (String)props.get("form-tag");
		if(formTag == null) {
			logger.debug("0010.0074", new Object[]{"form-tag"});
		} else {
			Observer o = observers.get(formTag);
			if(o == null) {
				logger.debug("0010.0075", new Object[]{formTag});
			} else {
				o.update(this, props);
			}
		}
	}
	
	

	public abstract boolean saveProperties(Properties props);

	public abstract Properties getProperties();
}
