package com.zallador.cloudstreams.update.sanitize;

import static com.zallador.cloudstreams.logging.ICloudStreamsLogger.CLOUDSERVICE_LOG_RES;

import com.zallador.cloudstreams.client.common.util.StringUtil;
import com.zallador.cloudstreams.metadata.handler.ConnectorResourceType;
import com.zallador.cloudstreams.plm.CloudStreamsProviderManager;
import com.zallador.cloudstreams.plm.provider.ConnectorInfo;
import com.zallador.cloudstreams.update.model.BatchUpdateExtInput;
import com.zallador.cloudstreams.util.ServiceUtils;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Manifest;
import com.wm.app.b2b.server.PackageManager;
import com.wm.lang.ns.NSName;

import java.io.File;
import java.util.Locale;

/**
 * This class is used to sanitize a <code>BatchUpdateExtInput</code>.
 */
public final class BatchUpdateExtInputSanitizer {

    private BatchUpdateExtInputSanitizer() {
    }

    /**
     * This method sanitizes the argument <code>BatchUpdateExtInput</code>.
     * 
     * @param input The input to sanitize.
     * @throws Exception In case any failure occurs during the sanitization.
     */
    public static final void sanitize( BatchUpdateExtInput input ) throws Exception {
	// A null input returns without any check, so a normal return does not mean the fields were
	// present.
	if ( input == null ) {
	    return;
	}

	// Messages are localized with the locale of the current invocation.
	Locale locale = InvokeState.getCurrentLocale();
	String message = null;

	String packageName = input.getPackageName();
	if ( StringUtil.isNullEmptyOrBlankString( packageName ) ) {
	    message = CLOUDSERVICE_LOG_RES.newMessage( "0503.0234", new String[] { "packageName" } ).getMessage( locale );
	    throw new Exception( message );
	}
	com.wm.app.b2b.server.Package pkg = PackageManager.getPackage( packageName );
	if ( pkg == null ) {
	    message = CLOUDSERVICE_LOG_RES.newMessage( "0503.0318" ).getMessage( locale );
	    throw new Exception( message );
	}
	Manifest pkgManifest = pkg.getManifest();
	// Packages are refused by name prefix alone, or by the manifest's system flag. A missing
	// manifest skips only the flag check, with no NullPointerException.
	if ( packageName.startsWith( "Wm" ) || ( pkgManifest != null && pkgManifest.isSystemPkg() ) ) {
	    message = CLOUDSERVICE_LOG_RES.newMessage( "0503.0319" ).getMessage( locale );
	    throw new Exception( message );
	}
	if ( !pkg.isEnabled() ) {
	    message = CLOUDSERVICE_LOG_RES.newMessage( "0503.0320" ).getMessage( locale );
	    throw new Exception( message );
	}

	// Each folder is checked for blankness before checkFolder, which assumes a non-blank name.
	String sourceFolder = input.getSourceFolder();
	checkForNullOrEmpty( sourceFolder, "sourceFolder", locale );
	checkFolder( sourceFolder, packageName, true, locale );

	String targetFolder = input.getTargetFolder();
	checkForNullOrEmpty( targetFolder, "targetFolder", locale );
	checkFolder( targetFolder, packageName, false, locale );

	// Compared exactly as given, so names differing only in case or surrounding spaces pass this
	// check.
	if ( sourceFolder.equals( targetFolder ) ) {
	    message = CLOUDSERVICE_LOG_RES.newMessage( "0503.0388" ).getMessage( locale );
	    throw new IllegalArgumentException( message );
	}

	String sourceConnectorID = input.getSourceConnectorID();
	checkForNullOrEmpty( sourceConnectorID, "sourceConnectorID", locale );
	checkConnectorID( sourceConnectorID, locale );

	String targetConnectorID = input.getTargetConnectorID();
	checkForNullOrEmpty( targetConnectorID, "targetConnectorID", locale );
	checkConnectorID( targetConnectorID, locale );

	// Callbacks are optional. A blank value means none, and only a non-blank name must resolve to
	// a service node.
	String preUpdateCallback = input.getPreUpdateCallback();
	checkService( preUpdateCallback, locale );

	String postUpdateCallback = input.getPostUpdateCallback();
	checkService( postUpdateCallback, locale );
    }

