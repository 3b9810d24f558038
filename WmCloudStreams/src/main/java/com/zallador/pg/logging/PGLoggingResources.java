package com.zallador.pg.logging;

import com.zallador.g11n.util.wmResourceBundleLoader;
import com.zallador.pg.util.ProductUtils;
import com.webmethods.sc.LocalizedMessage;
import com.webmethods.sc.logging.log4j2.logger.LoggerFactoryContext;
import com.webmethods.sc.logging.log4j2.logger.WmJournalLogger;
import com.webmethods.sc.logging.log4j2.logger.WmLoggerContext;
import com.webmethods.sc.logging.log4j2.logger.WmLoggerFactory;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Session;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

/**
 * PGLoggingResources is a utility to use WmJournalLogger in classes/components.  It sets up a
 * resource bundle and a logger based on the passed class and logging facility.<br>
 * The basic use of this class is:
 * <ul>
 * <li>step 1: create an instance of this class on each class that requires logging
 * <li>step 2: use logger to log messages
 * <li>step 3: use newMessage to create localized messages from the bundle of this object
 * </ul>
 */
public class PGLoggingResources
{
    /**
     * Platform line separator, used to build the multi-line trace dump in init.
     */
    public final static String NL = System.getProperty("line.separator");

   /**
    * Local Attributes
    */
   protected WmJournalLogger _myLogger;             // direct access to the WMJournalLogger
   /**
    * _myLogger always uses the CORE facility code with this object's bundle and logs this class's
    * own trace and errors. _logger uses the requested facility and is what logger() returns.
    */
   protected WmJournalLogger _logger;             // direct access to the WMJournalLogger

   /**
    * Taken from the facility entry at construction and never changed afterwards.
    */
   protected String _bundleName;          // name of bundle being used (eg com.zallador.pg.messages)
   /**
    * The class loader of the registered class, used both for this bundle and for newMessage
    * lookups.
    */
   protected ClassLoader _loader;         // the class loader being used
   protected ResourceBundle _bundle;      // the actual bundle being used

   /**
    * Stays as passed in. The constructor normalises null to PGLoggingResources.class before
    * storing it.
    */
   private Class<?> useClass;

   // default values
    private static String BUNDLE_PACKAGE = "com.zallador.pg";


    /**
     * Bundle base names are resolved by the loaded class's class loader, not by file path.
     */
    private static String DEFAULT_BUNDLE = BUNDLE_PACKAGE + ".messages";
    private static String TEST_BUNDLE = BUNDLE_PACKAGE + ".testMessages";

    /**
     * Every constant here needs an entry in the static block below, or the constructors throw
     * NullPointerException for it.
     */
    public enum LoggingFacility {
        CORE,
        INTEGRATION,
        CORE_RUNTIME,
        MEDIATORS,
        MEN,
        MEN_ALERT,
        MEN_CACHE,
        MEN_RUNTIME,
        MEN_INTERVAL_MGR,
        MEN_EVENTS,
        MEN_PROCESSORS,
        MEN_READERS,

        TEST_FACILITY,

        EVENT_LOG_LOCAL
    }

    //--- STATIC INIT DATA
    // Maps each facility name to its facility code and bundle.
     protected static final HashMap<String,MediatorLoggingComp>
                                  _facilityToMLCHash = new HashMap<>();


    // core bundle assignments
    static{

        //EVENT_LOG_LOCAL
        _facilityToMLCHash.put(LoggingFacility.EVENT_LOG_LOCAL.name(),
            new MediatorLoggingComp("0001", DEFAULT_BUNDLE));

        _facilityToMLCHash.put(LoggingFacility.CORE.name(),
            new MediatorLoggingComp("0010", DEFAULT_BUNDLE));

        _facilityToMLCHash.put(LoggingFacility.INTEGRATION.name(),
            new MediatorLoggingComp("0030", DEFAULT_BUNDLE));

        _facilityToMLCHash.put(LoggingFacility.CORE_RUNTIME.name(),
            new MediatorLoggingComp("0050", DEFAULT_BUNDLE));

        _facilityToMLCHash.put(LoggingFacility.MEDIATORS.name(),
            new MediatorLoggingComp("0070", DEFAULT_BUNDLE));

        _facilityToMLCHash.put(LoggingFacility.MEN.name(),
            new MediatorLoggingComp("0200", DEFAULT_BUNDLE));

        _facilityToMLCHash.put(LoggingFacility.MEN_RUNTIME.name(),
            new MediatorLoggingComp("0201", DEFAULT_BUNDLE));

        _facilityToMLCHash.put(LoggingFacility.MEN_ALERT.name(),
            new MediatorLoggingComp("0202", DEFAULT_BUNDLE));

        _facilityToMLCHash.put(LoggingFacility.MEN_CACHE.name(),
            new MediatorLoggingComp("0203", DEFAULT_BUNDLE));

        _facilityToMLCHash.put(LoggingFacility.MEN_INTERVAL_MGR.name(),
            new MediatorLoggingComp("0204", DEFAULT_BUNDLE));

        _facilityToMLCHash.put(LoggingFacility.MEN_EVENTS.name(),
            new MediatorLoggingComp("0205", DEFAULT_BUNDLE));

        _facilityToMLCHash.put(LoggingFacility.MEN_PROCESSORS.name(),
            new MediatorLoggingComp("0206", DEFAULT_BUNDLE));

        _facilityToMLCHash.put(LoggingFacility.MEN_READERS.name(),
            new MediatorLoggingComp("0207", DEFAULT_BUNDLE));

        // The only facility that uses TEST_BUNDLE. Every other facility uses DEFAULT_BUNDLE.
        _facilityToMLCHash.put(LoggingFacility.TEST_FACILITY.name(),
            new MediatorLoggingComp("9999", TEST_BUNDLE));


    }

