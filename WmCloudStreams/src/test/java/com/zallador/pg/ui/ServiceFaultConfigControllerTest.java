/*
 * Drives the provider-fault page services against the package's serviceConfig.xml and reads that
 * file back through PGServiceGlobalConfig; two tests load and save PGServiceGlobalConfig on
 * temporary files instead. The file's bytes are read once before any test and written back after
 * the server stops, because one test saves new values into it.
 */
package com.zallador.pg.ui;

import static org.junit.Assert.*;

import com.zallador.pg.config.PGServiceGlobalConfig;
import com.zallador.util.IDataMap;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.Service;
import com.wm.lang.ns.NSName;
import java.io.File;
import java.nio.file.Files;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The provider-fault page reads and saves config/resources/serviceConfig.xml through its services. */
public class ServiceFaultConfigControllerTest {
    private static final String SVC = "com.zallador.pg.ui.ServiceFaultConfigController:";
    private static File file;
    /**
     * Shipped content of serviceConfig.xml; stop writes it back so the values saved by a test
     * don't stay in the package.
     */
    private static byte[] original;

    @BeforeClass public static void start() throws Exception {
        Server.start(Server.findPackageHome());
        file = new File(Server.findPackageHome(), "config/resources/serviceConfig.xml");
        original = Files.readAllBytes(file.toPath());
    }

    @AfterClass public static void stop() throws Exception {
        Server.stop();
        Files.write(file.toPath(), original);
    }

    private static IDataMap invoke(String op, IDataMap in) throws Exception {
        return new IDataMap(Service.doInvoke(NSName.create(SVC + op), in.getIData()));
    }

    @Test public void pageShowsTheShippedSettingsAndSavesNewOnes() throws Exception {
        IDataMap shown = invoke("getServiceFaultConfig", new IDataMap());
        assertEquals("The native service could not be reached.", shown.getAsString("pg.providerFault.reason"));
        // The page gives enabled as a Boolean, while the save below sends it as the string "TRUE".
        assertEquals(Boolean.FALSE, shown.get("pg.providerFault.enabled"));

        IDataMap save = new IDataMap();
        save.put("pg.providerFault.reason", "Quote service unavailable");
        save.put("pg.providerFault.enabled", "TRUE");
        // A result without messages means the save reported no problem.
        assertNull(invoke("saveServiceFaultConfig", save).get("messages"));

        // Reading the file anew shows the values reached disk, not just the page's state.
        PGServiceGlobalConfig reread = new PGServiceGlobalConfig(file);
        assertEquals("Quote service unavailable", reread.getFaultReason());
        assertTrue(reread.isSendNativeProviderFault());
    }

    @Test public void settingsFileWithoutValuesTakesNewOnes() throws Exception {
        File bare = File.createTempFile("serviceConfig", ".xml");
        try {
            // The reason element is empty and makefault has no sendNativeProviderFault attribute,
            // so the save has to add both.
            Files.writeString(bare.toPath(), "<serviceConfig>\n  <makefault>\n    <reason/>\n  </makefault>\n</serviceConfig>\n");
            PGServiceGlobalConfig cfg = new PGServiceGlobalConfig(bare);
            cfg.setFaultReason("Quote service unavailable");
            cfg.setSendNativeProviderFault(true);
            cfg.saveConfig();
            PGServiceGlobalConfig reread = new PGServiceGlobalConfig(bare);
            assertEquals("Quote service unavailable", reread.getFaultReason());
            assertTrue(reread.isSendNativeProviderFault());
        } finally {
            new PGServiceGlobalConfig(file);
            bare.delete();
        }
    }

    @Test public void longSettingsFileLoads() throws Exception {
        File notes = File.createTempFile("serviceConfig", ".xml");
        try {
            // 400 copies of a 49-character sentence make a comment of 19,600 characters ahead of
            // the settings.
            String comment = "  <!-- " + "Provider fault settings of the virtual services. ".repeat(400) + "-->\n";
            // Here the values sit in attributes: sendNativeProviderFault on makefault and value on
            // reason.
            Files.writeString(notes.toPath(), "<serviceConfig>\n" + comment + "  <makefault sendNativeProviderFault=\"true\">\n"
                    + "    <reason value=\"Quote service unavailable\"/>\n  </makefault>\n</serviceConfig>\n");
            PGServiceGlobalConfig cfg = new PGServiceGlobalConfig(notes);
            assertEquals("Quote service unavailable", cfg.getFaultReason());
            assertTrue(cfg.isSendNativeProviderFault());
        } finally {
            new PGServiceGlobalConfig(file);
            notes.delete();
        }
    }
}
