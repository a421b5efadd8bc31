package com.zallador.pg.integration.deployment;

import com.zallador.pg.consumers.Consumer;
import com.zallador.pg.consumers.ConsumerManager;
import com.zallador.pg.consumers.RegisteredConsumerNames;
import com.zallador.pg.consumers.RegisteredConsumerNamesManager;
import com.zallador.pg.integration.deployment.model.apiKeys.ApiKeyUndeployResponse;
import com.zallador.pg.integration.deployment.model.apiKeys.ApiKeysDeployInput;
import com.zallador.pg.integration.deployment.model.apiKeys.ApiKeysDeployResponse;
import com.zallador.pg.integration.deployment.model.apiKeys.ApiKeysUndeployInput;
import com.webmethods.sc.LocalizedMessage;
import com.webmethods.sc.WmSecureString;

/**
 * ZallaDor.PG
 * Class to manage the deployment of API Keys. Extends ConsumerApplicationManager since API Keys are
 * also service based consumers.
 * 
 * 
 */
public class ApiKeyManager extends ConsumerApplicationManager {
	
	/**
	 * Keys of the default status texts; each is formatted with the request's key through
	 * ensureMessage.
	 */
	private static String DEPLOY_PASS_MSG_KEY	= "0030.0375";
	private static String DEPLOY_FAIL_MSG_KEY	= "0030.0376";
	
	private static String UNDEPLOY_PASS_MSG_KEY	= "0030.0379";
	private static String UNDEPLOY_FAIL_MSG_KEY	= "0030.0380";
	
	/** Consumer type and field name of the API key **/
	private static String API_KEY = "apiKey";
	
	/** Handle to the registered consumer names manager **/
	private static RegisteredConsumerNamesManager rcnMgr 	= null;
	
	/** Handle to the consumer manager **/
	private static ConsumerManager cMgr 	= null;
	
	/**
	 * Constructor. 
	 */
	public ApiKeyManager() {
		// Static fields: each new instance reassigns the handles shared by all instances, and they
		// stay null until the first is constructed.
		rcnMgr = RegisteredConsumerNamesManager.getInstance();
		cMgr   = ConsumerManager.getInstance();
	}
	
	/**
	 * The basic function. Add our new consumer to our consumer list and Registered
	 * consumers.
	 * 
	 * @param inRequest Details of the API Key the deploy.
	 */
	public ApiKeysDeployResponse deployApiKey(ApiKeysDeployInput inRequest) {
		// null means valid; otherwise it is a ready FAILED response, returned unchanged. A null
		// request throws here, outside the try.
		ApiKeysDeployResponse response = validateKeyDeployRequest(inRequest);

		if (response == null) {
			Consumer inApiKeyConsumer = null;
			try {
				// The consumer is stored before the service names; if a later step throws, the
				// stored consumer stays and only a FAILED response is built.
				inApiKeyConsumer = convert(inRequest);
				updateApiKey(inApiKeyConsumer);
				// Gives the existing names for the service, or a new empty set for one not seen
				// yet.
				RegisteredConsumerNames regConsumer = getRegisteredConsumerNames(inRequest.getServiceName());			
				regConsumer.getApiKeys().add(inRequest.getKey());				
				updateRegisteredConsumers(regConsumer);
				response = createKeyDeployResponse(inRequest);
			} catch (Exception e) {
				// Any exception, including IllegalArgumentException from convert, becomes a FAILED
				// response rather than propagating.
				String errorMsg = constructFailureMessage(e);
		        response = createKeyDeployResponse(inRequest, false, errorMsg);
			}
		}
		
		return response;
	}
	
	/**
	 * Add the consumer to the consumer list and store the consumers.
	 * @param inConsumer the consumer to add
	 * @return result of adding the consumer
	 */
	protected boolean updateApiKey(Consumer inConsumer) {
		boolean result =  cMgr.addConsumer(inConsumer);
		// storeConsumers runs whether or not addConsumer reports success.
		cMgr.storeConsumers();
		return result;
	}
	
