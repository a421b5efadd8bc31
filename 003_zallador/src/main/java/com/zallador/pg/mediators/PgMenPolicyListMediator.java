/*
 * Synapse list mediator that also carries the service name given at construction. getServiceName
 * returns it, and the protected field is the only way to change it afterwards.
 */
package com.zallador.pg.mediators;

import com.zallador.pg.service.type.ServiceType;
import com.zallador.pg.service.type.SupportedServiceTypes;

import org.apache.synapse.mediators.AbstractListMediator;

@SupportedServiceTypes({ServiceType.SOAP, ServiceType.REST})
public class PgMenPolicyListMediator extends AbstractListMediator {

	protected String _serviceName = null;
	
    public PgMenPolicyListMediator(String serviceName) {
    	_serviceName = serviceName;
    }
    
    public String getServiceName() {
    	return _serviceName;
    }

}
