package com.zallador.pg.mediators.routing;

import com.zallador.pg.service.type.ServiceType;
import com.zallador.pg.service.type.SupportedServiceTypes;

import java.util.Iterator;

import org.apache.synapse.Mediator;
import org.apache.synapse.MessageContext;
import org.apache.synapse.mediators.AbstractListMediator;

@SupportedServiceTypes({ ServiceType.SOAP, ServiceType.REST_IN_SOAP_STACK, ServiceType.REST, ServiceType.ODATA })
public class DynamicRoutingMediator extends AbstractListMediator {

    /**
     * Runs the child mediators until one of them matches the given message
     *
     * @param synCtx
     *            the current message
     * @return true if a child mediator matched
     */
    public boolean mediate(MessageContext synCtx) {
        boolean result = false;

        Iterator iter = mediators.iterator();
        while (iter.hasNext()) {
            Mediator m = (Mediator) iter.next();
            // Same first-match rule as the other routing mediators, without logging. Children run
            // in list order, and an empty list yields false.
            result = m.mediate(synCtx);
            if (result)
                break;
        }

        return result;
    }
}
