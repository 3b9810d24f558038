package com.zallador.cloudstreams.logging;

import com.zallador.pg.logging.PGLoggingResources;
import com.webmethods.sc.logging.log4j2.logger.LoggerFactoryContext;
import com.webmethods.sc.logging.log4j2.logger.WmLoggerContext;
import com.webmethods.sc.logging.log4j2.logger.WmLoggerFactory;

/**
 * Logging resources for CloudStreams. Facility names used by CloudStreams are mapped to component IDs and
 * message bundles.
 *
 */
public class CloudStreamsLoggingResources extends PGLoggingResources {

    /**
     * System-independent line separator
     */
    public static final String NL = System.getProperty("line.separator");
    /**
     * The bundle prefix for CloudStreams
     */
    private static final String BUNDLE_PACKAGE = "com.zallador.cloudstreams";

    /**
     * Default bundle.
     */
    private static final String DEFAULT_BUNDLE = BUNDLE_PACKAGE + ".messages";

    /**
     * Specify the name of the properties file that CloudStreams will use to register its facilities.
     */
    public static final String FACILITY_PROPERTY_FILE_NAME = "com.zallador.cloudstreams.init.CloudStreamsFacilitiesBundle";

    static {
        // assign the localization bundle for each facility
        // ids assigned in the 01xx range
        _facilityToMLCHash.put("CloudStreams-Core", new MediatorLoggingComp("0101", DEFAULT_BUNDLE));
        // Keys must match facility names exactly as callers pass them. Each name gets its own
        // component ID, and most share the default bundle.
        _facilityToMLCHash.put("CloudStreams-Deployment", new MediatorLoggingComp("0102", DEFAULT_BUNDLE));
        _facilityToMLCHash.put("CloudStreams-Streaming", new MediatorLoggingComp("0103", DEFAULT_BUNDLE));
        _facilityToMLCHash.put("Session-Management", new MediatorLoggingComp("0105", DEFAULT_BUNDLE));

        // assign the localization bundle for each facility
        // ids assigned in the 03xx range
        _facilityToMLCHash.put("ConnectionFactory", new MediatorLoggingComp("0300", BUNDLE_PACKAGE
                + ".conn.messages"));
        // Spelled with a lowercase "s", unlike the other names. ICloudStreamsLogger uses this same
        // spelling, so both must change together.
        _facilityToMLCHash.put("Cloudstreams-MessageTranslation", new MediatorLoggingComp("0301", DEFAULT_BUNDLE));

        // assign the localization bundle for each facility
        // ids assigned in the 05xx range
        _facilityToMLCHash.put("CloudStreams-Connector", new MediatorLoggingComp("0501", DEFAULT_BUNDLE));
        _facilityToMLCHash.put("CloudStreams-Connection", new MediatorLoggingComp("0502", DEFAULT_BUNDLE));
        _facilityToMLCHash.put("CloudStreams-Service", new MediatorLoggingComp("0503", DEFAULT_BUNDLE));
        _facilityToMLCHash.put("CloudStreams-Listener", new MediatorLoggingComp("0504", DEFAULT_BUNDLE));
        // CTK, API and ConnectionFactory use their own bundles, so their messages must be in those
        // bundles rather than in the default one.
        _facilityToMLCHash.put("CloudStreams-CTK", new MediatorLoggingComp("0550", BUNDLE_PACKAGE
                + ".ctk.messages"));

        // assign the localization bundle for each facility
        // ids assigned in the 07xx range
        _facilityToMLCHash.put("CloudStreams-API", new MediatorLoggingComp("0701", BUNDLE_PACKAGE + ".api.messages"));
    }

    /**
     * Create a CloudStreams Logger based on the name of the logging facility. A logger is easily instantiated to
     * deliver consistency across CloudStreams.
     *
     * @param lf
     *            A <code>LoggingFacility</code> that encapsulates the facility orientation used to route the logger to
     *            the proper log bundle.
     */
    public CloudStreamsLoggingResources(LoggingFacility lf) {
        super(lf);
    }

