package com.zallador.pg.mediators.mashup;

import com.zallador.apigateway.api.model.GatewayAPI;
import com.zallador.apigateway.api.model.policy.PolicyAction;
import com.zallador.apigateway.api.model.rest.MethodType;
import com.zallador.pg.api.IAPIManager;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.context.GatewayMessageContext;
import com.zallador.pg.dispatch.ServiceFinderMatch;
import com.zallador.pg.exceptions.IExceptionProvider;
import com.zallador.pg.logging.provider.ILogger;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;
import com.zallador.pg.mediators.GatewayTracer;
import com.zallador.pg.mediators.NamedAbstractMediator;
import com.zallador.pg.mediators.mashup.configuration.AggregatorConfiguration;
import com.zallador.pg.mediators.mashup.configuration.InvocationDetails;
import com.zallador.pg.mediators.mashup.configuration.RequestConfiguration;
import com.zallador.pg.mediators.utils.MessageContextReader;
import com.zallador.pg.mediators.utils.MessageContextRestReader;
import com.zallador.pg.mediators.utils.MessageContextRestWriter;
import com.zallador.pg.mediators.utils.MessageContextWriter;
import com.zallador.pg.mediators.variables.transformation.ITransformationConfig;
import com.zallador.pg.mediators.variables.transformation.TupleConfiguration;
import com.zallador.pg.mediators.variables.transformers.ITransformer;
import com.zallador.pg.pgmen.ServiceInvokeEventHolder;
import com.zallador.pg.pgmen.axis2.ServiceInvokeEvent;
import com.zallador.pg.policy.IPolicy;
import com.zallador.pg.policy.IRuntimePolicyManager;
import com.zallador.pg.rest.RestMessageContext;
import com.zallador.pg.service.IAPIPolicyAssociationStore;
import com.zallador.pg.utils.RuntimePolicyUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.synapse.Mediator;
import org.apache.synapse.MessageContext;

/**
 * Invokes a participating API as one step of a mashup. The request is built in
 * a new message context, on which the outbound authentication and routing
 * policies of the participating API are executed.
 *
 */
public class MashupSendMediator extends NamedAbstractMediator {
	

	// load logger
	static final ILoggingResources LOG_RES = ConfigProvider.getInstance().getLoggingProvider()
	        .getLoggingResources(MashupSendMediator.class,
	                ILoggerProvider.LoggingFacility.ROUTING);
	
	static ILogger logger = LOG_RES.logger();
	
	/**
	 * Template keys of policy actions treated as routing. Only membership matters, not order.
	 */
	private static final List<String> ROUTING_TEMPLATE_KEYs = new ArrayList<>(5);
    
	/**
	 * Property used to store the message contexts of the executed mashup steps
	 */
	public static final String MASHUP_RESPONSE_VARIABLES = "mashup.response.variables";
	
	/**
	 * Property used to store the custom variables from the mashup
	 */
	public static final String MASHUP_CUSTOM_PIPELINEVARIABLES = "mashup.custom.pipeline.variables";
	
	/**
	 * Property used to mark a mashup execution
	 */
	public static final String MASHUP_EXECUTION = "mashup.execution";
	
    /**
     * Property that, when set, makes this mediator skip the invocation
     */
    public static final String MASHUP_SRC_LOADED = "mashup.src.loaded";
 
	
	static {
    	ROUTING_TEMPLATE_KEYs.add("straightThroughRouting");
		ROUTING_TEMPLATE_KEYs.add("contentBasedRouting");
		ROUTING_TEMPLATE_KEYs.add("contextBasedRouting");
		ROUTING_TEMPLATE_KEYs.add("loadBalancerRouting");
		ROUTING_TEMPLATE_KEYs.add("dynamicRouting");
		
	}
	
    /***
     * 
     * Configuration for this step
     */
    private RequestConfiguration configuration;
    
