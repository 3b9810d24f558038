/*
 * Builds throwaway installations under target/migration-it, each holding copies of the package's
 * config, ns and manifest.v3, and starts the program from them in turn. The first installation
 * gets settings and an OAuth alias. Starting the second with migrate.srcDir set to the first one's
 * root must bring both over. A missing source then migrates nothing. An edited older settings file
 * must still migrate its streaming configuration, and its backslash value must read the same.
 * @After stops the server and clears the property, so a failed assertion leaves neither behind.
 */
package com.zallador.cloudstreams.migration;

import static com.zallador.cloudstreams.CoreStart.copy;
import static com.zallador.cloudstreams.CoreStart.map;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.wm.app.b2b.server.Server;
import com.wm.data.IData;
import com.zallador.util.IDataMap;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Test;

/**
 * The configuration of an older installation (its settings and OAuth aliases) is migrated by the host's migration
 * tool into the new installation when the program starts with -Dmigrate.srcDir; each installation holds
 * packages/WmCloudStreams.
 */
public class ConfigMigrationTest {
    /**
     * Root of all installations of the test, as an absolute path so it does not depend on later
     * changes of the working folder.
     */
    private static final Path BASE = new File("target/migration-it").getAbsoluteFile().toPath();

    @After public void stop() {
        Server.stop();
        System.clearProperty("migrate.srcDir");
    }

    /** An installation with a copy of the package (its settings, services and nodes). */
    private static Path installation(String name) throws Exception {
        // pkg is BASE/<name>/packages/<package folder name>. Server.start takes this folder, while
        // migrate.srcDir takes the installation root above packages.
        Path home = Server.findPackageHome().toPath(), pkg = BASE.resolve(name).resolve("packages").resolve(home.getFileName());
        for (String part : new String[] { "config", "ns", "manifest.v3" }) copy(home.resolve(part), pkg.resolve(part));
        return pkg;
    }

    /**
     * Returns the input when the service gives no output, so callers always get a map.
     */
    private static IDataMap invoke(String service, IDataMap in) throws Exception {
        IData out = Server.invoke(service, in.getIData());
        return new IDataMap(out != null ? out : in.getIData());
    }

    private static boolean aliasListed(String alias) throws Exception {
        IData[] aliases = invoke("cloudstreams.oauth:listTokenAliases", map()).getAsIDataArray("aliases");
        // A null alias array counts as not listed.
        return aliases != null && Arrays.stream(aliases).anyMatch(a -> alias.equals(new IDataMap(a).getAsString("aliasName")));
    }

    @Test public void settingsAndAliasesOfTheOlderInstallationAreMigratedAtTheStart() throws Exception {
        // Earlier runs are removed so each run starts from fresh copies.
        FileUtils.deleteDirectory(BASE.toFile());
        Path old = installation("old"), now = installation("new");
        Server.start(old.toFile());
        invoke("cloudstreams.db:updateSettings", map("form-tag", "db-config-edit", "pg.jdbc.active", "true", "pg.publish.events", "true",
                "pg.PgMenConfiguration.reportInterval", "45", "pg.PgMenConfiguration.perfDataEnabled", "false"));
        IDataMap added = invoke("cloudstreams.oauth:addAlias", map("aliasName", "oldCrm", "oauthVersion", "V20", "providerId", "crm",
                "clientId", "client-1", "clientSecret", "s3cret", "accessToken", "tok-1", "instanceUrl", "https://crm.invalid"));
        // addAlias's errorMessage serves as the failure text when the alias is not listed.
        assertTrue(added.getAsString("errorMessage"), aliasListed("oldCrm"));
        Server.stop();

        System.setProperty("migrate.srcDir", BASE.resolve("old").toString());
        Server.start(now.toFile());
        // 45 was written only to the old installation, and the shipped value is 60, as the
        // missing-source case shows. Reading 45 here therefore proves the migration.
        assertEquals("45", invoke("cloudstreams.db:getSettings", map()).getAsString("pg.PgMenConfiguration.reportInterval"));
        assertTrue(aliasListed("oldCrm"));
        Server.stop();

        // an older installation without the package: nothing is migrated
        Path other = installation("other");
        // The source folder does not exist, so the start must run without migrating and keep the
        // new installation's own settings.
        System.setProperty("migrate.srcDir", BASE.resolve("missing").toString());
        Server.start(other.toFile());
        assertEquals("60", invoke("cloudstreams.db:getSettings", map()).getAsString("pg.PgMenConfiguration.reportInterval"));
        assertTrue(!aliasListed("oldCrm"));
        // The settings file of the new installation must still be in place after a start with a
        // missing source.
        assertTrue(Files.exists(other.resolve("config/resources/wst-config.properties")));
        Server.stop();

        // older settings that name no consumer file store and hold a value with a backslash: the streaming configuration is
        // still migrated, and the value reads the same in the new settings
        Path older = installation("older"), newer = installation("newer");
        Path settings = older.resolve("config/resources/wst-config.properties"), streaming = older.resolve("config/resources/streaming/config.xml");
        Files.write(settings, Files.readAllLines(settings).stream().filter(l -> !l.startsWith("pg.jaxbFileStore.consumerFileStore"))
                .map(l -> l.startsWith("pg.rampartdeploymenthandler.usernameTokenUser=") ? l + "CORP\\\\ada" : l).toList());
        // The appended comment makes the older streaming file differ from the new installation's
        // copy, so equal contents prove it was migrated.
        Files.writeString(streaming, Files.readString(streaming) + "<!-- older installation -->\n");
        System.setProperty("migrate.srcDir", BASE.resolve("older").toString());
        Server.start(newer.toFile());
        assertEquals(Files.readString(streaming), Files.readString(newer.resolve("config/resources/streaming/config.xml")));
        java.util.Properties migrated = new java.util.Properties();
        // Loading with Properties applies the same escape rules the file was written with, so the
        // check sees the value as a reader of the settings does.
        try (java.io.Reader r = Files.newBufferedReader(newer.resolve("config/resources/wst-config.properties"))) { migrated.load(r); }
        assertEquals("CORP\\ada", migrated.getProperty("pg.rampartdeploymenthandler.usernameTokenUser"));
    }
}
