/*
 * Takes a service pipeline IData, pulls one named top-level document out of it, turns that
 * document into grouped deployment requests, hands them to the shared DeploymentCoordinator, and
 * writes the converted responses back into the same pipeline under a med:-prefixed key. update,
 * remove and replace differ only in which top-level key they read and which response key they
 * write. fetchOAuth2Client has the same shape but goes through a separate OAuth2 client
 * registration path. Deployment requests wait for the configuration's safe-deployment flag before
 * anything is built or run. ping replies with the target name, manifest version and an OK status,
 * or writes a FAIL reply instead of throwing. Each public method returns the same IData it was
 * given, now carrying the added response.
 */
package com.zallador.pg.integration.deployment;

import com.zallador.pg.PolicyGateway;
import com.zallador.pg.config.PGConfiguration;
import com.zallador.pg.consumers.RegisteredConsumerNamesManager;
import com.zallador.pg.integration.deployment.aliases.AliasServiceAssociationPayloadConvertor;
import com.zallador.pg.integration.deployment.aliases.AliasesPayLoadConvertor;
import com.zallador.pg.integration.deployment.apiKeys.ApiKeysPayLoadConvertor;
import com.zallador.pg.integration.deployment.model.ConsumerApplicationRemoveInput;
import com.zallador.pg.integration.deployment.model.ConsumerApplicationRemoveResponse;
import com.zallador.pg.integration.deployment.model.ConsumerApplicationUpdateInput;
import com.zallador.pg.integration.deployment.model.ConsumerApplicationUpdateResponse;
import com.zallador.pg.integration.deployment.model.RegisteredConsumerNamesRemoveInput;
import com.zallador.pg.integration.deployment.model.RegisteredConsumerNamesRemoveResponse;
import com.zallador.pg.integration.deployment.model.RegisteredConsumerNamesUpdateInput;
import com.zallador.pg.integration.deployment.model.RegisteredConsumerNamesUpdateResponse;
import com.zallador.pg.integration.deployment.model.VirtualServiceDeployInput;
import com.zallador.pg.integration.deployment.model.VirtualServiceDeployResponse;
import com.zallador.pg.integration.deployment.model.VirtualServiceUndeployInput;
import com.zallador.pg.integration.deployment.model.VirtualServiceUndeployResponse;
import com.zallador.pg.integration.deployment.model.aliases.AliasRemoveRequest;
import com.zallador.pg.integration.deployment.model.aliases.AliasRemoveResponse;
import com.zallador.pg.integration.deployment.model.aliases.AliasServiceAssociationUpdateInput;
import com.zallador.pg.integration.deployment.model.aliases.AliasServiceAssociationUpdateResponse;
import com.zallador.pg.integration.deployment.model.aliases.AliasUpdateRequest;
import com.zallador.pg.integration.deployment.model.aliases.AliasUpdateResponse;
import com.zallador.pg.integration.deployment.model.apiKeys.ApiKeyUndeployResponse;
import com.zallador.pg.integration.deployment.model.apiKeys.ApiKeysDeployInput;
import com.zallador.pg.integration.deployment.model.apiKeys.ApiKeysDeployResponse;
import com.zallador.pg.integration.deployment.model.apiKeys.ApiKeysUndeployInput;
import com.zallador.pg.integration.deployment.model.oauth2.OAuth2ClientDeploymentInput;
import com.zallador.pg.integration.deployment.model.oauth2.OAuth2ClientDeploymentResponse;
import com.zallador.pg.integration.deployment.model.oauth2.OAuth2ClientRegistrationInput;
import com.zallador.pg.integration.deployment.model.oauth2.OAuth2ClientRegistrationOutput;
import com.zallador.pg.integration.deployment.model.oauth2.OAuth2ClientUndeploymentInput;
import com.zallador.pg.integration.deployment.model.oauth2.OAuth2ClientUndeploymentResponse;
import com.zallador.pg.integration.deployment.oauth2.OAuth2ClientPayloadConvertor;
import com.zallador.pg.integration.deployment.oauth2.OAuth2ClientRegistrationPayloadConvertor;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.util.CollectionUtils;
import com.zallador.pg.util.ConfigUtil;
import com.webmethods.sc.LocalizedMessage;
import com.wm.app.b2b.server.Manifest;
import com.wm.app.b2b.server.PackageManager;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import java.util.Collection;
import java.util.List;

/**
 * Every member is static and the constructor is private, so callers only use the static entry
 * points. The caller's IData is both the input and the output.
 */
public class DeploymentController {