    /**
     * Replaced by the constructor argument, so the empty list applies only if no list is passed.
     */
    private List<Mediator> advancedTransformationMediators = new ArrayList<>();

    /**
     * @param inConfiguration is the configuration details for this step
     * 
     * @param esbTransformationMediators the esb mediators
     */
	public MashupSendMediator(RequestConfiguration inConfiguration, List<Mediator> esbTransformationMediators) {
		this.configuration = inConfiguration;
		this.advancedTransformationMediators = esbTransformationMediators;
	}

    /**
     * Routes the request message to the REST backend service
     * 
     * @param messageContext
     *            the message for transformation
     * @return a boolean indicating whether or not the mediator should continue
     */
	@Override
    public boolean mediate(MessageContext messageContext) {
		
		try (GatewayTracer.MediatorTracer tracer = new GatewayTracer.MediatorTracer(MashupSendMediator.class
                .getSimpleName())) {
            
			LOG_RES.logger().debugString(() -> "Mashup Routing Policy started");
			
			// When this property is present the step is skipped entirely: no request is sent and
			// nothing is added to MASHUP_RESPONSE_VARIABLES.
			if(messageContext.getProperty(MashupSendMediator.MASHUP_SRC_LOADED) != null) {	 // return if src is loading	
					return true;
            }
            
            RestMessageContext newMessageContext = new RestMessageContext();
            // The request is built on a separate context, so the original message context keeps
            // the client's request and response.
            newMessageContext.setParticpatingAPIContext(true);
            newMessageContext.setService(((GatewayMessageContext) messageContext).getService());
            newMessageContext.setProperty("client.request.url-parts", createNewServiceClientParts(messageContext));
            
            // Carries the dynamic URL of the original request over to the participating call.
            newMessageContext.setProperty("pg.dynamicURL", messageContext.getProperty("pg.dynamicURL"));
             
    		// The external call is recorded on the current invoke event, if there is one. It is
    		// updated after the send even when routing failed.
    		ServiceInvokeEvent sie = ServiceInvokeEventHolder.getCurrentServiceInvokeEvent();
    		if(sie != null){
    			sie.addExternalCallData("MASHUP_CALL");
    		}
    		
            // An empty aggregator lets the later lookups of its request configuration run without
            // null checks.
            AggregatorConfiguration aggregatorConfiguration = (AggregatorConfiguration)messageContext.getProperty("current_aggregator");
            if(aggregatorConfiguration == null) {
            	// no aggregator configured, use an empty one
            	aggregatorConfiguration = new AggregatorConfiguration.Builder().buildEmptyAggregator(); 
            }
		
        	//Merge namespace mappings
        	MessageContextReader inReader = new MessageContextRestReader("requestPayloadProcessing", messageContext);
			TupleConfiguration namespaceDetails = configuration.getNamespaceDetails();
			
			TupleConfiguration aggNamespaceDetails = aggregatorConfiguration.getRequestConfiguration().getNamespaceDetails();
			
			Map<String,String> namespacemap = new HashMap<>();
			
			if(namespaceDetails != null) {
				namespacemap.putAll(namespaceDetails.get());
			}
			
			// Aggregator mappings are applied after the step's own, so on a duplicate prefix the
			// aggregator's namespace wins.
			if(aggNamespaceDetails != null) {
				namespacemap.putAll(aggNamespaceDetails.get());
			}
			
			inReader.setNamespaceMap(namespacemap);
			
			//Merge custom variables
        	Map<String, Object> customVars = (Map<String, Object>) messageContext.getProperty(MASHUP_CUSTOM_PIPELINEVARIABLES);
        	if(customVars == null) {
        		customVars = new HashMap<>();
        		messageContext.setProperty(MASHUP_CUSTOM_PIPELINEVARIABLES, customVars);
        	}
        	TupleConfiguration customPipelineVariables = configuration.getCustomPipelineVariables();
        	// This map lives on the original context and is shared by all steps. Later steps and
        	// the aggregator overwrite earlier values with the same key.
        	customVars.putAll(customPipelineVariables.get());
        	TupleConfiguration customPipelineVariablesFromAggregator = aggregatorConfiguration.getRequestConfiguration().getCustomPipelineVariables();
        	if(customPipelineVariablesFromAggregator!=null) {
        		customVars.putAll(customPipelineVariablesFromAggregator.get());
        	}
        	String stepName =  configuration.getName();
        	logger.debugString(()-> "Custom variables at step "+ stepName+"\n"+customPipelineVariables.toString());
	    	MessageContextWriter inWriter = new MessageContextRestWriter("requestPayloadProcessing", newMessageContext);
                 
	    	List<ITransformationConfig> transformations = configuration.getTransformations();
			for(ITransformationConfig transformation: transformations) {
				ITransformer transformer = RuntimePolicyUtils.getTransformer(transformation);
                if(transformer!=null) {
						try {
							// A failing transformer is only logged. The remaining transformations
							// still run and the request is sent with whatever was written so far.
							transformer.transform(inReader, inWriter, transformation, aggregatorConfiguration);
						} catch (Exception e) {
							logger.errorString("Mashups->Error occured while transformation at "+transformer.getClass()+".Reason:"+e.getMessage());
						}
				}
			}
            InvocationDetails details = configuration.getDetails();
        	String gatewayAPIKey = details.getGatewayAPIKey();
        	String gatewayAPIResource = details.getGatewayAPIResource();
        	String gatewayAPIMethod = details.getGatewayAPIMethod();
        	// set the method to message context
        	inWriter.writeHttpMethod(gatewayAPIMethod.toUpperCase());
    		 
			newMessageContext.setResourcePath(gatewayAPIResource);
			
		    // valueOf throws IllegalArgumentException for a method name that is not a MethodType
		    // constant.
		    newMessageContext.setProperty("HTTP_METHOD_OBJECT",MethodType.valueOf(gatewayAPIMethod.toUpperCase()));
		    
    		GatewayAPI gatewayAPI = getAPIModel(gatewayAPIKey);
    		newMessageContext.setProperty("gatewayAPI", gatewayAPI);
    		
    		//Run the advanced transformation mediators
    		advancedTransformationMediators.forEach(m -> {
				// The new context takes the original context's environment before each mediator
				// runs.
				newMessageContext.setEnvironment(messageContext.getEnvironment());
				m.mediate(newMessageContext);
			});
    		// Aggregator mediators run after the step's own mediators, so they see and can
    		// override the step's output.
    		List<Mediator> advanceMediatorsFromAggregator = (List<Mediator>)messageContext.getProperty("aggregator.advanced.transformers");
    		if(advanceMediatorsFromAggregator!=null) {
    			advanceMediatorsFromAggregator.forEach(m -> {
    				newMessageContext.setEnvironment(messageContext.getEnvironment());
    				m.mediate(newMessageContext);
    			});
    		}
    		// execute outbound authentication only when configured
    		
    		if(details.isShldExecuteOutBoundAuthentication()) {
				// Outbound authentication runs before routing, so whatever it writes to the new
				// context is in place when routing sends the request.
				PolicyAction outboundPolicyAction = getOutboundAuthenticationPolicyAction(gatewayAPIKey, gatewayAPIResource, gatewayAPIMethod);
				if(outboundPolicyAction != null) {
					logger.traceString(()-> "Executing outbound authentication for step "+stepName);
					executePolicyAction(outboundPolicyAction.getId(),newMessageContext);
				}
    		}
    		    											
    		// Exceptions from running the routing policy are logged only at debug level. The
    		// outcome is then judged solely by the response code on the new context.
    		try {
    			if(details.isAPIGatewayInvoke()) {
    				PolicyAction routingPolicyActionFromAPI = getRoutingPolicyActionFromAPI(gatewayAPIKey,gatewayAPIResource,gatewayAPIMethod);
    				if(routingPolicyActionFromAPI == null) {
    					logger.errorString("The routing policy for the participating api is null."+
        						"Step name:"+stepName+".API-ID " +gatewayAPIKey);
    					return false;
    				}
    				
    				logger.traceString(()-> "Executing routing for step "+stepName);
	              
    				executePolicyAction(routingPolicyActionFromAPI.getId(), newMessageContext);
    			}


    		} catch(Exception e) {
				logger.debugStackTrace(()-> "Exception in step:"+stepName, e);
    		}
    		
    		if(sie != null){
    			sie.updateExternalCallDataPostSend(newMessageContext);
    		}

            try {
                Integer responseCode = Integer.class.cast(newMessageContext
                        .getResponseCode());
                // only a 2xx response code completes the step
                if (responseCode < 200 || responseCode > 299) {
                	logger.traceString("Exception from Mashup step "+stepName);
                	//get default messagecontext writer
                    MessageContextRestWriter reversedWriter = new MessageContextRestWriter("responseProcessing", messageContext);
                    //get custom messagecontext reader
                    MessageContextReader reversedReader = new MessageContextRestReader("responseProcessing",newMessageContext);
                    // The failed step's status, payload and headers are copied back to the
                    // original context, so the client receives the participating API's error. The
                    // status is written first; a failure copying payload or headers is only
                    // logged.
                    reversedWriter.writeStatus(reversedReader.getStatusCode(), reversedReader.getStatusMessage());
                    try {
                    	reversedWriter.writePayload(reversedReader.getPayload());
                    	reversedWriter.writeHeaders(reversedReader.getHeaders());
                    }catch(Exception e) {
                    	logger.errorString(e.getMessage());
                    }
                    LOG_RES.logger().debugString(() -> "Mashup Routing Policy finished");
                    IExceptionProvider exceptionProvider = (IExceptionProvider) ConfigProvider
							.getInstance().getBeanProvider().getBean("exceptionProvider"); 
            	  	// Throwing stops the mashup at this step. The finally block below still
            	  	// records this step's context.
            	  	throw exceptionProvider.getException(null, MashupSendMediator.class, "0104.0004", responseCode);
                }
               
            }            
            finally { // Now we need to add variables to message context from newMessageContext
				// This runs on success and also when the non-2xx exception is thrown, so failed
				// steps are recorded as well. A return false from the routing lookup happens
				// before this try, so that step is not recorded.
				Map<String, RestMessageContext> messageContextMap = null;
				Object property = messageContext.getProperty(MASHUP_RESPONSE_VARIABLES);
            	
            	//loaded previous ones
            	if(property != null) {
            		messageContextMap = (Map<String, RestMessageContext>)property;
            	}else {
            		messageContextMap = new LinkedHashMap<>();
            	}
            	
            	//append current one
            	messageContextMap.put(stepName, newMessageContext);
            	messageContext.setProperty(MASHUP_RESPONSE_VARIABLES, messageContextMap);
				LOG_RES.logger().debugString(() -> "Mashup Routing Policy finished");
            } 
            return true;
            		
        }
	
	}
    
