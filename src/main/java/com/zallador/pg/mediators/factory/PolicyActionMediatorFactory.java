package com.zallador.pg.mediators.factory;

import com.zallador.apigateway.api.model.policy.PolicyAction;
import com.zallador.apigateway.api.model.policy.PolicyActionParameter;

import java.util.List;
import java.util.Properties;

import javax.xml.namespace.QName;

import org.apache.axiom.om.OMElement;
import org.apache.synapse.Mediator;
import org.apache.synapse.config.xml.MediatorFactory;

public abstract class PolicyActionMediatorFactory implements MediatorFactory {
    
	public static final String INVOKEESB_MEDIATOR_FACTORY_NAME="invokeESBMediatorFactory";
	public static final String XSLTLIST_MEDIATOR_FACTORY_NAME="xsltListMediatorFactory";
	public static final String XSLT_POLICY_CONVERTOR_NAME="xsltPolicyActionConvertor";
	public static final String AMQP_POLICY_MEDIATOR_FACTORY = "amqpMediatorFactory";
	public static final String CUSTOM_DESTINATION_POLICY_MEDIATOR_FACTORY = "customDestinationMediatorFactory";
	
	public abstract Mediator createMediator(PolicyAction action);
	
	@Override
    public Mediator createMediator(OMElement elem, Properties properties) {
        throw new UnsupportedOperationException();
    }
	@Override
    public QName getTagQName() {
        throw new UnsupportedOperationException();
    }
	
	public Mediator createMediator(List<PolicyActionParameter> parameters,
			String templateKey) {
		return null;
	}
	
}