	/**
	 * Shared logging and message resource. It writes trace and error logs, and it also builds the
	 * localized text that goes into ping status messages and into the timeout exception thrown by
	 * processPayload.
	 */
	static PGLoggingResources LOG_RES = new PGLoggingResources(DeploymentController.class, PGLoggingResources.LoggingFacility.CORE_RUNTIME);
	/**
	 * Every pipeline key defined in this class, apart from the two status keys borrowed from
	 * DeploymentPayload, starts with this prefix. For example, UPDATE_RESP_KEY resolves to
	 * med:updateResponse.
	 */
	private static final String KEY_PREFIX = "med:";  //$NON-NLS-1$
    private static final String UPDATE_RESP_KEY = KEY_PREFIX + "updateResponse";  //$NON-NLS-1$
    private static final String REMOVE_RESP_KEY = KEY_PREFIX + "removeResponse";  //$NON-NLS-1$
	/**
	 * Response keys that are written next to the input document. REPLACE_RESP_KEY and
	 * OAUTH2_CLIENT_RES_RESP_KEY both sit on this line; the latter resolves to
	 * med:fetchOAuth2ClientResponse.
	 */
	private static final String REPLACE_RESP_KEY = KEY_PREFIX + "replaceResponse";	private static final String OAUTH2_CLIENT_RES_RESP_KEY = KEY_PREFIX + "fetchOAuth2ClientResponse";

	//deployer service ping input/output IData constant
	private static final String PING_KEY = KEY_PREFIX + "ping";
	/**
	 * The ping request is nested: med:ping holds med:pingInput, which holds med:type. The reply is
	 * med:pingResponse holding med:pingOutput, which carries the target name, version, status code
	 * and status message.
	 */
	private static final String PING_IN_KEY = KEY_PREFIX + "pingInput";
	private static final String PING_TYPE_KEY = KEY_PREFIX + "type";
	private static final String PING_RESP_KEY = KEY_PREFIX + "pingResponse";
	private static final String PING_OUT_KEY = KEY_PREFIX + "pingOutput";
	private static final String PING_VERSION_KEY = KEY_PREFIX + "version";
	private static final String PING_TARGET_NAME_KEY = KEY_PREFIX + "targetName";
	/**
	 * These are taken from DeploymentPayload, so ping output uses the same status field names as
	 * the deployment payload.
	 */
	private static final String STATUS_CODE_KEY = DeploymentPayload.STATUS_CODE_KEY;
	private static final String STATUS_MSG_KEY = DeploymentPayload.STATUS_MSG_KEY;
	/**
	 * Message keys resolved through LOG_RES for the ping status text. The failure message receives
	 * the formatted exception description as its single parameter.
	 */
	private static final String PING_OK_MSG_KEY = "0050.0532";
	private static final String PING_FAIL_MSG_KEY = "0050.0533";

	/**
	 * Coordinator that executes both the consolidated deployment requests and the OAuth2
	 * registration requests. It is obtained once, when the class is initialised.
	 */
	private static DeploymentCoordinator DEPLOY_HELPER =
		DeploymentCoordinator.getInstance();

	private DeploymentController() {
		//made private to prevent instantiation
	}

	/**
	 * Reads the top-level update document and processes it through processPayload, then inserts
	 * the result as med:updateResponse. Any failure, including the safe-deployment timeout, is
	 * logged and rethrown as a ServiceException, and in that case no response key is added.
	 */
	public static IData update(IData inData) throws IllegalArgumentException, ServiceException {
		if (LOG_RES.logger().isTraceEnabled()) {
			Object[] params = new Object[] {"update", inData};
			LOG_RES.logger().trace("0050.0511", params); 
		}
	    IDataCursor csr = inData.getCursor();
        try {	// try-catch-finally for cursor release
	        	DeploymentPayload deployPayload = extractPayload(csr, SimpleDeploymentPayload.getTopLevelUpdateKey());
	        	IData respData = processPayload(deployPayload);

	        	csr.insertAfter(UPDATE_RESP_KEY, respData);
	        } catch (Throwable t) {
	            Object[] params = new Object[] {"update", t.getClass().getName(), t.getLocalizedMessage()};
				LOG_RES.logger().error("0050.0510", params, t);
				// Catching Throwable rather than Exception means runtime errors from the
				// coordinator or the converters also reach the caller as a ServiceException, with
				// the original as its cause.
				throw new ServiceException(t);
	        } finally {
	            csr.destroy();
	        }
        if (LOG_RES.logger().isTraceEnabled()) {
			Object[] params = new Object[] {"update", inData};
			LOG_RES.logger().trace("0050.0512", params); 
		}
		return inData;
	}

	/**
	 * Same flow as update, but it reads the top-level remove key and answers under
	 * med:removeResponse. The shared processPayload path handles whatever request lists the
	 * payload exposes.
	 */
	public static IData remove(IData inData) throws IllegalArgumentException, ServiceException {
		if (LOG_RES.logger().isTraceEnabled()) {
			Object[] params = new Object[] {"remove", inData};
			LOG_RES.logger().trace("0050.0511", params); 
		}
	    IDataCursor csr = inData.getCursor();
        try {	// try-catch-finally for cursor release
	        	DeploymentPayload deployPayload = extractPayload(csr, SimpleDeploymentPayload.getTopLevelRemoveKey());
	        	IData respData = processPayload(deployPayload);

	        	csr.insertAfter(REMOVE_RESP_KEY, respData);
	        } catch (Throwable t) {
	            Object[] params = new Object[] {"remove", t.getClass().getName(), t.getLocalizedMessage()};
				LOG_RES.logger().error("0050.0510", params, t);
				throw new ServiceException(t);
	        } finally {
	            csr.destroy();
	        }
        if (LOG_RES.logger().isTraceEnabled()) {
			Object[] params = new Object[] {"remove", inData};
			LOG_RES.logger().trace("0050.0512", params); 
		}
		return inData;
	}

