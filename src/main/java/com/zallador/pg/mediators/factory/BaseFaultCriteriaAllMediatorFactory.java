/*
 * Turns a fault-criteria-all element into a FaultCriteriaAll mediator. When the properties hold a
 * PolicyAction, a transformation mediator and a custom variables mediator are derived from it, and
 * the invokeISService parameters under its preProcessingSteps and postProcessingSteps are
 * collected. Each service named inside an invokeESBParam child is then paired, in order, with
 * those parameters and turned into a mediator by the invoke-ESB factory from the bean container,
 * while every other child is resolved through the inherited mediator provider.
 */
package com.zallador.pg.mediators.factory;

import com.zallador.apigateway.api.model.policy.PolicyAction;
import com.zallador.apigateway.api.model.policy.PolicyActionParameter;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.content.identification.IPayloadIdentifierFactory;
import com.zallador.pg.logging.provider.ILogger;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;
import com.zallador.pg.mediators.BaseTransformationMediator;
import com.zallador.pg.mediators.FaultCriteriaAll;
import com.zallador.pg.mediators.custom.extension.CustomVariablesMediator;
import com.zallador.pg.mediators.variables.transformation.TupleConfiguration;
import com.zallador.pg.policy.ConvertorHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.xml.namespace.QName;

import org.apache.axiom.om.OMElement;
import org.apache.synapse.Mediator;
import org.apache.synapse.SynapseConstants;

