/*
 * Runs a list of mediators in the order they were added, all on the same message context, and
 * stops at the first one that returns false; the mediators after it never run.
 */
package com.zallador.pg.mediators;

import com.zallador.pg.service.type.ServiceType;
import com.zallador.pg.service.type.SupportedServiceTypes;

import java.util.ArrayList;

import org.apache.synapse.Mediator;
import org.apache.synapse.MessageContext;
import org.apache.synapse.mediators.AbstractMediator;

//Runs the outbound policy mediators in order and stops at the first one that fails.
@SupportedServiceTypes({ServiceType.SOAP, ServiceType.REST_IN_SOAP_STACK})
public class MessageOutboundPolicyMediator extends AbstractMediator{

    // getMediators returns this list itself, so changes made through it affect later mediate
    // calls.
    ArrayList<Mediator> outboundPolicyMediators = new ArrayList<Mediator>();

    public MessageOutboundPolicyMediator() {
        super();
    }

    @Override
    public boolean mediate(MessageContext synCtx) {
        // An empty list leaves this true, so the message passes.
        boolean processingSucceeded = true;

        for (Mediator med : outboundPolicyMediators) {
            processingSucceeded = med.mediate(synCtx);
            if (!processingSucceeded)
                break;
        }
        return processingSucceeded;
    }

    public void addMediator(Mediator med) {
        outboundPolicyMediators.add(med);
    }

    public ArrayList<Mediator> getMediators() {
        return outboundPolicyMediators;
    }
}