	/**
	 * Same flow as update, but it reads the top-level replace key and answers under
	 * med:replaceResponse.
	 */
	public static IData replace(IData inData) throws IllegalArgumentException, ServiceException {
		if (LOG_RES.logger().isTraceEnabled()) {
			Object[] params = new Object[] {"replace", inData};
			LOG_RES.logger().trace("0050.0511", params); 
		}
	    IDataCursor csr = inData.getCursor();
        try {	// try-catch-finally for cursor release
	        	DeploymentPayload deployPayload = extractPayload(csr, SimpleDeploymentPayload.getTopLevelReplaceKey());
	        	IData respData = processPayload(deployPayload);

	        	csr.insertAfter(REPLACE_RESP_KEY, respData);
	        } catch (Throwable t) {
	            Object[] params = new Object[] {"replace", t.getClass().getName(), t.getLocalizedMessage()};
				LOG_RES.logger().error("0050.0510", params, t);
				throw new ServiceException(t);
	        } finally {
	            csr.destroy();
	        }
        if (LOG_RES.logger().isTraceEnabled()) {
			Object[] params = new Object[] {"replace", inData};
			LOG_RES.logger().trace("0050.0512", params); 
		}
		return inData;
	}

	/**
	 * Answers a ping request with the target name and version. If the request
	 * cannot be handled, a failure response with the error message is returned instead.
	 */
	public static IData ping(IData inData) {
		if (LOG_RES.logger().isTraceEnabled()) {
    		Object[] params = new Object[] {"ping", inData};
    		LOG_RES.logger().trace("0050.0511", params); 
    	}
		// Unlike the deployment entry points, failures here are not rethrown. The catch writes a
		// FAIL reply into the pipeline, so a failing ping still returns normally with
		// med:pingResponse present.
		IDataCursor csr = inData.getCursor();
    	try {
    		// A missing med:ping or med:pingInput document throws IllegalArgumentException here,
    		// and the catch below turns it into the FAIL reply. The type value is passed on, but
    		// createPingOutput does not read it.
    		String type = extractPingType(csr);
    		createPingResponse(csr, type);
        } catch (Throwable t) {
			Object[] params = new Object[] {"ping", t.getClass().getName(), t.getLocalizedMessage()};
			LOG_RES.logger().error("0050.0510", params, t); //$NON-NLS-1$
			populatePingErrorMessage(t, csr);						
        } finally {
            csr.destroy();
        }
    	if (LOG_RES.logger().isTraceEnabled()) {
    		Object[] params = new Object[] {"ping", inData};
    		LOG_RES.logger().trace("0050.0512", params);
    	}
    	return inData;
    }

	/**
	 * Reads the fetch-OAuth2-client document and runs it through the registration path, which
	 * skips the safe-deployment wait. The result goes under med:fetchOAuth2ClientResponse, and
	 * errors are wrapped in ServiceException just as in update.
	 */
	public static IData fetchOAuth2Client(IData inData) throws IllegalArgumentException, ServiceException {
		if (LOG_RES.logger().isTraceEnabled()) {
			Object[] params = new Object[] {"fetchOAuth2Client", inData};
			LOG_RES.logger().trace("0050.0511", params);
		}
		IDataCursor csr = inData.getCursor();
		try { // try-catch-finally for cursor release
			DeploymentPayload oauth2ClientRegPayload = extractPayload(csr, SimpleDeploymentPayload.getTopLevelFetchOAuth2ClientKey());
			IData respData = processOAuth2ClientRegPayload(oauth2ClientRegPayload);

			csr.insertAfter(OAUTH2_CLIENT_RES_RESP_KEY, respData);
		} catch (Throwable t) {
			Object[] params = new Object[] {"update", t.getClass().getName(), t.getLocalizedMessage()};
			LOG_RES.logger().error("0050.0510", params, t);
			throw new ServiceException(t);
		} finally {
			csr.destroy();
		}
		if (LOG_RES.logger().isTraceEnabled()) {
			Object[] params = new Object[] {"update", inData};
			LOG_RES.logger().trace("0050.0512", params);
		}
		return inData;
	}


	/**
	 * Create the deployment payload for the specifed operation.
	 * 
	 * @param inCursor Used to get the needed payload
	 * @param inPayloadKey The top level key for the operation
	 * @return May be NULL if the payload is not present
	 */
	private static DeploymentPayload extractPayload(IDataCursor inCursor, String inPayloadKey) throws Exception {
		DeploymentPayload returnPayload = null;

		// When the key is absent, topData is null and the method returns null rather than an empty
		// payload. When the key is present, the payload object keeps the key so it knows which
		// operation it represents.
		IData topData = IDataUtil.getIData(inCursor, inPayloadKey);
		if (topData != null) {
			returnPayload = new SimpleDeploymentPayload(topData, inPayloadKey);
		}

		return returnPayload;
	}

