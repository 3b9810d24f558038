package com.zallador.cloudstreams.update.sanitize;

import static com.zallador.cloudstreams.logging.ICloudStreamsLogger.CLOUDSERVICE_LOG_RES;

import com.zallador.cloudstreams.client.common.util.StringUtil;
import com.zallador.cloudstreams.ns.CloudstreamConnectionDataNodeManager;
import com.zallador.cloudstreams.update.model.BatchUpdateInput;
import com.zallador.cloudstreams.update.util.UpdateUtil;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.PackageManager;

import java.util.Locale;

/**
 * This class is used to sanitize a <code>BatchUpdateInput</code>.
 */
public final class BatchUpdateInputSanitizer {

    private BatchUpdateInputSanitizer() {
    }

    /**
     * This method sanitizes the argument <code>BatchUpdateInput</code>.
     * 
     * @param input The input to sanitize.
     * @throws Exception In case any failure occurs during the sanitization.
     */
    public static final void sanitize( BatchUpdateInput input ) throws Exception {
	// A null input returns without any check, so a normal return does not mean the fields were
	// present.
	if ( input == null ) {
	    return;
	}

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
	// Only the "Wm" name prefix is checked here, not the manifest's system flag.
	if ( packageName.startsWith( "Wm" ) ) {
	    message = CLOUDSERVICE_LOG_RES.newMessage( "0503.0319" ).getMessage( locale );
	    throw new Exception( message );
	}
	if ( !pkg.isEnabled() ) {
	    message = CLOUDSERVICE_LOG_RES.newMessage( "0503.0320" ).getMessage( locale );
	    throw new Exception( message );
	}
	// The package must depend on CloudStreams. The message names WmCloudStreams as the required
	// dependency.
	if ( !UpdateUtil.isCloudStreamsDependent( packageName ) ) {
	    message = CLOUDSERVICE_LOG_RES.newMessage( "0503.0321", new String[] { "WmCloudStreams" } ).getMessage( locale );
	    throw new Exception( message );
	}

	// The filter is optional. When present, all its collected errors are reported at once, joined
	// by UpdateUtil.LS.
	BatchUpdateInput.NSFilter nsFilter = input.getNSFilter();
	if ( nsFilter != null ) {
	    if ( nsFilter.hasErrors() ) {
		message = StringUtil.getDelimitedString( nsFilter.getErrors(), UpdateUtil.LS );
		throw new Exception( message );
	    }
	}

	// Both aliases are required and each must resolve to a connection node.
	String oldConnectionAlias = input.getOldConnectionAlias();
	checkConnectionAlias( oldConnectionAlias, "oldConnectionAlias", locale );

	String newConnectionAlias = input.getNewConnectionAlias();
	checkConnectionAlias( newConnectionAlias, "newConnectionAlias", locale );
    }

    /**
     * Checks whether the argument connection alias is valid.
     * 
     * @param connectionAlias The connection alias to verify.
     * @param parameterName The name of the parameter.
     * @param locale The locale to use for localization.
     * @throws Exception If the connection alias is not valid.
     */
    private static void checkConnectionAlias( String connectionAlias, String parameterName, Locale locale ) throws Exception {
	String message = null;
	if ( StringUtil.isNullEmptyOrBlankString( connectionAlias ) ) {
	    message = CLOUDSERVICE_LOG_RES.newMessage( "0503.0234", new String[] { parameterName } ).getMessage( locale );
	    throw new Exception( message );
	}
	try {
	    // The result is discarded. The call only proves the alias resolves, since any failure is
	    // wrapped with the alias and cause.
	    CloudstreamConnectionDataNodeManager.getConnectionDataNode( connectionAlias );
	} catch ( Exception e ) {
	    message = CLOUDSERVICE_LOG_RES.newMessage( "0503.0322", new String[] { connectionAlias, e.getLocalizedMessage() } ).getMessage( locale );
	    throw new Exception( message );
	}
    }
}
