package com.zallador.pg.integration.deployment.oauth2;

import com.zallador.pg.integration.deployment.DeploymentPayload;
import com.zallador.pg.integration.deployment.model.oauth2.OAuth2ClientRegistrationInput;
import com.zallador.pg.integration.deployment.model.oauth2.OAuth2ClientRegistrationOutput;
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
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * The Class OAuth2ClientRegistrationPayloadConvertor. Responsible for converting various OAuth2ClientRegistration and Response objects to/from Java Objects
 * from/to IData
 */
public class OAuth2ClientRegistrationPayloadConvertor {
	/** Logging Manager */
	static final PGLoggingResources LOG_RES = new PGLoggingResources(OAuth2ClientRegistrationPayloadConvertor.class, PGLoggingResources.LoggingFacility.CORE_RUNTIME);
	
	/**
	 * Every key below is built from this prefix, so it must stay declared above them, because
	 * static fields initialize in textual order. It is read once, when the class loads.
	 */
	private static final String KEY_PREFIX = DeploymentPayload.getKeyPrefix();
	
	/** The Constant FETCH_OAUTH2_CLIENT_TOP_LEVEL. */
	private static final String FETCH_OAUTH2_CLIENT_TOP_LEVEL = KEY_PREFIX + "fetchOAuth2Client";
	
	/** The Constant FETCH_OAUTH2_CLIENT_INPUTS. */
	private static final String FETCH_OAUTH2_CLIENT_INPUTS = KEY_PREFIX + "fetchOAuth2ClientInput";
	
	
	/** The Constant FETCH_OAUTH2_CLIENT_REQUEST. */
	private static final String FETCH_OAUTH2_CLIENT_REQUEST = KEY_PREFIX + "fetchOAuth2ClientRequestInfo";
	
	/** The Constant FETCH_OAUTH2_CLIENT_RESPONSE. */
	private static final String FETCH_OAUTH2_CLIENT_RESPONSE = KEY_PREFIX + "fetchOAuth2ClientResponseInfo";
	
	/** The Constant FETCH_OAUTH2_CLIENT_OUTPUT. */
	private static final String FETCH_OAUTH2_CLIENT_OUTPUT = KEY_PREFIX + "fetchOAuth2ClientOutput";
	
	/** The OAUTH2_CLIENT_NAME. */
	private static final String OAUTH2_CLIENT_NAME = KEY_PREFIX + "clientName";
	
	/** The OAUTH2_SCOPE. */
	private static final String OAUTH2_SCOPE = KEY_PREFIX + "oauth2Scope";
	
	/** The OAUTH2_TOKEN_REFRESH_INTERVAL. */
	private static final String OAUTH2_TOKEN_REFRESH_INTERVAL = KEY_PREFIX + "tokenRefreshInterval";
	
	/** The OAUTH2_ACCESS_TOKEN_RETRY_LIMIT. */
	private static final String OAUTH2_ACCESS_TOKEN_RETRY_LIMIT = KEY_PREFIX + "accessTokenRetryLimit";
	
	/** The OAUTH2_CLIENT_REDIRECT_URI_LIST. */
	private static final String OAUTH2_CLIENT_REDIRECT_URI_LIST = KEY_PREFIX + "redirectUriList";
	
	/** The OAUTH2_CLIENT_REDIRECT_URI. */
	private static final String OAUTH2_CLIENT_REDIRECT_URI = KEY_PREFIX + "redirectUri";
	
	/** The OAUTH2_CLIENT_APP_ID. */
	private static final String OAUTH2_CLIENT_APP_ID = KEY_PREFIX + "clientId";
	
	/** The OAUTH2_CLIENT_SECRET. */
	private static final String OAUTH2_CLIENT_SECRET = KEY_PREFIX + "clientSecret";
	
	/** The OAUTH2_CLIENT_ACCESS_TOKEN_REQUEST_URI. */
	private static final String OAUTH2_CLIENT_ACCESS_TOKEN_REQUEST_URI = KEY_PREFIX + "accessTokenRequestURI";
	
	/** The OAUTH2_CLIENT_REG_STATUS_MSG. */
	private static final String OAUTH2_CLIENT_REG_STATUS_MSG = KEY_PREFIX + "statusMessage";
	
	/**
	 * This method converts the incoming IData to various request objects needed at the runtime for registering OAuth2 ClientId.
	 *
	 * @param crs the crs
	 * @param fetchInput the fetch input
	 * @throws DatatypeConfigurationException 
	 */
	public static void iDataToOAuth2ClientRegistrationRequest(final IDataCursor crs, final List<OAuth2ClientRegistrationInput> fetchInput) throws DatatypeConfigurationException {
		// A missing top-level entry leaves fetchInput unchanged without error. The cursor is on the contents of
		// the top level (FETCH_OAUTH2_CLIENT_TOP_LEVEL), which hold the request as the response holds its answer.
		final IData fetchData = IDataUtil.getIData(crs, FETCH_OAUTH2_CLIENT_REQUEST);
		if (fetchData != null) {
			final IDataCursor fetchDataCsr = fetchData.getCursor();
			try {
				final IData[] oauth2ClientRegInputList = IDataUtil.getIDataArray(fetchDataCsr, FETCH_OAUTH2_CLIENT_INPUTS);
				if (oauth2ClientRegInputList != null) {
					// A parse failure stops the loop, and entries added before the failing one
					// remain in fetchInput.
					extractDeploymentsDetails(oauth2ClientRegInputList, fetchInput);
				}
			}
			finally {
				if (fetchDataCsr != null) {
					fetchDataCsr.destroy();
				}
			}
		}
		
	}
	
