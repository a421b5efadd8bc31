package com.zallador.pg.integration.deployment.oauth2;

import com.zallador.pg.consumers.Consumer;
import com.zallador.pg.consumers.ConsumerManager;
import com.zallador.pg.consumers.RegisteredConsumerNames;
import com.zallador.pg.consumers.RegisteredConsumerNamesManager;
import com.zallador.pg.consumers.oauth2.IOAuth2Manager;
import com.zallador.pg.consumers.oauth2.OAuth2ConsumerManager;
import com.zallador.pg.consumers.utils.OAuth2Token;
import com.zallador.pg.integration.deployment.ConsumerApplicationManager;
import com.zallador.pg.integration.deployment.model.apiKeys.ApiKeysDeployInput;
import com.zallador.pg.integration.deployment.model.oauth2.OAuth2ClientDeploymentInput;
import com.zallador.pg.integration.deployment.model.oauth2.OAuth2ClientDeploymentResponse;
import com.zallador.pg.integration.deployment.model.oauth2.OAuth2ClientRegistrationInput;
import com.zallador.pg.integration.deployment.model.oauth2.OAuth2ClientRegistrationOutput;
import com.zallador.pg.integration.deployment.model.oauth2.OAuth2ClientUndeploymentInput;
import com.zallador.pg.integration.deployment.model.oauth2.OAuth2ClientUndeploymentResponse;
import com.zallador.pg.util.ConfigUtil;
import com.webmethods.sc.LocalizedMessage;

public class OAuth2ClientsDeploymentManager extends ConsumerApplicationManager {
	private RegisteredConsumerNamesManager rcnMgr = null;
	private ConsumerManager cMgr = null;

	private static final String OAUTH2_CLIENT_REG_SUCCESS = "OK";
	private static String DEPLOY_PASS_MSG_KEY = "0030.0387";
	private static String DEPLOY_FAIL_MSG_KEY = "0030.0388";
	private static String UNDEPLOY_PASS_MSG_KEY = "0010.0840";
	private static String UNDEPLOY_FAIL_MSG_KEY = "0010.0841";
	private static String OAUTH2_TOKEN = "oauth2Token";

	public OAuth2ClientsDeploymentManager() {
		super();
		// Manager instances are taken once at construction and shared by all calls on this object.
		rcnMgr = RegisteredConsumerNamesManager.getInstance();
		cMgr = ConsumerManager.getInstance();
	}

	// Deploys an OAuth2 client. The process flow is as follows.
	//
	// 1. Create the client through the OAuth2 manager only if no access token
	// is present in the request.
	//
	// 2. Fill in the Consumer object from the deployment input.
	//
	// 3. Add the Consumer object to the consumer store.
	//
	// 4. Map the OAuth2 token to the service named in the request and store
	// the RegisteredConsumerNames.
	// If any exception occurs from the deployment then status is failure with message.
	// If successful and the client registration returned an access token request
	// URI, it is included in the response.