    /**
     * Checks that the argument parameter is not null or empty.
     * 
     * @param parameter The parameter to verify.
     * @param parameterName The name of the parameter.
     * @param locale The locale to use for localization.
     * @throws Exception If the argument is null or empty.
     */
    private static void checkForNullOrEmpty( String parameter, String parameterName, Locale locale ) throws Exception {
	if ( StringUtil.isNullEmptyOrBlankString( parameter ) ) {
	    String message = CLOUDSERVICE_LOG_RES.newMessage( "0503.0234", new String[] { parameterName } ).getMessage( locale );
	    throw new Exception( message );
	}
    }

    /**
     * Checks whether the argument folder is valid.
     * 
     * @param folderName The name of the folder to verify.
     * @param packageName The name of the package to which the folder belongs.
     * @param isSource Set to <code>true</code> if the folder is a source folder; <code>false</code> if it is a target folder.
     * @param locale The locale to use for localization.
     * @throws Exception or <code>IllegalArgumentException</code> If the folder is not valid.
     */
    private static void checkFolder( String folderName, String packageName, boolean isSource, Locale locale ) throws Exception {
	// The name must denote an interface (folder), not another kind of node, whether source or
	// target.
	NSName folder = NSName.create( folderName );
	if ( !folder.isInterface() ) {
	    throw new IllegalArgumentException( CLOUDSERVICE_LOG_RES.newMessage( "0503.0389", new String[] { folderName } ).getMessage( locale ) );
	}

	// Only the source must already exist on disk and be readable. The target is checked for form
	// only and need not exist yet.
	if ( isSource ) {
	    // The package is fetched again by name. This relies on sanitize having confirmed it
	    // exists; an unknown package would throw NullPointerException here.
	    File folderPath = PackageManager.getPackage( packageName ).getStore().getNodePath( folder );
	    if ( folderPath == null || !folderPath.exists() ) {
		throw new Exception( CLOUDSERVICE_LOG_RES.newMessage( "0503.0390", new String[] { folderName, packageName } ).getMessage( locale ) );
	    }
	    if ( !folderPath.canRead() ) {
		throw new Exception( CLOUDSERVICE_LOG_RES.newMessage( "0503.0391", new String[] { folderName, packageName } ).getMessage( locale ) );
	    }
	}
    }

    /**
     * Checks whether the argument <i>connector ID</i> is valid.
     * 
     * @param connectorID The <i>connector ID</i> to verify.
     * @param locale The locale to use for localization.
     * @throws Exception If the <i>connector ID</i> is not valid.
     */
    private static void checkConnectorID( String connectorID, Locale locale ) throws Exception {
	// Every failure, including an empty lookup result, is reported as one message carrying the
	// connector ID and the cause's text.
	try {
	    ConnectorResourceType connectorResource = CloudStreamsProviderManager.getInstance().getConnectorResourceType( connectorID );
	    if ( connectorResource == null ) {
		// The field name becomes the cause text, which tells which lookup came back empty.
		throw new NullPointerException( "connectorResource" );
	    }

	    ConnectorInfo connectorInfo = connectorResource.getConnectorInfo();
	    if ( connectorInfo == null ) {
		throw new NullPointerException( "connectorInfo" );
	    }
	} catch ( Exception e ) {
	    String message = CLOUDSERVICE_LOG_RES.newMessage( "0503.0392", new String[] { connectorID, e.getLocalizedMessage() } ).getMessage( locale );
	    throw new Exception( message );
	}
    }

    /**
     * Checks that the argument service is valid.
     * 
     * @param service The service to verify.
     * @param locale The locale to use for localization.
     * @throws Exception If the service is not null and is not actually a service.
     */
    private static void checkService( String service, Locale locale ) throws Exception {
	// A null or blank service is accepted as "not set".
	if ( !StringUtil.isNullEmptyOrBlankString( service ) ) {
	    if ( !ServiceUtils.isServiceNode( service ) ) {
		throw new Exception( CLOUDSERVICE_LOG_RES.newMessage( "0503.0393", new String[] { service } ).getMessage( locale ) );
	    }
	}
    }
}