	/**
	 * Processes the requests contained in the payload and converts the
	 * responses into the output IData.
	 * 
	 * @param inPayload the deployment payload holding the requests
	 * @return the output IData with the responses
	 */
	private static IData processPayload(DeploymentPayload inPayload) throws ServiceException {
		// Retry limits for the safe-deployment wait. napSecs is passed to Thread.sleep, so it is
		// in milliseconds and each wait lasts 10 seconds.
		int retryCount = 0;
		int noOfRetries = 12;
		int napSecs = 10000;

		// Wait until deployment is safe, checking up to 12 times with a
		// 10 second pause in between. If it never becomes safe, a
		// ServiceException is thrown.
		boolean retry = true;
		PGConfiguration pgCfg = 
			(PGConfiguration) ConfigUtil.getInstance().getBean("pgconfiguration");
		ConsolidatedResponses responses = null;
		// Trace with the flag false throughout: retryCount runs 0 to 11 across 12 sleeps, about
		// 120 seconds in total. The 13th check then finds retryCount at 12 and throws. If the flag
		// turns true during the waits, the next check processes the requests.
		while (retry) {
			// The flag is queried through the configuration bean on every pass of the loop, not
			// once before it.
			if(pgCfg.isSafeDeployment()) {	
					// Requests are built only after the safe check passes, so a call that times
					// out never reaches the coordinator.
					ConsolidatedRequests requests = requestsFrom(inPayload);
					responses = DEPLOY_HELPER.processRequests(requests);
					retry = false;
			} else {
				if (retryCount < noOfRetries) {
					retry = true;
					try {
						Thread.sleep(napSecs);
					} catch (InterruptedException e) {
						Object[] params = new Object[] {
								"Deployer",
								e.getLocalizedMessage()};
						LOG_RES.logger().error("0010.9999", params);
						// The interrupt status is restored before throwing, so code further up the
						// stack can still see that this thread was interrupted.
						Thread.currentThread().interrupt();
						throw new ServiceException(e);
					}
					retryCount++;
				} else {
					LOG_RES.logger().error("0010.0868");
					LocalizedMessage msg = LOG_RES.newMessage("0010.0868");
					throw new ServiceException(msg.getMessage());
				}
			}
		}
		// The loop ends either through the branch that calls processRequests or by throwing, so
		// conversion only runs after the coordinator has been called.
		return createOutput(responses);
	}
	
	/**
	 * Builds registration requests from the payload, lets the coordinator resolve them, and
	 * converts the responses. The configuration's safe-deployment flag is not consulted on this
	 * path.
	 */
	private static IData processOAuth2ClientRegPayload( DeploymentPayload inPayload ) {
		ConsolidatedOAuth2ClientRegistrationRequests requests = generateRequests(inPayload);
		ConsolidatedOAuth2ClientRegistrationResponses responses = DEPLOY_HELPER.processOAuth2ClientRegRequests(requests);
		return createOutputForOAuth2ClientReg(responses);
	}

	/**
	 * Copies each registration input from the payload, in the payload's iteration order, into a
	 * fresh consolidated request set.
	 */
	private static ConsolidatedOAuth2ClientRegistrationRequests generateRequests(DeploymentPayload inPayLoad) {
		ConsolidatedOAuth2ClientRegistrationRequests returnRequests = new ConsolidatedOAuth2ClientRegistrationRequests();
		for( OAuth2ClientRegistrationInput inRequest : inPayLoad.getOAuth2ClientRegistrationRequest()) {
			returnRequests.addOAuth2ClientRegRequest(inRequest);
		}
		return returnRequests;
	}

