/*
 * Keeps OAuth2 data in the ConfigStore singleton, which all methods share. It maps access tokens
 * to client ids and validates tokens through ResourceServer. It also creates and removes scope
 * mappings and client registrations, and runs the token grant on a caller's pipeline. A
 * registration is only accepted for a scope whose mapping already exists, so createScope must run
 * before createOAuth2Client for that scope. The registration response lists token endpoint URIs,
 * built from gateway properties and the local host name.
 */
package com.zallador.pg.oauth2;

import com.zallador.is.oauth.ConfigStore;
import com.zallador.is.oauth.ResourceServer;
import com.zallador.is.oauth.config.AccessToken;
import com.zallador.is.oauth.config.ClientRegistration;
import com.zallador.is.oauth.config.Scope;
import com.zallador.is.oauth.config.Token;
import com.zallador.is.oauth.grant.OAuthGrant;
import com.zallador.pg.consumers.oauth2.IOAuth2Manager;
import com.zallador.pg.exceptions.PGException;
import com.zallador.pg.exceptions.PolicyViolationException;
import com.zallador.pg.integration.deployment.model.oauth2.OAuth2ClientRegistrationInput;
import com.zallador.pg.integration.deployment.model.oauth2.OAuth2ClientRegistrationOutput;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.util.spring.PGPropertyPlaceholderConfigurer;
import com.zallador.util.IDataMap;
import com.webmethods.sc.logging.log4j.WmJournalLogger;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.User;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.util.Config;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Properties;

import javax.security.auth.login.LoginException;

import org.apache.commons.lang.StringUtils;

public class ISOAuth2Manager implements IOAuth2Manager {

	/**
	 * Status message of a successful or an existing registration; the failure value below goes
	 * only through createFailedResponse.
	 */
	private static final String OAUTH2_CLIENT_REG_SUCCESS = "OK";
	private static final String OAUTH2_CLIENT_REG_FAILURE = "FAILED";
	private static final String PIPELINE_KEY_CLIENT_ID = "client_id";
	/**
	 * fetchAccessToken writes grant_type = "token" into the pipeline and asks OAuthGrant for that
	 * grant.
	 */
	private static final String PIPELINE_VALUE_TOKEN = "token";
	private static final String PIPELINE_KEY_GRANT_TYPE = "grant_type";
	/**
	 * Appended to every base URL or host:port pair produced by getServiceAccessTokenURI.
	 */
	private static final String REST_SERVICE_URI = "/rest/pub.mediator.oauth2.getOAuth2AccessToken";
	private static final String HTTP = "http";
	private static final String HTTPS = "https";
	private static final String COLON = ":";
	private static final String DOUBLE_SLASH = "//";
	/**
	 * Used both to look up an existing registration by name and as the version stored in a new
	 * one, so the lookup only finds registrations carrying this version.
	 */
	private static final String VERSION = "1.0";
	final PGLoggingResources LOG_RES = new PGLoggingResources(
			ISOAuth2Manager.class, PGLoggingResources.LoggingFacility.MEN_RUNTIME);

	WmJournalLogger logger = LOG_RES.logger();

	/**
	 * Gets the client id corresponding to the access token
	 * 
	 * @param accessToken
	 * @return clientId.
	 */

	public String getClientID(String accessToken) {

		String clientId = null;

		// Two lookups: the token string gives an AccessToken record, whose token id gives the
		// Token that holds the client id; a miss at either step returns null.
		AccessToken token = ConfigStore.getInstance().getAccessToken(
				accessToken);

		if (token != null) {
			// Get client Id from token
			Token tokenInfo = ConfigStore.getInstance().getToken(
					token.getTokenId());
			if (tokenInfo != null) {
				clientId = tokenInfo.getClientId();
				logger.trace("0050.0625", new Object[] { accessToken, clientId });
			}
		}
		return clientId;
	}

	/**
	 * Validates the given access token
	 * 
	 * @param accessToken
	 * 
	 * @return true if the access token resolves to a client.
	 */

