/*
 * Gives static helpers for provider admin work on the Integration Server. getProviderPath places a
 * provider package under the server's package directory. getAllServiceNS lists the service
 * namespaces of one connector, and filterNameSpaces keeps only those that exist as folders in a
 * package and do not start with the connector id. deleteNode and removeProvider call the server's
 * built-in namespace and package services. Each method is independent and holds no state.
 */
package com.zallador.cloudstreams.ctk.admin.api.impl;

import com.zallador.cloudstreams.ctk.dev.api.ResourceData;
import com.zallador.cloudstreams.ctk.dev.api.ResourceException;
import com.zallador.cloudstreams.ctk.dev.api.impl.connector.ConnectorResolver;
import com.zallador.cloudstreams.ctk.dev.api.impl.service.ServiceData;
import com.zallador.cloudstreams.ctk.dev.api.impl.service.ServiceFilter;
import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.zallador.cloudstreams.proxy.ISServiceProxy;
import com.wm.app.b2b.server.PackageManager;
import com.wm.app.b2b.server.Service;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class AdminUtils {

    /**
     * Does not check that the directory exists; for example, packages dir /is/packages and
     * "MyProv" give /is/packages/MyProv.
     */
    public static Path getProviderPath(String providerName) {
        return Paths.get(PackageManager.getPackageDir().getAbsolutePath(), providerName);
    }

    public static List<String> getAllServiceNS(String providerName, String connectorId,
            String project) throws ResourceException {

        List<String> serviceNSList = new ArrayList<String>();

        // The resolver scopes the listing to one connector within an optional project, and
        // ServiceFilter lists that connector's services.
        ConnectorResolver connectorResolver =
                new ConnectorResolver(providerName, connectorId, project);

        ServiceFilter serviceFilter = new ServiceFilter(connectorResolver);
        List<ResourceData> resourceDataList = serviceFilter.list();

        for (ResourceData data : resourceDataList) {
            // Each listed item is cast to ServiceData, so an item of another ResourceData type
            // would raise ClassCastException. An empty listing yields an empty list.
            serviceNSList.add(((ServiceData) data).getDocumentModel().getNsName());
        }

        return serviceNSList;
    }

    /**
     * It returns only those namespaces, which doesnot follow cloudstreams naming convention.
     */
    public static List<String> filterNameSpaces(List<String> namespaces, String connectorId,
            String packageName) {

        List<String> nsWithOutConvention = new ArrayList<String>();

        for (String ns : namespaces) {
            // The prefix test is plain string matching with no separator, so connectorId "acme"
            // excludes both "acme.svc" and "acmeX.svc". A namespace with no folder in the package
            // is dropped even when it breaks the convention.
            if ((ISServiceProxy.folderExistsInPackage(ns, packageName))
                    && (!ns.startsWith(connectorId))) {
                nsWithOutConvention.add(ns);
            }
        }

        return nsWithOutConvention;
    }

    public static void deleteNode(String folderName, String packageName) throws Exception {

        // If the folder is absent nothing is invoked, so deleting a missing node is a silent
        // no-op; failures from the invoke propagate to the caller.
        if (ISServiceProxy.folderExistsInPackage(folderName, packageName)) {

            IData in = IDataFactory.create();
            // The key names are the inputs wm.server.ns:deleteNode reads. Both puts share one
            // cursor.
            IDataCursor inCursor = in.getCursor();
            IDataUtil.put(inCursor, "node_nsName", folderName);
            IDataUtil.put(inCursor, "node_pkg", packageName);
            // Destroying the cursor only releases it; the two values stay in the IData passed to
            // the invoke.
            inCursor.destroy();
            Service.doInvoke("wm.server.ns", "deleteNode", in);
        }
    }

    public static void removeProvider(String providerName) {
        IData providerData = IDataFactory.create();
        IDataCursor cursor = providerData.getCursor();
        // An unknown package name returns null here, and then no delete is attempted.
        com.wm.app.b2b.server.Package providerPkg = PackageManager.getPackage(providerName);
        if(Objects.nonNull(providerPkg)) {
            // "package" is the input key that packageDelete reads the package name from.
            cursor.insertAfter("package", providerPkg.getName());
            try {
                Service.doInvoke(NSName.create("wm.server.packages:packageDelete"), providerData);
            } catch(Exception e) {
                // Delete failures are logged and swallowed, so callers get no signal that removal
                // failed.
                ICloudStreamsLogger.ctkLogger.error(e.getMessage());
            }
        }
        // Runs on every path, including when the package was not found.
        cursor.destroy();
    }
}
