/*
 * Holds the string constants shared by the admin API classes. These are the directory names that
 * make up a provider package's layout (dev/connectors, connectors/projects/<project>), the keys
 * under which DeploymentHandler passes paths and names to its copy actions, the ".zip" suffix for
 * package archives, and the manifest file name left out of copies. Other groups name result-map
 * keys and uppercase admin action names. Some values appear under two names: DEV and STRING_DEV
 * both hold "dev", and MANIFEST_FILE and STR_PKG_MANIFEST_NAME both hold "manifest.v3".
 */
package com.zallador.cloudstreams.ctk.admin.api.impl;

public class AdminConstants {

    public static final String DEV_PKG_QUALIFIER = "$";
    public static final String STRING_DEV = "dev";
    public static final String STRING_CONNECTORS = "connectors";
    /**
     * Appended to a package or provider name to form its archive name, for example "MyPkg" becomes
     * "MyPkg.zip".
     */
    public static final String STRING_ZIP_EXTN = ".zip";
    /**
     * Used as keys into CloudStreamsActionAttributes: the source is the provider package directory
     * and the target is the temporary package being built.
     */
    public static final String TARGET_DIR = "targetDir";
    public static final String SOURCE_DIR = "sourceDir";
    public static final String PROVIDER_NAME = "providerName";
    public static final String PROJECT = "project";
    public static final String CONNECTOR_ID = "connectorId";
    public static final String PROVIDER_ZIP = "providerZip";
    public static final String PUBLISHER_NAME = "publisherName";
    public static final String STR_DESCRIPTION = "description";
    public static final String STR_NS = "ns";
    /**
     * Publish and export skip this file when copying a provider package.
     */
    public static final String STR_PKG_MANIFEST_NAME = "manifest.v3";
    public static final String ACTIVATE_INSTALL = "activateOnInstall";
    public static final String ARCHIVE_INSTALL = "archiveOnInstall";
    public static final String STR_RESULT_MESSAGE = "message";
    public static final String STR_RESULT_ERROR = "error";
    public static final String STR_RESULT_SUCCESS = "success";
    public static final String STR_RESULT_CODE = "code";
    
    /**
     * Uppercase action names, kept apart from the lowerCamelCase input keys.
     */
    public static final String STR_ADMIN_ACTION_INSTALL = "INSTALL";
    public static final String STR_ADMIN_ACTION_PUBLISH = "PUBLISH";
    public static final String STR_ADMIN_ACTION_DEPLOY = "DEPLOY";
    public static final String STR_ADMIN_ACTION_UNDEPLOY = "UNDEPLOY";
    public static final String STR_ADMIN_ACTION_UPLOAD = "UPLOAD";
    public static final String STR_ADMIN_ACTION_DOWNLOAD = "DOWNLOAD";
    public static final String STR_ADMIN_ACTION_EXPORT = "EXPORT";
    public static final String STR_ADMIN_ACTION_IMPORT = "IMPORT";
    public static final String STR_PUBLISH_AS = "publishAs";
    public static final String STR_EXPORT_AS = "exportAs";    
    public static final String STR_ADMIN_ACTION_INSPECT = "INSPECT";

    public static final String WARNING = "warning";
    public static final String TEMP_PROVIDER_NAME = "TempProvider";
    public static final String WARNINGS = "warnings";
    public static final String MESSAGES = "messages";

    public static final String PACKAGE_TYPE = "packageType";
    public static final String PUBLISHED = "published";


    /**
     * Path segments: deploy copies from <package>/dev/connectors into <package>/connectors.
     */
    public static final String DEV = "dev";
    public static final String CONNECTORS = "connectors";
    public static final String ERRORS = "errors";
    public static final String DETAILS = "details";
    public static final String ACTION = "action";
    public static final String REFACTOR = "refactor";
    public static final String MESSAGE = "message";
    public static final String MANIFEST_FILE = "manifest.v3";
    public static final String CLOUDSTREAMS_VERSION = "cloudStreamsVersion";
    public static final String API_LEVEL = "apiLevel";

    public static final String DOCTYPES = ".doctypes";
    public static final String NS = "ns";
    public static final String IDS = "ids";
    public static final String VERSION = "version";
    public static final String MANIFEST = "manifest";
    public static final String CONNECTOR = "connector";
    public static final String TARGET_RUNTIME = "targetRuntime";
    public static final String PUBLISHER = "publisher";
    
    public static final String ANY = "*";
    public static final String CURRENT_PACKAGE = ".";
    public static final String CONNECTOR_DESC_EXTN = ".xml";
    public static final String NAME = "name";
    /**
     * Inserted before a project name, giving connectors/projects/<project> or
     * dev/connectors/projects/<project>.
     */
    public static final String PROJECTS = "projects";

}
