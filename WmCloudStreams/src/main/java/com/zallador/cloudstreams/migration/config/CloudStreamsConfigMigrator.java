/*
 * Copies CloudStreams configuration from the source to the destination server installation under
 * packages/<CloudStreams package>/config. Merging starts only when both package directories exist.
 * The wst-config.properties values are merged line by line into the destination file. The STS
 * directory, serviceConfig.xml, the consumer file store, the auth directory and the streaming
 * directory are copied across. The steps must run in the order migrate calls them: the properties
 * step records the consumer file store path that the later consumer-store step reads, and every
 * step relies on the two config directories set at the start of migrate.
 */
package com.zallador.cloudstreams.migration.config;

import com.zallador.cloudstreams.Constants;
import com.wm.app.b2b.server.migrate.InstallationData;
import com.wm.app.b2b.server.migrate.MigrationApp;
import com.wm.app.b2b.server.migrate.MigrationBase;
import com.wm.app.b2b.server.migrate.MigrationEvent;
import com.wm.app.b2b.server.migrate.MigrationUtil;
import com.wm.data.IData;
import com.wm.util.FileUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;

/** Class that handles the CloudStreams WST configurations migration. */
public class CloudStreamsConfigMigrator extends MigrationBase {

  private static final String BUNDLE_NAME =
      "com.zallador.cloudstreams.migration.config.resources.messages";

  /**
   * Message keys such as "migrate.001" are resolved from this bundle in the JVM default locale
   * when the class loads.
   */
  private static ResourceBundle _bundle =
      ResourceBundle.getBundle(
          "com.zallador.cloudstreams.migration.config.resources.messages", Locale.getDefault());

  private static final String CLOUDSTREAMS_PKG_DIR_PATH =
      "packages" + File.separatorChar + Constants.IS_PACKAGE_NAME;
  private static final String WST_CONFIG_DIR_PATH =
      CLOUDSTREAMS_PKG_DIR_PATH + File.separatorChar + "config" + File.separatorChar;
  private static final String WST_RESOURCES_DIR = "resources";

  /**
   * These are set by migrate before any helper runs; every migrate* helper resolves its paths
   * against them.
   */
  private File sourceCloudStreamsConfigDir = null;
  private File destCloudStreamsConfigDir = null;

  /**
   * This is filled from the source pg.jaxbFileStore.consumerFileStore property while the
   * properties are merged, and it stays null if the source file has no such key.
   */
  private String consumerFileStorePath = null;

  public void migrate(IData inputData) throws Exception {

    String migratorName = migratorBean.getName();

    InstallationData installationData =
        MigrationApp.getUserFeedbackProvider().getInstallationData();
    String srcISDir = installationData.getSrcDir();
    String destISDir = installationData.getDestDir();
    File sourceCloudStreamsDir = new File(srcISDir, CLOUDSTREAMS_PKG_DIR_PATH);
    File destCloudStreamsDir = new File(destISDir, CLOUDSTREAMS_PKG_DIR_PATH);
    // When only one side exists, a warning is logged and nothing is copied. When neither exists,
    // nothing is logged or copied.
    boolean migrate = validateSourceNDestDir(sourceCloudStreamsDir, destCloudStreamsDir);

    if (migrate) {

      sourceCloudStreamsConfigDir = new File(srcISDir, WST_CONFIG_DIR_PATH);
      destCloudStreamsConfigDir = new File(destISDir, WST_CONFIG_DIR_PATH);

      MigrationUtil.recordMessage(_bundle, "migrate.001");

      // The first step that throws skips all later steps, and no completion event is added for
      // this migrator.
      try {
        migrateWSTConfigProperties();
        migrateSTSConfiguration();
        migrateServiceConfig();
        migrateConsumerFileStore();
        migrateOAuthStore();
        migrateStreamingConfig();

        MigrationUtil.recordMessage(_bundle, "migrate.011");

        MigrationEvent event =
            new MigrationEvent(
                migratorName,
                MigrationUtil.formatMessage(_bundle, "migrate.010"),
                MigrationUtil.formatMessage(_bundle, "migrate.011"));

        MigrationApp.addMigrationEvent(event);

      } catch (Exception e) {
        // The exception's localized message fills every text field of the failure event, and the
        // exception itself is attached.
        MigrationEvent event =
            new MigrationEvent(
                migratorName,
                e.getLocalizedMessage(),
                e.getLocalizedMessage(),
                false,
                e.getLocalizedMessage(),
                e);
        MigrationApp.addMigrationEvent(event);

        boolean continueOnError = MigrationUtil.continueOnError(e.getLocalizedMessage());
        if (!continueOnError) {
          return;
        }
      }
    }
  }

