/*
 * Builds one shared logging-resources object for each CloudStreams facility and exposes the
 * journal logger each one returns. Interface fields are implicitly public static final, so all of
 * them are created together when the interface is first initialized.
 */
package com.zallador.cloudstreams.logging;

import com.webmethods.sc.logging.log4j.WmJournalLogger;

public interface ICloudStreamsLogger {

	/**
	 * Each resources object must be declared before the logger taken from it, because static
	 * initializers run in textual order and the logger line reads it.
	 */
	CloudStreamsLoggingResources CORE_LOG_RES = new CloudStreamsLoggingResources(
			"CloudStreams-Core");

	WmJournalLogger coreLogger = CORE_LOG_RES.logger();

	/**
	 * The lowercase "s" in this facility name matches the key registered in
	 * CloudStreamsLoggingResources exactly.
	 */
	CloudStreamsLoggingResources MSG_TRANSLATION_RES = new CloudStreamsLoggingResources(
			"Cloudstreams-MessageTranslation");
	WmJournalLogger msgTransLogger = MSG_TRANSLATION_RES.logger();

	CloudStreamsLoggingResources DEPLOY_LOG_RES = new CloudStreamsLoggingResources(
			"CloudStreams-Deployment");

	WmJournalLogger deployLogger = DEPLOY_LOG_RES.logger();

	CloudStreamsLoggingResources STREAMING_LOG_RES = new CloudStreamsLoggingResources(
			"CloudStreams-Streaming");

	WmJournalLogger streamingLogger = STREAMING_LOG_RES.logger();

	CloudStreamsLoggingResources CONNECTOR_LOG_RES = new CloudStreamsLoggingResources(
			"CloudStreams-Connector");

	WmJournalLogger connectorLogger = CONNECTOR_LOG_RES.logger();

	CloudStreamsLoggingResources CONNECTION_LOG_RES = new CloudStreamsLoggingResources(
			"CloudStreams-Connection");

	WmJournalLogger connectionLogger = CONNECTION_LOG_RES.logger();

	CloudStreamsLoggingResources CLOUDSERVICE_LOG_RES = new CloudStreamsLoggingResources(
			"CloudStreams-Service");
	WmJournalLogger cloudServiceLogger = CLOUDSERVICE_LOG_RES.logger();

	CloudStreamsLoggingResources LISTENER_LOG_RES = new CloudStreamsLoggingResources(
			"CloudStreams-Listener");

	WmJournalLogger listenerLogger = LISTENER_LOG_RES.logger();

	CloudStreamsLoggingResources CTK_LOG_RES = new CloudStreamsLoggingResources(
			"CloudStreams-CTK");

	WmJournalLogger ctkLogger = CTK_LOG_RES.logger();

}
