package com.zallador.cloudstreams.ns;

import com.zallador.cloudstreams.client.common.util.StringUtil;
import com.zallador.cloudstreams.exception.DetailedException;
import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.lang.ns.NSName;

import java.util.Locale;

/**
 * This class is a utility class for CloudStreams Listener.
 * Other classes can call the static methods in this class to perform 
 * useful utility functions such as save node, check node existence.  
 *
 */
public class ListenerNodeUtil 
{
    /**
     * Save the node passed in to the node's own package.
     * 
     * @param node
     * @throws DetailedException
     */
    public static void saveNode(CloudStreamsListenerNode node)
            throws DetailedException {
        // The node's package must be a server Package for the cast to succeed.
        com.wm.app.b2b.server.Package pkg = (com.wm.app.b2b.server.Package) node.getPackage();
        // A node without a package cannot be saved and fails with message 0502.0018.
        if (pkg == null) {
            throw new DetailedException(ICloudStreamsLogger.CONNECTION_LOG_RES
                    .newMessage("0502.0018", new String[] {
                    		node.getNSName().toString() }).getMessage(InvokeState
                            .getCurrentLocale()));
        }

        try {
            // Any failure while storing the description is wrapped in message 0502.0019, with the
            // original kept as cause.
            pkg.getStore().updateDescription(node.getNSName(),
                    node.getAsData());
        } catch (Throwable t) {
            throw new DetailedException(ICloudStreamsLogger.CONNECTION_LOG_RES
                    .newMessage("0502.0019", new String[] {
            			node.getNSName().toString() }).getMessage(InvokeState
                            .getCurrentLocale()), t);
        }
    }
    
    /**
     * Returns true if the node already exists (exists in the namespace or
     * in the package's description store). Returns false otherwise.
     * 
     * @param pkg -- the Package
     * @param name -- an NSName instance which is the name for which to test
     *        existence versus pkg
     * @return Boolean, true if exists, false otherwise.
     */
    public static boolean nodeExists(com.wm.app.b2b.server.Package pkg, NSName name) {
        // The live namespace is checked first, then the package's stored descriptions. A
        // description in the store counts as existing even if the namespace lacks the node.
        Namespace ns = Namespace.current();
        if (ns.nodeExists(name)) {
            return true;
        }

        if (pkg.getStore().descriptionExists(name)) {
            return true;
        }

        return false;
    }
    
    /**
     * Throws a DetailedException if the parameter is null, empty or blank.
     * 
     * @param parameter
     * @param parameterName
     * @param locale
     * @throws DetailedException
     */
	public static void checkForNullOrEmpty(final String parameter,
					final String parameterName, final Locale locale) throws DetailedException {
		// The message names the parameter and is rendered in the given locale.
		if (StringUtil.isNullEmptyOrBlankString(parameter)) {
			String message = ICloudStreamsLogger.LISTENER_LOG_RES.newMessage(
					"0504.0029", new String[] { parameterName }).getMessage(
					locale);
			throw new DetailedException(message);
		}
	}
}