  /**
   * This returns true only when both the source and the destination package directories exist.
   */
  private boolean validateSourceNDestDir(File sourceCloudStreamsDir, File destCloudStreamsDir) {

    boolean migrate = false;
    boolean srcExists = sourceCloudStreamsDir.exists();
    boolean destExists = destCloudStreamsDir.exists();

    if (srcExists && destExists) {
      migrate = true;
    }

    if (!srcExists && destExists) {
      MigrationUtil.recordWarning(_bundle, "migrate.012", null);
    }
    if (srcExists && !destExists) {
      MigrationUtil.recordWarning(_bundle, "migrate.013", null);
    }

    return migrate;
  }

  private void migrateWSTConfigProperties() throws IOException {

    final String wstPropertiesPath =
        WST_RESOURCES_DIR + File.separatorChar + "wst-config.properties";

    File sourceWSTConfigFile = new File(sourceCloudStreamsConfigDir, wstPropertiesPath);
    File destWSTConfigFile = new File(destCloudStreamsConfigDir, wstPropertiesPath);

    MigrationUtil.recordMessage(_bundle, "migrate.003");
    // The destination file is backed up before copyWSTProperties rewrites it in place.
    MigrationUtil.backup(destWSTConfigFile);

    copyWSTProperties(sourceWSTConfigFile, destWSTConfigFile);
  }

  private void migrateSTSConfiguration() throws IOException {

    MigrationUtil.recordMessage(_bundle, "migrate.004");
    String stsDirPath =
        WST_RESOURCES_DIR
            + File.separatorChar
            + "security"
            + File.separatorChar
            + "sts"; // relative for both source and destination

    File sourceSTSDir = new File(sourceCloudStreamsConfigDir, stsDirPath);
    // A missing source STS directory is skipped without the "migrate.009" message that copyConfig
    // logs for other missing sources.
    if (sourceSTSDir.exists()) {
      File destSTSDir = new File(destCloudStreamsConfigDir, stsDirPath);
      copyConfig(sourceSTSDir, destSTSDir);
    }
  }

  private void migrateServiceConfig() throws IOException {

    MigrationUtil.recordMessage(_bundle, "migrate.005");
    String serviceConfigFilePath = WST_RESOURCES_DIR + File.separatorChar + "serviceConfig.xml";
    File sourceServiceConfigFile = new File(sourceCloudStreamsConfigDir, serviceConfigFilePath);
    File destServiceConfigFile = new File(destCloudStreamsConfigDir, serviceConfigFilePath);

    copyConfig(sourceServiceConfigFile, destServiceConfigFile);
  }

  private void migrateConsumerFileStore() throws IOException {

    MigrationUtil.recordMessage(_bundle, "migrate.006");
    // A null path means the source properties named no consumer store, so this step logs
    // "migrate.009" and returns.
    if (consumerFileStorePath == null) {
      MigrationUtil.recordMessage(_bundle, "migrate.009");
      return;
    }
    File sourceConsumerFileStore = new File(sourceCloudStreamsConfigDir, consumerFileStorePath);
    File destConsumerFileStore = new File(destCloudStreamsConfigDir, consumerFileStorePath);

    copyConfig(sourceConsumerFileStore, destConsumerFileStore);
  }

  private void migrateOAuthStore() throws IOException {

    MigrationUtil.recordMessage(_bundle, "migrate.007");
    String oauthStoreDir = "auth"; // relative path common both to source and destination
    File sourceOAuthStoreDir = new File(sourceCloudStreamsConfigDir, oauthStoreDir);
    File destOAuthStoreDir = new File(destCloudStreamsConfigDir, oauthStoreDir);

    copyConfig(sourceOAuthStoreDir, destOAuthStoreDir);
  }

  private void migrateStreamingConfig() throws IOException {

    MigrationUtil.recordMessage(_bundle, "migrate.008");
    String streamingConfigDirPath = WST_RESOURCES_DIR + File.separatorChar + "streaming";

    File sourceStreamingConfigDir =
        new File(sourceCloudStreamsConfigDir, streamingConfigDirPath);
    File destStreamingConfigDir = new File(destCloudStreamsConfigDir, streamingConfigDirPath);

    copyConfig(sourceStreamingConfigDir, destStreamingConfigDir);
  }

