/*
 * Fixed sample values for consumer, service, session, policy, payload, tenant and status fields,
 * used to fill value objects through their setters. TEST_SERVICE_OBJ is a single event created
 * once by ServiceInvokeEventFactory when the interface is initialized, so every user shares the
 * same mutable object and changes made through its setters are seen everywhere.
 */
package com.zallador.pg.pgmen;

import com.zallador.pg.pgmen.axis2.ServiceInvokeEvent;
import com.zallador.pg.pgmen.axis2.ServiceInvokeEventFactory;

public interface PgMenConstants {
    /* test variables for PgMen. Values get set in respective value objects via appropriate Setters.
     */
    String TEST_CONSUMER_NAME = "AVS";
    String TEST_CONSUMER_IP = "10.128.81.32";
    String TEST_CONSUMER_ID = "AVS";
    String TEST_SERVICE_NAME = "EmpLookupService";
    String TEST_OPERATION_NAME = "YearsOfService";
    String TEST_NATIVE_ENDPOINT ="http://dummyEndpoint";
    
    String TEST_EVENT_COLLECTION_KEY ="AddTestCustomer";
    String TEST_EVENT_USERNAME = "Administrator";
    String TEST_EVENT_SOURCE = "Taleo";
    String TEST_EVENT_DESC = "Some description";
    
    ServiceInvokeEvent TEST_SERVICE_OBJ = ServiceInvokeEventFactory.createVanillaSIE(TEST_SERVICE_NAME, true);
    String TEST_SERVICE_KEY = "uddi:2dfa9970-8101-11dd-bf72-d601e72114ed";
    
    String TEST_SESSION_ID = "MyCookieSessionID";
    String TEST_POLICY_ACTION_PD = "PerformanceDataCollection";
    String TEST_RT_POLICY_NAME = "PgmenRTPolicy";
    String TEST_REQUEST_PAYLOAD = "requestPayload";
    String TEST_RESPONSE_PAYLOAD = "responsePayload";
    /**
     * Mirrors how the request and response lengths are summed into the total data size: 14 + 15 =
     * 29.
     */
    int TEST_DATA_SIZE = TEST_REQUEST_PAYLOAD.length()+TEST_RESPONSE_PAYLOAD.length();
    String TEST_MONITORED_ATTRIBUTE = "avg_resp > 3000";
    String TEST_ALERT_MESSAGE = "Hey this service is slow!";
    
    
    String TEST_PARTNER_ID = "SomePartnerId";
    String TEST_TARGET_NAME = "testTargetName";
    String TEST_COLLECTOR_KEY = "MyCollectorKey";
    int TEST_TENANT_ID = 23 ;
    int TEST_DEFAULT_TENANT_ID = 12;
    String TEST_CONNECTOR_NAME = "Connector-Name" ;
    String TEST_PROVIDER_NAME = "Provider-Name";
     
    String TEST_SUCCESS_STATUS = "SUCCESS";
    String TEST_FAILURE_STATUS = "FAILURE";
 
}