	public boolean validateAccessToken(String accessToken, String uri)
			throws PolicyViolationException {
		String clientID = null;
		try {
			ResourceServer.getInstance();
			clientID = ResourceServer.handleToken(accessToken, uri);

			// Only when the server property watt.server.auth.skipForMediator is true (default
			// false) is the current invoke user replaced by a User named after the resolved client
			// id.
			if (Config.getBooleanProperty(false, "watt.server.auth.skipForMediator")) {
				if (clientID != null) {
					// setting the client id to the current user (updateCurrentUser)
					InvokeState.setCurrentUser(new User(clientID));
				}
			}
		} catch (LoginException e) {
			// The failure details come from the OAuth error IData on the current invoke state.
			// "code" is read twice and fills both the first and the fourth message argument; the
			// same arguments are logged and then carried by the thrown PolicyViolationException.
			IData oAuthError = InvokeState.getCurrentState().getOAuthError();
			String code = IDataUtil.getString(oAuthError.getCursor(), "code");
			String reason = IDataUtil
					.getString(oAuthError.getCursor(), "reason");
			String error = IDataUtil.getString(oAuthError.getCursor(), "error");
			String msgArgs = IDataUtil.getString(oAuthError.getCursor(), "code");
			Object[] argsArray = { code, reason, error, msgArgs };
			logger.error("0050.0626", argsArray);

			PolicyViolationException pve = new PolicyViolationException(
					this.getClass(), "0050.0626", argsArray);
			throw pve;
		}
		// True exactly when handleToken resolved a non-null client id.
		return clientID != null ? true : false;
	}

	/**
	 * Check if Access Token is present.
	 * 
	 * @return boolean indicating Access token present.
	 */
	public boolean isAccessTokenPresent(String accessTokenID) {

		// Presence only: true unless the store returns null for the id; nothing else about the
		// token is checked here.
		boolean isAccessTokenValid = true;
		AccessToken accessToken = ConfigStore.getInstance().getAccessToken(
				accessTokenID);

		if (accessToken == null) {
			isAccessTokenValid = false;
		}

		return isAccessTokenValid;
	}


	public void createScope(String scopeName, String[] values) throws PGException {

		//validate scope name
		if (!isValidScope(scopeName)) {
			// Rejected before any store access; for example "read write" fails because the space
			// (32) is below 33.
			throw new PGException(this.getClass(), "0010.0767",new Object[]{scopeName});
		}

		Scope scope = null;

		// get scope mapping from store
		scope = ConfigStore.getInstance().getScopeMapping(scopeName);

		// An existing mapping is left as it is, and the given values are ignored apart from the
		// log entry, so repeated calls with one name cannot change its values.
		if (scope != null) {
			logger.info("0010.0768", new Object[] {scopeName});
		} else {

			scope = new Scope();
			scope.setName(scopeName);
			scope.setValues(values);

			// store scope mapping
			try {
				ConfigStore.getInstance().storeScopeMapping(scopeName, scope);
			} catch (Exception ex) {
				// Any store failure is wrapped in a PGException that carries the scope name.
				throw new PGException(this.getClass(),ex, "0010.0766",
						new Object[] { scopeName });
			}
		}
	}

	/**
	 * Creates OAuth2 Client Registration
	 * 
	 * @param inRequest
	 * @return
	 */
	public OAuth2ClientRegistrationOutput createOAuth2Client(
			OAuth2ClientRegistrationInput inRequest) {
		OAuth2ClientRegistrationOutput response = new OAuth2ClientRegistrationOutput();
		IDataMap pipe;
		ClientRegistration reg = null;

		try {
			String name = inRequest.getKey();
			reg = ConfigStore.getInstance().getClientRegUsingClientName(name, VERSION);
			// A registration already stored under this name and version is reported as success
			// unchanged, with no validation of the new inputs.
			if (reg != null) {
				// a client with this name is already registered
				logger.info("0030.0392");
			} else {
				// Validation runs before anything is stored. The registration is stored before
				// addUsers runs, so an addUsers failure leads to a FAILED response while the
				// stored registration stays.
				validateClientRegistrationInputs(inRequest, null);
				pipe = createIDataInput(inRequest);

				reg = new ClientRegistration(pipe);
				ConfigStore.getInstance().storeClientRegistration(
						reg.getClientId(), reg);

				addUsers(reg);
			}
			createOAuth2ClientRegOutput(reg, response);

		} catch (Exception e) {
			// Every exception, including validation failures, ends here and becomes a FAILED
			// response; the caller never sees an exception, and reg may still be null.
			logger.error("0030.0390", e);
			createFailedResponse(reg, response, OAUTH2_CLIENT_REG_FAILURE);
		}
		return response;
	}

