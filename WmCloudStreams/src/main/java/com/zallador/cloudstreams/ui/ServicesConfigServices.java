package com.zallador.cloudstreams.ui;

import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;

/**
 * The services cloudstreams.services:* of the services administration page, each over the
 * ServicesConfig method of the same name.
 */
public class ServicesConfigServices {

	private ServicesConfigServices() {
	}

	public static void getConnectorServices(IData pipeline) throws ServiceException {
		try {
			new ServicesConfig().getConnectorServices(pipeline);
		} catch (ServiceException e) {
			throw e;
		} catch (Exception e) {
			throw new ServiceException(e);
		}
	}

	public static void getVirtualServices(IData pipeline) {
		new ServicesConfig().getVirtualServices(pipeline);
	}

	public static void getVSD(IData pipeline) {
		new ServicesConfig().getVSD(pipeline);
	}

	public static void getWSDL(IData pipeline) {
		new ServicesConfig().getWSDL(pipeline);
	}
}