    /**
     * Hashmap which associates a class with its facility.  Added to on each constructor call
     */
    static final Map<Class<?>,String> _classToFacilityHash =
        Collections.synchronizedMap(new HashMap<Class<?>,String>());

    /**
     * Name of the facilities property bundle
     */
    public static final String FACILITY_PROPERTY_FILE_NAME =
           "com.zallador.pg.init.MediatorFacilitiesBundle";


    /**
     * Constructor that sets up the object based on a logging facility.
     *
     * @param lf LoggingFacility to use
     */
    public PGLoggingResources(LoggingFacility lf){
        // Registers PGLoggingResources.class itself, so each such call overwrites that class's
        // facility entry.
        this(null, lf);
    }

    /**
     * Constructor that sets up the object based on an inClass and the logging facility. If the class has been
     * registered before then its facility is replaced.
     *
     * @param inClass Class object to use for this object.  If null, PGLoggingResources is used
     * @param lf LoggingFacility to use
     */
    public PGLoggingResources(Class<?> inClass, LoggingFacility lf){
        // A null lf throws NullPointerException here.
        this(inClass,lf.name());
    }

    /**
     * Constructor that sets up the object based on an inClass and a facility name.
     * If the class has been registered before then its facility is replaced.
     *
     * @param inClass Class object to use for this object.
     * @param facilityName a string representing a facility
     */
    public PGLoggingResources(Class<?> inClass, String facilityName) {
       // A null class is replaced by PGLoggingResources.class, so useClass is never null after
       // this line.
       useClass = getClass(inClass);

       // set up to manage the entry
       _classToFacilityHash.put(useClass, facilityName);

       // facilityName must be a key of _facilityToMLCHash. An unknown or null name leaves mlc
       // null, and the next line then throws NullPointerException.
       MediatorLoggingComp mlc = _facilityToMLCHash.get(facilityName);
       _bundleName = mlc.getBundleName();
       _loader = useClass.getClassLoader();

       // Must run after _bundleName is set, because getLoggerContext reads it. It must also run
       // before init, whose catch block logs through _myLogger.
       _myLogger = createMyLogger();
       if ( _myLogger.isTraceEnabled() )
           _myLogger.trace("0010.0193", useClass.getName());

       // init swallows every Throwable, so after construction _logger or _bundle can still be
       // null. Callers of logger() and bundle() may receive null.
       init(mlc.getFacilityCode());

       if ( _myLogger.isTraceEnabled() )
       _myLogger.trace("0010.0194",
               new Object[]{useClass.getName(),
               mlc.getFacilityCode(),
               facilityName,
               mlc.getBundleName()});
    }

    /**
     * _logger is assigned before the bundle is loaded. A missing bundle therefore leaves a usable
     * _logger but a null _bundle.
     */
    protected void init(String facility) {
       try{
    	  WmLoggerContext ctx = WmLoggerContext.getInstance(_bundleName, getComponentID(), facility, getUseClass());
    	  // fixed logger factory context values
    	  String inId="localhost:port";
    	  String inType="WEBMETHODS";
    	  String inLoggerName="IS";
    	  LoggerFactoryContext lfCtx=LoggerFactoryContext.getInstance(inId, inType, inLoggerName);
    	  WmLoggerFactory wmlf = WmLoggerFactory.getInstance(lfCtx);
           
           _logger = wmlf.create(ctx);
           
           if ( _myLogger.isTraceEnabled() ) {
               // Built only when trace is enabled, so the string concatenation costs nothing
               // otherwise.
               StringBuilder sb = new StringBuilder();
               sb.append("********************************" + NL);
               sb.append("  Logger factory Context" + NL);
               sb.append("     Base logger Name  : " + lfCtx.getBaseLoggerName() + NL);
               sb.append("     Log Directory Name:" + lfCtx.getLogDirectoryName()+ NL);
               sb.append("     Event Source Type :" +lfCtx.getEventSourceType()+NL);
               sb.append("  Logger Context" + NL);
               sb.append("     Component ID     : " + ctx.getComponentId() + NL);
               sb.append("     Sub Component ID : " + ctx.getSubcomponentId() + NL);
               sb.append("     Resource Bundle : " + ctx.getResourceBundleName() + NL);
               sb.append("  Logger Factory" + NL);
               sb.append("     TOString  : " + wmlf.toString() + NL);
               sb.append("********************************");
               _myLogger.trace("0010.0195", sb.toString());
           }

           // set the resource bundle here
           // May throw MissingResourceException 
           _bundle = getResourceBundle(_bundleName, _loader);
       }                     
       catch(Throwable t){
           // Any failure while building the facility logger or loading the bundle ends here and is
           // logged, not rethrown.
           _myLogger.error("0030.0104", t.getLocalizedMessage(), t);
       }        
    }