	/**
	 * Collects every request type the payload exposes into one ConsolidatedRequests object. The
	 * add order is: service, consumer and registered-name deploys and updates; then their
	 * removals; then API keys, OAuth2 clients and aliases.
	 */
	private static ConsolidatedRequests requestsFrom(DeploymentPayload inPayload) {
		ConsolidatedRequests returnRequests = new ConsolidatedRequests();

		// stuff in all the deploys first so that they can take place first
		for (VirtualServiceDeployInput vsRequest : inPayload.getServiceDeployRequests()) {
			returnRequests.addVirtualServiceDeployRequest(vsRequest);
		}
		for (ConsumerApplicationUpdateInput caRequest : inPayload.getConsumerUpdateRequests()) {
			returnRequests.addConsumerApplicationUpdateRequest(caRequest);
		}
		for (RegisteredConsumerNamesUpdateInput rcnRequest : inPayload.getRegisteredConsumerNamesUpdateRequests()) {
			returnRequests.addRegisteredConsumerNamesUpdateRequest(rcnRequest);
		}

		// now do all the removes
		for (VirtualServiceUndeployInput vsRequest : inPayload.getServiceUndeployRequests()) {
			// Key removals derived from the service are queued before the service undeploy itself.
			// They also come before the explicit key undeploys added further down, and nothing
			// here filters out a key that appears in both places.
			createDeleteApiKeysRequest(vsRequest, returnRequests);
			returnRequests.addVirtualServiceUndeployRequest(vsRequest);
		}
		for (ConsumerApplicationRemoveInput caRequest : inPayload.getConsumerRemoveRequests()) {
			returnRequests.addConsumerApplicationRemoveRequest(caRequest);
		}
		for (RegisteredConsumerNamesRemoveInput rcnRequest : inPayload.getRegisteredConsumerNamesRemoveRequests()) {
			returnRequests.addRegisteredConsumerNamesRemoveRequest(rcnRequest);
		}
		
		// Key deploys are added after the service deploys above, so a key for a service deployed
		// in the same payload is queued behind that service.
		for (ApiKeysDeployInput deployInput : inPayload.getKeysDeployRequest()) {
			returnRequests.addApiKeyDeployRequests(deployInput);
		}

		for (ApiKeysUndeployInput undeployInput : inPayload.getKeysUndeployRequest()) {
			returnRequests.addApiKeyUndeployRequests(undeployInput);
		}

		for (OAuth2ClientDeploymentInput deployInput : inPayload.getOAuth2ClientsDeploymentRequest()) {
			returnRequests.addOAuth2ClientDeployRequests(deployInput);
		}

		for (OAuth2ClientUndeploymentInput undeployInput : inPayload.getOAuth2ClientsUndeploymentRequest()) {
			returnRequests.addOAuth2ClientUndeployRequests(undeployInput);
		}
		
		for (AliasUpdateRequest aliasRequest : inPayload.getAliasUpdateRequest()) {
			returnRequests.addAliasUpdateRequest(aliasRequest);
		}

		for (AliasServiceAssociationUpdateInput updateInput : inPayload.getAliasServiceAssociatiinUpdateRequest()) {
			returnRequests.addAliasServiceAssociationUpdateRequest(updateInput);
		}

		for(AliasRemoveRequest aliasRemoveRequest : inPayload.getAliasRemoveRequest()) {
			returnRequests.addAliasRemoveRequest(aliasRemoveRequest);
		}

		
		// inspect() builds a full text dump of every request, so it is called only when trace
		// logging is enabled.
		if (LOG_RES.logger().isTraceEnabled()) {
			Object[] params = new Object[] {"Requests", returnRequests.inspect()};
			LOG_RES.logger().trace("0050.0644", params);
		}
		return returnRequests;
	}

	/**
	 * Adds an API key undeploy request for every API key linked to the
	 * service that is being undeployed.
	 * 
	 * @param vsRequest the service undeploy request
	 * @param returnRequests the requests to add the API key undeploy requests to
	 */
	private static void createDeleteApiKeysRequest(VirtualServiceUndeployInput vsRequest,
			ConsolidatedRequests returnRequests) {
			// The registered-names manager is looked up from configuration again on every call,
			// which means once for each service undeploy request.
			RegisteredConsumerNamesManager rcnMgr = (RegisteredConsumerNamesManager) ConfigUtil.getInstance().getBean("registeredNamesManager");

			// An undeploy request without a name adds no key removals, so only the service
			// undeploy itself is queued for it.
			if(vsRequest.getName() != null) {
				List<String> allApiKeysForService = rcnMgr.getAllApiKeysKeyForService(vsRequest.getName());
				if(allApiKeysForService != null && !allApiKeysForService.isEmpty()) {
					// Each key becomes its own undeploy request carrying only that key. For
					// example, a service with keys k1 and k2 adds two ApiKeysUndeployInput
					// entries.
					for (String anUddiKey : allApiKeysForService) {
						ApiKeysUndeployInput input = new ApiKeysUndeployInput();
						input.setKey(anUddiKey);
						returnRequests.addApiKeyUndeployRequests(input);
					}
				}
			}
	}

	/**
	 * Convert from internal API to IData output API.
	 * 
	 * @param inResponses
	 */
	private static IData createOutput(ConsolidatedResponses inResponses) {
		// The helpers below all write their sections through this one cursor, in the fixed order
		// shown. Each helper skips its section, with a debug log, when it has no responses to
		// write.
		IData returnData = IDataFactory.create();
        IDataCursor csr = returnData.getCursor();
        try {
		    addServicesResponseData(inResponses, csr);
		    addConsumerAppsResponseData(inResponses, csr);
		    addRegisteredConsumerNamesResponseData(inResponses, csr);
		    addApiKeyDeployResponseData(inResponses, csr);
		    addApiKeyUndeploy(inResponses, csr);
		    addOauth2ClientsDeployResponseData(inResponses, csr);
		    addOauth2ClientsUndeployResponseData(inResponses, csr);
		    addAliasResponseData(inResponses, csr);
		    addAliasServiceAssociationResponseData(inResponses, csr);
		    addAliasRemoveResponseData(inResponses, csr);
		    if (LOG_RES.logger().isTraceEnabled()) {
				Object[] params = new Object[] {"Responses", inResponses == null ? "EMPTY" : inResponses.inspect()};
				LOG_RES.logger().trace("0050.0644", params);
			}
        } finally {
            csr.destroy();
        }
        return returnData;
	}

