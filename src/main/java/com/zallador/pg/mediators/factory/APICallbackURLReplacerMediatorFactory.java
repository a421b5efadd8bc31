/*
 * Produces an APICallbackURLReplacerMediator for a policy action and reports callbackURLReplacer
 * as its tag name. The annotation limits it to REST services.
 */
package com.zallador.pg.mediators.factory;

import com.zallador.pg.service.type.ServiceType;
import com.zallador.apigateway.api.model.policy.PolicyAction;
import com.zallador.pg.mediators.APICallbackURLReplacerMediator;
import com.zallador.pg.service.type.SupportedServiceTypes;

import javax.xml.namespace.QName;

import org.apache.synapse.Mediator;

/********************************************************************************
 * The factory to build the API callback URL replacer mediator.
 */
@SupportedServiceTypes({ ServiceType.REST })
public class APICallbackURLReplacerMediatorFactory extends PolicyActionMediatorFactory
{

	private static final QName HTTP_CONFIG_Q = new QName("http://ws.apache.org/ns/synapse",
			"callbackURLReplacer");

	@Override
    public Mediator createMediator(PolicyAction action)
    {

		// Nothing is read from the action; each call returns a new mediator in its default state.
		APICallbackURLReplacerMediator apiCallbackURLReplacerMediator = new APICallbackURLReplacerMediator();

        return apiCallbackURLReplacerMediator;
    }

	public QName getTagQName() {
		// This is the element name the factory reports for matching configuration.
		return HTTP_CONFIG_Q;
	}
}