	/**
	 * @param clientId
	 * @return return applicable scopes
	 * @throws PGException 
	 */
	@Override
	public String getApplicableScopes(String clientId) throws PGException {
		ClientRegistration clientRegistration = null;
		clientRegistration = ConfigStore.getInstance().getClientRegistration(clientId);
		if (clientRegistration != null) {
			String[] scopes = clientRegistration.getScopes();
			// Scopes are joined with single spaces, e.g. {"a","b"} becomes "a b". For an unknown
			// client, null is returned and AccessTokenHelper then leaves scope out of the
			// pipeline.
			return StringUtils.join(scopes, " ");
		} else {
			return null;
		}
		
	}

	/**
	 * @param iData
	 */
	@Override
	public void fetchAccessToken(Object iData) {
		try {
			IDataMap pipe = new IDataMap((IData) iData);
			// The caller's pipeline is modified in place, so grant_type is present when OAuthGrant
			// selects the grant.
			pipe.put(PIPELINE_KEY_GRANT_TYPE, PIPELINE_VALUE_TOKEN);
			OAuthGrant grant = OAuthGrant.getOAuthGrant(PIPELINE_VALUE_TOKEN,
					PIPELINE_KEY_GRANT_TYPE, pipe);
			grant.getAccessToken(pipe);
		} catch (ServiceException e) {
			// A failed grant goes to the caller, which then reports no token.
			throw new RuntimeException(e);
		}
	}

	/**
	 * Remove the client registration
	 * 
	 * @param clientID
	 */
	public void removeClientRegistration(String clientID) throws Exception {
		ConfigStore.getInstance().removeClientRegistration(clientID);
	}

	public void removeScopeMapping(String scopeName) {
		ConfigStore cs = ConfigStore.getInstance();
		Scope scope = cs.getScopeMapping(scopeName);
		// A missing mapping is only logged at debug and one still in use only at info. Only an
		// existing, unused mapping is removed.
		if (scope == null) {
			logger.debug("0010.0875", new Object[] { scopeName });
			return;
		} else if (cs.isScopeInUse(scopeName)) {
			logger.info("0010.0874", new Object[] { scopeName });
			return;
		}
		cs.removeScopeMapping(scopeName);
		logger.info("0010.0876", new Object[] { scopeName, scopeName });
	}

	/**
	 * @param clientReg
	 * @param response
	 */
	private void createOAuth2ClientRegOutput(ClientRegistration clientReg,
			OAuth2ClientRegistrationOutput response) {

		if (clientReg != null) {
			// the registered client's credentials, scope and token lifetime (the failed response sets them empty)
			String[] scopes = clientReg.getScopes();
			response.setClientName(clientReg.getClientId());
			response.setClientSecret(clientReg.getClientSecret());
			// Only the first registered scope is reported, or null when there is none.
			response.setOauthScope(scopes != null && scopes.length > 0 ? scopes[0] : null);
			// A lifetime of -1 (the never-expires value set by createIDataInput) or 0 leaves the
			// refresh interval unset; positive values are cast to int.
			if (clientReg.getTokenLifetime() > 0) {
				response.setTokenRefreshInterval((int) clientReg.getTokenLifetime());
			}
			response.setAccessTokenRequestUri(getServiceAccessTokenURI());
			response.setStatusMessage(OAUTH2_CLIENT_REG_SUCCESS);
			Object[] params = new Object[] { clientReg.getNotes() };
			logger.info("0010.0782", params);
		}
	}

