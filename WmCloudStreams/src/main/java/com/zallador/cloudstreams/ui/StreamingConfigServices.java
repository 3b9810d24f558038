/*
 * Each static entry point builds a new StreamingConfig for every call and hands it the whole
 * pipeline, so this class keeps no state between invocations and reads or writes nothing in the
 * pipeline itself. No exception is caught here: a ServiceException, or any unchecked exception,
 * thrown by StreamingConfig reaches the caller unchanged. This differs from
 * ServicesConfigServices.getConnectorServices, which wraps other exceptions in a ServiceException.
 */
package com.zallador.cloudstreams.ui;

import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;

/**
 * The services cloudstreams.streaming:* of the streaming administration pages, each over the
 * StreamingConfig method of the same name.
 */
public class StreamingConfigServices {

	/**
	 * Private so the class is used only through its static services.
	 */
	private StreamingConfigServices() {
	}

	public static void deleteSubscriber(IData pipeline) throws ServiceException {
		new StreamingConfig().deleteSubscriber(pipeline);
	}

	public static void saveSubscriber(IData pipeline) throws ServiceException {
		new StreamingConfig().saveSubscriber(pipeline);
	}

	public static void getAllSubscribers(IData pipeline) throws ServiceException {
		new StreamingConfig().getAllSubscribers(pipeline);
	}

	public static void getSubscriber(IData pipeline) throws ServiceException {
		new StreamingConfig().getSubscriber(pipeline);
	}

	public static void toggleSubscriberStatus(IData pipeline) throws ServiceException {
		new StreamingConfig().toggleSubscriberStatus(pipeline);
	}

	public static void saveProvider(IData pipeline) throws ServiceException {
		new StreamingConfig().saveProvider(pipeline);
	}

	public static void isProviderInUse(IData pipeline) throws ServiceException {
		new StreamingConfig().isProviderInUse(pipeline);
	}

	public static void deleteProvider(IData pipeline) throws ServiceException {
		new StreamingConfig().deleteProvider(pipeline);
	}

	public static void getAllProviders(IData pipeline) throws ServiceException {
		new StreamingConfig().getAllProviders(pipeline);
	}

	public static void getProvider(IData pipeline) throws ServiceException {
		new StreamingConfig().getProvider(pipeline);
	}
}
