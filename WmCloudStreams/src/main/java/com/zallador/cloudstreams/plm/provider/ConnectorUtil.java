package com.zallador.cloudstreams.plm.provider;

import com.zallador.cloudstreams.plm.CloudStreamsPLMConstants;
import com.wm.app.b2b.server.Server;

import java.io.File;

/**
 * Helper class providing useful methods over connector metadata.
 */
public class ConnectorUtil {

	/**
	 * Method constructs connector path. 
	 * 
	 * <ul>
	 * <li>If connector path is deployed on WmCloudstreams package then the pkgName is null.
	 * <li>But in case of custom package then pkgName is not null
	 *  </ul>
	 * @param providerPkgName package name where to find connector folder.
	 * @return connector directory
	 */
    public static String connectorPath(String providerPkgName) {
        // A null package means the WmCloudStreams package. For "MyPkg" it is <packages>/MyPkg/connectors,
        // under the host's packages folder (packages/ of the server home).
        if (providerPkgName == null) {
            providerPkgName = CloudStreamsPLMConstants.DEFAULT_PACKAGE;
        }
        return new File(Server.getResources().getPackagesDir(), providerPkgName + File.separator + CloudStreamsPLMConstants.CONNECTOR_PROVIDER_DIR).getPath();
    }

    /** Returns the directory of the given connector */
    public static File connectorDir(String pkgName, String connectorKey) {
        return new File(connectorPath(pkgName), connectorKey);
    }

    /** Returns the schema domain name from the operation name */
    public static String schemaDomainName(String connectorKey, String operationName) {
        // For key "k" and operation "op" this gives "k#op".
        return connectorKey + "#" + operationName;
    }

}