	/**
	 * @param inRequest
	 * @return
	 */
	private IDataMap createIDataInput(OAuth2ClientRegistrationInput inRequest) {
		// The single scope of the request becomes a one-element array.
		String[] scopes = new String[] {inRequest.getOauthScope()};
		List<String> uriList = inRequest.getRedirectUriList();
		String refreshCount = inRequest.getAccessTokenRetryLimit();
		IDataMap pipe = new IDataMap();
		pipe.put("client_id", inRequest.getClientId());
		pipe.put("client_secret", inRequest.getClientSecret());
		if(refreshCount != null){
			// validateClientRegistrationInputs has already checked that this parses as an int, so
			// getIntValue does not throw here on that path.
			pipe.put("token_refresh_limit", getIntValue(refreshCount));
		}
		pipe.put("name", inRequest.getKey());
		// A positive interval is stored as an Integer; null or non-positive, e.g. 0, stores the
		// string "-1".
		boolean isNeverExpires = true;
		Integer tokenRefreshInterval = inRequest.getTokenRefreshInterval();
		if (tokenRefreshInterval != null && tokenRefreshInterval > 0) {
			pipe.put("token_lifetime", tokenRefreshInterval);
			isNeverExpires = false;
		}
		if (isNeverExpires) {
			pipe.put("token_lifetime", "-1");
		}
		if (uriList != null && uriList.size() > 0) {
			pipe.put("redirect_uris", getAsString(uriList));
		}
		// Always "confidential", which is what makes addUsers create a server user for the client.
		pipe.put("type", "confidential");
		pipe.put("version", VERSION);
		pipe.put("scopes", scopes);
		pipe.put("enabled", "true");

		return pipe;
	}

	private void validateClientRegistrationInputs(OAuth2ClientRegistrationInput inRequest, String clientId)
			throws PGException {
		String scope = inRequest.getOauthScope();
		// The scope must already have a mapping, i.e. createScope ran for it earlier.
		if (ConfigStore.getInstance().getScopeMapping(scope) == null) {
			logger.error("0030.0393");
			throw new PGException(ISOAuth2Manager.class, "0030.0393",new Object[] {scope});
		}
		
		String tokenRefreshLimit = inRequest.getAccessTokenRetryLimit();
		if(tokenRefreshLimit!=null){
			try {
				// The parsed value is discarded; only parseability matters, so "3" passes while
				// "3.5" or "" fails.
				Integer.parseInt(tokenRefreshLimit);
			} catch (NumberFormatException ex) {
				logger.error("0030.0395");
				throw new PGException(ISOAuth2Manager.class, "0030.0395",
						new Object[] { tokenRefreshLimit });
			}
		}
	}

	/**
	 * @param clientReg
	 * @throws PGException 
	 */
	private void addUsers(ClientRegistration clientReg) throws PGException {
		if ("confidential".equalsIgnoreCase(clientReg.getType())) {
	        // The users entry is client id, ';', secret, e.g. id "abc" and secret "xyz" give
	        // "abc;xyz", passed to the wm.server.access:addUsers service.
	        IData userIn = IDataFactory.create(new Object[][] {
	                { "users", clientReg.getClientId()+';'+clientReg.getClientSecret() } });
	        
			try {
				Service.doInvoke("wm.server.access", "addUsers", userIn);
			} catch (Exception e) {
				logger.error("0030.0391");
				// Any invoke failure becomes a PGException carrying the cause's localized message.
				throw new PGException(this.getClass(),
						"0030.0391",new Object[] {e.getLocalizedMessage()});
			}
			
		}
	}

	/**
	 * @param clientReg
	 * @param response
	 */
	private static void createFailedResponse(ClientRegistration clientReg,
			OAuth2ClientRegistrationOutput response, String OAUTH2_CLIENT_REG_FAILURE) {
		// The last parameter shadows the class constant of the same name, and the caller passes
		// that constant. Name and secret are blanked and the URI list is empty, but the scope
		// still comes from reg when one exists.
		String[] scopes = clientReg != null ? clientReg.getScopes() : null;
		response.setClientName("");
		response.setClientSecret("");
		response.setAccessTokenRequestUri(new ArrayList<String>()); // empty list
		response.setOauthScope(scopes != null && scopes.length > 0 ? scopes[0] : null);
		response.setStatusMessage(OAUTH2_CLIENT_REG_FAILURE);
	}

