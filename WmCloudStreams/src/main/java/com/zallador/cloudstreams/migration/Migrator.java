package com.zallador.cloudstreams.migration;

/**
 * Migrate calls prepare, migrate and finish in that order for each package. finish is not reached
 * when migrate throws.
 */
public interface Migrator {

	/**
	 * Invoked before migrate method is called.
	 */
	public void prepare() throws Exception ;	

	/**
	 * Perform migration of Cloud Connector assets in the given package 
	 * @param packageName Name of the package under which the migration is to be performed
	 * @return MigrationResult containing result and other details (Success/failure, info, warnings, errors)
	 */
	public MigrationResult migrate(String packageName) throws Exception ;

	/**
	 * Invoked after migrate method is called.
	 */
	public void finish() throws Exception ;

	/**
	 * @return Returns the Migrator version.
	 */
	public String getVersion();

}
