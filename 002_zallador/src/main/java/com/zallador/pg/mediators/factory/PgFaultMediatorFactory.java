package com.zallador.pg.mediators.factory;

import com.zallador.apigateway.api.model.policy.PolicyAction;
import com.zallador.apigateway.api.model.policy.PolicyActionParameter;
import com.zallador.pg.mediators.PGDynamicFaultMediatorBase;
import com.zallador.pg.mediators.variables.transformation.TupleConfiguration;
import com.zallador.pg.policy.ConvertorHelper;

import java.util.Map;
import java.util.Properties;

import org.apache.axiom.om.OMElement;
import org.apache.synapse.Mediator;
import org.apache.synapse.config.xml.FaultMediatorFactory;

/**
 * Used to create PG native PGDynamicFaultMediatorBase mediators
 * 
 *
 */
public class PgFaultMediatorFactory extends FaultMediatorFactory {

	
	/* (non-Javadoc)
	 * @see org.apache.synapse.config.xml.FaultMediatorFactory#createSpecificMediator(org.apache.axiom.om.OMElement, java.util.Properties)
	 * Factory of FaultMediator (POJO) used to inject the namespaces.
	 */
	public Mediator createSpecificMediator(OMElement omFaultMediatorConfig,
			Properties props) {
		Object policyActionObj = props.get("PolicyAction");
		if(policyActionObj != null){
			//Namespaces loading, from PolicyAction
			
			PolicyAction policyAction = (PolicyAction) policyActionObj;
			
			PolicyActionParameter transformationMetadata = ConvertorHelper.getPolicyParameter("transformationMetadata",policyAction.getParameters());
			if(transformationMetadata != null){
				Map<String, String> namespaceMap = null;
				
				namespaceMap = new TupleConfiguration.Builder().getTuples(transformationMetadata, "namespace", "prefix", "uri");
					
				return new PGDynamicFaultMediatorBase(omFaultMediatorConfig,namespaceMap);
			}
		}
			
		return new PGDynamicFaultMediatorBase(omFaultMediatorConfig);
	}

}
