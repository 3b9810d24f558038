/*
 * Maps a source CloudStreams version string to the migrator that handles it, by scanning the
 * MigratorVersion constants for an exact string match and then switching on the constant it found.
 * Any string that matches no constant, including null and the "0.0.0" default, yields a
 * DefaultMigrator.
 */
package com.zallador.cloudstreams.migration;

/**
 * An instance supplier of CloudStreams specific migrators based on the source pre-migration CloudStreams version.
 */
public final class MigratorFactory {

    /**
     * The constants are read once here so that each call does not allocate a new array from
     * values().
     */
    private static final MigratorVersion[] mvs = MigratorVersion.values();


    private MigratorFactory() {
        // defeat instantiation
    }


    public static Migrator getMigrator(String version) {

        MigratorVersion migratorVersion = MigratorVersion.VERSION_DEFAULT;
        // The match is exact and case-sensitive, so "9.5" or "9.5.1 " does not select VERSION_951.
        // Calling equals(null) returns false, so a null version keeps the default.
        for (MigratorVersion mv : mvs) {
            if (mv.version().equals(version)) {
                migratorVersion = mv;
                break;
            }
        }

        switch (migratorVersion) {
            case VERSION_951:
                return new CloudStreams951Migrator();
            case VERSION_960:
                return new CloudStreams960Migrator();
            case VERSION_970:
                return new CloudStreams970Migrator();
            case VERSION_980:
                return new CloudStreams980Migrator();
            case VERSION_990:
                return new CloudStreams990Migrator();
            case VERSION_9100:
                return new CloudStreams9100Migrator();
            case VERSION_9120:
                return new CloudStreams9120Migrator();
            case VERSION_1010:
                return new CloudStreams1010Migrator();
            case VERSION_1020:
                return new CloudStreams1020Migrator();
            case VERSION_1030:
                return new CloudStreams1030Migrator();
            default:
                return new DefaultMigrator();
        }
    }

}
