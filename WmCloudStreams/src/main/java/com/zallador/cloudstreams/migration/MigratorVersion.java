/*
 * Enumerates the version strings the migration factory recognises, each held in a constant and
 * read through version().
 */
package com.zallador.cloudstreams.migration;

public enum MigratorVersion
{
  /**
   * The factory returns DefaultMigrator when a lookup resolves to this entry's string.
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
  VERSION_1030("10.3.0"),
  VERSION_1040("10.4.0"),
  VERSION_1050("10.5.0"),
  VERSION_1070("10.7.0"),
  VERSION_1011("10.11.0"),
  VERSION_1015("10.15.0");

  private final String version;

  private MigratorVersion(final String version)
  {
    this.version = version;
  }

  public String version()
  {
    return version;
  }
}
