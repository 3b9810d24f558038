/*
 * Runs the package's startup and shutdown sequences on the server. startup sets the product type,
 * registers the logging component and sets ACLs on the package's namespace folders. It then stores
 * the package config folder path in ConfigUtil, runs the package upgrade and initializes
 * ConfigUtil, before the post-startup steps and a check of the event-storage database. The first
 * three post-startup steps each catch their own failure and record it as a load warning, so later
 * steps still run. Any other Throwable escaping startup or shutdown marks the package as not
 * loaded, with the cause attached.
 */
package com.zallador.cloudstreams.init;

import com.zallador.cloudstreams.Constants;
import com.zallador.cloudstreams.conn.api.ConnectionFactoryLogger;
import com.zallador.cloudstreams.conn.api.IConnectionFactoryLogger;
import com.zallador.cloudstreams.logging.CloudStreamsLoggingResources;
import com.zallador.cloudstreams.streaming.impl.client.cometd.NotificationPersistenceUtil;
import com.zallador.pg.axis2.PGAxisOperationClient;
import com.zallador.pg.config.IConfigurationContextSupplier;
import com.zallador.pg.config.ProductType;
import com.zallador.pg.exceptions.PGException;
import com.zallador.pg.integration.deployment.cluster.ClusterStartupDeploymentHelper;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.pgmen.PgMenException;
import com.zallador.pg.pgmen.events.LifeCycleEventPublisher;
import com.zallador.pg.pgmen.events.smtp.EmailSender;
import com.zallador.pg.upgrade.PGUpgradeException;
import com.zallador.pg.upgrade.UpgradeManager;
import com.zallador.pg.util.ConfigUtil;
import com.zallador.pg.util.ProductUtils;
import com.webmethods.sc.LocalizedMessage;
import com.webmethods.sc.logging.log4j2.logger.WmJournalLogger;
import com.wm.app.b2b.server.ACLManager;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.PackageManager;
import com.wm.app.b2b.server.PackageState;
import com.wm.lang.ns.NSService;
import com.wm.util.JournalLogger;
import com.wm.util.LocalizedException;

import java.io.File;

import org.apache.axis2.context.ConfigurationContext;
import org.apache.axis2.engine.AxisConfiguration;
import org.apache.axis2.format.PlainTextBuilder;
import org.apache.axis2.format.PlainTextFormatter;

public class CloudStreamsPackageLifeCycleHelper {
	/**
	 * Handed to ConfigUtil as the bean configuration path during startup, after the package config
	 * path has been set.
	 */
	public static final String CLS_CONFIG_XML_PATH = "/resources/wst-config.xml";

	/**
	 * Only static members are used, so no instances are created.
	 */
	private CloudStreamsPackageLifeCycleHelper() {
	}

	public static void startup() {

		try {

			// Tell PG that it is dealing with a CloudStreams package.
			ProductUtils.setProduct(ProductType.CLS);

			// Register gateway logging facilities
			JournalLogger.registerComponent(CloudStreamsLoggingResources.getComponentID(), "CloudStreams",
					"com.zallador.cloudstreams.init.CloudStreamsFacilitiesBundle");

			// Uses the core facility; upgrade and post-startup steps log through this resource.
			CloudStreamsLoggingResources logRes = new CloudStreamsLoggingResources(
					CloudStreamsPackageLifeCycleHelper.class, PGLoggingResources.LoggingFacility.CORE);

			// Set the pkg folder's ACLs.
			setPackageFolderProtections();

			// Stays null when no service is being invoked, and that null flows into both the
			// config path and the upgrade below.
			File clsHomeDir = null;

			// May be null when not invoked from within a service.
			clsHomeDir = getPackageDirectory();

			// With a null package directory, new File(null, "config") behaves like new
			// File("config"), so the path resolves against the process working directory.
			String synapseHome = findSynapseHome(clsHomeDir);

			if (synapseHome != null) {
				// Okay to proceed with package initialization
				// Save synapse config path in PG's ConfigUtil
				ConfigUtil cUtil = ConfigUtil.getInstance();
				// Both paths must be set before init below, which reads the configuration through
				// them.
				cUtil.setPackageConfigPath(synapseHome);
				cUtil.setBeanConfigRelativePath(CLS_CONFIG_XML_PATH);

				// Perform the package upgrade if necessary.
				performPackageUpgrade(logRes, clsHomeDir);

				// Runs after the upgrade, so the upgrade finishes before configuration is loaded.
				cUtil.init();
			}

			// Also installs the connection factory logger that the database check below reads.
			// Exceptions thrown here skip that check and mark the package not loaded.
			postStartupProcessing(logRes);
			
			// Validate the DB connection
			verifyDBConnectionSafe();

		} catch (Throwable t) {

			// As a last resort, mark the package as not loaded.
			com.wm.app.b2b.server.Package medPkg = PackageManager.getPackage(Constants.IS_PACKAGE_NAME);
			// If the package is not registered under that name, the failure is dropped without any
			// record.
			if (medPkg != null) {
				PackageState pkgState = medPkg.getState();
				pkgState.setNotLoaded(Constants.PKG_INIT_SVC, new LocalizedException(t));
			}
		}
	}

