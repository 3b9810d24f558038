/*
 * Logging resources for the analytics module. Loading the class registers the analytics facility,
 * with message-code prefix 0601 and its own message bundle, in the inherited facility table. Every
 * constructor delegates to CloudStreamsLoggingResources.
 */
package com.zallador.cloudstreams.analytics.service.util;

import com.zallador.cloudstreams.logging.CloudStreamsLoggingResources;
import com.zallador.pg.logging.PGLoggingResources;

public class CloudStreamsAnalyticsLoggingResources extends CloudStreamsLoggingResources
{
	/**
	 * Platform line separator, read from the line.separator system property.
	 */
	public static final String NL
				= System.getProperty( "line.separator" ); // Newline

	//	The analytics modules has its own message bundle
	private static final String BUNDLE_PACKAGE = "com.zallador.cloudstreams.analytics";
	/**
	 * Resolves to com.zallador.cloudstreams.analytics.messages, the bundle registered for the 0601
	 * codes.
	 */
	private static final String DEFAULT_BUNDLE = BUNDLE_PACKAGE + ".messages";

	public static final String 
		FACILITY_PROPERTY_FILE_NAME
		= "com.zallador.cloudstreams.init" 
		+".CloudStreamsFacilitiesBundle";

	//	Do static initializations
	static
	{
		//	Register the message bundle for the analytics logging facility
		_facilityToMLCHash.put( UtilityConstants.CLS_LOGGING_ANALYTICS, new PGLoggingResources.MediatorLoggingComp("0601", DEFAULT_BUNDLE ) );
	}
	

	/**
	 *	Constructor.
	 *
	 *	@param	facility	-	Logging facility.
	 */
	public CloudStreamsAnalyticsLoggingResources( PGLoggingResources.LoggingFacility facility )
	{
		super( facility );
	}


	public CloudStreamsAnalyticsLoggingResources( 
			Class<?> inClass,
			PGLoggingResources.LoggingFacility facility
			)
	{
		super( inClass, facility );
	}


	public CloudStreamsAnalyticsLoggingResources( 
			Class<?> inClass,
			String facility
			)
	{
		super( inClass, facility );
	}


	/**
	 * For a facility given only by name; passes a null class to the superclass.
	 */
	public CloudStreamsAnalyticsLoggingResources( 
			String facility
			)
	{
		super( null, facility );
	}
}
