/*
 * Validates an update request for a single cloud service before it runs. At the first failed check
 * it throws an Exception whose message is localized to the caller's locale. The named node must
 * exist in the current namespace as a CloudstreamServiceNode. The caller must be allowed to change
 * it under the active locking mode, and its persisted version must be at least 1. A null input
 * passes without any check.
 */
package com.zallador.cloudstreams.update.sanitize;

import static com.zallador.cloudstreams.logging.ICloudStreamsLogger.CLOUDSERVICE_LOG_RES;

import com.zallador.cloudstreams.client.common.util.StringUtil;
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

/**
 * This class is used to sanitize an <code>UpdateInput</code>.
 */
public final class UpdateInputSanitizer {

    private UpdateInputSanitizer() {
    }

    /**
     * This method sanitizes the argument <code>UpdateInput</code>.
     * 
     * @param input The input to sanitize.
     * @throws Exception In case any failure occurs during the sanitization.
     */
    public static final void sanitize( UpdateInput input ) throws Exception {
	if ( input == null ) {
	    return;
	}

	Locale locale = InvokeState.getCurrentLocale();

	String cloudServiceName = input.getCloudServiceName();
	if ( StringUtil.isNullEmptyOrBlankString( cloudServiceName ) ) {
	    throw new Exception( CLOUDSERVICE_LOG_RES.newMessage( "0503.0103", new String[] { "cloudServiceName" } ).getMessage( locale ) );
	}
	// The name is trimmed only after the blank check, so the lookup and every later message use it
	// without surrounding spaces.
	cloudServiceName = cloudServiceName.trim();

	NSNode nsNode = Namespace.current().getNode( cloudServiceName );
	if ( nsNode == null ) {
	    throw new Exception( CLOUDSERVICE_LOG_RES.newMessage( "0503.0264", new String[] { cloudServiceName } ).getMessage( locale ) );
	}
	if ( !( nsNode instanceof CloudstreamServiceNode ) ) {
	    throw new Exception( CLOUDSERVICE_LOG_RES.newMessage( "0503.0265", new String[] { cloudServiceName } ).getMessage( locale ) );
	}

	// Under system locking, a write ACL check on the node replaces the lock-status check used in
	// other modes; the mode name is compared ignoring case.
	if ( NSLockManager.getLockingMode().equalsIgnoreCase( "system" ) ) {
	    if ( !ACLManager.writeAcl( cloudServiceName ) ) {
		throw new Exception( CLOUDSERVICE_LOG_RES.newMessage( "0503.0266", new String[] { cloudServiceName } ).getMessage( locale ) );
	    }
	} else {
	    IData lockInfo = NSLockManager.getLockDetails( cloudServiceName );
	    int lockStatus = NSLockManager.getLockStatus( lockInfo );
	    // only lock status 2 or 3 is accepted
	    if ( !( lockStatus == 2 || lockStatus == 3 ) ) {
		throw new Exception( CLOUDSERVICE_LOG_RES.newMessage( "0503.0267", new String[] { cloudServiceName } ).getMessage( locale ) );
	    }
	}

	// The version is looked up by the node's full namespace name. A value of -1 gets its own
	// message, and any other value below 1, such as 0, fails the second check.
	int cloudNodeVersion = ServiceUtils.getPersistedCloudNodeVersion( nsNode.getNSName().getFullName() );
	if ( cloudNodeVersion == -1 ) {
	    throw new Exception( CLOUDSERVICE_LOG_RES.newMessage( "0503.0268", new String[] { cloudServiceName } ).getMessage( locale ) );
	}
	if ( cloudNodeVersion < 1 ) {
	    throw new Exception( CLOUDSERVICE_LOG_RES.newMessage( "0503.0269", new String[] { cloudServiceName } ).getMessage( locale ) );
	}
    }

}
