package com.zallador.pg.integration.deployment.oauth2;

import com.zallador.pg.integration.deployment.ConsumerAppsSimplePayloadConverter;
import com.zallador.pg.integration.deployment.model.oauth2.OAuth2ClientDeploymentInput;
import com.zallador.pg.integration.deployment.model.oauth2.OAuth2ClientDeploymentResponse;
import com.zallador.pg.integration.deployment.model.oauth2.OAuth2ClientUndeploymentInput;
import com.zallador.pg.integration.deployment.model.oauth2.OAuth2ClientUndeploymentResponse;
import com.zallador.pg.logging.PGLoggingResources;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

import javax.xml.datatype.DatatypeConfigurationException;

/**
 * The Class OAuth2ClientPayloadConvertor. Responsible for converting various OAuth2ClientGetToken Input and Output to/from Java Objects from/to IData
 */
public class OAuth2ClientPayloadConvertor extends ConsumerAppsSimplePayloadConverter {

	/** Logging Manager */
	static final PGLoggingResources LOG_RES = new PGLoggingResources(OAuth2ClientPayloadConvertor.class, PGLoggingResources.LoggingFacility.CORE_RUNTIME);

	/** The Constant OAUTH2_CLIENT_TOP_LEVEL. */
	protected static final String OAUTH2_CLIENT_TOP_LEVEL = "med:oauth2Tokens";
	/** The Constant OAUTH2_CLIENT__DEPLOYMENT_INPUTS. */
	protected static final String OAUTH2_CLIENT__DEPLOYMENT_INPUTS = "med:deployOauth2TokenInput";
	/** The Constant OAUTH2_CLIENT_DEPLOYMENT_RESPONSE. */
	protected static final String OAUTH2_CLIENT_DEPLOYMENT_RESPONSE = "med:deployOauth2TokenResponse";
	/** The Constant ONE_CLIENT_DEPLOY_RESPONSE. */
	protected static final String ONE_CLIENT_DEPLOY_RESPONSE = "med:deployOauth2TokenOutput";
	/** The Constant CA_KEY_KEY. */
	protected static final String CA_KEY_KEY = "med:uddiKey";
	/** The  OAUTH2_CLIENT_ID. */
	protected static final String OAUTH2_CLIENT_ID = "med:clientID";

	/** The ACCESS_TOKEN. */
	protected static final String OAUTH2_TOKEN_ACCESS_TOKEN = "med:accessToken";
	/** The OAUTH2_TOKEN_SERVICE_NAME. */
	protected static final String OAUTH2_TOKEN_SERVICE_NAME = "med:serviceName";
	/** The OAUTH2_CLIENT_NAME. */
	protected static final String OAUTH2_CLIENT_NAME = "med:clientName";
	/** The OAUTH2_CLIENT_TOKEN_REFRESH_INTERVAL. */
	protected static final String OAUTH2_CLIENT_TOKEN_REFRESH_INTERVAL = "med:tokenRefreshInterval";
	/** The OAUTH2_ACCESS_TOKEN_RETRY_LIMIT. */
	protected static final String OAUTH2_ACCESS_TOKEN_RETRY_LIMIT = "med:accessTokenRetryLimit";
	/** The OAUTH2_CLIENT_REDIRECT_URI_LIST. */
	protected static final String OAUTH2_CLIENT_REDIRECT_URI_LIST = "med:redirectUriList";
	/** The OAUTH2_CLIENT_REDIRECT_URI. */
	protected static final String OAUTH2_CLIENT_REDIRECT_URI = "med:redirectUri";
	/** The OAUTH2_CLIENT_SECRET. */
	protected static final String OAUTH2_CLIENT_SECRET = "med:clientSecret";
	/** The OAUTH2_CLIENT_ACCESS_TOKEN_REQUEST_URI. */
	protected static final String OAUTH2_CLIENT_ACCESS_TOKEN_REQUEST_URI = "med:accessTokenRequestURI";
	/** The OAUTH2_CLIENT_ACCESS_TOKEN_URI. */
	protected static final String OAUTH2_CLIENT_ACCESS_TOKEN_URI = "med:tokenRequestURI";

	/** The Constant OAUTH2_CLIENT_UNDEPLOYMENT_INPUTS. */
	protected static final String OAUTH2_CLIENT_UNDEPLOYMENT_INPUTS = "med:undeployOAuth2ClientInput";
	/** The Constant OAUTH2_CLIENT_UNDEPLOYMENT_RESPONSE. */
	protected static final String OAUTH2_CLIENT_UNDEPLOYMENT_RESPONSE = "med:undeployOAuth2ClientsResponse";
	/** The Constant OAUTH2_CLIENT_UNDEPLOYMENT_OUTPUT. */
	protected static final String OAUTH2_CLIENT_UNDEPLOYMENT_OUTPUT = "med:undeployOAuth2ClientOutput";

