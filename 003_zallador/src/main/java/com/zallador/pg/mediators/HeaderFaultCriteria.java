/*
 * Adds nothing of its own: fault checks come from BaseHeaderFaultCriteria, and the reader and
 * writer choice comes from IMessageContextReaderWriter defaults.
 */
package com.zallador.pg.mediators;

import com.zallador.pg.service.type.ServiceType;
import com.zallador.pg.service.type.SupportedServiceTypes;

@SupportedServiceTypes({ ServiceType.SOAP, ServiceType.ODATA, ServiceType.REST, ServiceType.WEBSOCKET })
public class HeaderFaultCriteria extends BaseHeaderFaultCriteria implements IMessageContextReaderWriter {

    public HeaderFaultCriteria() {

    }
}