	/**
	 * Same pattern as createOutput, but with a single section for the registration responses.
	 */
	private static IData createOutputForOAuth2ClientReg(ConsolidatedOAuth2ClientRegistrationResponses inResponses) {
		IData returnData = IDataFactory.create();
		IDataCursor csr = returnData.getCursor();
		try {
			addOAuth2ClientRegResponseData(inResponses, csr);
		} finally {
			csr.destroy();
		}
		return returnData;
	}

	private static void addOAuth2ClientRegResponseData(
			ConsolidatedOAuth2ClientRegistrationResponses inResponses,
			IDataCursor inCursor) {

		Collection<OAuth2ClientRegistrationOutput> deployResponses = inResponses.getOAuth2ClientRegistrationResponses();

		// A null or empty collection writes nothing, so the returned IData then has no
		// registration entries at all.
		if (neitherNullNorEmpty(deployResponses)) {
			OAuth2ClientRegistrationPayloadConvertor.responsesToIdata(inCursor,
					deployResponses);
		} else {
			LOG_RES.logger().debug("0050.0524");
		}

	}

	/**
	 * API key deploy and undeploy responses are written as separate sections, and each is written
	 * only when its own collection has entries.
	 */
	private static void addApiKeyDeployResponseData(
			ConsolidatedResponses inResponses, IDataCursor csr) {

		Collection<ApiKeysDeployResponse> deployResponses = inResponses.getApiKeyDeployResponses();

		if (neitherNullNorEmpty(deployResponses)) {
			ApiKeysPayLoadConvertor.deployResponsesToIData(deployResponses, csr);
		} else {
			LOG_RES.logger().debug("0050.0525");
		}
	
	
	}
	private static void addApiKeyUndeploy(ConsolidatedResponses inResponses, IDataCursor csr) {

		Collection<ApiKeyUndeployResponse> deployResponses = inResponses.getApiKeyUnDeployResponses();

		if (neitherNullNorEmpty(deployResponses)) {
			ApiKeysPayLoadConvertor.undeployResponsesToIData(deployResponses, csr);
		} else {
			LOG_RES.logger().debug("0050.0525");
		}	
	}

	private static void addOauth2ClientsDeployResponseData(ConsolidatedResponses inResponses, IDataCursor csr) {
		Collection<OAuth2ClientDeploymentResponse> deployResponses = inResponses.getOAuth2ClientDeployResponses();

		if (neitherNullNorEmpty(deployResponses)) {
			OAuth2ClientPayloadConvertor.oAuth2ClientsDeployResponseToIdata(csr, deployResponses);
		} else {
			LOG_RES.logger().debug("0050.0623");
		}
	}
	
	private static void addOauth2ClientsUndeployResponseData(ConsolidatedResponses inResponses, IDataCursor csr) {
		Collection<OAuth2ClientUndeploymentResponse> undeployResponses = inResponses.getOAuth2ClientUndeployResponses();

		if (neitherNullNorEmpty(undeployResponses)) {
			OAuth2ClientPayloadConvertor.oAuth2ClientsUndeployResponseToIdata(csr, undeployResponses);
		} else {
			LOG_RES.logger().debug("0050.0623");
		}
	}

	private static void addServicesResponseData(
		ConsolidatedResponses inResponses, IDataCursor inCursor) {
		Collection<VirtualServiceDeployResponse> deployResponses = inResponses
				.getVirtualServiceDeployResponses();
		Collection<VirtualServiceUndeployResponse> undeployResponses = inResponses
				.getVirtualServiceUndeployResponses();

		// The section is skipped only when both lists are empty. For example, 3 deploy responses
		// and 0 undeploy responses still call the converter, which then receives the empty or null
		// undeploy collection as it is.
		if (!neitherNullNorEmpty(deployResponses)
				&& !neitherNullNorEmpty(undeployResponses)) {
			LOG_RES.logger().debug("0050.0524");
		} else {
			ServicesSimplePayloadConverter.responsesToIData(deployResponses,
					undeployResponses, inCursor);
		}
	}

	private static void addConsumerAppsResponseData(
			ConsolidatedResponses inResponses, IDataCursor inCursor) {

		Collection<ConsumerApplicationUpdateResponse> updateResponses = inResponses.getConsumerApplicationUpdateResponses();
		Collection<ConsumerApplicationRemoveResponse> removeResponses = inResponses.getConsumerApplicationRemoveResponses();

		// Same rule as for services: the converter runs when either update or remove responses
		// exist, and it receives both collections.
		if (!neitherNullNorEmpty(updateResponses)
				&& !neitherNullNorEmpty(removeResponses)) {
			LOG_RES.logger().debug("0050.0525");
		} else {
			ConsumerAppsSimplePayloadConverter.responsesToIData(updateResponses, removeResponses, inCursor);
		}
	}

