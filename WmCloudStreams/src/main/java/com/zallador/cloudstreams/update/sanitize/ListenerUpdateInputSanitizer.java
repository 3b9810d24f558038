/*
 * Validates a ListenerUpdateInput before a listener update, throwing an Exception with a message
 * localized to the current invocation's locale at the first failed check. In order, the node name
 * must be non-blank, must resolve in the namespace to a CloudStreamsListenerNode, must be writable
 * under the server's locking mode, and must have a persisted cloudNodeVersion of at least 1 read
 * from the package store. The two public helpers read that stored node data and version and can be
 * called on their own.
 */
package com.zallador.cloudstreams.update.sanitize;

import com.zallador.cloudstreams.client.common.util.StringUtil;
import com.zallador.cloudstreams.exception.DetailedServiceException;
import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.zallador.cloudstreams.ns.CloudStreamsListenerNode;
import com.zallador.cloudstreams.update.model.ListenerUpdateInput;
import com.zallador.util.IDataMap;
import com.wm.app.b2b.server.ACLManager;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.PackageManager;
import com.wm.app.b2b.server.ns.NSLockManager;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.lang.ns.NSNode;

import java.util.Locale;

public final class ListenerUpdateInputSanitizer {
	
	private ListenerUpdateInputSanitizer() {
		//Prevent constructor external access to enforce utility class behaviour
	}
	
	/**
	 * A null input returns without any check; otherwise the method either completes normally or
	 * throws at the first failed check.
	 */
	public static final void sanitize(final ListenerUpdateInput lui) throws Exception {
		if(lui == null) return;
	
		Locale loc = InvokeState.getCurrentLocale();
		
		String listenerNodeName = lui.getListenerNodeName();
		if(StringUtil.isNullEmptyOrBlankString(listenerNodeName)) {
			throw new Exception(ICloudStreamsLogger.LISTENER_LOG_RES.newMessage("0503.0103", new String[] {"listenerNodeName"}).getMessage(loc));
		}
		// The trimmed name is used only for the lookups and messages below; the input object keeps
		// its own value.
		listenerNodeName = listenerNodeName.trim();
		
		NSNode nsNode = Namespace.current().getNode(listenerNodeName);
		if(nsNode == null) {
			throw new Exception(ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0504.0059", new String[] {listenerNodeName}).getMessage(loc));
		}

		if(!(nsNode instanceof CloudStreamsListenerNode)) {
			throw new Exception(ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0504.0060", new String[] {listenerNodeName}).getMessage(loc));
		}

		// In "system" locking mode only write ACL access is checked; in any other mode the node's
		// lock status decides.
		if(NSLockManager.getLockingMode().equalsIgnoreCase("system")) {
			if(!ACLManager.writeAcl(listenerNodeName)) {
				throw new Exception(ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0503.0266", new String[] {listenerNodeName}).getMessage(loc));
			}
		} else {
			IData assetLockDetails = NSLockManager.getLockDetails(listenerNodeName);
			int rc =  NSLockManager.getLockStatus(assetLockDetails);
			// only lock states 2 and 3 allow the update
			if(!(rc == 2 || rc == 3)) {
				throw new Exception(ICloudStreamsLogger.LISTENER_LOG_RES.newMessage("0504.0058", new String[] {listenerNodeName}).getMessage(loc));
			}
		}
		
		// The type check above must come first because reading the version casts the node to
		// CloudStreamsListenerNode.
		int cloudNodeVersion = getPersistedListenerVersion(nsNode);
		
		if(cloudNodeVersion == -1) {
			throw new Exception(ICloudStreamsLogger.LISTENER_LOG_RES.newMessage("0504.0056", new String[] {listenerNodeName}).getMessage(loc));
		}
		
		// -1 means the version could not be read; this check catches the remaining values below 1,
		// such as 0.
		if(cloudNodeVersion < 1) {
			throw new Exception(ICloudStreamsLogger.LISTENER_LOG_RES.newMessage("0504.0057", new String[] {listenerNodeName}).getMessage(loc));
		}
	}
	
	/**
	 * Returns -1 when no stored data exists, when the data lacks cloudNodeVersion, or when reading
	 * the store throws DetailedServiceException.
	 */
	public static int getPersistedListenerVersion(final NSNode nsNode) {
		
		try {
			IData idata = getPersistedListenerData(nsNode);
			
			if(idata == null) return -1;
			
			IDataMap valuesMap = new IDataMap(idata);
			
			return valuesMap.getAsInteger("cloudNodeVersion", Integer.valueOf(-1));
		} catch (DetailedServiceException e) {
			return -1;
		}
	}
	
	/**
	 * Reads node.ndf for the node from the store of the package that owns it; a node of another
	 * type makes the cast throw ClassCastException.
	 */
	public static IData getPersistedListenerData(final NSNode nsNode) throws DetailedServiceException {
		
		CloudStreamsListenerNode cloudStreamsListenerNode = (CloudStreamsListenerNode)nsNode;
		
		return PackageManager.getPackage(cloudStreamsListenerNode.getPackage().getName()).getStore().getFromNode(cloudStreamsListenerNode.getNSName(), "node.ndf");
	}
}
