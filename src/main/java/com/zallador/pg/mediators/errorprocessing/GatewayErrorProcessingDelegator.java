/*
 * Routes fault handling by the service type of the gateway message context. SOAP services use
 * PGDynamicFaultMediator; REST and every other type use PGDynamicFaultMediatorHttp. Each is built
 * around the given base mediator.
 */
package com.zallador.pg.mediators.errorprocessing;

import com.zallador.pg.service.type.ServiceType;
import com.zallador.pg.context.GatewayMessageContext;
import com.zallador.pg.mediators.PGDynamicFaultMediator;
import com.zallador.pg.mediators.PGDynamicFaultMediatorBase;
import com.zallador.pg.mediators.PGDynamicFaultMediatorHttp;
import com.zallador.pg.service.Service;

import org.apache.synapse.MessageContext;

public class GatewayErrorProcessingDelegator implements IErrorProcessingDelegator {

    @Override
    public boolean delegate(MessageContext synCtx, PGDynamicFaultMediatorBase baseFaultMediator) {
        // The cast requires the Synapse context to be a GatewayMessageContext.
        Service service = ((GatewayMessageContext) synCtx).getService();
        ServiceType serviceType = service.getServiceType();
        if (serviceType != null) {
            switch (serviceType) {
	            case REST:
	                return new PGDynamicFaultMediatorHttp(baseFaultMediator).mediate(synCtx);
	            case SOAP:
	                return new PGDynamicFaultMediator(baseFaultMediator).mediate(synCtx);
	            default:
	                return new PGDynamicFaultMediatorHttp(baseFaultMediator).mediate(synCtx);
           }
        }

        // A service with no type is not mediated, and the method reports true.
        return true;
    }

}
