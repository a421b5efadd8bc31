/*
 * Adapts an XSLTMediator so its transform can run later as an ordinary mediator, for example
 * inside a LazyMediatorProcessor list, using this mediator's own trace settings for the message.
 */
package com.zallador.pg.mediators.lazyprocessing;

import com.zallador.pg.mediators.xslt.XSLTMediator;
import com.zallador.pg.service.type.ServiceType;
import com.zallador.pg.service.type.SupportedServiceTypes;

import org.apache.synapse.MessageContext;
import org.apache.synapse.mediators.AbstractMediator;

@SupportedServiceTypes({ ServiceType.SOAP, ServiceType.REST_IN_SOAP_STACK })
public class LazyXSLTMediator extends AbstractMediator {
    private XSLTMediator parent;

    public LazyXSLTMediator(XSLTMediator med) {
        this.parent = med;
    }

    @Override
    public boolean mediate(MessageContext synCtx) {
        boolean traceOn = isTraceOn(synCtx);
        boolean traceOrDebugOn = isTraceOrDebugOn(traceOn);

        parent.performXSLT(synCtx, traceOrDebugOn, traceOn, true);

        // Always reports success, whatever the transform did, so it never stops an AND chain such
        // as LazyMediatorProcessor.process.
        return true;
    }

}
