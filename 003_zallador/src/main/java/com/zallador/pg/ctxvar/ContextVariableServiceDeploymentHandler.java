/*
 * When a SOAP, REST or OData service is deployed, finds the custom variables named by its
 * context-based routing policies and declares them under the service's API id with the
 * ContextVariableManager singleton; undeploy removes them again. handleDeploy reads the API's
 * policy actions per resource from the association store bean and passes each routing action to
 * prepareContextVariables. It merges the name-to-type maps that come back and hands the result to
 * declareVariable.
 */
package com.zallador.pg.ctxvar;

import com.zallador.pg.service.type.ServiceType;
import com.zallador.apigateway.api.model.policy.PolicyAction;
import com.zallador.apigateway.api.model.policy.PolicyActionParameter;
import com.zallador.pg.config.IDeploymentHandler;
import com.zallador.pg.exceptions.DeploymentException;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.service.IAPIPolicyAssociationStore;
import com.zallador.pg.service.Service;
import com.zallador.pg.service.type.SupportedServiceTypes;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

@SupportedServiceTypes({ServiceType.SOAP, ServiceType.REST, ServiceType.ODATA})
public class ContextVariableServiceDeploymentHandler implements IDeploymentHandler<Service> {
	protected static final PGLoggingResources LOG_RES = new PGLoggingResources(ContextVariableServiceDeploymentHandler.class, ILoggerProvider.LoggingFacility.SERVICE_MANAGEMENT);
	private static final PGLogger logger = LOG_RES.logger();
	
	protected final ClassLoader CLASS_LOADER = LOG_RES.loader();

	protected String getBundleName(){return LOG_RES.bundleName();}
	public static final String CONTEXT_RULES = "contextRules";
	public static final String CONTEXT_CONDITION = "contextCondition";
	public static final String CONDITION_VARIABLE = "conditionVariable";
	public static final String CUSTOM = "custom";
	public static final String CONDITION_KEY = "conditionKey";
	public static final String CONDITION_DATA_TYPE = "conditionDataType";
	public static final String INTEGER="Integer";
	public static final String STRING="String";
	public static final String CUSTOM_VARIBALE_NAMESPACE = "http://mediator.zallador.com/custom";
	public static final String CONTEXT_BASED_ROUTING = "contextBasedRouting";

	public static final String BEAN_NAME = "ContextVariableServiceDeploymentHandler";
	
	public ContextVariableServiceDeploymentHandler(){
	}
	
	@Override
	public boolean handleDeploy(Service service) throws DeploymentException {
		// Keyed by condition key, so a key found in several actions is kept once, with the data
		// type from the later putAll.
		Map<String, String> contextVaribles = new HashMap<>();
		IAPIPolicyAssociationStore associationManager = (IAPIPolicyAssociationStore) BeanConfigUtil
				.getInstance().getBean("apiPolicyAssociationStore");
		// Maps each resource id of the API to its policy actions; only the action lists are used
		// here.
		Map<String, List<PolicyAction>> resourceEnforcementForAPI = associationManager
				.getTreeForAPI(service.getApiId());
		for (Map.Entry<String, List<PolicyAction>> resourceID : resourceEnforcementForAPI
				.entrySet()) {
			List<PolicyAction> allActions = resourceID.getValue();
			for (PolicyAction action : allActions) {
				if (isContextBasedRoutingPolicy(action)) {
					contextVaribles.putAll(prepareContextVariables(service, action));
				}
			}
		}
		if(null != contextVaribles && !contextVaribles.isEmpty()){
			declareVariable(service.getApiId(), contextVaribles);
		}
		return true;
	}

	@Override
	public void handleUndeploy(Service service,boolean isShuttingDown) {
		// Removal uses the same API id as declaration and does not depend on isShuttingDown.
		ContextVariableManager.inst().removeCustomContextVariables(service.getApiId());
	}
	
	// Calling equals on the constant makes a null template key give false instead of throwing.
	public static boolean isContextBasedRoutingPolicy(PolicyAction action) {
		String templateKey = action.getTemplateKey();
		if (CONTEXT_BASED_ROUTING.equals(templateKey)) {
			return true;
		}
		return false;
	}
	
