/*
 * Validates an UpdateInput before a cloud service update, throwing an Exception with a message
 * localized to the current invocation's locale at the first failed check. The service name must be
 * non-blank and name a CloudstreamServiceNode, the caller must pass the locking check, and the
 * persisted cloud node version must be at least 1. A given connection alias must also not conflict
 * with the service's connection type. The steps match ListenerUpdateInputSanitizer but use cloud
 * service messages and ServiceUtils for the version.
 */
package com.zallador.cloudstreams.update.sanitize;

import com.zallador.cloudstreams.client.common.ServiceNodeModel;
import com.zallador.cloudstreams.client.common.util.StringUtil;
import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.zallador.cloudstreams.ns.CloudstreamConnectionDataNode;
import com.zallador.cloudstreams.ns.CloudstreamServiceNode;
import com.zallador.cloudstreams.update.model.UpdateInput;
import com.zallador.cloudstreams.util.ServiceUtils;
import com.wm.app.b2b.server.ACLManager;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.ns.NSLockManager;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.lang.ns.NSNode;

import java.util.Locale;

public final class UpdateInputSanitizer {
	
	private UpdateInputSanitizer() {
		//Prevent constructor external access to enforce utility class behaviour
	}
	
	/**
	 * A null input is accepted without any check.
	 */
	public static final void sanitize(final UpdateInput ui) throws Exception {
		if(ui == null) return;
	
		Locale loc = InvokeState.getCurrentLocale();
		
		String cloudServiceName = ui.getCloudServiceName();
		if(StringUtil.isNullEmptyOrBlankString(cloudServiceName)) {
			throw new Exception(ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0503.0103", new String[] {"cloudServiceName"}).getMessage(loc));
		}
		// Trimmed only locally; later steps read the name from this variable, not from ui.
		cloudServiceName = cloudServiceName.trim();
		
		NSNode nsNode = Namespace.current().getNode(cloudServiceName);
		if(nsNode == null) {
			throw new Exception(ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0503.0264", new String[] {cloudServiceName}).getMessage(loc));
		}

		if(!(nsNode instanceof CloudstreamServiceNode)) {
			throw new Exception(ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0503.0265", new String[] {cloudServiceName}).getMessage(loc));
		}

		// With "system" locking only write ACL access is tested; in any other mode the node's lock
		// status is checked instead.
		if(NSLockManager.getLockingMode().equalsIgnoreCase("system")) {
			if(!ACLManager.writeAcl(cloudServiceName)) {
				throw new Exception(ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0503.0266", new String[] {cloudServiceName}).getMessage(loc));
			}
		} else {
			IData assetLockDetails = NSLockManager.getLockDetails(cloudServiceName);
			int rc =  NSLockManager.getLockStatus(assetLockDetails);
			// only lock states 2 and 3 allow the update
			if(!(rc == 2 || rc == 3)) {
				throw new Exception(ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0503.0267", new String[] {cloudServiceName}).getMessage(loc));
			}
		}
		
		// The version is looked up by the node's full namespace name rather than by the trimmed
		// input text.
		int cloudNodeVersion = ServiceUtils.getPersistedCloudNodeVersion(nsNode.getNSName().getFullName());
		
		if(cloudNodeVersion == -1) {
			throw new Exception(ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0503.0268", new String[] {cloudServiceName}).getMessage(loc));
		}
		
		// Values such as 0 or -5 fail here, while -1 was reported separately above.
		if(cloudNodeVersion < 1) {
			throw new Exception(ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0503.0269", new String[] {cloudServiceName}).getMessage(loc));
		}
		
		String connectionAlias = ui.getConnectionAlias();
		// The alias check is skipped only when no alias was given; an empty string still goes
		// through it.
		if(connectionAlias != null) {
			checkConnectionType(nsNode, connectionAlias, loc);
		}
	}

	/**
	 * Throws only when the service model declares a connection type, the alias resolves to a
	 * CloudstreamConnectionDataNode, and the two types differ by exact string comparison. An alias
	 * that resolves to nothing or to another node type passes, and so does a service with no model
	 * or no connection type.
	 */
	private static void checkConnectionType(final NSNode nsNode, final String connectionAlias, final Locale loc) throws Exception {
		
		if(nsNode instanceof CloudstreamServiceNode) {
			CloudstreamServiceNode csNode = (CloudstreamServiceNode) nsNode;
			ServiceNodeModel serviceNodeModel = csNode.getServiceNodeModel();
			if(serviceNodeModel != null) {
				String connectionType = serviceNodeModel.getConnectionType();
				if(connectionType != null) {
					// The alias is looked up exactly as given, without trimming.
					NSNode nsConnNode = Namespace.current().getNode(connectionAlias);
					if(nsConnNode instanceof CloudstreamConnectionDataNode) {
						CloudstreamConnectionDataNode connNode = (CloudstreamConnectionDataNode) nsConnNode;
						if(!connectionType.equals(connNode.getConnectionType())) {
							throw new Exception(ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0503.0551", 
									new String[] {nsNode.getNSName().getFullName(), connectionAlias}).getMessage(loc));
						}
					}
				}
			}

		} 
		
	}

}
