package com.zallador.cloudstreams.ext.logger;

import com.zallador.g11n.util.wmResourceBundleLoader;
import com.webmethods.sc.LocalizedMessage;
import com.webmethods.sc.logging.log4j2.logger.LoggerFactoryContext;
import com.webmethods.sc.logging.log4j2.logger.WmJournalLogger;
import com.webmethods.sc.logging.log4j2.logger.WmLoggerContext;
import com.webmethods.sc.logging.log4j2.logger.WmLoggerFactory;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

/**
 * This class manages resource bundles and logger objects. For each class that intends to use and the WmJournalLogging and
 * resource bundle (for log messages and exceptions), create a one of these resources.
 *
 */
public class LoggingResources {
	/**
	 * Platform line separator, used to break up the multi-line trace dump built in init.
	 */
	public static final String NL = System.getProperty("line.separator");

	/**
	 * Internal logger, always on the COMMON facility, used for this class's own trace and error
	 * output.
	 */
	protected WmJournalLogger myLogger;
	/**
	 * Logger for the requested facility, handed out by logger(). It stays null if init fails.
	 */
	protected WmJournalLogger _logger;
	protected String _bundleName;
	protected ClassLoader _loader; // The classloader to look for the bundle
	private Class<?> _class; // The class the logger context is created for
	protected ResourceBundle _bundle;


        /**
	 * This enum identifies the different facilities available to this application.
	 */
	public enum LoggingFacility {
		COMMON
	}

	/**
	 * Shared prefix of both bundle names below.
	 */
	private static String BUNDLE_PACKAGE = "com.zallador.cloudstreams.ext"; // sub-package that contains the resource bundle
	public final static String DEFAULT_BUNDLE = BUNDLE_PACKAGE + "." + "i18n.resources.Bundle";

	private static String TEST_BUNDLE = BUNDLE_PACKAGE + "." + "testMessages";

	/**
	 * This hashtable is used to determine the logging code to use and the resource bundle to use - based on the specific
	 * facility requested.
	 * <p>
	 * It allows looking up specific information based on the name of the facility that has requested the
	 * LoggingResources.
	 * </p>
	 */
	private static final HashMap<String, LoggingComp> facilityToMLCHash = new HashMap<String, LoggingComp>();
	static {
		// COMMON is the only facility registered here. The constructors dereference the lookup
		// without a null check, so any other facility name must be added to this map first.
		facilityToMLCHash.put(LoggingFacility.COMMON.name(), new LoggingComp("0100", DEFAULT_BUNDLE));
	}


	/** This hashtable is used to store the Class that is associated to a facility */
	final static Map<Class<?>, String> classToFacilityHash = new HashMap<Class<?>, String>();

	/**
	 * Create a resource bundle for the specified facility. Only logging and resource bundle names are initialized. These are
	 * determined from the facility enum.
	 *
         * @param lf
         *            The facility
         */
	public LoggingResources(LoggingFacility lf) {
		this(null, lf);
	}

	/**
	 * Create a resource bundle for a specified facility and class pair. This call will result in creation of the logging
	 * resources for the full class name. This enables runtime turn on/off of the logging for a specific facility for the
	 * specified class.
	 * <p>
	 * Only logging and resource bundle names are initialized. These are determined from the facility enumerator.
	 * </p>
	 *
         * @param inClass
         *            The class for which to create the resources
         * @param lf
         *            The facility
         */
	public LoggingResources(Class<?> inClass, LoggingFacility lf) {
		this(inClass, lf.name());
	}

	/**
	 * Create resource bundle specific to a facility name and class (class defaults to LoggingResources). Only logging and
	 * resource bundle names are initialized. These are determined from the facility name.
	 * <p>
	 * This method can be used for dynamically created facilities - provided there is a entry in the facilityToMLCHash
	 * mapping.
	 * </p>
         * 
         * @param inClass
         *            Class instance of the class.
         * @param facilityName
         *            The name of the facility
         */
	public LoggingResources(Class<?> inClass, String facilityName) {
		// A null class falls back to LoggingResources.class. Its class loader is used later to
		// find the bundle.
		Class<?> useClass = getClass(inClass); // Get the Class that will be forced to specific facility and owner

		// Add the facility to the hashtable. Note that since the hashtable is based on class, then multiple creation
		// will result in the last one to execute to be the one the class uses.
		classToFacilityHash.put(useClass, facilityName);

		// Must be non-null for facilityName, otherwise the next line throws.
		LoggingComp mlc = facilityToMLCHash.get(facilityName);
		_bundleName = mlc.getBundleName();
		_loader = useClass.getClassLoader();
		_class = useClass;
                // Created before init because init traces and reports failures through myLogger.
                // It in turn needs _bundleName, which is set just above.
                myLogger = createMyLogger();
                // Guarded so the trace arguments are only built when tracing is on.
                if( myLogger.isTraceEnabled() ) {
                    myLogger.trace("0100.0003", useClass.getName());
                }

		// Depends on _bundleName and _loader set above.
		init(mlc.getFacilityCode());
                if( myLogger.isTraceEnabled() ) {
                    myLogger.trace("0100.0004", new Object[] { useClass.getName(), mlc.getFacilityCode(), facilityName, mlc.getBundleName() });
                }
	}