public class BaseFaultCriteriaAllMediatorFactory extends AbstractListMediatorFactory implements
		IPayloadIdentifierFactory {
	
	private static final QName FAULTCRITERIASALL_Q = new QName(
	        SynapseConstants.SYNAPSE_NAMESPACE, "fault-criteria-all");
	
	private static final QName INVOKE_ESB_PARAM_Q = new QName(SynapseConstants.SYNAPSE_NAMESPACE,
		    "invokeESBParam");
	/**
	 * Read without a namespace, unlike the element names.
	 */
	private static final QName INVOKE_ESB_SERVICENAME_Q = new QName("service");
	private static final ILoggingResources LOG_RES = ConfigProvider
    .getInstance().getLoggingProvider().getLoggingResources(
	    BaseFaultCriteriaAllMediatorFactory.class,
            ILoggerProvider.LoggingFacility.POLICY_MANAGEMENT);
	private static final ILogger log = LOG_RES.logger();
	
	private static final String INVOKEESB_MEDIATOR_FACTORY_NAME = "invokeESBMediatorFactory";
	
	public QName getTagQName() {
		return FAULTCRITERIASALL_Q;
	}

	@Override
	protected Mediator createSpecificMediator(OMElement elem,
			Properties properties) {
		
		FaultCriteriaAll criteriaAll = new FaultCriteriaAll();
		StringBuilder deployMessage = new StringBuilder();
		deployMessage.append("Criterias:\n");
		deployMessage.append("Error Processing Steps:\n");
		PolicyActionMediatorFactory esbMediatorFactory = (PolicyActionMediatorFactory) ConfigProvider
				.getInstance().getBeanProvider()
				.getBean(INVOKEESB_MEDIATOR_FACTORY_NAME);
		// Start empty so that a missing PolicyAction or missing steps still leave lists to walk.
		List<PolicyActionParameter> invokeISParamsPreProcessing = new ArrayList<>();
		List<PolicyActionParameter> invokeISParamsPostProcessing = new ArrayList<>();
		Object policyActionObj = properties.get("PolicyAction");
		if (policyActionObj != null) {
		    PolicyAction policyAction = (PolicyAction) policyActionObj;
		    // Adding TransformationMediator and CustomVariablesMediator as Mediator
		    addTransformationMediator(criteriaAll, policyAction);
		    // The custom variables mediator is added to the list here, so it comes ahead of every
		    // mediator the loop below adds.
		    addCustomVariablesMediator(criteriaAll, policyAction);
                    // Collecting the invoke service parameters of preProcessingSteps and postProcessingSteps
                    PolicyActionParameter preProcessingSteps = ConvertorHelper
                            .getPolicyParameterByID("preProcessingSteps", policyAction.getParameters());
                    // Only invokeISService entries nested under preProcessingSteps are collected;
                    // the postProcessingSteps block below does the same for post-processing.
                    if (preProcessingSteps != null && preProcessingSteps.getParameters() != null) {
                        invokeISParamsPreProcessing = ConvertorHelper.getAllPolicyParametersByID(
                                "invokeISService", preProcessingSteps.getParameters());
                    }
                    PolicyActionParameter postProcessingSteps = ConvertorHelper
                            .getPolicyParameterByID("postProcessingSteps", policyAction.getParameters());
                    if (postProcessingSteps != null && postProcessingSteps.getParameters() != null) {
                        invokeISParamsPostProcessing = ConvertorHelper.getAllPolicyParametersByID(
                                "invokeISService", postProcessingSteps.getParameters());
                    }
                }
		
		Iterator faultCriteriaAllElementItr = elem.getChildElements();
        // A single cursor walks the pre-processing list and then the post-processing list, so the
        // services inside invokeESBParam must appear in the same order as the collected
        // parameters.
        List<PolicyActionParameter> currentList = invokeISParamsPreProcessing;
        int currentListSize = currentList.size();
        int currentListIndex = 0;
        boolean isPostProcessing = false;
		while (faultCriteriaAllElementItr.hasNext()) {
			OMElement faultCriteriaAllChild = (OMElement) faultCriteriaAllElementItr
					.next();
				if (faultCriteriaAllChild.getQName()
					.equals(INVOKE_ESB_PARAM_Q)) {
				OMElement esbNames = faultCriteriaAllChild
					.getFirstChildWithName(new QName(
					    SynapseConstants.SYNAPSE_NAMESPACE, "esbNames"));
				Iterator<OMElement> allInvokESBs = esbNames.getChildElements();
				while (allInvokESBs.hasNext()) {
					OMElement child = allInvokESBs.next();
					String serviceName = child
				            .getAttributeValue(INVOKE_ESB_SERVICENAME_Q);
					// once the pre-processing parameters are used up, continue with the post-processing ones
					if(currentListIndex == currentListSize){
	                    // Example: with two pre-processing parameters and one post-processing
	                    // parameter, services A and B take pre indexes 0 and 1; at service C the
	                    // index equals the size 2, so the cursor moves to post index 0 and the
	                    // template key becomes postProcessing.
	                    currentList = invokeISParamsPostProcessing;
	                    currentListSize = currentList.size();
	                    currentListIndex = 0;
	                    isPostProcessing = true;
	                }
					PolicyActionParameter invokeISParam = currentList.get(currentListIndex++);
					PolicyActionParameter serviceNameParam = ConvertorHelper
			                .getPolicyParameterByID("serviceName", invokeISParam.getParameters());
					// The service attribute must equal the first value of the parameter's
					// serviceName; on a mismatch an info message is logged and the element is
					// skipped, but the parameter stays consumed because the index was already
					// advanced, so the next name is paired with the next parameter.
					if(!serviceName.equals(serviceNameParam.getValues().get(0))) {
					    log.info("0002.0102");					    
					    continue;
					}	
					// Each matched service gets its own PolicyAction holding only that one
					// parameter, the stage key of the original action and a template key chosen by
					// the list the parameter came from.
					PolicyAction newPolicyAction = new PolicyAction();
					String templateKey = isPostProcessing ? "postProcessing" : "preProcessing";
					newPolicyAction.setTemplateKey(templateKey);
					PolicyAction policyAction = (PolicyAction) policyActionObj;
					newPolicyAction.setStageKey(policyAction.getStageKey());
					newPolicyAction.setParameters(Collections.singletonList(invokeISParam));
					criteriaAll.getList().add(
					        esbMediatorFactory.createMediator(newPolicyAction));
				}
				// The invokeESBParam element itself is never handed to the mediator provider.
				continue;
			}

			Mediator childMediator = getMediator(faultCriteriaAllChild,
					properties);
			// Unlike addChildren, an unresolved child is dropped silently instead of raising an
			// exception.
			if (childMediator != null) {
				criteriaAll.getList().add(childMediator);
			}
		}
		
		log.trace("0002.0034", new Object[] { deployMessage.toString() });
		
		return criteriaAll;
	}

	protected void addTransformationMediator(
			FaultCriteriaAll criteriaAll, PolicyAction policyAction) {
		BaseTransformationMediatorFactory transformationMediatorFactory = 
			new BaseTransformationMediatorFactory();
		BaseTransformationMediator transformationMediator = (BaseTransformationMediator) transformationMediatorFactory
				.createMediator(policyAction);
		// Condition checking during mediation is switched off, and the mediator is kept in its own
		// slot of FaultCriteriaAll rather than in the child list.
		transformationMediator.setConditionCheckDuringMediation(false);
		criteriaAll.setTransformationMediator(transformationMediator);
	}
	
	private void addCustomVariablesMediator(
			FaultCriteriaAll criteriaAll, PolicyAction policyAction) {
		CustomVariablesMediator customVariablesMediator = new CustomVariablesMediator();
        customVariablesMediator.setFaultHandling(true);     // this is fault mediator!!!
        
        PolicyActionParameter transformationMetadata = ConvertorHelper
            .getPolicyParameter("transformationMetadata", policyAction
                .getParameters());
        // Namespace prefixes come from the namespace tuples of transformationMetadata; without
        // that parameter no namespace map is set.
        if (transformationMetadata != null) {
            Map<String, String> namespaceMap = null;
            namespaceMap = new TupleConfiguration.Builder().getTuples(
                transformationMetadata, "namespace", 
                    "prefix", "uri");
            customVariablesMediator.setNsMap(namespaceMap);
        }
        
        PolicyActionParameter customVariables = ConvertorHelper
            .getPolicyParameter("customVariables", policyAction
                .getParameters());
        // Variables come from customVariable tuples with variable and value fields; without the
        // parameter no map is set, but the mediator is still added.
        if (customVariables != null) {
            Map<String, String> customVariablesMap = new TupleConfiguration.Builder().getTuples(
                customVariables, "customVariable", 
                    "variable", "value");
            customVariablesMediator.setCustomVariablesMap(customVariablesMap);
        }
		criteriaAll.getList().add(customVariablesMediator);
	}

	public FaultCriteriaAll createFaultCriteriaAll(){
		return new FaultCriteriaAll();
	}

}