	public OAuth2ClientDeploymentResponse deployOAuth2Client(OAuth2ClientDeploymentInput inRequest) {
		OAuth2ClientDeploymentResponse response = validateOAuth2TokenDeployRequest(inRequest);
		OAuth2ClientRegistrationOutput clientRegistrationOutput = null;
		if (response == null) {
			// A client is registered with the OAuth2 manager only when the caller supplies no
			// access token. With a token, clientRegistrationOutput stays null and no registration
			// check runs.
			if (eitherNullOrEmpty(inRequest.getAccessToken())) {
				clientRegistrationOutput = createClientInServer(inRequest);
				response = validateClientRegOutput(inRequest, clientRegistrationOutput); // validate against the output of
																							// client registration
																							// whether it was
																							// succesful or not.
			}
			// A non-null response here means request validation or client registration failed, so
			// nothing is added to the consumer or registered-name stores.
			if (response == null) {
				Object[] params = { inRequest.getClientName() };
				LOG_RES.logger().trace("0010.0782", params);
				Consumer inOAuth2Consumer = null;

				try {
					inOAuth2Consumer = convert(inRequest);
					// The consumer is added and persisted before the service mapping is built. An
					// exception after this point yields a FAILED response, but the stored consumer
					// is not removed.
					addOAuth2Token(inOAuth2Consumer);
					RegisteredConsumerNames rcn = registerOAuthTokenToService(inRequest, inOAuth2Consumer);
					if (rcn != null) {
						storeRCN(rcn);
					}

					response = createDeployResponse(inRequest);
					// The access token request URI is returned only when registration ran in this
					// call and gave back a non-empty URI.
					if (clientRegistrationOutput != null && clientRegistrationOutput.getAccessTokenRequestUri() != null
							&& (!clientRegistrationOutput.getAccessTokenRequestUri().isEmpty())) {
						response.setAccessTokenRequestUri(clientRegistrationOutput.getAccessTokenRequestUri());
					}
				} catch (Exception e) {
					String errorMsg = constructFailureMessage(e);
					response = createDeployResponse(inRequest, false, errorMsg);
				}
			}
		}
		return response;
	}

//	The process flow is as follows.
//	If there is no validation failure then
//	1. If a consumer oauth2 token is present with the given clientID, remove its service association and then
//		remove it from the consumer store. Else respond with a message saying the clientID is not a registered one.
//	2. Then remove the client registration from the OAuth2 manager.
	public OAuth2ClientUndeploymentResponse undeployOAuth2ClientID(OAuth2ClientUndeploymentInput inRequest) {
		OAuth2ClientUndeploymentResponse response = validateOAuth2TokenUnDeployRequest(inRequest);

		if (response == null) {
			OAuth2ConsumerManager oAuthConsumerManager = cMgr.getOAuthConsumerManager();

			if (oAuthConsumerManager != null) {
				Consumer oAuth2Consumer = oAuthConsumerManager.getOAuth2ConsumerWithClientId(inRequest.getClientID());
				if (oAuth2Consumer != null) {
					// Remove the OAuth token -- service association
					removeOAuthTokenServiceAssociation(oAuth2Consumer);
					// Remove the oAuth2 token consumer from the consumer store
					removeOAuthTokenFromStore(oAuthConsumerManager, oAuth2Consumer);
					response = createUnDeployResponse(inRequest, true, null);
				} else {
					Object[] params = { inRequest.getKey(), inRequest.getClientID() };
					String inMsg = LOG_RES.newMessage("0010.0842", params).getMessage();
					response = createUnDeployResponse(inRequest, false, inMsg);
					LOG_RES.logger().debug("0010.0842", params);
				}
			}
			// Removal from the OAuth2 manager runs even when no stored consumer matched the client
			// ID, or when there is no OAuth consumer manager. An exception here replaces any
			// earlier response, including a success.
			IOAuth2Manager oAuth2Manager = (IOAuth2Manager) ConfigUtil.getInstance().getBean("oAuth2Manager");
			try {
				oAuth2Manager.removeClientRegistration(inRequest.getClientID());
			} catch (Exception e) {
				response = createUnDeployResponse(inRequest, false, e.getLocalizedMessage());
			}
		}
		// Null when the consumer manager is absent and the registration removal succeeds.
		return response;
	}

	// Creates the client through the OAuth2 manager.
	private OAuth2ClientRegistrationOutput createClientInServer(OAuth2ClientDeploymentInput inRequest) {
		OAuth2ClientRegistrationOutput clientRegistrationOutput;
		LOG_RES.logger().trace("0010.0781");
		IOAuth2Manager oauth2Manger = (IOAuth2Manager) ConfigUtil.getInstance().getBean("oAuth2Manager");
		clientRegistrationOutput = oauth2Manger.createOAuth2Client(createClientRegistrationInput(inRequest));
		return clientRegistrationOutput;
	}

