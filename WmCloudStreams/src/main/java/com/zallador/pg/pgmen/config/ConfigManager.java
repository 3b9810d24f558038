package com.zallador.pg.pgmen.config;

/**
 * Gives access to the PG MEN configuration bean.
 */
public class ConfigManager {
    private static final ConfigManager _me = new ConfigManager();

    public static ConfigManager inst() { return _me; }

    public PgMenConfiguration getConfigurationBean() {
        return PgMenConfiguration.inst();
    }
}