	private Collection<String> getServiceAccessTokenURI() {
		Collection<String> allServiceURI = new ArrayList<String>();
		try {
			Properties config = PGPropertyPlaceholderConfigurer.getAllProperties();
			
			// If the local host name cannot be resolved, the catch below returns whatever the list
			// holds, which is empty.
			String hostName = InetAddress.getLocalHost().getHostName();
			String isHTTPSenabled = config.getProperty("pg.oauth2.isHTTPS");
			String allOAuth2EnabledPorts = config.getProperty("pg.oauth2.ports");
			// pg.oauth2.isHTTPS picks the scheme. A load balancer URL for that scheme yields a
			// single URI. Otherwise the ports come from pg.oauth2.ports, falling back to
			// pg.https.ports or pg.http.ports.
			if (Boolean.parseBoolean(isHTTPSenabled)) {
				String lbHttpsURL = config.getProperty("pg.lb.https.url");
				if(lbHttpsURL!=null && !lbHttpsURL.isEmpty()){
					String uri = lbHttpsURL+REST_SERVICE_URI;
					allServiceURI.add(uri);
				}else{
					String allHTTPSPorts = allOAuth2EnabledPorts;
					if(allHTTPSPorts == null || allHTTPSPorts.isEmpty()){
						allHTTPSPorts = config.getProperty("pg.https.ports");
					}
					addURIToList(hostName, allHTTPSPorts,true, allServiceURI);
				}
				
			} else {
				String lbHttpURL = config.getProperty("pg.lb.http.url");
				if(lbHttpURL!=null && !lbHttpURL.isEmpty()){
					String uri = lbHttpURL+REST_SERVICE_URI;
					allServiceURI.add(uri);
				}else{
					String allHTTPPorts = allOAuth2EnabledPorts;
					if(allHTTPPorts == null || allHTTPPorts.isEmpty()){
						allHTTPPorts = config.getProperty("pg.http.ports");
					}
					addURIToList(hostName, allHTTPPorts, false, allServiceURI);
				}
			}
			
		} catch (UnknownHostException e) {
			logger.error("");
		}
		return allServiceURI;
	}

	/**
	 * @param hostName
	 * @param listOfPorts
	 * @param isHTTPS
	 * @param allList
	 */
	private void addURIToList(String hostName, String listOfPorts,
			boolean isHTTPS, Collection<String> allList) {
		if(listOfPorts!=null && !listOfPorts.isEmpty()){
			String[] allPorts = listOfPorts.split(",");
			for(String aPort : allPorts){
				String uri = COLON + DOUBLE_SLASH + hostName +COLON+aPort + REST_SERVICE_URI;
				if(isHTTPS)
					uri = HTTPS+uri;
				else
					uri = HTTP+uri;
				allList.add(uri);
			}
		}else{
			logger.debug("");
		}
	}

	/**
	 * @param redirectUri
	 * @return
	 */
	private String[] getAsString(List<String> redirectUri) {
		String[] uri = redirectUri.toArray(new String[redirectUri.size()]);
		return uri;
	}

	// scope names must be printable ASCII without delimiter characters
	private static boolean isValidScope(String str) {

		char[] chars = str.toCharArray();
		for (char c : chars) {
			// Allowed are visible ASCII 33–126 minus the listed delimiters: "orders.read" passes,
			// "read:all" fails on ':'. An empty name has no characters and passes.
			if (c < 33 || c > 126 || c == '"' || c == '\\' || c == '&'
					|| c == '\'' || c == '(' || c == ')' || c == ',' || c == '/'
					|| c == ':' || c == ';' || c == '<' || c == '>') {
				return false;
			}
		}

		return true;
	}
	
	/**
	 * Null gives 0 and a String is parsed, which throws NumberFormatException if it is not an int.
	 * Any other value is cast to Integer, which throws ClassCastException for other types.
	 */
	public int getIntValue(Object value) {
		if (value == null) {
			return 0;
		} else if (value instanceof String) {
			return Integer.parseInt((String) value);
		} else {
			return (Integer) value;
		}
	}

	/**
	 * The values of the scope mapping stored under the name; empty when there is none.
	 */
	@Override
	public java.util.Set<String> getScopeValues(String scopeName) {
		// A fresh insertion-ordered set: duplicate values collapse, and it is empty when no
		// mapping or no values exist.
		java.util.Set<String> values = new java.util.LinkedHashSet<String>();
		Scope scope = ConfigStore.getInstance().getScopeMapping(scopeName);
		if (scope != null && scope.getValues() != null) {
			values.addAll(scope.getValues());
		}
		return values;
	}

}