	/**
	 * This method converts the incoming IData to deployment request objects.
	 * 
	 * @param crs the crs
	 * @param deployInput the list to take the deploy requests
	 * @throws DatatypeConfigurationException
	 */
	public static void iDataToOAuth2ClientDeployRequest(final IDataCursor crs, final List<OAuth2ClientDeploymentInput> deployInput) throws DatatypeConfigurationException {
		// An absent top-level entry is not an error. The list is left unchanged and nothing is
		// thrown.
		final IData appsData = IDataUtil.getIData(crs, OAUTH2_CLIENT_TOP_LEVEL);
		if (appsData != null) {
			final IDataCursor appsCsr = appsData.getCursor();
			try {
				// Only the deployment array is read here, although undeployment entries sit under
				// the same top-level key.
				final IData[] allDetails = IDataUtil.getIDataArray(appsCsr, OAUTH2_CLIENT__DEPLOYMENT_INPUTS);
				if (allDetails != null) {
					// Resolves to the Collection overload. The two array overloads can coexist
					// only because their parameter types erase differently (Collection and List),
					// so declaring both as List would not compile.
					extractDeploymentsDetails(allDetails, deployInput);
				}
			}
			finally {
				if (appsCsr != null) {
					appsCsr.destroy();
				}
			}
		}
	}

	/**
	 * This method converts the incoming IData to various request objects needed at the runtime for undeploying CA.
	 * 
	 * @param crs the crs
	 * @param undeployInput the undeploy input
	 */
	public static void iDataToOAuth2ClientUndeploymentRequest(final IDataCursor crs, final List<OAuth2ClientUndeploymentInput> undeployInput) {
		final IData appsData = IDataUtil.getIData(crs, OAUTH2_CLIENT_TOP_LEVEL);
		if (appsData != null) {
			final IDataCursor appsCsr = appsData.getCursor();
			try {
				final IData[] allDetails = IDataUtil.getIDataArray(appsCsr, OAUTH2_CLIENT_UNDEPLOYMENT_INPUTS);
				if (allDetails != null) {
					// The element type of the list selects the List<OAuth2ClientUndeploymentInput>
					// overload.
					extractDeploymentsDetails(allDetails, undeployInput);
				}
			}
			finally {
				if (appsCsr != null) {
					appsCsr.destroy();
				}
			}
		}
	}

	/**
	 * This method converts the CA deployment responses to IData.
	 * 
	 * @param csr the csr
	 * @param deployResponses the deploy responses
	 */
	public static void oAuth2ClientsDeployResponseToIdata(final IDataCursor csr, final Collection<OAuth2ClientDeploymentResponse> deployResponses) {

		// A HashSet has no defined iteration order, so the output array need not follow the order
		// of deployResponses.
		final Collection<IData> inDatas = new HashSet<IData>();
		for (final OAuth2ClientDeploymentResponse nextResponse : deployResponses) {
			inDatas.add(createDeployResponse(nextResponse));
		}
		// true selects ONE_CLIENT_DEPLOY_RESPONSE as the array key inside the combined entry.
		final IData respData = combineResponseData(inDatas, true);
		// The caller owns csr, so it is written to but not destroyed here.
		csr.insertAfter(OAUTH2_CLIENT_DEPLOYMENT_RESPONSE, respData);

	}

	/**
	 * This method converts the CA undeployment responses to IData.
	 * 
	 * @param csr the csr
	 * @param deployResponses the deploy
	 */
	public static void oAuth2ClientsUndeployResponseToIdata(final IDataCursor csr, final Collection<OAuth2ClientUndeploymentResponse> deployResponses) {

		final Collection<IData> inDatas = new HashSet<IData>();
		for (final OAuth2ClientUndeploymentResponse nextResponse : deployResponses) {
			inDatas.add(createUndeployResponse(nextResponse));
		}
		// false selects OAUTH2_CLIENT_UNDEPLOYMENT_OUTPUT as the array key.
		final IData respData = combineResponseData(inDatas, false);
		csr.insertAfter(OAUTH2_CLIENT_UNDEPLOYMENT_RESPONSE, respData);

	}

