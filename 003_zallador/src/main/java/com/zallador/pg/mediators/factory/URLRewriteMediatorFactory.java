/*
 * Builds a URLRewriteMediator for ODATA services; the policy action is not read, so each call
 * returns a fresh mediator with no settings applied.
 */
package com.zallador.pg.mediators.factory;

import com.zallador.pg.service.type.ServiceType;
import com.zallador.apigateway.api.model.policy.PolicyAction;
import com.zallador.pg.mediators.URLRewriteMediator;
import com.zallador.pg.service.type.SupportedServiceTypes;

import org.apache.synapse.Mediator;

@SupportedServiceTypes(ServiceType.ODATA)
public class URLRewriteMediatorFactory extends PolicyActionMediatorFactory {
    @Override
    public Mediator createMediator(PolicyAction action) {
        URLRewriteMediator mediator = new URLRewriteMediator();
        return mediator;
    }
}