	/**
	 * Never throws. If the connection factory logger was never set, getLogger yields null,
	 * verifyDBConnection fails on it, and the catch logs nothing.
	 */
	private static void verifyDBConnectionSafe() {
		WmJournalLogger logger = null;
		try {
			logger = ConnectionFactoryLogger.getInstance().getLogger();
			verifyDBConnection(logger);
		} catch (Throwable e) {
			if (logger != null) {
				logger.error("0300.0139", "Got following error during verification of DB connection: " + e);
			}
		}		
	}

	private static void verifyDBConnection(WmJournalLogger logger) {
		
		// When listener event data goes to a cache, no database check is done at all.
		boolean useCache = PGAxisOperationClient.isListenerToUseCache();
		if(useCache){
			logger.info("0300.0139", "CloudStreams is going to use cache for storing listener event data");
			return;
		}
		
		logger.info("0300.0139", "CloudStreams is going to use DB for storing listener event data");
		logger.info("0300.0139", "Going to verify the DB connection and the schema");
		try {
			// Both a false result and an exception are only logged as errors; startup goes on in
			// either case.
			boolean isValidDBConn = NotificationPersistenceUtil.validateDBConnection();
			if(!isValidDBConn) {
				logger.error("0300.0139", "The database connection validation failed. Events will not be "
						+ "stored in the database. This might impact scenarios like reconnect, duplicate event processing. "
						+ "Please make sure the database connectivity is good and all schemas are in place");
			}else {
				logger.info("0300.0139", "The database connection validation succeeded");
			}
		}catch (Throwable e) {
			logger.error("0300.0139", "The database connection validation failed with following error: "+e.getLocalizedMessage()+". Events will not be "
					+ "stored in the database. This might impact scenarios like reconnect, duplicate event processing. "
					+ "Please make sure the database connectivity is good and all schemas are in place");
		}
	}

	/**
	 * clsHomeDir may be null here. A PGUpgradeException is ignored silently; any other Throwable
	 * is logged twice and also ignored, so upgrade never stops startup.
	 */
	private static void performPackageUpgrade(CloudStreamsLoggingResources logRes, File clsHomeDir) {

		try {
			UpgradeManager clsUpgradeMgr = new UpgradeManager(clsHomeDir);
			clsUpgradeMgr.upgrade();
		} catch (PGUpgradeException e) {
			// Ignore errors during upgrade
		} catch (Throwable t) {
			logRes.logger().error("0010.0702", t.getMessage(), t);
			logRes.logger().error("0010.0715");
			// Ignore the exception.
		}
	}