	/**
	 * This method take an array of iData and convert into a list of deployInput.
	 * 
	 * @param allDetails all details
	 * @param deployInput the list to take the values
	 * @throws DatatypeConfigurationException
	 */
	private static void extractDeploymentsDetails(final IData[] allDetails, final Collection<OAuth2ClientDeploymentInput> deployInput)
			throws DatatypeConfigurationException {
		// The counts are totals of the list, which may already hold entries. Starting at 2 with
		// three inputs logs 2 and 5.
		final int startingRequestCount = deployInput.size();
		for (final IData nextData : allDetails) {
			// If an entry fails to parse, the exception leaves this loop, and entries added before
			// it stay in the list.
			final OAuth2ClientDeploymentInput deployRequest = extractDeploymentsDetails(nextData);
			deployInput.add(deployRequest);
		}
		// The counts are only computed and logged when trace logging is enabled.
		if (LOG_RES.logger().isTraceEnabled()) {
			final int endingRequestCount = deployInput.size();
			final Object[] params = { "update", startingRequestCount, endingRequestCount };
			LOG_RES.logger().info("0050.0624", params);
		}
	}

	/**
	 * This method take an array of iData and convert into a list of undeployInput.
	 * 
	 * @param allDetails all details
	 * @param undeployInput the list to take the values
	 */
	private static void extractDeploymentsDetails(final IData[] allDetails, final List<OAuth2ClientUndeploymentInput> undeployInput) {
		final int startingRequestCount = undeployInput.size();
		for (final IData nextData : allDetails) {
			final OAuth2ClientUndeploymentInput deployRequest = extractUndeploymentsDetails(nextData);
			undeployInput.add(deployRequest);

		}

		if (LOG_RES.logger().isTraceEnabled()) {
			final int endingRequestCount = undeployInput.size();
			final Object[] params = { "update", startingRequestCount, endingRequestCount };
			LOG_RES.logger().info("0050.0624", params);
		}

	}

	/**
	 * This method extracts undeployment details from iData.
	 * 
	 * @param nextData next data
	 * @return deploy request
	 */
	private static OAuth2ClientUndeploymentInput extractUndeploymentsDetails(final IData nextData) {
		OAuth2ClientUndeploymentInput returnRequest = null;
		final IDataCursor csr = nextData.getCursor();
		try {
			returnRequest = new OAuth2ClientUndeploymentInput();
			// Undeployment entries are read with the keys med:key and med:client-id, not with
			// CA_KEY_KEY and OAUTH2_CLIENT_ID as deployment entries are.
			returnRequest.setKey(IDataUtil.getString(csr, "med:key"));
			returnRequest.setClientID(IDataUtil.getString(csr, "med:client-id"));
		}
		finally {
			csr.destroy();
		}
		return returnRequest;
	}

	/**
	 * This method extracts deployment details from iData.
	 * 
	 * @param nextData
	 *            next data
	 * @return deploy request
	 * @throws DatatypeConfigurationException
	 */
	
	private static OAuth2ClientDeploymentInput extractDeploymentsDetails(final IData nextData) throws DatatypeConfigurationException {
		OAuth2ClientDeploymentInput returnRequest = null;
		final IDataCursor csr = nextData.getCursor();
		try {
			returnRequest = new OAuth2ClientDeploymentInput();
			// The name is the same fixed value for every deployment request and is not read from
			// the input.
			returnRequest.setName("oAuth2Token");
			returnRequest.setKey(IDataUtil.getString(csr, CA_KEY_KEY));
			returnRequest.setVersion(IDataUtil.getString(csr, "med:version"));
			returnRequest.setAccessToken(IDataUtil.getString(csr, OAUTH2_TOKEN_ACCESS_TOKEN));
			returnRequest.setClientId(IDataUtil.getString(csr, OAUTH2_CLIENT_ID));
			returnRequest.setServiceName(IDataUtil.getString(csr, OAUTH2_TOKEN_SERVICE_NAME));
			returnRequest.setClientName(IDataUtil.getString(csr, OAUTH2_CLIENT_NAME));
			returnRequest.setClientSecret(IDataUtil.getString(csr, OAUTH2_CLIENT_SECRET));
			returnRequest.setAccessTokenRetryLimit(IDataUtil.getString(csr, OAUTH2_ACCESS_TOKEN_RETRY_LIMIT));
			returnRequest.setPartnerid(IDataUtil.getString(csr, "med:partnerId"));

			// An absent interval leaves it unset. A value that is not a decimal int, e.g. "10s" or
			// anything above 2147483647, raises NumberFormatException, which is rethrown unchanged
			// and aborts the whole batch.
			final String tokenRefreshIntervalString = IDataUtil.getString(csr, OAUTH2_CLIENT_TOKEN_REFRESH_INTERVAL);
			if (tokenRefreshIntervalString != null) {
				try {
					final Integer tokenRefreshInterval = Integer.valueOf(tokenRefreshIntervalString);
					returnRequest.setTokenRefreshInterval(tokenRefreshInterval);
				}
				catch (final Exception e) {
					throw e;
				}
			}
			final String[] tempRedirectUri = IDataUtil.getStringArray(csr, OAUTH2_CLIENT_REDIRECT_URI_LIST);
			if (tempRedirectUri != null) {
				// Arrays.asList returns a fixed-size list backed by the array, so adding or
				// removing URIs later throws UnsupportedOperationException.
				final List<String> redirectUriList = Arrays.asList(tempRedirectUri);
				returnRequest.setRedirectUriList(redirectUriList);
			}
			returnRequest.setCertificateString(IDataUtil.getString(csr, "med:wss-cert"));
			// IP ADDRESS
			extractIpAddresses(csr, returnRequest);
			// ID TOKEN
			extractIdTokens(csr, returnRequest);

		}
		finally {
			// This runs even when parsing throws, so the per-entry cursor is always released.
			csr.destroy();
		}
		return returnRequest;
	}