	// Creates the client registration input to be sent to the OAuth2 manager
	private OAuth2ClientRegistrationInput createClientRegistrationInput(OAuth2ClientDeploymentInput inRequest) {
		OAuth2ClientRegistrationInput input = new OAuth2ClientRegistrationInput();
		input.setKey(inRequest.getKey());
		input.setClientName(inRequest.getClientName());
		input.setClientId(inRequest.getClientId());
		input.setClientSecret(inRequest.getClientSecret());
		input.setTokenRefreshInterval(inRequest.getTokenRefreshInterval());
		// The service name doubles as the OAuth scope of the registered client.
		input.setOauthScope(inRequest.getServiceName());

		if (inRequest.getRedirectUriList() != null) {
			input.setRedirectUriList(inRequest.getRedirectUriList());
		}
		if (inRequest.getAccessTokenRetryLimit() != null) {
			input.setAccessTokenRetryLimit(inRequest.getAccessTokenRetryLimit());
		}
		return input;
	}

	// Creates the mapping of the OAuth2 token and the
	// service name provided by the deployment request.
	protected RegisteredConsumerNames registerOAuthTokenToService(
			OAuth2ClientDeploymentInput inOAuth2ConsumerDeployRequest, Consumer addedOAuth2Token) {
		RegisteredConsumerNames rcnInstance = null;
		String serviceName = inOAuth2ConsumerDeployRequest.getServiceName();
		// An existing name set for the service is reused so other tokens already mapped to it are
		// kept. Otherwise a new set is started.
		rcnInstance = rcnMgr.lookupRegisteredNames(serviceName);
		if (rcnInstance == null) {
			rcnInstance = new RegisteredConsumerNames(serviceName);
		}
		// Check to see if we already have an OAuth token registered against
		// the UDDI Key
		OAuth2Token token = rcnMgr.getOAuth2TokenFromKey(serviceName, addedOAuth2Token.getKey());
		if (token == null) {
			// The flag is true only when the request carried an access token (see convert), that
			// is, when no client registration was performed.
			token = new OAuth2Token(addedOAuth2Token.isOAuth2tokenPresent());
			token.setUddiKey(addedOAuth2Token.getKey());
			rcnInstance.addOAuth2Token(token);
		} else {
			// update the key
			token.setUddiKey(addedOAuth2Token.getKey());
		}

		return rcnInstance;
	}

	protected void removeOAuthTokenServiceAssociation(Consumer c) {
		LOG_RES.logger().trace("0010.0838", new Object[] { c.getOAuth2ClientID() });
		rcnMgr.removeOAuth2TokenForService(c);
		// Persisted right away so the stored name mappings match the in-memory state before the
		// consumer itself is removed.
		rcnMgr.storeRegisteredNames();
	}

	protected void removeOAuthTokenFromStore(OAuth2ConsumerManager oAuthConsumerManager, Consumer oAuth2Consumer) {
		LOG_RES.logger().trace("0010.0839", new Object[] { oAuth2Consumer.getOAuth2ClientID() });
		oAuthConsumerManager.removeOAuth2TokenConsumer(oAuth2Consumer);
		cMgr.storeConsumers();
	}

	protected boolean addOAuth2Token(Consumer inOauthConsumer) {
		LOG_RES.logger().trace("0010.0760");
		// The consumer store is persisted whatever addConsumer returns. Its result is not checked
		// by deployOAuth2Client.
		boolean result = cMgr.addConsumer(inOauthConsumer);
		cMgr.storeConsumers();
		return result;
	}

	private void storeRCN(RegisteredConsumerNames rcn) {
		rcnMgr.addRegisteredConsumerNames(rcn);
		rcnMgr.storeRegisteredNames();
	}