	/**
	 * Add the registered consumer names and store them.
	 * @param rcnInstance the registered consumer names to add
	 */
	protected void updateRegisteredConsumers(RegisteredConsumerNames rcnInstance) {
		rcnMgr.addRegisteredConsumerNames(rcnInstance);
		rcnMgr.storeRegisteredNames();
	}

	/**
	 * Helper method to get the existing RegisteredConsumerNames or a new one based on the service name passed.
	 * @param serviceName
	 * @return Instance of RegisteredConsumerNames. 
	 */
	private RegisteredConsumerNames getRegisteredConsumerNames(String serviceName) {
		RegisteredConsumerNames namesWithService = rcnMgr.lookupRegisteredNames(serviceName);
		if(namesWithService == null) {
			namesWithService = new RegisteredConsumerNames(serviceName);
		}
		return namesWithService;
	}
	
	/**
	 * Remove the API key which is stored in the list of registered consumers and the consumers list.
	 * @param inRequest the details of the API Key
	 * @return Undeploy status message.
	 */
	public ApiKeyUndeployResponse undeployApiKey(ApiKeysUndeployInput inRequest) {
		ApiKeyUndeployResponse response = validateKeyUndeployRequest(inRequest);
		if (response == null) {
			try {
				// Looked up by the request key, not by the API key value.
				Consumer existingConsumer = cMgr.getApiKeyWithKey(inRequest.getKey());
				if(existingConsumer == null) {
					// An unknown key is reported as FAILED with an empty message, not thrown.
					response = createKeyUndeployResponse(inRequest, false, "");
				} else {
					// The boolean from removeFromConsumerList decides between OK and FAILED.
					boolean removed = removeFromConsumerList(existingConsumer);
					cMgr.storeConsumers();
					response = removed ? createKeyUndeployResponse(inRequest)
							: createKeyUndeployResponse(inRequest, false, "");
				}
				
			} catch (Exception e) {
				String errorMsg = constructFailureMessage(e);
		        response = createKeyUndeployResponse(inRequest, false, errorMsg);
			}
		}
		return response;
	}
	
	/**
	 * This method is used to remove a consumers' key which has been sent as part
	 * of the undeploy request.
	 * @param existingConsumer
	 * @return true if the consumer gets removed from the list of lookup consumers.
	 */
	protected boolean removeFromConsumerList(Consumer existingConsumer) {
		// The service link is removed first; only if that succeeds are names stored and the key
		// dropped from ConsumerManager.
		boolean resFromAssociatedConsumer = rcnMgr.removeApiKeyForService(existingConsumer);
		if (resFromAssociatedConsumer) {
			rcnMgr.storeRegisteredNames();
			return ConsumerManager.getInstance().removeApiKey(existingConsumer);
		}
		// This Apikey could not be removed from any service so we just have to exit failure
		LOG_RES.logger().error("0030.0378", new Object[] { existingConsumer.getKey() });
		return false;
	}
	
	/**
	 * The method is used to do sanity checks on the API key request and create the Deploy Response instance. 
	 * @param inKey request to deploy.
	 * @return the failure response, or null if the request is valid.
	 */
	public ApiKeysDeployResponse validateKeyDeployRequest(ApiKeysDeployInput inKey) {
		// Each failed check overwrites msg, so with several fields missing the response reports
		// the last one, the service name.
		LocalizedMessage msg = null;

		//
		// Sanity check
		//
		if (inKey == null) {
			// A null request throws instead of producing a FAILED response.
			throw new IllegalArgumentException();
		}

		//
		// Check required fields
		//
		if (eitherNullOrEmpty(inKey.getApiKey())) {
			Object [] params = new Object [] { API_KEY };
			LOG_RES.logger().error("0030.0372", params);
			msg = LOG_RES.newMessage("0030.0372", params);
		}
		if (eitherNullOrEmpty(inKey.getKey())) {
			Object [] params = new Object [] { "uddi-key" };
			LOG_RES.logger().error("0030.0372", params);
			msg = LOG_RES.newMessage("0030.0336", params);
		}
		if (eitherNullOrEmpty(inKey.getServiceName())) {
			Object [] params = new Object [] { "service-name" };
			LOG_RES.logger().error("0030.0372", params);
			msg = LOG_RES.newMessage("0030.0372", params);
		}
		
		
		return (msg == null) ? null : createKeyDeployResponse(inKey, false, msg.getMessage());
	}
	
