/*
 * Provides helpers for listener namespace nodes. saveNode writes a node's description to its
 * package store and then registers it with the dependency manager. nodeExists checks for a node
 * first in the loaded namespace and then in the package store. checkForNullOrEmpty rejects blank
 * parameters with a localized message. All failures are reported as DetailedException.
 */
package com.zallador.cloudstreams.ns;

import com.zallador.cloudstreams.client.common.util.StringUtil;
import com.zallador.cloudstreams.exception.DetailedException;
import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.ns.NSDependencyManager;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.lang.ns.NSName;

import java.util.Locale;

public class ListenerNodeUtil {

	public static void saveNode(CloudStreamsListenerNode node, boolean toPersist)
			throws DetailedException {
		
		// When persistence is not requested, the method returns at once: nothing is stored and
		// nothing is registered.
		if (!toPersist) {
			return;
		}
		
		com.wm.app.b2b.server.Package pkg = (com.wm.app.b2b.server.Package) node.getPackage();
		// A node that belongs to no package has no store to write to, so the method fails with a
		// message that includes the node name.
		if (pkg == null) {
			throw new DetailedException(ICloudStreamsLogger.CONNECTION_LOG_RES
					.newMessage("0502.0018", new String[] { node.getNSName().toString() })
					.getMessage(InvokeState.getCurrentLocale()));
		}

		// Registration runs only after the description is stored. Any Throwable from either step
		// is wrapped with the node name, and the original is kept as the cause.
		try {
			pkg.getStore().updateDescription(node.getNSName(),
					node.getAsData());
			NSDependencyManager.current().register(node);
		} catch (Throwable t) {
			throw new DetailedException(ICloudStreamsLogger.CONNECTION_LOG_RES
					.newMessage("0502.0019", new String[] { node.getNSName().toString() })
					.getMessage(InvokeState.getCurrentLocale()), t);
		}
	}

	public static boolean nodeExists(com.wm.app.b2b.server.Package pkg, NSName name) {
		final Namespace ns = Namespace.current();
		// check if the node is already loaded
		if (ns.nodeExists(name)) {
			return true;
		}
		// check if the .ns file is available
		if (pkg.getStore().descriptionExists(name)) {
			return true;
		}
		return false;
	}

	public static void checkForNullOrEmpty(String parameter,
			String parameterName, Locale locale) throws DetailedException {
		// Null, empty and whitespace-only values are all rejected. The message names the parameter
		// that failed.
		if (StringUtil.isNullEmptyOrBlankString(parameter)) {
			String message = ICloudStreamsLogger.LISTENER_LOG_RES.newMessage(
					"0504.0029", new String[] { parameterName }).getMessage(locale);
			throw new DetailedException(message);
		}
	}
}