	// Validates the request for deployment of oauth2 token
	// 1. If key is not present then fail with validation error
	// 2. If both client Id and access token are not present then fail with error.
	public OAuth2ClientDeploymentResponse validateOAuth2TokenDeployRequest(OAuth2ClientDeploymentInput inRequest) {
		LocalizedMessage msg = null;
		// A null request throws instead of returning a FAILED response.
		if (inRequest == null) {
			throw new IllegalArgumentException();
		}
		if (eitherNullOrEmpty(inRequest.getKey())) {
			Object[] params = { "uddi-key" };
			LOG_RES.logger().error("0030.0385", params);
			msg = LOG_RES.newMessage("0030.0385", params);
		}

		// Fails only when both the client ID and the access token are null or empty. If the key
		// check also failed, this message overwrites it, so only the last failed rule is reported.
		if (eitherNullOrEmpty(inRequest.getClientId()) && eitherNullOrEmpty(inRequest.getAccessToken())) {
			Object[] params = { "clientID", "accessToken" };
			LOG_RES.logger().error("0030.0386", params);
			msg = LOG_RES.newMessage("0030.0386", params);
		}
		// A null return means the request passed validation. Callers rely on this to continue.
		return msg == null ? null : createDeployResponse(inRequest, false, msg.getMessage());
	}

	public OAuth2ClientUndeploymentResponse validateOAuth2TokenUnDeployRequest(OAuth2ClientUndeploymentInput inRequest) {
		LocalizedMessage msg = null;
		if (inRequest == null) {
			throw new IllegalArgumentException();
		}
		if (eitherNullOrEmpty(inRequest.getKey())) {
			Object[] params = { "key" };
			LOG_RES.logger().error("0010.0843", params);
			msg = LOG_RES.newMessage("0010.0843", params);
		}

		// If both the key and the client ID are missing, only the client-id message is returned,
		// because it overwrites the key message.
		if (eitherNullOrEmpty(inRequest.getClientID())) {
			Object[] params = { "client-id" };
			LOG_RES.logger().error("0010.0843", params);
			msg = LOG_RES.newMessage("0010.0843", params);
		}
		return msg == null ? null : createUnDeployResponse(inRequest, false, msg.getMessage());
	}

	// The conversion code below looks at the deployment request and converts
	// from the deployment request to a Consumer object
	public Consumer convert(OAuth2ClientDeploymentInput inRequest) throws Exception {
		if (inRequest == null) {
			LOG_RES.logger().error("0030.0383");
			LocalizedMessage msg = LOG_RES.newMessage("0030.0383");
			throw new IllegalArgumentException(msg.getMessage());
		}
		String key = inRequest.getKey();
		// Only null is rejected here. An empty key is rejected earlier by
		// validateOAuth2TokenDeployRequest when called through deployOAuth2Client.
		if (key == null) {
			LOG_RES.logger().error("0030.0384", new Object[] { "key" });
			LocalizedMessage msg = LOG_RES.newMessage("0030.0384", new Object[] { "uddiKey" });
			throw new IllegalArgumentException(msg.getMessage());
		}

		String partnerId = inRequest.getPartnerid();
		Consumer returnConsumer = new Consumer();
		// Marks the consumer as an OAuth2 token consumer rather than another consumer type.
		returnConsumer.setType(OAUTH2_TOKEN);
		returnConsumer.setKey(key);
		returnConsumer.setPartnerID(partnerId);
		String clientID = inRequest.getClientId();
		returnConsumer.setTokenRefreshInterval(inRequest.getTokenRefreshInterval());
		returnConsumer.setClientName(inRequest.getClientName());

		// Transfer OAuth2 info
		if (clientID != null) {
			returnConsumer.setOAuth2ClientID(clientID);
		}
		// Supplying an access token also sets the token-present flag, which
		// registerOAuthTokenToService copies into a new OAuth2Token.
		if (!eitherNullOrEmpty(inRequest.getAccessToken())) {
			returnConsumer.setOAuth2AccessToken(inRequest.getAccessToken());
			returnConsumer.setOAuth2tokenPresent(true);
		}
		// Transfer certificate information
		transferCertificate(inRequest, returnConsumer);
		// Transfer tokens
		transferTokens(inRequest, returnConsumer);
		// Transfer IP addresses
		transferIpAddresses(inRequest, returnConsumer);
		return returnConsumer;
	}