	/**
	 * Clean up all the resources under package's control.
	 */
	public static void shutdown() {

		// Steps run in order: publish the shutting-down event, stop the cluster deployment helper,
		// then shut ConfigUtil down. A throw skips the remaining steps.
		try {
			// Lifecycle shutting down, about to unload the package

			LifeCycleEventPublisher.shuttingDown();

			ClusterStartupDeploymentHelper.inst().shutdown();

			ConfigUtil cUtil = ConfigUtil.getInstance();
			cUtil.shutdown();

		} catch (Throwable t) {

			// As a last resort, mark the package as not loaded.
			com.wm.app.b2b.server.Package medPkg = PackageManager.getPackage(Constants.IS_PACKAGE_NAME);
			if (medPkg != null) {
				PackageState pkgState = medPkg.getState();
				// Using not_loaded for a shutdown failure...now that the server
				// is
				// going down.
				pkgState.setNotLoaded(Constants.PKG_SHUTDOWN_SVC, new LocalizedException(t));
			}
		}
	}

	/**
	 * The package state stays null if the package isn't registered; logIt then only logs. The last
	 * step, the Axis registration, is not guarded, so a missing bean or context throws up to
	 * startup.
	 */
	static void postStartupProcessing(CloudStreamsLoggingResources logRes) throws PGException {

		PackageState pkgState = null;
		com.wm.app.b2b.server.Package medPkg = PackageManager.getPackage(Constants.IS_PACKAGE_NAME);
		if (medPkg != null) {
			pkgState = medPkg.getState();
		}

		// This is for the connection factory to log it messages
		try {
			// The connection factory logs under its own facility; verifyDBConnectionSafe later
			// fetches this logger.
			CloudStreamsLoggingResources CONNFACTORY_RESOURCE = new CloudStreamsLoggingResources(
					IConnectionFactoryLogger.class, Constants.CLS_LOGGING_CONNFACTORY);
			ConnectionFactoryLogger.getInstance().setLogger(CONNFACTORY_RESOURCE.logger());
		} catch (Throwable t) {
			// Warn of this failure and then move onto the next step.
			logIt(logRes, pkgState, "connFactoryLogger", t);
		}

		try {
			// Lifecycle starting up
			LifeCycleEventPublisher.startingUp();
		} catch (Throwable t) {
			// The localized text of message 0205.0021 becomes the module name under which the
			// warning is recorded.
			LocalizedMessage lm = logRes.newMessage("0205.0021");
			logIt(logRes, pkgState, lm.getMessage(), t);
		}

		try {
			EmailSender emailClient = (EmailSender) ConfigUtil.getInstance().getBean(EmailSender.BEAN_NAME);
			// A missing bean or an inactive sender is skipped; only an active one is lazily
			// initialized.
			if (emailClient != null && emailClient.isActive()) {
				emailClient.lazyInit();
			}
		} catch (Throwable t) {
			logIt(logRes, pkgState, EmailSender.BEAN_NAME, t);
		}
		
		IConfigurationContextSupplier configContextSupplier = (IConfigurationContextSupplier) ConfigUtil.getInstance()
				.getBean("configurationcontextsupplier");
		ConfigurationContext configurationContext = configContextSupplier
			.getConfigurationContext();
		AxisConfiguration axisConfiguration = configurationContext.getAxisConfiguration();
		// Registers Axis2's plain-text builder and formatter for the text/plain content type, so
		// such messages can be read and written by the Axis configuration.
		axisConfiguration.addMessageBuilder("text/plain", new PlainTextBuilder());
		axisConfiguration.addMessageFormatter("text/plain", new PlainTextFormatter());
	}

	/**
	 * Records the failure as a load warning under the module name when the package state is known.
	 * A log warning is written only when the exception is neither a PGException nor a
	 * PgMenException.
	 */
	private static void logIt(CloudStreamsLoggingResources logRes, PackageState pkgState, String module,
			Throwable thrown) {
		LocalizedException le = new LocalizedException(thrown);
		if (pkgState != null) {
			pkgState.setLoadedWithWarning(module, le.getLocalizedMessage());
		}
		if (thrown instanceof PGException || thrown instanceof PgMenException) {
			// thrown by flavor of PG.
		} else {
			// Some other exception was caught. Force it through anyway as a
			// warning.
			logRes.logger().warn("0010.0083", new Object[] { module, le.getMessage() });
		}
	}

