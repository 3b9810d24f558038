/*
 * Shared fixed values for tests: consumer, service, policy and collector names, payload strings,
 * tenant ids and status strings, plus one prebuilt service invoke event.
 */
package com.zallador.pg.pgmen;

import com.zallador.pg.pgmen.axis2.ServiceInvokeEvent;
import com.zallador.pg.pgmen.axis2.ServiceInvokeEventFactory;

/**
 * Defines test constants used throughout PgMen.
 */
public interface PgMenConstants
{
	public static final String TEST_CONSUMER_ID = "AVS";
	public static final String TEST_CONSUMER_IP = "10.128.81.32";
	public static final String TEST_SERVICE_NAME = "EmpLookupService";
	public static final String TEST_OPERATION_NAME = "YearsOfService";
	public static final String TEST_EVENT_COLLECTION_KEY = "AddTestCustomer";
	public static final String TEST_EVENT_USERNAME = "Administrator";
	public static final String TEST_EVENT_SOURCE = "Taleo";
	/**
	 * Built once when the interface is initialized, so every reference to this constant yields the
	 * same event object, created from the test service name.
	 */
	public static final ServiceInvokeEvent TEST_SERVICE_OBJ
		= ServiceInvokeEventFactory.createVanillaSIE (TEST_SERVICE_NAME, true);
	public static final String TEST_SERVICE_KEY = "uddi:2dfa9970-8101-11dd-bf72-d601e72114ed";
	public static final String TEST_SESSION_ID = "MyCookieSessionID";
	public static final String TEST_POLICY_ACTION_PD = "PerformanceDataCollection";
	public static final String TEST_RT_POLICY_NAME = "PgmenRTPolicy";
	public static final String TEST_REQUEST_PAYLOAD = "requestPayload";
	public static final String TEST_RESPONSE_PAYLOAD = "responsePayload";
	/**
	 * Derived from the two payload strings: 14 characters plus 15 gives 29, and the value follows
	 * those constants if they are edited.
	 */
	public static final int TEST_DATA_SIZE = TEST_REQUEST_PAYLOAD.length() + TEST_RESPONSE_PAYLOAD.length();
	
	public static final String TEST_MONITORED_ATTRIBUTE = "avg_resp > 3000";
	public static final String TEST_ALERT_MESSAGE = "Hey this service is slow!";
	
	public static final String TEST_TARGET_NAME = "testTargetName";
	public static final String TEST_COLLECTOR_KEY = "MyCollectorKey";
	
	/**
	 * The tenant id (23) and the default tenant id (12) differ, so code comparing them sees two
	 * distinct tenants.
	 */
	public static final int TEST_TENANT_ID = 23;
	public static final int TEST_DEFAULT_TENANT_ID = 12;
	
	public static final String TEST_CONNECTOR_NAME = "Connector-Name";
	public static final String TEST_PROVIDER_NAME = "Provider-Name";
	public static final String TEST_SUCCESS_STATUS = "SUCCESS";
	public static final String TEST_FAILURE_STATUS = "FAILURE";
}
