/*
 * Starts the server once and checks the ZIP returned by DiagnosticManager:getDiagnosticData, whose
 * bytes come back under the key "bytes" in the output. The first test plants a system property and
 * a log file before the call, then looks for them in the file manifest, the entries, and the JVM
 * text files. The second test checks that fileList.xml is the first entry and parses as XML with
 * at least one file element.
 */
package com.zallador.pg.diag;

import static org.junit.Assert.*;

import com.wm.app.b2b.server.Server;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The diagnostics ZIP of the running gateway: file manifest, JVM beans, system properties, server details. */
public class DiagnosticManagerTest {
    @BeforeClass public static void start() { Server.start(Server.findPackageHome()); }

    @AfterClass public static void stop() { Server.stop(); }

    @Test public void zipHoldsTheManifestAndTheJvmAndServerDetails() throws Exception {
        System.setProperty("pg.diag.test.marker", "diag-42");
        // Written into the server's log folder, so the ZIP should list it in the manifest and also
        // hold a copy of it.
        Files.writeString(Server.getResources().getLogDir().toPath().resolve("server.diag-test.log"), "diag-log-line");
        IData result = Server.invoke("com.zallador.pg.diag.DiagnosticManager:getDiagnosticData", IDataFactory.create());
        byte[] zip = (byte[]) IDataUtil.get(result.getCursor(), "bytes");
        Map<String, String> entries = new HashMap<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            // Each entry is read fully before the next one is requested, because getNextEntry
            // moves the stream on to the next entry.
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                in.transferTo(out);
                entries.put(e.getName(), out.toString("UTF-8"));
            }
        }
        assertTrue(entries.keySet().toString(), entries.get("fileList.xml").contains("server.diag-test.log"));
        // containsValue needs an entry whose whole text equals the written line, so the log file
        // must be copied unchanged.
        assertTrue(entries.keySet().toString(), entries.containsValue("diag-log-line"));
        assertTrue(entries.get("jvm/system-properties.txt").contains("diag-42"));
        assertTrue(entries.containsKey("jvm/mbeans.txt"));
        assertFalse(entries.get("is/general-details.txt").isEmpty());
    }

    @Test public void fileManifestIsWellFormedXml() throws Exception {
        IData result = Server.invoke("com.zallador.pg.diag.DiagnosticManager:getDiagnosticData", IDataFactory.create());
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream((byte[]) IDataUtil.get(result.getCursor(), "bytes")))) {
            ZipEntry e = in.getNextEntry();
            assertEquals("fileList.xml", e.getName());
            org.w3c.dom.Document manifest = javax.xml.parsers.DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(in.readAllBytes()));
            assertTrue(manifest.getElementsByTagName("file").getLength() > 0);
        }
    }
}