	/**
	 * The method is used to do sanity checks on the API key request and create the Undeploy Response instance. 
	 * @param inRequest request to undeploy.
	 * @return the failure response, or null if the request is valid.
	 */
	public ApiKeyUndeployResponse validateKeyUndeployRequest(ApiKeysUndeployInput inRequest) {
		LocalizedMessage msg = null;

		//
		// Sanity check
		//
		if (inRequest == null) {
			throw new IllegalArgumentException();
		}
		
		//
		// Check required fields
		//
		if (eitherNullOrEmpty(inRequest.getKey())) {
			Object [] params = new Object [] { "uddi-key" };
			LOG_RES.logger().error("0030.0377", params);
			msg = LOG_RES.newMessage("0030.0377", params);
		}
		
		return (msg == null) ? null : createKeyUndeployResponse(inRequest, false, msg.getMessage());
	}
	
	/**
	 * The method is used to do conversion from the API key deploy input to a Consumer Instance 
	 * @param inRequest given by the consumer API to be converted to an internal representation
	 * @return consumer instance.
	 */
	public Consumer convert(ApiKeysDeployInput inRequest) throws Exception {

		//
		// Consumer we build and return
		Consumer returnConsumer;

		// Sanity check
		if (inRequest == null) {
			// Here failures throw instead of returning a response; only null is checked, not empty
			// values.
			LOG_RES.logger().error("0030.0373");
			LocalizedMessage msg = LOG_RES.newMessage("0030.0373");
			throw new IllegalArgumentException(msg.getMessage() );
		}

		// Pull in all our information.
		String apiKey = inRequest.getApiKey();
		if (apiKey == null) {
			LOG_RES.logger().error("0030.0374", new Object[] { API_KEY });
			LocalizedMessage msg = LOG_RES.newMessage("0030.0374", new Object[] { API_KEY });
			throw new IllegalArgumentException(msg.getMessage() );
		}

		String key = inRequest.getKey();
		if (key == null) {
			LOG_RES.logger().error("0030.0374", new Object[] { "key" });
			LocalizedMessage msg = LOG_RES.newMessage("0030.0374", new Object[] { "key" });
			throw new IllegalArgumentException(msg.getMessage() );
		}

		// Not checked; a null partner id is stored as is.
		String partnerId = inRequest.getPartnerid();

		//
		// Create our consumer. We'll do some common transfers here.
		// Then use conversion methods of parent classes to build out the rest.
		//
		returnConsumer = new Consumer();
		// The type string is the same value used as the field name in messages.
		returnConsumer.setType(API_KEY);
		returnConsumer.setPartnerID(partnerId);
		
		// Use secure string
		returnConsumer.setApiKey(new WmSecureString(apiKey));
		returnConsumer.setKey(key);

		returnConsumer.setClientName(inRequest.getClientName());
		// A null date leaves the Consumer's own value in place.
		if (inRequest.getExpirationDate() != null) {
			returnConsumer.setExpirationDate(inRequest.getExpirationDate());
		}
		
		// Transfer certificate
		transferCertificate(inRequest, returnConsumer);

		// Transfer tokens
		transferTokens(inRequest, returnConsumer) ;

		// Transfer IP addresses
		transferIpAddresses(inRequest, returnConsumer);

		return returnConsumer;
	}
	
	/**
	 * Assemble the successful response.
	 * 
	 * @param inRequest The API key request.
	 * @return the response object reflecting successful deployment.
	 */
	public ApiKeysDeployResponse createKeyDeployResponse(ApiKeysDeployInput inRequest) {
		return createKeyDeployResponse(inRequest, true, null);
	}
	