   /**
    * replaces the resource path with mashup gateway resource path
    * @param inMessageContext
    * @return
    */
    private ServiceFinderMatch createNewServiceClientParts(MessageContext inMessageContext) {
        // Reuses the incoming request's URL parts and replaces only the resource path with the
        // participating API's resource.
        ServiceFinderMatch oldMatch = (ServiceFinderMatch) inMessageContext.getProperty("client.request.url-parts");
        return new ServiceFinderMatch(oldMatch.getMediatorDirective(), configuration.getDetails().getGatewayAPIResource(), oldMatch.getServicePath(),
                        oldMatch.getQueryOption(), oldMatch.getFragmentOption(), oldMatch.getServiceKey(),
                        ((oldMatch).isVersionIncluded()));
    }
	
	/***
	 * Get the routing enforcement step picked
	 * 
	 * @param apiId the API identifer
	 * 
	 * @param resourcePath the resource template of that uri
	 * 
	 * @param method the http method
	 * 
	 * @return 
	 */
	private PolicyAction getRoutingPolicyActionFromAPI(String apiId, String resourcePath, String method) {
       
		// Returns null when no API model is available, either because the API is unknown or
		// because there is no apiManager bean.
		if(getAPIModel(apiId) == null) {
    		return null;
    	}
		
		List<PolicyAction> policyActions = getEnforcementsForMethod(apiId, resourcePath, method);
		
		// The first action in store order whose template key is a routing key is used.
		for(PolicyAction action:policyActions) {
			if(ROUTING_TEMPLATE_KEYs.contains(action.getTemplateKey())) {
				return action;
			}
		}
		
		return null;
		
      }
	