	// Creates the response for deployment around the request object passed in
	// originally. Status (success/failure parameterized) and message also included
	public OAuth2ClientDeploymentResponse createDeployResponse(OAuth2ClientDeploymentInput inKey, boolean inSuccess,
			String inMsg) {
		OAuth2ClientDeploymentResponse returnResp = new OAuth2ClientDeploymentResponse();
		// For a null request the response carries no key, status code or message.
		if (inKey != null) {
			returnResp.setKey(inKey.getKey());
			if (inSuccess) {
				returnResp.setStatusCode(OAUTH2_CLIENT_REG_SUCCESS);
				// The request is passed as an ApiKeysDeployInput, so OAuth2ClientDeploymentInput
				// must remain assignable to that type. A null or empty message is replaced by a
				// default that includes the request key.
				returnResp.setStatusMessage(updateStatusMessageOrGoodDefault(inKey, inMsg));
			} else {
				returnResp.setStatusCode("FAILED");
				returnResp.setStatusMessage(updateStatusMessageOrFailDefault(inKey, inMsg));
			}
		}
		return returnResp;
	}

	public OAuth2ClientUndeploymentResponse createUnDeployResponse(OAuth2ClientUndeploymentInput inRequest,
			boolean inSuccess, String inMsg) {
		OAuth2ClientUndeploymentResponse returnResp = new OAuth2ClientUndeploymentResponse();
		if (inRequest != null) {
			returnResp.setKey(inRequest.getKey());
			if (inSuccess) {
				returnResp.setStatusCode(OAUTH2_CLIENT_REG_SUCCESS);
				// With no message given, a default built from the key and client ID is used and
				// also logged at debug level.
				if (eitherNullOrEmpty(inMsg)) {
					Object[] params = { inRequest.getKey(), inRequest.getClientID() };
					inMsg = LOG_RES.newMessage(UNDEPLOY_PASS_MSG_KEY, params).getMessage();
					LOG_RES.logger().debug(UNDEPLOY_PASS_MSG_KEY, params);
				}
				returnResp.setStatusMessage(inMsg);
			} else {
				if (eitherNullOrEmpty(inMsg)) {
					Object[] params = { inRequest.getKey(), inRequest.getClientID() };
					inMsg = LOG_RES.newMessage(UNDEPLOY_FAIL_MSG_KEY, params).getMessage();
					LOG_RES.logger().debug(UNDEPLOY_FAIL_MSG_KEY, params);
				}
				returnResp.setStatusCode("FAILED");
				returnResp.setStatusMessage(inMsg);
			}
		}
		return returnResp;
	}

	private OAuth2ClientDeploymentResponse validateClientRegOutput(OAuth2ClientDeploymentInput inRequest,
			OAuth2ClientRegistrationOutput regOutput) {
		String statusOfClientReg = regOutput.getStatusMessage();
		LocalizedMessage msg = null;
		// Any status other than "OK" fails the deployment before a Consumer is created. The same
		// "OK" is also used as the success status code in responses.
		if (!statusOfClientReg.equals(OAUTH2_CLIENT_REG_SUCCESS)) {
			LOG_RES.logger().error("0030.0390");
			msg = LOG_RES.newMessage("0030.0390");
		}
		return msg == null ? null : createDeployResponse(inRequest, false, msg.getMessage());
	}

	public OAuth2ClientDeploymentResponse createDeployResponse(OAuth2ClientDeploymentInput inRequest) {
		return createDeployResponse(inRequest, true, null);
	}

	protected String updateStatusMessageOrGoodDefault(ApiKeysDeployInput inRequest, String inMsg) {
		return ensureMessage(inMsg, DEPLOY_PASS_MSG_KEY, inRequest.getKey());
	}

	protected String updateStatusMessageOrFailDefault(ApiKeysDeployInput inRequest, String inMsg) {
		return ensureMessage(inMsg, DEPLOY_FAIL_MSG_KEY, inRequest.getKey());
	}
}
