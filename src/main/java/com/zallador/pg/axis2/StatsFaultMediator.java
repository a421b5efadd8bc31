/*
 * Marked as supporting SOAP services only; its mediate step always returns true, so Synapse goes
 * on with the next mediator.
 */
package com.zallador.pg.axis2;

import com.zallador.pg.service.type.ServiceType;
import com.zallador.pg.service.type.SupportedServiceTypes;

import org.apache.synapse.MessageContext;
import org.apache.synapse.mediators.AbstractMediator;

/**
* Pass-through mediator that leaves the message untouched.
*/

@SupportedServiceTypes(ServiceType.SOAP)
public class StatsFaultMediator extends AbstractMediator {

    /**
     * Keeps no state, so no setup is needed.
     */
    public StatsFaultMediator() {
        
    }
    
    /**
     * Returning false would stop the enclosing sequence at this point.
     */
    @Override
    public boolean mediate(MessageContext inSynCtx) {
        // intentionally a no-op
        return true;
    }
}