	private static void addAliasResponseData(ConsolidatedResponses inResponses, IDataCursor inCursor) {
		Collection<AliasUpdateResponse> updateResponses = inResponses.getAliasUpdateResponses();
		// Alias update responses have their own section, written only when present and separate
		// from the alias remove responses below.
		if(neitherNullNorEmpty(updateResponses)) {
			AliasesPayLoadConvertor.responsesToIData(updateResponses, inCursor);
		} else {
			LOG_RES.logger().debug("0050.0525");
		}
	}

	private static void addAliasServiceAssociationResponseData(ConsolidatedResponses inResponses, IDataCursor inCursor) {
		Collection<AliasServiceAssociationUpdateResponse> updateResponses = inResponses.getAliasServiceAssociationUpdateResponses();
		if(neitherNullNorEmpty(updateResponses)) {
			AliasServiceAssociationPayloadConvertor.responsesToIData(updateResponses, inCursor);
		} else {
			LOG_RES.logger().debug("0050.0525");
		}
	}

	private static void addAliasRemoveResponseData(ConsolidatedResponses inResponses, IDataCursor inCursor) {
		Collection<AliasRemoveResponse> inRemoveResponses = inResponses.getAliasRemoveResponses();
		// Alias removals use a different converter method than alias updates, and they log their
		// own debug key when there is nothing to write.
		if(neitherNullNorEmpty(inRemoveResponses)) {
			AliasesPayLoadConvertor.removeResponsesToIData(inRemoveResponses, inCursor);
		} else {
			LOG_RES.logger().debug("0050.0637");
		}
	}

	private static void addRegisteredConsumerNamesResponseData(ConsolidatedResponses inResponses, IDataCursor inCursor) {
		Collection<RegisteredConsumerNamesUpdateResponse> updateResponses = inResponses.getRegisteredConsumerNamesUpdateResponses();
		Collection<RegisteredConsumerNamesRemoveResponse> removeResponses = inResponses.getRegisteredConsumerNamesRemoveResponses();

		// Registered consumer names follow the paired rule: the section is written if either the
		// update or the remove list has entries.
		if (!neitherNullNorEmpty(updateResponses) && !neitherNullNorEmpty(removeResponses)) {
			LOG_RES.logger().debug("0050.0534"); //$NON-NLS-1$
		} else {
			RegisteredConsumerNamesSimplePayloadConverter.responsesToIData(updateResponses, removeResponses, inCursor);
		}
	}

	/**
	 * Extracts the ping operation type from the request input IData
	 * 
	 * @param inCursor -
	 *            Request input IData
	 * @return Ping request type string, extracted from the input IData
	 */
	private static String extractPingType(IDataCursor inCursor)
			throws IllegalArgumentException {
		String returnType = null;

		IData requestData = IDataUtil.getIData(inCursor, PING_KEY);
		// A missing med:ping is logged and thrown as IllegalArgumentException, with the key name
		// as a parameter. ping turns this into a FAIL reply.
		if (requestData == null) {
        	Object[] params = new Object[] {"ping", PING_KEY};
			LOG_RES.logger().error("0050.0517", params); //$NON-NLS-1$
			LocalizedMessage msg = LOG_RES.newMessage("0050.0517", params);
			throw new IllegalArgumentException(msg.getMessage());
        }

		IDataCursor requestCsr = requestData.getCursor();
		IDataCursor inputCsr = null;
        try {	// try-catch-finally for cursor release
        	IData inputData = IDataUtil.getIData(requestCsr, PING_IN_KEY);
        	// The same check is applied one level down for med:pingInput, so each missing level
        	// reports its own key name.
        	if (inputData == null) {
            	Object[] params = new Object[] {"ping", PING_IN_KEY};
				LOG_RES.logger().error("0050.0517", params); //$NON-NLS-1$
				LocalizedMessage msg = LOG_RES.newMessage("0050.0517", params);
				throw new IllegalArgumentException(msg.getMessage());
        	}
        	inputCsr = inputData.getCursor();
        	// A missing med:type gives null here rather than an error.
        	returnType = IDataUtil.getString(inputCsr, PING_TYPE_KEY);
            
        } finally {
        	// Both cursors are released even when the inner document is missing. inputCsr is still
        	// null in that case, which is why it is checked first.
        	requestCsr.destroy();
        	if (inputCsr != null)
        		inputCsr.destroy();
        }

		return returnType;
	}

	/**
	 * Populates output IData in case of ping operation failure
	 * 
	 * @param inExcept -
	 *            Exception occurred during the ping operation execution
	 * @param inCursor -
	 *            Input cursor used to find the input variables
	 */
	private static void populatePingErrorMessage(Throwable inExcept,
			IDataCursor inCursor) {
		// Builds the same med:pingResponse and med:pingOutput nesting as a successful ping, so
		// callers read one shape for either outcome.
		IData respData = IDataFactory.create();
		IDataCursor respCsr = respData.getCursor();
		IData msgData = createErrorMessagesData("ping", inExcept);
		try {
			respCsr.insertAfter(PING_OUT_KEY, msgData);
		} finally {
			respCsr.destroy();
		}

		inCursor.insertAfter(PING_RESP_KEY, respData);
	}