    /**
     * Create a CloudStreams JournalLogger associated with a class and a log facility
     *
     * @param inClass
     *            The Class that will post log messages
     * @param lf
     *            A <code>LoggingFacility</code> that encapsulates the facility orientation used to route the logger to
     *            the proper log bundle.
     */
    public CloudStreamsLoggingResources(Class<?> inClass, LoggingFacility lf) {
        super(inClass, lf);
    }

    /**
     * Create a CloudStreams Logger associated with a class and a log facility
     *
     * @param inClass
     *            The Class that will post log messages
     * @param facilityName
     *            The name of a logging facility
     *
     */
    public CloudStreamsLoggingResources(Class<?> inClass, String facilityName) {
        super(inClass, facilityName);

    }

    /**
     * Create a CloudStreams Logger associated with a log facility, without a calling class.
     *
     * @param facilityName
     *            The name of a logging facility
     *
     */
    public CloudStreamsLoggingResources(String facilityName) {
        super(null, facilityName);
    }

    /**
     * Create the journal logger for the given facility and load the localization bundle for CloudStreams log
     * messages.
     *
     * @param facility
     *            The name of a logging facility
     */
    @Override
    protected void init(String facility) {

        // Any Throwable, Errors included, is logged and swallowed, so construction never fails
        // here. If logger creation throws, _logger stays unassigned and the bundle is never
        // loaded, because that step comes last.
        try {
            // initialize a wmLogger context with the bundle name, component id and facility
            WmLoggerContext ctx = WmLoggerContext.getInstance(this._bundleName,
                    this.getComponentID(),
                    facility,
                    this.getUseClass());

            // Fixed literals: every instance builds its factory context from these same three
            // values, whatever the facility.
            String inId = "localhost:port";
            String inType = "WEBMETHODS";
            String inLoggerName = "IS";
            LoggerFactoryContext lfCtx = LoggerFactoryContext.getInstance(inId,
                    inType,
                    inLoggerName);
            WmLoggerFactory wmlf = WmLoggerFactory.getInstance(lfCtx);
            // initialization completed for logging resources.
            _logger = wmlf.create(ctx);

            // The diagnostic dump is only built when trace is on, so normal runs skip the string
            // concatenation.
            if (_myLogger.isTraceEnabled()) {
                StringBuilder sb = new StringBuilder();

                sb.append("********************************" + CloudStreamsLoggingResources.NL);
                sb.append("  Logger factory Context" + CloudStreamsLoggingResources.NL);
                sb.append("     Base logger Name  : " + lfCtx.getBaseLoggerName() + CloudStreamsLoggingResources.NL);
                sb.append("     Log Directory Name:" + lfCtx.getLogDirectoryName()
                        + CloudStreamsLoggingResources.NL);
                sb.append("     Event Source Type :" + lfCtx.getEventSourceType()
                        + CloudStreamsLoggingResources.NL);

                sb.append("  Logger Context" + CloudStreamsLoggingResources.NL);
                sb.append("     Component ID     : " + ctx.getComponentId() + CloudStreamsLoggingResources.NL);
                sb.append("     Sub Component ID : " + ctx.getSubcomponentId()
                        + CloudStreamsLoggingResources.NL);
                sb.append("     Resource Bundle : "
                        + ctx.getResourceBundleName() + CloudStreamsLoggingResources.NL);

                sb.append("  Logger Factory" + CloudStreamsLoggingResources.NL);
                sb.append("     TOString  : " + wmlf.toString() + CloudStreamsLoggingResources.NL);
                sb.append("********************************");

                // The whole dump goes out as one trace entry under this message key.
                _myLogger.trace("0010.0195", sb.toString());
            }

            // set up the bundle
            _bundle = getResourceBundle(_bundleName, _loader);
        } catch (Throwable t) {
            // Reported through _myLogger, because _logger may not have been created when the
            // failure happened.
            _myLogger.error("0030.0104", t.getLocalizedMessage(), t);
        }
    }

}
