package com.zallador.cloudstreams.logging;

import com.zallador.pg.logging.PGLoggingResources;
import com.webmethods.sc.logging.log4j.LoggerFactoryContext;
import com.webmethods.sc.logging.log4j.WmLoggerContext;
import com.webmethods.sc.logging.log4j.WmLoggerFactory;

/**
 * Logging resources for the CloudStreams facilities, registering their
 * component ids and message bundles.
 */
public class CloudStreamsLoggingResources extends PGLoggingResources {
	/**
	 * The platform line separator breaks the multi-line trace dump built in init.
	 */
	public static final String NL = System.getProperty("line.separator");

	private static final String BUNDLE_PACKAGE = "com.zallador.cloudstreams";
	private static final String DEFAULT_BUNDLE = BUNDLE_PACKAGE + ".messages";

	/** Name of the properties file with facility definitions */
	public static final String FACILITY_PROPERTY_FILE_NAME = BUNDLE_PACKAGE
			+ ".init.CloudStreamsFacilitiesBundle";

	// we register the initial component id, facilityname values
	static {
		// This block fills the inherited map once, when the class loads. Keys must match the
		// facility names passed to the constructors exactly, including case:
		// "Cloudstreams-MessageTranslation" has a lower-case s in both places.
		_facilityToMLCHash.put("CloudStreams-Core",
				new MediatorLoggingComp("0101", DEFAULT_BUNDLE));
		_facilityToMLCHash.put("CloudStreams-Deployment",
				new MediatorLoggingComp("0102", DEFAULT_BUNDLE));
		_facilityToMLCHash.put("CloudStreams-Streaming",
				new MediatorLoggingComp("0103", DEFAULT_BUNDLE));
		// ConnectionFactory and CTK use their own message bundles. Every other facility shares
		// DEFAULT_BUNDLE.
		_facilityToMLCHash.put("ConnectionFactory", new MediatorLoggingComp(
				"0300", BUNDLE_PACKAGE + ".conn.messages"));
		_facilityToMLCHash.put("Cloudstreams-MessageTranslation",
				new MediatorLoggingComp("0301", DEFAULT_BUNDLE));
		_facilityToMLCHash.put("CloudStreams-Connector",
				new MediatorLoggingComp("0501", DEFAULT_BUNDLE));
		_facilityToMLCHash.put("CloudStreams-Connection",
				new MediatorLoggingComp("0502", DEFAULT_BUNDLE));
		_facilityToMLCHash.put("CloudStreams-Service",
				new MediatorLoggingComp("0503", DEFAULT_BUNDLE));
		_facilityToMLCHash.put("CloudStreams-Listener",
				new MediatorLoggingComp("0504", DEFAULT_BUNDLE));
		_facilityToMLCHash.put("CloudStreams-CTK",
				new MediatorLoggingComp("0550", BUNDLE_PACKAGE + ".ctk.messages"));
	}

	/**
	 * Constructs a CloudStreamsLoggingResources instance with the given
	 * LoggingFacility instance.
	 * 
	 * @param lf
	 *            the LoggingFacility instance.
	 */
	public CloudStreamsLoggingResources(LoggingFacility lf) {
		super(lf);
	}

	/**
	 * Constructs a CloudStreamsLoggingResources instance for the specified
	 * class and LoggingFacility.
	 * 
	 * @param clazz
	 *            The specified class, which will be used as a key to retrieve
	 *            the LoggingResource instance.
	 * @param lf
	 *            the LoggingFacility instance.
	 */
	public CloudStreamsLoggingResources(Class<?> clazz, LoggingFacility lf) {
		super(clazz, lf);
	}

	public CloudStreamsLoggingResources(Class<?> clazz, String facilityname) {
		super(clazz, facilityname);
	}

	public CloudStreamsLoggingResources(String facilityname) {
		// No class key is passed, so only the facility name selects the registered component.
		super(null, facilityname);
	}

	@Override
	protected void init(String facility) {
		try {
			// Create an WMLoggerContext and use it to create the Logger
			WmLoggerContext ctx = WmLoggerContext.getInstance(_bundleName,
					getComponentID(), facility);
			// These fixed values build the logger factory context. They do not depend on the
			// facility being initialised.
			String inId="localhost:port";
			String inType = "WEBMETHODS";
			String inLoggerName = "IS";
			LoggerFactoryContext lfCtx = LoggerFactoryContext.getInstance(inId,
					inType, inLoggerName);
			WmLoggerFactory wmlf = WmLoggerFactory.getInstance(lfCtx);
			_logger = wmlf.create(ctx, _loader);

			// The dump is only built when trace is enabled, so normal startup does not pay for the
			// string building.
			if (_myLogger.isTraceEnabled()) {
				
				StringBuilder sb = new StringBuilder();
				sb.append("********************************" + NL);
				sb.append("  Logger factory Context" + NL);
				sb.append("     Base logger Name  : "
						+ lfCtx.getBaseLoggerName() + NL);
				sb.append("     Log Directory Name:"
						+ lfCtx.getLogDirectoryName() + NL);
				sb.append("     Event Source Type :" + lfCtx.getEventSourceType()
						+ NL);
				sb.append("  Logger Context" + NL);
				sb.append("     Component ID     : " + ctx.getComponentId() + NL);
				sb.append("     Sub Component ID : " + ctx.getSubcomponentId()
						+ NL);
				sb.append("     Resource Bundle : "
						+ ctx.getResourceBundleName() + NL);
				sb.append("  Logger Factory" + NL);
				sb.append("     TOString  : " + wmlf.toString() + NL);
				sb.append("********************************");
				_myLogger.trace("0010.0195", sb.toString());
				
				
			}
			// The bundle is loaded last. If any earlier step throws, this call never sets it.
			_bundle = getResourceBundle(_bundleName, _loader);
		} catch (Throwable t) {
			_myLogger.error("0030.0104", t.getLocalizedMessage(), t);
		}
	}
}