  private void copyWSTProperties(File sourceWSTConfigFile, File destWSTConfigFile)
      throws FileNotFoundException, IOException {

    // Loading the source first also sets consumerFileStorePath as a side effect.
    Properties sourceWSTConfigProperties = loadSourceWSTProperties(sourceWSTConfigFile);

    // The destination file serves as the template, so its comments, blank lines and line order are
    // kept. A missing destination file makes FileReader throw, and migrate catches the exception
    // and reports it.
    BufferedReader reader = new BufferedReader(new FileReader(destWSTConfigFile));
    String line = null;
    StringBuilder wstPropertiesBuilder = new StringBuilder();
    String lineSeparator = System.getProperty("line.separator");
    while ((line = reader.readLine()) != null) {

      // Lines that are empty or start with '#' are copied unchanged; a line starting with '!' or
      // with leading spaces is still treated as a key-value line.
      boolean keyValuePair = !line.isEmpty() && !line.startsWith("#");

      if (keyValuePair) {

        int indexOfEquals = line.indexOf("=");

        if (indexOfEquals != -1) {

          // The key is everything before the first '=', including any spaces. For example, "url =
          // x" looks up "url ", which matches no key loaded from the source, so that line stays
          // unchanged.
          String key = line.substring(0, indexOfEquals);
          // The raw text after '=' is compared with the source value, escaped as it is written.
          String currentValue = line.substring(indexOfEquals + 1, line.length());

          // Keys present only in the destination keep their value. Keys present only in the source
          // are not added, because only lines already in the destination are rewritten.
          String replaceValue = sourceWSTConfigProperties.getProperty(key);
          if (replaceValue != null) {
            replaceValue = escapePropertyValue(replaceValue);
          }
          if (replaceValue != null && !replaceValue.equals(currentValue)) {
            // replace only the value part, keeping the key untouched
            line = line.substring(0, indexOfEquals + 1) + replaceValue;
          }
        }
      }

      // Each line is re-terminated with the platform separator, so the rewritten file uses the
      // platform's line endings even if the original used others.
      wstPropertiesBuilder.append(line);
      wstPropertiesBuilder.append(lineSeparator);
    }
    reader.close();

    BufferedWriter writer = new BufferedWriter(new FileWriter(destWSTConfigFile));
    writer.write(wstPropertiesBuilder.toString());
    writer.flush();
    writer.close();
  }

  private Properties loadSourceWSTProperties(File sourceWSTConfigFile)
      throws FileNotFoundException, IOException {

    FileInputStream sourceIn = new FileInputStream(sourceWSTConfigFile);
    Properties sourceWSTConfigProperties = new Properties();
    sourceWSTConfigProperties.load(sourceIn);
    sourceIn.close();

    consumerFileStorePath =
        sourceWSTConfigProperties.getProperty("pg.jaxbFileStore.consumerFileStore");

    return sourceWSTConfigProperties;
  }

  /**
   * This reverses the unescaping that Properties.load applied, so the value can be compared with
   * the raw text of a destination line. For example, a value consisting of a space, then a, a tab
   * and b becomes backslash-space, a, backslash-t, b. Characters such as '=', ':' and '#' pass
   * through unchanged.
   */
  private static String escapePropertyValue(String value) {
    StringBuilder escaped = new StringBuilder();
    for (int i = 0; i < value.length(); i++) {
      char c = value.charAt(i);
      switch (c) {
        case '\\': escaped.append("\\\\"); break;
        case '\n': escaped.append("\\n"); break;
        case '\r': escaped.append("\\r"); break;
        case '\t': escaped.append("\\t"); break;
        case '\f': escaped.append("\\f"); break;
        default:
          // Only a space at index 0 is escaped, because Properties.load strips leading whitespace
          // from a value but keeps spaces later in it.
          if (i == 0 && c == ' ') {
            escaped.append("\\ ");
          } else {
            escaped.append(c);
          }
      }
    }
    return escaped.toString();
  }

  private void copyConfig(File sourceConfig, File destConfig) throws IOException {

    // If migrate(sourceConfig) is false, the source is not copied and the destination is left as
    // it is.
    if (migrate(sourceConfig)) {
      MigrationUtil.recordMessage(_bundle, "migrate.002", new Object[] {sourceConfig.getAbsolutePath()});
      FileUtil.copyTo(sourceConfig, destConfig);
    } else {
      MigrationUtil.recordMessage(_bundle, "migrate.009");
    }
  }

  private boolean migrate(File sourceConfig) {

    boolean migrate = false;
    if (sourceConfig.exists()) {

      if (sourceConfig.isDirectory()) {
        // An existing but empty directory, or one whose listing fails and returns null, counts as
        // nothing to migrate. An existing regular file always qualifies, even when it is empty.
        String[] files = sourceConfig.list();
        if (files != null && files.length > 0) {
          migrate = true;
        }
      } else {
        migrate = true;
      }
    }

    return migrate;
  }
}
