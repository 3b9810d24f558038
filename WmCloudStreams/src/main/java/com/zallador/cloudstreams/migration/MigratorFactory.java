/*
 * Turns a version string into a migrator: an exact match with any listed version other than 0.0.0
 * yields a CloudStreamsMigrator, and anything else yields a DefaultMigrator.
 */
package com.zallador.cloudstreams.migration;

public final class MigratorFactory
{
  /**
   * Cached once because values() builds a new array on every call.
   */
  private static final MigratorVersion[] mvs = MigratorVersion.values();

  private MigratorFactory()
  {}

  public static Migrator getMigrator(final String version)
  {
    // Unknown or null versions fall back to the default migrator
    MigratorVersion migratorVersion = MigratorVersion.VERSION_DEFAULT;
    for (final MigratorVersion mv : mvs)
    {
      if (mv.version().equals(version))
      {
        migratorVersion = mv;
        break;
      }
    }
    if (migratorVersion.version().equals(MigratorVersion.VERSION_DEFAULT.version()))
    {
      return new DefaultMigrator();
    }
    else
    {
      return new CloudStreamsMigrator();
    }
  }
}