    /**
     * Get the bundle name for the given facility
     * @param lf
     */
    public static String getBundleName(LoggingFacility lf){
        return getBundleName(lf.name());
    }

    /**
     * Get the bundle name for the given facility string
     * @param facilityName
     */
    public static String getBundleName(String facilityName){
        // A null or unknown facility name falls back to DEFAULT_BUNDLE, because HashMap.get
        // returns null for both.
        String bn = null;
        MediatorLoggingComp mlc = _facilityToMLCHash.get(facilityName);

        if (mlc != null){
            bn = mlc.getBundleName();
        }
        else{
            bn = DEFAULT_BUNDLE;
        }

        return bn;
    }

    /**
     * Get the resource bundle name for the given class.  If none exists,
     * the default resource bundle name is returned.
     * @param inClass Class to get the resource bundle for.  If null, then PGLoggingResources is used
     */
    public static String getBundleName(Class<?> inClass){
        String bn = null;
        Class<?> useClass = getClass(inClass);

        // getClass never returns null, so this branch always runs. The result is the class's
        // bundle, or DEFAULT_BUNDLE when the class is unregistered.
        if (useClass != null){
            MediatorLoggingComp mlc = getMLCForClass(useClass);
            if (mlc != null){
                bn = mlc.getBundleName();
            }
            else{
                bn = DEFAULT_BUNDLE;
            }
        }
        return bn;
    }

    private static Class<?> getClass(Class<?> inClass){
        Class<?> useClass = inClass;
        if (useClass == null){
            useClass = PGLoggingResources.class;
        }

        return useClass;
    }

    /**
     * Repeats the null substitution, so this is PGLoggingResources.class if useClass were ever
     * null.
     */
    protected Class<?> getUseClass(){
        return getClass(this.useClass);
    }

    private static MediatorLoggingComp getMLCForClass(Class<?> cl){
        MediatorLoggingComp mlc = null;
        // Classes only appear in this map after a constructor call registered them, and they
        // disappear after shutdown().
        String facilityName = _classToFacilityHash.get(cl);

        if (facilityName != null){
            mlc = _facilityToMLCHash.get(facilityName);
        }

        return mlc;
    }

    /**
     * Get the resource bundle for the given in class object
     * @param inClass the class object to get the resource bundle for.  If null, then
     * PGLoggingResources is used.
     * @return the bundle, or null if the class has no registered facility
     */
    public static ResourceBundle getResourceBundle(Class<?> inClass) {

        // Unlike getBundleName(Class), this returns null rather than the default bundle when the
        // class has no registered facility.
        ResourceBundle rb = null;
        Class<?> useClass = getClass(inClass);

        if (useClass != null){
            MediatorLoggingComp mlc = getMLCForClass(useClass);
            if (mlc != null){
                String bundleName = mlc.getBundleName();
                ClassLoader loader = useClass.getClassLoader();
                rb = getResourceBundle(bundleName, loader);
            }
        }

        return rb;
    }

    /**
     * Resource bundle get for a given bundle name.  This is handled via the wmResourceBundleLoader.getBundle call
     * using the default locale.
     */
   protected static ResourceBundle getResourceBundle(String inBundleName, ClassLoader inLoader ) {
       // The locale is fixed to the JVM default when loading. Per-session locales are only applied
       // by PGLocalizedMessage.
       return wmResourceBundleLoader.getBundle(inBundleName, Locale.getDefault(), inLoader);
   }

    /**
     * Get the Mediator facility code for a given facility name.  The default is unknown
     * @param lf
     * @return unknown if not found.
     */
    public static String getFacilityCode(LoggingFacility lf){
        return getFacilityCode(lf.name());
    }

