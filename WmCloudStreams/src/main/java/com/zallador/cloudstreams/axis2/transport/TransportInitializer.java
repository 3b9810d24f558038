/*
 * Registers Axis2 transports from two maps of transport name to implementation class. init creates
 * each sender, binds it to a TransportOutDescription, initializes it and adds it to the
 * AxisConfiguration. It also creates each listener and adds it to the ListenerManager. shutdown
 * stops senders before listeners and removes stopped ones from the configuration's transport maps.
 * The configuration context is fetched from the supplier on every call, so
 * setConfigurationContextProvider must run before init or shutdown. A failure for one transport is
 * logged and the loop goes on to the next.
 */
package com.zallador.cloudstreams.axis2.transport;

import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.zallador.pg.config.IConfigurationContextSupplier;

import java.util.Map;

import org.apache.axis2.context.ConfigurationContext;
import org.apache.axis2.description.TransportInDescription;
import org.apache.axis2.description.TransportOutDescription;
import org.apache.axis2.engine.AxisConfiguration;
import org.apache.axis2.engine.ListenerManager;
import org.apache.axis2.transport.TransportListener;
import org.apache.axis2.transport.TransportSender;

public class TransportInitializer implements ICloudStreamsLogger {

	IConfigurationContextSupplier ctxSupplier;
	/**
	 * Transport name to sender class; each class is created with newInstance, so it needs an
	 * accessible no-argument constructor.
	 */
	Map<String, Class<TransportSender>> senders;
	Map<String, Class<TransportListener>> receivers;

	public void init() {
		initSenders();
		initListeners();
	}

	public void shutdown() {
		stopSenders();
		stopListeners();
	}
	
	private void initSenders() {
		if (senders != null) {
			for (String name : senders.keySet()) {
				Class<TransportSender> senderCls = senders.get(name);
				TransportOutDescription trOut = new TransportOutDescription(name);
				try {
					TransportSender sender = senderCls.newInstance();
					trOut.setSender(sender);
					// The sender is initialized before it is added to the configuration, so a
					// sender whose init throws is never registered.
					sender.init(getConfigContext(), trOut);
					getAxisConfiguration().addTransportOut(trOut);
				} catch (Exception e) {
					coreLogger.error("0101.0012",
							new Object[] { senderCls.getName(), name }, e);
				}
			}
		}
	}
	
	private void initListeners() {
		if (receivers != null) {
			for (String name : receivers.keySet()) {
				Class<TransportListener> listenerCls = receivers.get(name);
				TransportInDescription trIn = new TransportInDescription(name);
				try {
					TransportListener listener = listenerCls.newInstance();
					trIn.setReceiver(listener);
					ListenerManager listenerMgr = getConfigContext().getListenerManager();
					listenerMgr.addListener(trIn, false);
				} catch (Exception e) {
					coreLogger.error("0101.0013",
							new Object[] { listenerCls.getName(), name }, e);
				}
			}
		}
	}

	
	private void stopSenders()
	{
		if (senders != null)
		{
			// The map is fetched once and entries are removed from it by name. A sender whose stop
			// throws keeps its entry, because the removal comes after stop.
			Map transportsMap = getAxisConfiguration().getTransportsOut();
			for (String name : senders.keySet())
			{
				TransportOutDescription trOut = getAxisConfiguration().getTransportOut(name);
				if (trOut != null)
				{
					try
					{
						TransportSender sender = trOut.getSender();
						if(sender!=null ){
							sender.stop();
							transportsMap.remove(name);
						}
					}
					catch (Exception e)
					{
						coreLogger.error("0101.0047", new Object[] { name }, e);
					}
					
				}
			}
		}
	}
	
	
	private void stopListeners()
	{
		if (receivers != null)
		{
			// Listeners are looked up by the same names in the configuration's inbound transports;
			// a name not found there is skipped without stopping anything.
			Map transportsMap = getAxisConfiguration().getTransportsIn();
			for (String name : receivers.keySet())
			{
				TransportInDescription trIn = getAxisConfiguration().getTransportIn(name);
				if (trIn != null)
				{
					try
					{
						TransportListener listener = trIn.getReceiver();
						if(listener!=null ){
							listener.stop();
							transportsMap.remove(name);
						}
						
					}
					catch (Exception e)
					{
						coreLogger.error("0101.0048", new Object[] { name }, e);
					}
				}
			}
		}
	}

	private AxisConfiguration getAxisConfiguration() {
		ConfigurationContext cfgCtx = getConfigContext();
		return cfgCtx.getAxisConfiguration();
	}

	private ConfigurationContext getConfigContext() {
		return ctxSupplier.getConfigurationContext();
	}

	
	public void setConfigurationContextProvider(IConfigurationContextSupplier ctxSupplier) {
		this.ctxSupplier = ctxSupplier;
	}

	public void setSenders(Map<String, Class<TransportSender>> senders) {
		this.senders = senders;
	}
	
	public void setReceivers(Map<String, Class<TransportListener>> receivers) {
		this.receivers = receivers;
	}
}
