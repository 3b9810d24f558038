package com.zallador.cloudstreams.migration;

/**
 * The lifecycle is prepare, then migrate, then finish. An exception from prepare signals that
 * migration cannot succeed, so callers should not go on to call migrate.
 */
public interface Migrator {

  /**
   * Each migrator may perform a number of preparatory actions before it runs the migration.
   * 
   * Consequently, clients should call this method before attempting to migrate a package.
   * 
   * @throws Exception if the migrator encounters an error that makes successful migration impossible
   */
  void prepare() throws Exception;
  
  /**
   * Migrates the specified package.
   * 
   * @param packageName The name of the package to migrate
   * @throws Exception if the migration cannot be run and/or completed successfully
   */
  MigrationResult migrate(String packageName) throws Exception;
  
  /**
   * Each migrator may perform a number of finishing actions once it has run the migration.
   * 
   * Consequently, clients should call this method after attempting to migrate the package.
   * 
   * @throws Exception if the finishing actions do not complete successfully for any reason
   */
  void finish() throws Exception;
  
}