	/***
	 * Get the api model
	 *  
	 * @param apiId the API id  
	 * 
	 * @return the Metadata for the API
	 */
	private GatewayAPI getAPIModel(String apiId) {
		

		IAPIManager apiManager = (IAPIManager) ConfigProvider
				.getInstance().getBeanProvider().getBean("apiManager"); 
		
		if (apiManager == null) {
			return null;
		}
		
		return apiManager.getApi(apiId);
        
	}
	
	/**
	 * Returns the outbound authentication policy action if there is one associated with the API
	 * 
	 * @param apiId the API identifier
	 * 
	 * @return the Metadata for the policy action
	 */
	private PolicyAction getOutboundAuthenticationPolicyAction(String apiId, String resourcePath, String method) {
		
		List<PolicyAction> policyActions = getEnforcementsForMethod(apiId, resourcePath, method);
		
		for(PolicyAction action:policyActions) {
			if("outboundTransportAuthentication".equals(action.getTemplateKey())) {
				return action;
			}
		}
		return null;
	}
	
	/**
	 * Returns the enforcements for the supplied API and method from the store
	 * @param apiId the api Id
	 * @param method the method name
	 * @return the enforcements for this method otherwise and empty list if there are none 
	 */
	private List<PolicyAction> getEnforcementsForMethod(String apiId, String resourcePath, String method) {
		
		IAPIPolicyAssociationStore store = (IAPIPolicyAssociationStore) ConfigProvider
				.getInstance().getBeanProvider()
				.getBean("apiPolicyAssociationStore");
		
		Map<String, List<PolicyAction>> treeForAPI = store.getTreeForAPI(apiId);
		
		// The store keys enforcements by lower-case method, underscore and resource path, e.g.
		// "get_/orders/{id}".
		String key = method.toLowerCase()+"_"+resourcePath;
		
		List<PolicyAction> result = treeForAPI.get(key);
		// An empty list instead of null lets callers iterate without a check.
		return result!=null? result:Collections.emptyList();
	}
	/***
	 * Execute a policy action
	 * 
	 * @param policyActionID
	 * 			 policyActionID identifies the policy action
	 *            
	 * @param context
	 *            the context is the MessageContext
	 *            
	 * @return boolean indicating success
	 */
	private boolean executePolicyAction(String policyActionID,
			MessageContext context) {
		final IRuntimePolicyManager policyManager = (IRuntimePolicyManager) ConfigProvider
				.getInstance().getBeanProvider()
				.getBean("runtimePolicyManager");
		final IPolicy runtimePolicyAction = policyManager
				.getRuntimePolicyAction(policyActionID);
		// The callers in this class ignore the returned value; a failed policy shows up only
		// through the response code.
		return runtimePolicyAction.run(context);
	}
	
	public RequestConfiguration getConfiguration() {
		return configuration;
	}
	public void setConfiguration(RequestConfiguration configuration) {
		this.configuration = configuration;
	}
	

}
