/*
 * Builds the send mediator for a Synapse send element, parsing any nested endpoint element into an
 * anonymous endpoint through the PG endpoint factory. The parsed endpoint is initialized against
 * the gateway's Synapse environment only when one exists, and is otherwise attached uninitialized.
 * Subclasses can supply a different send mediator or endpoint factory through the two protected
 * hooks.
 */
package com.zallador.pg.config;

import com.zallador.pg.PolicyGateway;
import com.zallador.pg.config.endpoints.PGEndpointFactory;

import java.util.Properties;

import javax.xml.namespace.QName;

import org.apache.axiom.om.OMElement;
import org.apache.synapse.Mediator;
import org.apache.synapse.SynapseException;
import org.apache.synapse.config.xml.SendMediatorFactory;
import org.apache.synapse.endpoints.Endpoint;
import org.apache.synapse.mediators.builtin.SendMediator;

public class PGSendMediatorFactory extends SendMediatorFactory {

    private static final QName SEND_Q
            = new QName("http://ws.apache.org/ns/synapse", "send");
    private static final QName ENDPOINT_Q
            = new QName("http://ws.apache.org/ns/synapse", "endpoint");

    public Mediator createSpecificMediator(OMElement elem, Properties props) {
        SendMediator sm = createSendMediator();
        OMElement epElement = elem.getFirstChildWithName(ENDPOINT_Q);
        if (epElement != null) {
            // Parse the endpoint element and set the anonymous endpoint for the send mediator
            PGEndpointFactory epFact = getPGEndpointFactory();
            // An unparsable endpoint element is rejected with SynapseException; a send element
            // with no endpoint child yields a mediator without one.
            Endpoint endpoint = epFact.getEndpointFromElement(epElement, true);
            if (endpoint == null) {
                throw new SynapseException("Invalid endpoint format");
            }
            // initialize the parsed endpoint with the PG synapse environment, if there is one
            if (PolicyGateway.getInstance().getPGSynapseEnvironment() != null) {
                endpoint.init(PolicyGateway.getInstance().getPGSynapseEnvironment());
            }
            sm.setEndpoint(endpoint);
        }
        return sm;
    }

    /**
     * The send mediator the element configures; subclasses supply their own (sendjms).
     */
    protected SendMediator createSendMediator() {
        return new SendMediator();
    }

    protected PGEndpointFactory getPGEndpointFactory() {
        return PGEndpointFactory.get();
    }

    /**
     * This element name determines which configuration elements the factory handles.
     */
    public QName getTagQName() {
        return SEND_Q;
    }
}
