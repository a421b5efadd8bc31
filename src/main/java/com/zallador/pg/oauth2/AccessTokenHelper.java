package com.zallador.pg.oauth2;

import com.zallador.pg.consumers.oauth2.IOAuth2Manager;
import com.zallador.pg.security.IAuthenticationManager;
import com.zallador.pg.util.ConfigUtil;
import com.zallador.pg.util.HttpUtils;
import com.zallador.pg.util.spring.PGPropertyPlaceholderConfigurer;
import com.zallador.util.IDataMap;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.ProtocolInfoIf;
import com.wm.app.b2b.server.ProtocolState;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.User;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.net.HttpHeader;

import java.util.Properties;

/**
 * Handles client_credentials token requests. It authenticates the client, adds the client's
 * registered scopes and asks the OAuth2 manager for the token, all through the same IData.
 */
public class AccessTokenHelper {

	private static String PG_PROPERTY = "pg.oauth2.isHTTPS";
	private static String AUTHORIZATION_HEADER = "AUTHORIZATION";
	private static String CLIENT_ID = "client_id";
	private static String CLIENT_SECRET = "client_secret";
	private static String SCOPE = "scope";
	private static String HTTPS_TRANSPORT = "https";

	/**
	 * service returns the access token using client_credentials grant. * This
	 * service should take the client id and client secret as input. * this
	 * service will validate the client_id and secret * will fetch the access
	 * token * will return the access token
	 * 
	 * @throws ServiceException 
	 */
	public void getAccessToken(IData idata) throws ServiceException {
		Properties cfgProps = PGPropertyPlaceholderConfigurer.getAllProperties();
		String propFromFile = (String) cfgProps.get(PG_PROPERTY);
		// parseBoolean gives false for a missing or non-"true" property, so HTTPS is enforced only
		// when the property is set to true.
		boolean isHTTPSRequire = Boolean.parseBoolean(propFromFile);

		try {
			// validate client credentials (clientID, clientSecret)
			boolean isRequestCanProcceed = validateClient(idata, isHTTPSRequire);
			if (!isRequestCanProcceed) {
				throw new ServiceException("Client cannot be Authenticated");
			}

			// add the application scope to idata
			setScopeToIdata(idata);

			// get access token using client credentials grant
			getISOAuth2Manager().fetchAccessToken(idata);

		} catch (Exception e) {
			// Every exception is wrapped, including the ServiceExceptions raised by this method
			// and by validateTransport. Callers therefore see the original as the cause.
			throw new ServiceException(e);
		} finally {
			// Runs on success and failure alike, so client_secret and the other listed keys never
			// stay in the IData after this call.
			removeUnwantedElementsFromIdata(idata);
		}
	}

	/**
	 * Runs only after validation. In the header case client_id has by then been set to the
	 * authenticated user. An unregistered client gets no scope key.
	 */
	private void setScopeToIdata(IData idata) {
		IDataCursor cursor = idata.getCursor();
		String clientID = IDataUtil.getString(cursor, CLIENT_ID);
		String applicableScopes = getISOAuth2Manager().getApplicableScopes(clientID);
		if (applicableScopes != null) {
			IDataUtil.put(cursor, SCOPE, applicableScopes);
		}
	}

	/**
	 * @param idata
	 * @return true if the client is authenticated
	 * @throws ServiceException
	 */
	private boolean validateClient(IData idata, boolean isHTTPSRequire) throws ServiceException {
		boolean result = false;
		InvokeState is = InvokeState.getCurrentState();
		// Without an invoke state or protocol info the result stays false, and the caller rejects
		// the client.
		if (is != null) {
			ProtocolInfoIf pi = is.getProtocolInfoIf();
			if (pi != null) {

				if (isHTTPSRequire) {
					// transport must be HTTPS
					validateTransport(isHTTPSRequire, pi);
				}
				// Validate credentials
				result = validateClientCredentials(idata, pi);
			}
		}
		return result;
	}

	private boolean validateClientCredentials(IData idata, ProtocolInfoIf pi) {
		boolean result = false;
		IDataCursor cursor = idata.getCursor();
		if (pi instanceof ProtocolState) {
			ProtocolState ps = (ProtocolState) pi;
			HttpHeader reqHdr = ps.getReqHdr();

			if (reqHdr != null) {
				// access the authorization header
				String authHdr = reqHdr.getFieldValue(AUTHORIZATION_HEADER);

				// get the userauthentication manager
				IAuthenticationManager authnManager = getAuthManager();

				String[] userPassword = null;

				// The Authorization header wins. client_id and client_secret in the IData are read
				// only when no header is sent.
				if (authHdr != null) {
					userPassword = HttpUtils.getUserAndPassword(authHdr);
				} else {
					String clientID = IDataUtil.getString(cursor, CLIENT_ID);
					String clientSecret = IDataUtil.getString(cursor, CLIENT_SECRET);
					if (clientID != null && clientSecret != null) {

						userPassword = new String[2];
						userPassword[0] = clientID;
						userPassword[1] = clientSecret;
					}
				}

				// Both a user and a password are required. Anything shorter, or no credentials at
				// all, counts as not authenticated.
				if (userPassword != null && userPassword.length >= 2) {
					result = authnManager.isUserAuthenticated(userPassword[0], userPassword[1].toCharArray());
					if (result) {
						// set current user as provided in authorization
						// header and if client id/secret is provided in the
						// idata then keep the user in client_id
						if (authHdr == null) {
							// Credentials came from the IData, so the invocation continues as the
							// client id user.
							User clientUser = new User(userPassword[0]);
							InvokeState.setCurrentUser(clientUser);
						} else {
							// method invoked using Authorization header
							// overriding user obtained from wmadm credentials,
							// to
							// avoid mismatch of client credentials with user
							IDataUtil.put(cursor, CLIENT_ID, userPassword[0]);
						}
					}
				}
			}
		}
		return result;
	}

	/**
	 * @param isHTTPSRequire
	 * @param pi
	 * @throws ServiceException
	 */
	private void validateTransport(boolean isHTTPSRequire, ProtocolInfoIf pi) throws ServiceException {
		// When there is no transport property the check is skipped and the request is not
		// rejected.
		IData idata = (IData) pi.getProtocolProperty("transport");
		if (idata != null) {
			IDataMap transport = new IDataMap(idata);
			String subprotocol = transport.getAsNonEmptyString("subprotocol");
			// equalsIgnoreCase returns false for null, so a missing subprotocol is rejected the
			// same as plain http.
			if (!HTTPS_TRANSPORT.equalsIgnoreCase(subprotocol)) {
				throw new ServiceException("protocol must be HTTPS");
			}
		}
	}

	private void removeUnwantedElementsFromIdata(IData idata) {
		if (idata != null) {
			IDataCursor cursor = idata.getCursor();
			IDataUtil.remove(cursor, "pipeline");
			IDataUtil.remove(cursor, CLIENT_SECRET);
			IDataUtil.remove(cursor, "callStack");
			IDataUtil.remove(cursor, "contentStream");
		}
	}

	/**
	 * Gets the user authentication manager reference.
	 * 
	 * @return IAuthenticationManager.
	 */
	protected IAuthenticationManager getAuthManager() {
		IAuthenticationManager authnManager = (IAuthenticationManager) ConfigUtil
				.getInstance().getBean("authenticationManager");
		return authnManager;
	}

	protected IOAuth2Manager getISOAuth2Manager() {
		IOAuth2Manager oAuth2Manager = (IOAuth2Manager) ConfigUtil.getInstance()
				.getBean("oAuth2Manager");
		return oAuth2Manager;
	}

}