	/**
	 * Combine response data.
	 * 
	 * @param inDatas
	 *            in datas
	 * @param deploy
	 *            deploy or undeploy
	 * @return i data
	 */

	protected static IData combineResponseData(final Collection<IData> inDatas, final boolean deploy) {
		// The two branches differ only in the key that holds the array. An empty collection yields
		// a zero-length array under that key, not a missing key.
		final IData returnData = IDataFactory.create();
		final IDataCursor casCsr = returnData.getCursor();
		try {
			if (deploy) {
				final IData[] respData = inDatas.toArray(new IData[inDatas.size()]);
				casCsr.insertAfter(ONE_CLIENT_DEPLOY_RESPONSE, respData);
			}
			else {
				final IData[] respData = inDatas.toArray(new IData[inDatas.size()]);
				casCsr.insertAfter(OAUTH2_CLIENT_UNDEPLOYMENT_OUTPUT, respData);
			}
		}
		finally {
			casCsr.destroy();
		}
		return returnData;
	}

	/**
	 * Creates the deploy response.
	 * 
	 * @param inResponse
	 *            in response
	 * @return i data
	 */
	private static IData createDeployResponse(final OAuth2ClientDeploymentResponse inResponse) {
		final IData returnData = IDataFactory.create();
		final IDataCursor csr = returnData.getCursor();
		try {
			// insertAfter appends, so the output keeps this order: key, status code, status
			// message, then the token request URIs.
			csr.insertAfter(CA_KEY_KEY, inResponse.getKey());
			csr.insertAfter(STATUS_CODE_KEY, inResponse.getStatusCode());
			csr.insertAfter(STATUS_MSG_KEY, inResponse.getStatusMessage());

			// ACCESS TOKEN END POINTS
			final IData endpointsData = createAccessTokensOutput(inResponse);
			if (endpointsData != null) {
				csr.insertAfter(OAUTH2_CLIENT_ACCESS_TOKEN_REQUEST_URI, endpointsData);
			}
		}
		finally {
			csr.destroy();
		}
		return returnData;
	}

	/**
	 * Creates the access tokens.
	 * 
	 * @param inResponse
	 *            in response
	 * @return i data
	 */
	private static IData createAccessTokensOutput(final OAuth2ClientDeploymentResponse inResponse) {
		// This always returns a new IData, never null. It stays empty when the response or its URI
		// collection is null.
		final IData returnData = IDataFactory.create();
		final IDataCursor csr = returnData.getCursor();
		try {
			if (inResponse != null) {
				final Collection<String> accessTokenList = inResponse.getAccessTokenRequestUri();
				if (accessTokenList != null) {
					final String[] epArray = accessTokenList.toArray(new String[accessTokenList.size()]);
					csr.insertAfter(OAUTH2_CLIENT_ACCESS_TOKEN_URI, epArray);
				}
			}
			else {
				LOG_RES.logger().debug("0050.0513", new Object[] { "AccessTokenURIs" });
			}
		}
		finally {
			csr.destroy();
		}
		return returnData;
	}

	/**
	 * Creates the undeploy response.
	 * 
	 * @param inResponse
	 *            in response
	 * @return i data
	 */
	private static IData createUndeployResponse(final OAuth2ClientUndeploymentResponse inResponse) {
		final IData returnData = IDataFactory.create();
		final IDataCursor csr = returnData.getCursor();
		try {
			// The response echoes the key name med:key used by undeployment input rather than
			// CA_KEY_KEY.
			csr.insertAfter("med:key", inResponse.getKey());
			csr.insertAfter(STATUS_CODE_KEY, inResponse.getStatusCode());
			csr.insertAfter(STATUS_MSG_KEY, inResponse.getStatusMessage());
		}
		finally {
			csr.destroy();
		}
		return returnData;
	}

}
