/*
 * Holds shared constants: the fully qualified name of the ConnectorInteractionSpec document type
 * and a COMMON-facility logging resource whose journal logger is obtained once at class load.
 */
package com.zallador.cloudstreams.ext;

import com.zallador.cloudstreams.ext.logger.LoggingResources;
import com.webmethods.sc.logging.log4j2.logger.WmJournalLogger;

public class Constants
{
	public static final String SOAP_CONNECTOR_INTERACTION_SPEC = "pub.cloudstreams.ext.service.soap.handler.docs:ConnectorInteractionSpec";
	public static final LoggingResources COMMON_LOG_RES = new LoggingResources(null,
			LoggingResources.LoggingFacility.COMMON);
	public static final WmJournalLogger COMMON_LOGGER = COMMON_LOG_RES.logger();
}
