package com.zallador.cloudstreams.migration;

/**
 * The predefined CloudStreams versions which are currently supported (along with their migration instructions) in the migrator.
 */
public enum MigratorVersion {

    /**
     * This is the fallback used when no version string matches. MigratorFactory maps it to
     * DefaultMigrator.
     */
    VERSION_DEFAULT("0.0.0"),
    VERSION_951("9.5.1"),
    VERSION_960("9.6.0"),
    VERSION_970("9.7.0"),
    VERSION_980("9.8.0"),
    VERSION_990("9.9.0"),
    VERSION_9100("9.10.0"),
    VERSION_9120("9.12.0"),
    VERSION_1010("10.1.0"),
    VERSION_1020("10.2.0"),
    VERSION_1030("10.3.0");

    private final String version;


    private MigratorVersion(String version) {
        this.version = version;
    }


    public String version() {
        return version;
    }

}
