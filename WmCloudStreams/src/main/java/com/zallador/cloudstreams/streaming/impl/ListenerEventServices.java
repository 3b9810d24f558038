package com.zallador.cloudstreams.streaming.impl;

import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.User;
import com.wm.app.b2b.server.UserManager;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;

/**
 * The service wm.cloudstreams.listener.event:invokeService, which every listener and subscriber
 * event goes through: it runs the service named by targetServiceName on serviceInputIData as the
 * runAsUser (a User or a user name; the caller's user when absent) and returns the service's
 * output pipeline as serviceInputIData.
 */
public class ListenerEventServices {

	public static final String TARGET_SERVICE_NAME = "targetServiceName";
	public static final String RUN_AS_USER = "runAsUser";
	public static final String SERVICE_INPUT_IDATA = "serviceInputIData";

	private ListenerEventServices() {
	}

	public static void invokeService(IData pipeline) throws ServiceException {
		IDataCursor cursor = pipeline.getCursor();
		User origUser = InvokeState.getCurrentUser();
		try {
			String target = IDataUtil.getString(cursor, TARGET_SERVICE_NAME);
			if (target == null || target.trim().isEmpty()) {
				throw new ServiceException("Input " + TARGET_SERVICE_NAME + " is required");
			}
			Object runAs = IDataUtil.get(cursor, RUN_AS_USER);
			User user = runAs instanceof User ? (User) runAs : runAs instanceof String ? UserManager.getUser((String) runAs) : null;
			if (runAs != null && user == null) {
				throw new ServiceException("Unknown run-as user " + runAs);
			}
			if (user != null) {
				InvokeState.setCurrentUser(user);
			}
			IData input = IDataUtil.getIData(cursor, SERVICE_INPUT_IDATA);
			if (input == null) {
				input = IDataFactory.create();
			}
			IData output = Service.doInvoke(NSName.create(target.trim()), input);
			IDataUtil.put(cursor, SERVICE_INPUT_IDATA, output != null ? output : input);
		} catch (ServiceException e) {
			throw e;
		} catch (Exception e) {
			throw new ServiceException(e);
		} finally {
			InvokeState.setCurrentUser(origUser);
			cursor.destroy();
		}
	}
}