	/**
	 * Create a resource bundle using the name of the facility. This is useful for dynamically created resources where the
	 * facilityToMLCHash map contains an associated entry.
         *
         * @param facilityName
         *            The facility name
         */
	public LoggingResources(String facilityName) {
		this(null, facilityName);
	}

	/**
	 * Initialize the LoggingResources with the facility code.
	 *
         * @param facility
         *            The facility code to use
         */
	private void init(String facility) {
		// Any Throwable is logged under "0030.0104" and swallowed, so construction never fails
		// here. _logger and _bundle can be left null, and logger() then returns null.
		try {
			 
			// The context gets the class recorded by the constructor (useClass), so logging can
			// be controlled per class.
			WmLoggerContext ctx = WmLoggerContext.getInstance(_bundleName, getComponentID(), facility, _class);
                        
                        // Fixed factory identity, identical to the one in createMyLogger. Change
                        // both together.
                        String inId =  "localhost:port";
                        String inType = "WEBMETHODS";
                        String inLoggerName = "IS";
                        LoggerFactoryContext lfCtx  = LoggerFactoryContext.getInstance(inId, inType, inLoggerName);
                        WmLoggerFactory wmlf = WmLoggerFactory.getInstance(lfCtx);
                        _logger = wmlf.create(ctx);
                        if( myLogger.isTraceEnabled() ) {
                            StringBuilder sb = new StringBuilder();
                            sb.append("********************************" + NL);
                            sb.append("  Logger factory Context" + NL);
                            sb.append("     Base logger Name  : " +  lfCtx.getBaseLoggerName() + NL);
                            sb.append("     Log Directory Name:" + lfCtx.getLogDirectoryName() + NL);
                            sb.append("     Event Source Type :" + lfCtx.getEventSourceType() + NL);
                            sb.append("  Logger Context" + NL);
                            sb.append("     Component ID     : " + ctx.getComponentId() + NL);
                            sb.append("     Sub Component ID : " + ctx.getSubcomponentId() + NL);
                            sb.append("     Resource Bundle : " + ctx.getResourceBundleName() + NL);
                            sb.append("  Logger Factory" + NL);
                            sb.append("     TOString  : " + wmlf.toString() + NL);
                            sb.append("********************************");
                            myLogger.trace("0100.0005", sb.toString());
                        }
                        // Loaded last, so a failure while creating the logger also leaves _bundle
                        // null.
                        _bundle = getResourceBundle(_bundleName, _loader);
		} catch (Throwable t) {
			myLogger.error("0030.0104", t.getLocalizedMessage(), t);
		}
	}

	/**
	 * Get the name of the bundle associated to a facility.
	 *
         * @param lf
         *            The facility
         */
	private static String getBundleName(LoggingFacility lf) {
		return getBundleName(lf.name());
	}

	/**
	 * Get the name of the bundle associated to a facility name.
	 *
         * @param facilityName
         *            The name of the facility
         */
	private static String getBundleName(String facilityName) {
		// Unknown names, and null (HashMap allows a null key), fall back to DEFAULT_BUNDLE.
		String bn = null;

		LoggingComp mlc = facilityToMLCHash.get(facilityName);
		if (mlc != null)
			bn = mlc.getBundleName();
		else
			bn = DEFAULT_BUNDLE; // we want the entry to have the default bundle name

		return bn;
	}

	/**
	 * Get the name of the bundle for the specified class.
	 *
         * @param inClass
         *            The class
         */
	private static String getBundleName(Class<?> inClass) {
		String bn = null;

		// getClass never returns null, so an unregistered class gets DEFAULT_BUNDLE.
		Class<?> useClass = getClass(inClass);
		if (useClass != null) {
			LoggingComp mlc = getMLCForClass(useClass);
			if (mlc != null)
				bn = mlc.getBundleName();
			else
				bn = DEFAULT_BUNDLE; // we want the entry to have the default bundle name
		}

		return bn;
	}

	/**
	 * If inClass is null, return the LoggingResources class. This is used to identify the class if the given class is null.
	 *
         * @param inClass
         *            The class object
         * @return The input class, or if the input class parameter is null, the LoggingResources Class
         */
	private static Class<?> getClass(Class<?> inClass) {
		Class<?> useClass = inClass;
		if (useClass == null)
			useClass = LoggingResources.class; // Assume we want to create the resources for the Logging source

		return useClass;
	}