	/**
	 * Walks invoke state, then the current service, then its package; returns null as soon as any
	 * of them is missing.
	 */
	private static final File getPackageDirectory() {

		File pkgDir = null;
		InvokeState currState = InvokeState.getCurrentState();
		if (currState != null) {
			NSService currService = InvokeState.getCurrentService();
			if (currService != null) {
				com.wm.app.b2b.server.Package currPkg = (com.wm.app.b2b.server.Package) currService.getPackage();
				if (currPkg != null) {
					pkgDir = currPkg.getPackageDir();
				}
			}
		}
		return pkgDir;
	}

	/**
	 * Returns the absolute path of the package's config folder.
	 */
	private static String findSynapseHome(File packageHome) {
		// A null packageHome is accepted and gives "config" resolved against the working
		// directory, so this never returns null.
		return new File(packageHome, "config").getAbsolutePath();
	}

	/**
	 * Sets the ACLs for the package's folders and services.
	 */
	private static void setPackageFolderProtections() {

		// Callers functions
		setAclTypesForPublicUsage("pub.cloudstreams");

		// Administrative functions
		setAclTypesForServerAdminUsage("cloudstreams");
		// The ctk and wm.cloudstreams folders get the Developers group, not Administrators.
		setAclTypesForDesignerAdminUsage("cloudstreams.ctk");
		setAclTypesForDesignerAdminUsage("wm.cloudstreams");

		// The UI init service, config folder and admin folder are limited to Administrators.
		setAclTypesForStartupShutdownServices("cloudstreams.UIConfig:initUI");
		setAclTypesForStartupShutdownServices("cloudstreams.config");
		setAclTypesForStartupShutdownServices("wm.cloudstreams.admin");
		// Set after the others, so this entry's grants are in place whatever the broader folders
		// received.
		setAclTypesForDesignerAdminUsage("cloudstreams.integration.collectionkey");
	}

	private static void setAclTypesForPublicUsage(String inTargetName) {

		// Browse, read, write and the general ACL are all set to the same group for the target.
		ACLManager.setBrowseAclGroup(inTargetName, "Developers");
		ACLManager.setReadAclGroup(inTargetName, "Developers");
		ACLManager.setWriteAclGroup(inTargetName, "Developers");
		ACLManager.setAclGroup(inTargetName, "Developers");
	}

	private static void setAclTypesForServerAdminUsage(String inTargetName) {

		// Same four grants as the other helpers, but to Administrators; identical in effect to
		// setAclTypesForStartupShutdownServices.
		ACLManager.setBrowseAclGroup(inTargetName, "Administrators");
		ACLManager.setReadAclGroup(inTargetName, "Administrators");
		ACLManager.setWriteAclGroup(inTargetName, "Administrators");
		ACLManager.setAclGroup(inTargetName, "Administrators");
	}

	/**
	 * Restricts the startup/shutdown services to Administrators.
	 * 
	 * @param inTargetName
	 */
	private static void setAclTypesForStartupShutdownServices(String inTargetName) {

		// Only use the Administrators for startup/shutdown
		String aclName = "Administrators";

		ACLManager.setBrowseAclGroup(inTargetName, aclName);
		ACLManager.setReadAclGroup(inTargetName, aclName);
		ACLManager.setWriteAclGroup(inTargetName, aclName);
		ACLManager.setAclGroup(inTargetName, aclName);
	}

	private static void setAclTypesForDesignerAdminUsage(String inTargetName) {

		// Grants the same four ACLs to Developers as setAclTypesForPublicUsage does.
		ACLManager.setBrowseAclGroup(inTargetName, "Developers");
		ACLManager.setReadAclGroup(inTargetName, "Developers");
		ACLManager.setWriteAclGroup(inTargetName, "Developers");
		ACLManager.setAclGroup(inTargetName, "Developers");
	}
}