    /**
     * Get the Mediator facility code for a given facility name.  The default is unknown
     * @param facilityName
     * @return unknown if not found.
     */
    public static String getFacilityCode(String  facilityName) {
        // Returned for a null name or one with no entry, for example "FOO" gives "<unknown>".
        String retVal = "<unknown>";

        if (facilityName != null){
            MediatorLoggingComp loggingComp = _facilityToMLCHash.get(facilityName);
            if (loggingComp != null){
                retVal = loggingComp.getFacilityCode();
            }
        }

        return retVal;

    }

    public WmJournalLogger logger(){
        return _logger;
    }

    /**
     * Accessor for the bundle name of this object
     */
    public String bundleName(){
        return _bundleName;
    }

    /**
     * Accessor for the class loader for this object
     */
    public ClassLoader loader(){
        return _loader;
    }

    /**
     * Accessor for the resource bundle for this object
     */
    public ResourceBundle bundle(){
        return _bundle;
    }

    /**
     * Accessor for a new LocalizedMessage for this object
     */
    public LocalizedMessage newMessage(String inKey){
        // The key is resolved against this object's bundle name and loader when the message text
        // is requested, not here.
        return new PGLocalizedMessage(inKey, bundleName(), loader());
    }

    /**
     * Accessor for a new LocalizedMessage for this object
     */
    public LocalizedMessage newMessage(String inKey, Object... inParams){
        return new PGLocalizedMessage(inKey, inParams, bundleName(), loader());
    }


    /**
     * Takes throwable t, writes the stack trace to a string, then returns the string.
     *
     * @param t Throwable to get stack trace for
     * @return stack trace as a string
     */
    public String getExceptionAsString(Throwable t) {
        // The PrintWriter writes straight into the StringWriter, so the full trace is present when
        // toString is called.
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        t.printStackTrace(pw);
        return sw.toString();
    }

   /**
    * The facility is always CORE, "0010", whatever facility this object was built for. Only the
    * bundle and class come from this instance.
    */
   private WmJournalLogger createMyLogger(){
       MediatorLoggingComp mlc = _facilityToMLCHash.get(LoggingFacility.CORE.name());
       WmLoggerContext ctx = getLoggerContext(mlc);
       String inId="localhost:port";
      	  String inType="WEBMETHODS";
      	  String inLoggerName="IS";
      	  LoggerFactoryContext lfCtx=LoggerFactoryContext.getInstance(inId, inType, inLoggerName);
   	     WmLoggerFactory wmlf = WmLoggerFactory.getInstance(lfCtx);
       return wmlf.create(ctx);

   }

   /**
    * Return the logger context for the given facility entry.
    * @param mlc
    * @return WmLoggerContext
    */
   protected WmLoggerContext getLoggerContext(MediatorLoggingComp mlc){

      // Reads this._bundleName, so the constructor must set it before this is called.
      return WmLoggerContext.getInstance(this._bundleName,
             getComponentID(),
             mlc.getFacilityCode(),
              getUseClass());
   }

   /**
    * INTERNAL CLASS
    *
    *
    */
   protected static class MediatorLoggingComp{

       /**
        * Four-digit code string, for example "0202" for MEN_ALERT, passed as the sub-component
        * into each logger context.
        */
       String _facCode;
       String _bundleName;

       public MediatorLoggingComp(String facilityCode, String bundleName){
           _facCode = facilityCode;
           _bundleName = bundleName;
       }

       public String getBundleName(){
           return _bundleName;
       }

       public String getFacilityCode(){
           return _facCode;
       }
   }

    /**
     * Alerts object that shutdown has occurred.  All internal data should be cleared.
     */
    public static void shutdown(){
        // Remove the class registrations
        _classToFacilityHash.clear();
    }
    
    public static final String getComponentID() {
        // The component ID passed into every logger context depends on whether ProductUtils
        // reports Cloud Streams execution.
        return ProductUtils.isExecutingCloudStreams() ? "CLS" : "MED";
    }
   
 //localized message sub class with locale dependencies
   protected static class PGLocalizedMessage extends LocalizedMessage{

        public PGLocalizedMessage(String msgKey, Object[] msgSubstitutions, String bundleBaseName,
                ClassLoader bundleClassLoader) {
            super(msgKey, msgSubstitutions, bundleBaseName, bundleClassLoader);
        }

        public PGLocalizedMessage(String msgKey, String bundleBaseName, ClassLoader bundleClassLoader) {
            super(msgKey, bundleBaseName, bundleClassLoader);
        }

        @Override
        public String getMessage(){
            try{
                // Inside a server invocation, the session's locale is used. Outside one, the
                // session is null and the JVM default is used.
                Session session = InvokeState.getCurrentSession();
                Locale locale;
                if (session == null)
                    locale = Locale.getDefault();
                else
                    locale = session.getLocale();
                return (getMessage(locale));
            }
            catch(Exception e){
                // Any failure while resolving the localized text falls back to the base class's
                // own message.
                return super.getMessage();
            }

        }
   }
}
