/*
 * Policy mediator list tagged with the name of the service it was built for; the name is set only
 * in the constructor and is read back through getServiceName.
 */
package com.zallador.pg.mediators;

import com.zallador.pg.service.type.ServiceType;
import com.zallador.pg.service.type.SupportedServiceTypes;

import org.apache.synapse.mediators.AbstractListMediator;

/**
 * Holds a list of PG Policy Mediators for a service.
 */
@SupportedServiceTypes({
    ServiceType.SOAP,
    ServiceType.REST_IN_SOAP_STACK
})
public class PgMenPolicyListMediator extends AbstractListMediator
{
    protected String _serviceName = null;
    
    public PgMenPolicyListMediator(String serviceName)
    {
        super();
        _serviceName = serviceName;
    }
    
    public String getServiceName()
    {
        return _serviceName;
    }
}
