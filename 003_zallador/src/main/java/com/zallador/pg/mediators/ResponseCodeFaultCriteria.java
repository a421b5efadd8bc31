/*
 * Inherits all behaviour from BaseResponseCodeFaultCriteria. It only adds the
 * IMessageContextReaderWriter type and declares support for SOAP, OData, REST and WebSocket
 * services.
 */
package com.zallador.pg.mediators;

import com.zallador.pg.service.type.ServiceType;
import com.zallador.pg.service.type.SupportedServiceTypes;

@SupportedServiceTypes({ServiceType.SOAP,ServiceType.ODATA,ServiceType.REST,ServiceType.WEBSOCKET})
public class ResponseCodeFaultCriteria extends BaseResponseCodeFaultCriteria implements
		IMessageContextReaderWriter {
	
}