	/**
	 * Specific method to create the response object for API Key Deployment.
	 * @param inKey The consumer request.
	 * @param inSuccess Status flag.
	 * @param inMsg Status message.
	 * @return the response object for the API key deployment.
	 */
	public ApiKeysDeployResponse createKeyDeployResponse(ApiKeysDeployInput inKey, boolean inSuccess, String inMsg) {
		ApiKeysDeployResponse returnResp = new ApiKeysDeployResponse();
		// A null request gives a response with no key and no status code, not an exception.
		if (inKey != null) {
			returnResp.setKey(inKey.getKey());
			if (inSuccess) { 
				returnResp.setStatusCode("OK");
				returnResp.setStatusMessage(updateStatusMessageOrGoodDefault(inKey, inMsg));
			} else {
				returnResp.setStatusCode("FAILED");
				returnResp.setStatusMessage(updateStatusMessageOrFailDefault(inKey, inMsg));
			}
		}
		return returnResp;
	}
	
	/**
	 * Assemble the successful response.
	 * 
	 * @param inRequest The API key request.
	 * @return the response object reflecting successful undeployment of the key.
	 */
	public ApiKeyUndeployResponse createKeyUndeployResponse(ApiKeysUndeployInput inRequest) {
		return createKeyUndeployResponse(inRequest, true, null);
	}
	
	/**
	 * Specific method to create the response object for API Key Undeployment.
	 * @param inRequest The consumer request.
	 * @param inSuccess Status flag.
	 * @param inMsg Status message.
	 * @return the response object for the API key undeployment.
	 */
	public ApiKeyUndeployResponse createKeyUndeployResponse(ApiKeysUndeployInput inRequest, boolean inSuccess, String inMsg) {
		ApiKeyUndeployResponse returnResp = new ApiKeyUndeployResponse();
		// As on deploy, a null request gives an empty response.
		if (inRequest != null) { 
			returnResp.setKey(inRequest.getKey());
			if(inSuccess){ 
				returnResp.setStatusCode("OK");
				returnResp.setStatusMessage(removeStatusMessageOrGoodDefault(inRequest, inMsg));
			} else {
				returnResp.setStatusCode("FAILED");
				returnResp.setStatusMessage(removeStatusMessageOrFailDefault(inRequest, inMsg));
			}
		}
		return returnResp;
	}
	
	/**
	 * Get the success message for deploying the API Key.
	 * @param inRequest the API Key to deploy.
	 * @param inMsg the user customised success message.
	 * @return String success message.
	 */
	protected String updateStatusMessageOrGoodDefault(ApiKeysDeployInput inRequest, String inMsg) {
        // inRequest must not be null; callers check it before getting here.
        return ensureMessage(inMsg, DEPLOY_PASS_MSG_KEY, inRequest.getKey());
    }
    
	/**
	 * Get the fail message when there is a failure to deploy the API Key.
	 * @param inRequest the API Key to deploy.
	 * @param inMsg the user customised fail message.
	 * @return String fail message.
	 */
    protected String updateStatusMessageOrFailDefault(ApiKeysDeployInput inRequest, String inMsg) {
        return ensureMessage(inMsg, DEPLOY_FAIL_MSG_KEY, inRequest.getKey());
    }
    
    /**
     * Get the Fail message when there is a failure to undeploy the service (API Key).
     * @param inRequest the API Key to undeploy.
     * @param inMsg the usercustomised fail message.
     * @return String fail message.
     */
    private String removeStatusMessageOrFailDefault(ApiKeysUndeployInput inRequest, String inMsg) {
        return ensureMessage(inMsg, UNDEPLOY_FAIL_MSG_KEY, inRequest.getKey());
    }

    /**
     * Get the Success message when the service (API Key) is undeployed.
     * @param inRequest the API Key to undeploy.
     * @param inMsg the user customised success message.
     * @return String success message.
     */
	private String removeStatusMessageOrGoodDefault(ApiKeysUndeployInput inRequest, String inMsg) {
		return ensureMessage(inMsg, UNDEPLOY_PASS_MSG_KEY, inRequest.getKey());
	}

}

/*
 * End of ApiKeyManager.java
 */