	/**
	 * This method takes an array of iData and converts it into a list of registration requests.
	 *
	 * @param oauth2ClientRegInputList the registration input data
	 * @param fetchInput the list to take the values
	 * @throws DatatypeConfigurationException
	 */
	private static void extractDeploymentsDetails(final IData[] oauth2ClientRegInputList, final List<OAuth2ClientRegistrationInput> fetchInput) throws DatatypeConfigurationException {
		
		// The counts include entries already in the list, e.g. 1 before and four inputs gives 1
		// and 5. They are logged only with trace enabled.
		final int startingRequestCount = fetchInput.size();
		for (final IData nextData : oauth2ClientRegInputList) {
			final OAuth2ClientRegistrationInput oauth2ClientRegRequest = extractDeploymentsDetails(nextData);
			fetchInput.add(oauth2ClientRegRequest);
		}
		if (LOG_RES.logger().isTraceEnabled()) {
			final int endingRequestCount = fetchInput.size();
			final Object[] params = { "update", startingRequestCount, endingRequestCount };
			LOG_RES.logger().info("0050.0624", params);
		}
		
	}
	
	/**
	 * This method extracts deployment details from iData.
	 *
	 * @param nextData
	 *            next data
	 * @return deploy request
	 * @throws DatatypeConfigurationException
	 */
	
	private static OAuth2ClientRegistrationInput extractDeploymentsDetails(final IData nextData) throws DatatypeConfigurationException {
		OAuth2ClientRegistrationInput returnRequest = null;
		final IDataCursor csr = nextData.getCursor();
		try {
			returnRequest = new OAuth2ClientRegistrationInput();
			returnRequest.setClientName(IDataUtil.getString(csr, OAUTH2_CLIENT_NAME));
			// the OAuth2 manager registers and looks the client up by its key
			returnRequest.setKey(returnRequest.getClientName());
			returnRequest.setOauthScope((IDataUtil.getString(csr, OAUTH2_SCOPE)));
			
			// An absent interval leaves it unset. A non-integer or out-of-int-range value throws
			// NumberFormatException to the caller.
			final String tokenRefreshIntervalString = IDataUtil.getString(csr, OAUTH2_TOKEN_REFRESH_INTERVAL);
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
				// This is a fixed-size list backed by the array, so later add or remove calls
				// throw UnsupportedOperationException.
				final List<String> redirectUriList = Arrays.asList(tempRedirectUri);
				returnRequest.setRedirectUriList(redirectUriList);
			}
			
		}
		finally {
			// The cursor is released even when parsing throws.
			csr.destroy();
		}
		return returnRequest;
	}
	
	/**
	 * This method converts the oauth2 client registration responses to IData. 
	 * 
	 * @param csr the csr
	 * @param deployResponses the deploy responses 
	 */
	public static void responsesToIdata(final IDataCursor csr, final Collection<OAuth2ClientRegistrationOutput> deployResponses) {
		
		// HashSet iteration order is undefined, so the output order need not match
		// deployResponses.
		final Collection<IData> inDatas = new HashSet<IData>();
		for (final OAuth2ClientRegistrationOutput nextResponse : deployResponses) {
			inDatas.add(createDeployResponse(nextResponse));
		}
		final IData respData = combineResponseData(inDatas, true);
		// The caller owns csr, so it is written to but not destroyed here.
		csr.insertAfter(FETCH_OAUTH2_CLIENT_RESPONSE, respData);
		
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
		// The deploy flag is not read. Every response array goes under FETCH_OAUTH2_CLIENT_OUTPUT.
		final IData returnData = IDataFactory.create();
		final IDataCursor casCsr = returnData.getCursor();
		try {
				// An empty collection gives a zero-length array under the key, not a missing key.
				final IData[] respData = inDatas.toArray(new IData[inDatas.size()]);
				casCsr.insertAfter(FETCH_OAUTH2_CLIENT_OUTPUT, respData);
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
	private static IData createDeployResponse(final OAuth2ClientRegistrationOutput inResponse) {
		final IData returnData = IDataFactory.create();
		final IDataCursor csr = returnData.getCursor();
		try {
			// the response's client name is the id the client is registered with
			IDataUtil.put(csr, OAUTH2_CLIENT_APP_ID, inResponse.getClientName());
			IDataUtil.put(csr, OAUTH2_CLIENT_SECRET, inResponse.getClientSecret());
			IDataUtil.put(csr, OAUTH2_SCOPE, inResponse.getOauthScope());
			if (inResponse.getTokenRefreshInterval() != null) {
				IDataUtil.put(csr, OAUTH2_TOKEN_REFRESH_INTERVAL, String.valueOf(inResponse.getTokenRefreshInterval()));
			}
			if (inResponse.getAccessTokenRequestUri() != null) {
				IDataUtil.put(csr, OAUTH2_CLIENT_ACCESS_TOKEN_REQUEST_URI,
						inResponse.getAccessTokenRequestUri().toArray(new String[0]));
			}
			IDataUtil.put(csr, OAUTH2_CLIENT_REG_STATUS_MSG, inResponse.getStatusMessage());
		}
		finally {
			csr.destroy();
		}
		return returnData;
	}
	
	/**
	 * Method to convert a String to a Calendar object
	 *
	 * @param inDateString
	 *            the in date string
	 * @return the XML gregorian calendar
	 * @throws DatatypeConfigurationException
	 *             the datatype configuration exception
	 */
	private static XMLGregorianCalendar stringToCalendar(final String inDateString) throws DatatypeConfigurationException {
		return DeploymentPayload.stringToCalendar(inDateString);
	}

	
}