	/**
	 * Get the LoggingComp associated to a class.
	 *
         * @param cl
         *            The class
         * @return The associated LoggingComp. null if there isn't one associated.
         */
	private static LoggingComp getMLCForClass(Class<?> cl) {
		LoggingComp mlc = null;

		String facilityName = classToFacilityHash.get(cl);
		if (facilityName != null)
			mlc = facilityToMLCHash.get(facilityName);

		return mlc;
	}

	private static ResourceBundle getResourceBundle(String inBundleName, ClassLoader inLoader) {
		// The bundle follows the JVM default locale at the moment this is called, not the caller's
		// locale.
		return wmResourceBundleLoader.getBundle(inBundleName, Locale.getDefault(), inLoader);
	}

	/** This is used to access the exception/log messages in a resource bundle */
	public static final String FACILITY_BUNDLE_CLASS = BUNDLE_PACKAGE + "." + "i18n.resources.FacilitiesBundle";

	/**
	 * Get the facility code for the given facility
	 * 
         * @param lf
         */
	private static String getFacilityCode(LoggingFacility lf) {
		return getFacilityCode(lf.name());
	}

	/**
	 * Get the facility code for the given facility name
	 * 
         * @param facilityName
         * @return The code for the facility
         */
	private static String getFacilityCode(String facilityName) {
		// Returned for a null or unregistered facility name instead of null.
		String retVal = "<unknown>";
		if (facilityName != null) {
			LoggingComp loggingComp = facilityToMLCHash.get(facilityName);
			if (loggingComp != null)
				retVal = loggingComp.getFacilityCode();
		}

		return retVal;
	}

	/**
	 * Null if init failed.
	 */
	public WmJournalLogger logger() {
		return _logger;
	}

	private String bundleName() {
		return _bundleName;
	}
	private ClassLoader loader() {
		return _loader;
	}
	private ResourceBundle bundle() {
		return _bundle;
	}

	/**
	 * Create a localized message using the given bundle and key
	 * 
         * @param inKey
         *            The key for which to generate the LocalizedMessage
         * @return The newly created LocalizedMessage
         */
	public LocalizedMessage newMessage(String inKey) {
		// Hands over the bundle name and class loader recorded at construction, not the loaded
		// _bundle.
		return new LocalizedMessage(inKey, bundleName(), loader());
	}

	/**
	 * Create a localized message using the given bundle and key. The message arguments will be included in the message
	 * 
         * @param inKey
         *            The key for which to generate the LocalizedMessage
         * @param inParams
         *            The parameters to include in the message
         * @return The newly created LocalizedMessage
         */
	public LocalizedMessage newMessage(String inKey, Object[] inParams) {
		return new LocalizedMessage(inKey, inParams, bundleName(), loader());
	}

	public String getExceptionAsString(Throwable t) {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		// Writes the full trace, including causes, into the string.
		t.printStackTrace(pw);
		return sw.toString();
	}

	/**
	 * Utility method to make a WmJournalLogger for the COMMON facility.
	 *
         * @return The created WmJournalLogger
         */
	private WmJournalLogger createMyLogger() {
                WmLoggerFactory wmlf = null;

		// Always COMMON, whatever facility this instance was created for, so internal diagnostics
		// share one facility code.
		LoggingComp mlc = facilityToMLCHash.get(LoggingFacility.COMMON.name());
		WmLoggerContext ctx = getLoggerContext(mlc);
                
                String inId =  "localhost:port";
                String inType = "WEBMETHODS";
                String inLoggerName = "IS";
                LoggerFactoryContext lfCtx  = LoggerFactoryContext.getInstance(inId, inType, inLoggerName);
                wmlf = WmLoggerFactory.getInstance(lfCtx);
		return wmlf.create(ctx);
	}

	/**
	 * Create a WmLoggerContext using a LoggingComp object
         * 
         * @param mlc
         *            The LoggingComp object to use
         */
	private WmLoggerContext getLoggerContext(LoggingComp mlc) {
		// Reads _bundleName, so it must run after the constructor has set it.
		return WmLoggerContext.getInstance(_bundleName, getComponentID(), mlc.getFacilityCode(), this.getClass());
	}

	/**
	 * Pairs a facility code with the bundle name used for that facility.
	 */
	private static class LoggingComp {
		String facCode;
		String _bundleName;

		public LoggingComp(String facilityCode, String bundleName) {
			facCode = facilityCode;
			_bundleName = bundleName;
		}

		public String getBundleName() {
			return _bundleName;
		}

		public String getFacilityCode() {
			return facCode;
		}
	}


	/**
	 * Clean up the resources allocated by this package.
	 */
	private static void shutdown() {
			classToFacilityHash.clear();
	}

        /**
         * Component ID passed to both logger contexts.
         */
        public final static String getComponentID() {
                return "CCN";
        }
}
