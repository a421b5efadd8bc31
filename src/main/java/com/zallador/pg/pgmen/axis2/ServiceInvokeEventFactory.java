/*
 * Builds ServiceInvokeEvent instances filled with fixed sample values, with timestamps back-dated
 * from the current time and fault fields set only when the error flag is true. The two-argument
 * form delegates to the six-argument form with elapsed values of 25, 20, 15 and 10 milliseconds.
 */
package com.zallador.pg.pgmen.axis2;

import com.zallador.pg.pgmen.PgMenConstants;

/**
 * Used to create instances of ServiceInvokeEvent.
 */
public class ServiceInvokeEventFactory implements PgMenConstants
{
	public static final String ERROR_MESSAGE = "test exception";
	
	public static ServiceInvokeEvent createVanillaSIE(String inServiceName, boolean inErrorFlag) 
	{
		return createVanillaSIE(inServiceName,inErrorFlag,25,20,15,10);
	}
	
	public static ServiceInvokeEvent createVanillaSIE(String inServiceName, boolean inErrorFlag,
			int inElapsedReqInMillis, int inElapsedReqOutMillis, 
			int inElapsedRespInMillis, int inElapsedRespOutMillis)
	{
		
		// The service name fills both constructor arguments and is reused as the display name.
		ServiceInvokeEvent returnEvent = new ServiceInvokeEvent(inServiceName,inServiceName);
		
		returnEvent.setServiceDisplayName(inServiceName);
		returnEvent.setOperationName("YearsOfService");
		returnEvent.setTargetEPR("http://dummyEndpoint");
		returnEvent.setConsumerName("AVS");
		returnEvent.setSessionId("MyCookieSessionID");
		returnEvent.setConsumerIP("10.128.81.32");
		returnEvent.setCollectionKey("AddTestCustomer");
		returnEvent.setUsername("Administrator");
		returnEvent.setConsumerId("AVS");
		
		returnEvent.setServiceFault(inErrorFlag);
		
		// Back-date each timestamp from now by its elapsed value so there is a known
		// delta between the first and last values.
		long nowMillis = System.currentTimeMillis();
		returnEvent.setRequestInMillis(nowMillis - inElapsedReqInMillis);
		returnEvent.setRequestOutMillis(nowMillis - inElapsedReqOutMillis);
		returnEvent.setResponseInMillis(nowMillis - inElapsedRespInMillis);
		// A faulting event gets a zero offset, so its response-out time is now; with the defaults,
		// request-in is now minus 25 and response-out is now rather than now minus 10.
		int tm = (inErrorFlag ? 0 : inElapsedRespOutMillis);
		returnEvent.setResponseOutMillis(nowMillis - tm);

		if ( inErrorFlag )
		{
			Exception err = new Exception(ERROR_MESSAGE);
			
			returnEvent.setFaultReason(err);
			returnEvent.setFaultCode("8888");
		}
		return returnEvent;
	}
}