	// Walks three levels, contextRules to contextCondition to condition parameters, and returns a
	// map of condition key to type name. A conditionVariable of custom turns capture on;
	// conditionKey and conditionDataType, in either order, complete a pair, which is stored before
	// the state is cleared. The state lives outside all loops, so capture can span conditions and
	// rules. Example: custom, ns:orderId, Integer gives {ns:orderId=int}.
	public Map<String, String> prepareContextVariables(Service service,PolicyAction action) {
		List<PolicyActionParameter> outerActionParams = action.getParameters();
		String contextKey = null;
		String dataType = null;
		boolean isCustom = false;
		Map<String, String> contextVariablesMap = new HashMap<>();	
		for(PolicyActionParameter params : outerActionParams){
			if(CONTEXT_RULES.equals(params.getTemplateKey())){
				PolicyActionParameter contextRule = params;
				List<PolicyActionParameter> innerActionParams = contextRule.getParameters();
				Iterator<PolicyActionParameter> innerIterator = innerActionParams.iterator();
				while(innerIterator.hasNext()){
					PolicyActionParameter policyActionParameter = (PolicyActionParameter) innerIterator.next();
					if(CONTEXT_CONDITION.equals(policyActionParameter.getTemplateKey())){
						PolicyActionParameter contextCondition = policyActionParameter;
						List<PolicyActionParameter> contextConditions = contextCondition.getParameters();
						Iterator<PolicyActionParameter> condition = contextConditions.iterator();
						while (condition.hasNext()) {
							PolicyActionParameter policyInEachCondition = (PolicyActionParameter) condition.next();
							String templateKey = policyInEachCondition.getTemplateKey();
							if(CONDITION_VARIABLE.equals(templateKey)){
								// Only the first value is read, cast to String; an empty value
								// list makes get(0) throw.
								String conVar = (String) policyInEachCondition.getValues().get(0);
								if(null != conVar && CUSTOM.equals(conVar)){
									isCustom = true;
								}
							}
							// Checked after the conditionVariable test in the same pass, so a key
							// or data type listed before the custom marker is not captured.
							if(isCustom){
								if(CONDITION_KEY.equals(templateKey)){
									contextKey = (String) policyInEachCondition.getValues().get(0);
									// Header-based keys are not declared as custom variables
									if(contextKey.matches("^PROTOCOL_HEADERS\\[.+\\]") || contextKey.matches("^SOAP_HEADERS\\[\\d+\\]")){
										// For example PROTOCOL_HEADERS[Accept] or SOAP_HEADERS[0];
										// clearing all state and skipping the pair check means a
										// data type that follows is ignored until the next custom
										// marker.
										isCustom = false;
										contextKey = null;
										dataType = null;
										continue;
									}								
								}
								if(CONDITION_DATA_TYPE.equals(templateKey)){
									String conDataType = (String) policyInEachCondition.getValues().get(0);
									// Any value other than Integer or String leaves dataType
									// unchanged, so no pair is stored for it.
									if(INTEGER.equals(conDataType)){
										dataType = "int";
									}
									else if(STRING.equals(conDataType)){
										dataType = "string";
									}							
								}
								if(null != contextKey && null != dataType){
									contextVariablesMap.put(contextKey, dataType);
									isCustom = false;
									contextKey = null;
									dataType = null;
								} 
							}				
						}
					}
				}
			}		
		}
		return contextVariablesMap;
	}

	// Splits each key on colons: ns:orderId becomes local part orderId with prefix ns in the
	// custom namespace, and a key with no colon becomes a bare local name. Pieces after the second
	// are dropped, so a:b:c gives prefix a and local part b.
	private void declareVariable(String apiId, Map<String, String> contextVariables) {
		QName varNameQ = null;
		for (Map.Entry<String, String> entry : contextVariables.entrySet()) {
			String[] names = entry.getKey().split(":");
			int size = names == null ? 0 : names.length;
			if (size > 1) {
				String nsPrefix = names[0];
				String localPart = names[1];
				varNameQ = new QName(CUSTOM_VARIBALE_NAMESPACE, localPart, nsPrefix);
			} else if (size == 1) {
				varNameQ = new QName(names[0]);
			}
			// Registered under the API id as writable, with no initial value and the type name
			// that prepareContextVariables produced.
			ContextVariableManager.inst().createCustomContextVariable(apiId, varNameQ, entry.getValue(), false, null);
		}
	}
}
