/*
 * Builds a throwaway packages folder under target/restart-it and runs the host from it. The folder
 * holds a copy of the program's package home, without its target and src folders or pom.xml,
 * beside a copy of the CsRtProvider test package. A connection is created and enabled through host
 * services. The same folder is then stopped and started again, and the state checked after the
 * restart is compared with the state seen before it. Deleting, copying, invoking and reading a
 * connection's state are done by ConnectorRuntimeTest helpers.
 */
package com.zallador.cloudstreams.ns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.wm.app.b2b.server.Server;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import java.io.File;
import java.nio.file.Path;
import org.junit.Test;

/**
 * From the program's start, in a package folder of its own (target/restart-it): at the next start the host loads
 * the provider package (CsRtProvider), whose start-up service registers its provider; then the package listeners
 * enable its enabled connection again.
 */
public class ProviderPackageRestartTest {

    @Test
    public void enabledConnectionIsEnabledAgainAtTheNextStart() throws Exception {
        File base = new File("target/restart-it").getAbsoluteFile();
        ConnectorRuntimeTest.delete(base.toPath());
        Path home = Server.findPackageHome().toPath();
        // The filter is matched against the path relative to the package home, so
        // "src/main/X.java" and "pom.xml" are left out while "config/x" is copied.
        ConnectorRuntimeTest.copy(home, base.toPath().resolve(home.getFileName()), p -> !home.relativize(p).toString().matches("(target|src|pom\\.xml)(/.*)?"));
        ConnectorRuntimeTest.copy(new File(getClass().getResource("/runtime/CsRtProvider").toURI()).toPath(), base.toPath().resolve("CsRtProvider"), p -> true);
        File homeDir = base.toPath().resolve(home.getFileName()).toFile();
        String alias = "csrt.conn:restart";
        Server.start(homeDir);
        try {
            IData props = IDataFactory.create(new Object[][] { { "cn.providerUrl", "http://127.0.0.1:9" } });
            ConnectorRuntimeTest.invoke("wm.cloudstreams.connection.ui:create", "connectionAlias", alias, "packageName", "CsRtProvider",
                    "connectorID", "CsRtRest_v1", "connectionGroupProperties", props);
            ConnectorRuntimeTest.invoke("pub.cloudstreams.admin.connection:enableConnection", "connectionAlias", alias);
            // Checked before the stop, so the same check after the second start shows the state
            // came through the restart.
            assertEquals("enabled", ConnectorRuntimeTest.state(alias));
            Server.stop();
            Server.start(homeDir);
            assertTrue(ConnectorRuntimeTest.providerIsRegistered());
            assertTrue(com.zallador.cloudstreams.util.PackagesMonitor.getInstance().isLoaded("CsRtProvider"));
            assertEquals("enabled", ConnectorRuntimeTest.state(alias));
        } finally {
            // Stopping in finally keeps a failed assertion from leaving the host running.
            Server.stop();
        }
    }
}
