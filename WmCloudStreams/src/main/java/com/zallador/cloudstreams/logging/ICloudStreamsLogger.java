/*
 * Gives each CloudStreams logging facility a shared pair of constants: a
 * CloudStreamsLoggingResources built from the facility name, and the WmJournalLogger taken from
 * it. As interface fields they are implicitly public static final, so the whole set is created
 * once, when the interface is first initialized, and every class that implements or references it
 * uses the same instances.
 */
package com.zallador.cloudstreams.logging;

import com.webmethods.sc.logging.log4j2.logger.WmJournalLogger;

public interface ICloudStreamsLogger
{		
	/**
	 * The facility string must match a key in the static map of CloudStreamsLoggingResources
	 * exactly, including letter case, because that map supplies the component ID and message
	 * bundle.
	 */
	CloudStreamsLoggingResources CORE_LOG_RES = new CloudStreamsLoggingResources("CloudStreams-Core");
	WmJournalLogger coreLogger = CORE_LOG_RES.logger();
	
	/**
	 * Spelled "Cloudstreams" with a lower-case s, which matches its key in that map.
	 */
	CloudStreamsLoggingResources MSG_TRANSLATION_RES = new CloudStreamsLoggingResources("Cloudstreams-MessageTranslation");
	WmJournalLogger msgTransLogger = MSG_TRANSLATION_RES.logger();
	
	CloudStreamsLoggingResources DEPLOY_LOG_RES = new CloudStreamsLoggingResources("CloudStreams-Deployment");
	WmJournalLogger deployLogger = DEPLOY_LOG_RES.logger();

	CloudStreamsLoggingResources STREAMING_LOG_RES = new CloudStreamsLoggingResources("CloudStreams-Streaming");
	WmJournalLogger streamingLogger = STREAMING_LOG_RES.logger();
	
	CloudStreamsLoggingResources CONNECTOR_LOG_RES = new CloudStreamsLoggingResources("CloudStreams-Connector");
	WmJournalLogger connectorLogger = CONNECTOR_LOG_RES.logger();

	CloudStreamsLoggingResources CONNECTION_LOG_RES = new CloudStreamsLoggingResources("CloudStreams-Connection");
	WmJournalLogger connectionLogger = CONNECTION_LOG_RES.logger();
	
	CloudStreamsLoggingResources SESSION_MANAGEMENT_LOG_RES = new CloudStreamsLoggingResources("Session-Management");
	WmJournalLogger sessionManagementLogger = SESSION_MANAGEMENT_LOG_RES.logger();
	
	CloudStreamsLoggingResources CLOUDSERVICE_LOG_RES = new CloudStreamsLoggingResources("CloudStreams-Service");
	WmJournalLogger cloudServiceLogger = CLOUDSERVICE_LOG_RES.logger();
	
	CloudStreamsLoggingResources LISTENER_LOG_RES = new CloudStreamsLoggingResources("CloudStreams-Listener");
	WmJournalLogger listenerLogger = LISTENER_LOG_RES.logger();

	CloudStreamsLoggingResources CTK_LOG_RES = new CloudStreamsLoggingResources("CloudStreams-CTK");
	WmJournalLogger ctkLogger = CTK_LOG_RES.logger();

	/**
	 * Its map entry points at the api.messages bundle rather than the default CloudStreams bundle.
	 */
	CloudStreamsLoggingResources API_LOG_RES = new CloudStreamsLoggingResources("CloudStreams-API");
	WmJournalLogger apiLogger = API_LOG_RES.logger();	
}