	/**
	 * Creates the error (failed) message output structure for the specified
	 * operation
	 * 
	 * @param inOperation
	 * @param inExcept
	 * @return Generated output data IData structure
	 */
	private static IData createErrorMessagesData(String inOperation,
			Throwable inExcept) {
		IData returnData = IDataFactory.create();
		IDataCursor returnCsr = returnData.getCursor();
		try {
			// Target name and version are set to empty strings on failure, so every output key
			// exists in both outcomes.
			returnCsr.insertAfter(PING_TARGET_NAME_KEY, "");
			returnCsr.insertAfter(PING_VERSION_KEY, "");
			returnCsr.insertAfter(STATUS_CODE_KEY, "FAIL");
			// The status message nests the formatted exception description inside the localized
			// failure message.
			returnCsr.insertAfter(STATUS_MSG_KEY, getPingFailedStatusMessage(inExcept));
		} finally {
			returnCsr.destroy();
		}

		return returnData;
	}

	/**
	 * Creates the ping response IData
	 * 
	 * @param inCursor
	 * @param inType
	 */
	private static void createPingResponse(IDataCursor inCursor, String inType) {
		// Wraps the output document under med:pingOutput and releases its cursor before the reply
		// is attached to the caller's pipeline.
		IData outData = IDataFactory.create();
		IDataCursor outCsr = outData.getCursor();
		try {
			outCsr.insertAfter(PING_OUT_KEY, createPingOutput(inType));
		}finally {
			outCsr.destroy();
		}
		
		inCursor.insertAfter(PING_RESP_KEY, outData);
	}

	/**
	 * Generates output IData structure for the specified operation
	 * 
	 * @param inType
	 * @return Generated IData response structure
	 */
	private static IData createPingOutput(String inType) {
		IData returnData = IDataFactory.create();
		IDataCursor returnCsr = returnData.getCursor();
		
		try {
			// The target name comes from the PolicyGateway singleton. inType is not used anywhere
			// in this method.
			String targetName = PolicyGateway.getInstance().getTargetName();
			returnCsr.insertAfter(PING_TARGET_NAME_KEY, targetName);
			String version = getManifestVersion();
			returnCsr.insertAfter(PING_VERSION_KEY, version);
			// The literal OK here pairs with FAIL in createErrorMessagesData; these are the only
			// two status codes ping writes.
			returnCsr.insertAfter(STATUS_CODE_KEY, "OK");
			returnCsr.insertAfter(STATUS_MSG_KEY, getPingSucceededStatusMessage());
		} finally {
			returnCsr.destroy();
		}
		
		return returnData;
	}
	
	/**
	 * Get Version from manifest file property
	 * @return version of manifest property
	 */
	private static String getManifestVersion(){
		String version = null;
			
		// The version comes from the named package's manifest. A null version becomes an empty
		// string, so the version key always holds a string.
		Manifest wmManifest = PackageManager.getManifest("WmMediator");
		version = wmManifest.getVersion();
		
		return version == null ? "" : version;
	}

	/**
	 * Generates the localized success message for the status message attribute
	 * @return localized success message
	 */
	private static String getPingSucceededStatusMessage() {
		return LOG_RES.newMessage(PING_OK_MSG_KEY).getMessage();
	}

	/**
	 * Generates the localized failure message for the status message attribute 
	 * @param inExcept - Exception occurred during the ping operation execution
	 * @return localized failure message
	 */
	private static String getPingFailedStatusMessage(Throwable inExcept) {
		// createErrorMessage formats the operation name, the exception class and the exception's
		// localized text, for example ping with an IllegalArgumentException. That formatted text
		// becomes the single parameter of the failure message.
		LocalizedMessage exceptMsg = createErrorMessage("ping", inExcept);
		Object[] param = new Object[] {exceptMsg.getMessage()};
		return LOG_RES.newMessage(PING_FAIL_MSG_KEY, param).getMessage();
	}

	/**
	 * Generates a failed result message with the Exception details
	 * 
	 * @param inOperation
	 * @param inExcept
	 * @return Generated error message
	 */
	private static LocalizedMessage createErrorMessage(String inOperation,
			Throwable inExcept) {
		// getLocalizedMessage returns null for an exception created without a message. That null
		// is passed to the formatter as is.
		Object[] params = new Object[] {inOperation, inExcept.getClass().getName(),
				inExcept.getLocalizedMessage()};
		return LOG_RES.newMessage("0050.0510", params);
	}

	//null-empty check
	private static boolean neitherNullNorEmpty(Collection<?> inCollection) {
		return CollectionUtils.neitherNullNorEmpty(inCollection);
	}
}
