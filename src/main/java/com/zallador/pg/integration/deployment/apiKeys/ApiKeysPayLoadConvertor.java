/*
 * Converts API key deploy and undeploy requests between webMethods IData pipelines and model
 * objects, and turns the results back into IData. The two public request methods read the
 * "med:apiKeys" document from the caller's cursor, walk its input array and append one parsed
 * input per entry to the caller's list. The two public response methods build one IData per
 * response and group them under an output array. That array is then inserted into the caller's
 * cursor under the response key. Each cursor these methods open is destroyed in a finally block,
 * but the caller's cursor is never destroyed here.
 */
package com.zallador.pg.integration.deployment.apiKeys;

import com.zallador.pg.integration.deployment.ConsumerAppsSimplePayloadConverter;
import com.zallador.pg.integration.deployment.model.apiKeys.ApiKeyUndeployResponse;
import com.zallador.pg.integration.deployment.model.apiKeys.ApiKeysDeployInput;
import com.zallador.pg.integration.deployment.model.apiKeys.ApiKeysDeployResponse;
import com.zallador.pg.integration.deployment.model.apiKeys.ApiKeysUndeployInput;
import com.zallador.pg.logging.PGLoggingResources;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.XMLGregorianCalendar;

public class ApiKeysPayLoadConvertor extends ConsumerAppsSimplePayloadConverter {
	
	/**
	 * Shared logger whose message ids are used for the debug and trace messages below.
	 */
	static final PGLoggingResources	LOG_RES	= new PGLoggingResources(ApiKeysPayLoadConvertor.class, PGLoggingResources.LoggingFacility.CORE_RUNTIME);
	private static final String API_KEY = "apiKey";
		    
	// ///////////////////////////////////////////////////////////////////////
	// KEYS FOR INCOMING MESSAGES
	// ///////////////////////////////////////////////////////////////////////

	// Keys For Deployments
	protected static final String KEY_APIKEYS_KEY = "med:apiKeys";
	/**
	 * Array key inside "med:apiKeys" that holds one IData per key to deploy.
	 */
	protected static final String KEY_DEPLOYMENT_INPUTS = "med:deployAPIKeyInput";

	protected static final String KEY_DEPLOYMENT_API_KEY = "med:apikey";
	protected static final String KEY_DEPLOYMENT_SERVICE_NAME = "med:serviceName";
	protected static final String KEY_DEPLOYMENT_EXPIRATION_DATE = "med:expirationDate";
	protected static final String KEY_DEPLOYMENT_CLIENT_NAME = "med:clientName";

	// Responses
	protected static final String KEY_DEPLOYMENT_RESPONSE = "med:deployAPIKeyResponse";
	/**
	 * Key of the IData[] that combineResponseData places inside the deploy response document.
	 */
	protected static final String ONE_KEY_DEPLOY_RESPONSE = "med:deployAPIKeyOutput";

	// Keys For Undeployments
	protected static final String KEY_UNDEPLOYMENT_INPUT = "med:undeployAPIKeyInput";
	protected static final String KEY_UNDEPLOYMENT_RESPONSE = "med:undeployAPIKeyResponse";

	protected static final String ONE_KEY_UNDEPLOY_RESPONSE = "med:undeployAPIKeyOutput";
	
	/**
	 * Appends to deployInput and never clears it, so entries already in the list stay in front of
	 * the new ones. With no "med:apiKeys" document only a debug message is logged, and with no
	 * input array nothing is added.
	 */
	public static void iDataToApiKeyDeployRequest(IDataCursor crs, List<ApiKeysDeployInput> deployInput) throws DatatypeConfigurationException {
		IData appsData = IDataUtil.getIData(crs, KEY_APIKEYS_KEY);
		if (appsData == null) {
			LOG_RES.logger().debug("0050.0619"); // no ApiKeys tag
		} else {
			IDataCursor appsCsr = appsData.getCursor();		
			try {
					IData[] allDetails = IDataUtil.getIDataArray(appsCsr, KEY_DEPLOYMENT_INPUTS);
				if (allDetails != null) {
					extractDeploymentsDetails(allDetails, deployInput);
				}
			} finally {
				if (appsCsr != null) {
					appsCsr.destroy();
				}
			}
		}
	}
	
	private static void extractDeploymentsDetails(IData[] allDetails, Collection<ApiKeysDeployInput> deployInput) throws DatatypeConfigurationException {
		// Sizes are taken before and after so the trace message can report how many requests this
		// call added, e.g. 2 before and 5 after for three entries.
		int startingRequestCount = deployInput.size();
		for (IData nextData : allDetails) {
			ApiKeysDeployInput deployRequest = extractDeploymentsDetails(nextData);
			deployInput.add(deployRequest);
		}
		if (LOG_RES.logger().isTraceEnabled()) {
			int endingRequestCount = deployInput.size();
			Object[] params = { "update", startingRequestCount, endingRequestCount };
			LOG_RES.logger().trace("0050.0620", params);
		}
	}
	
	/**
	 * Reads each field with its own lookup on a single cursor, and a missing field leaves that
	 * setter with null. The expiration date is set only when the string is present and
	 * stringToCalendar returns a non-null value, otherwise it is left unset. The IP addresses and
	 * ID tokens are read through the inherited helpers from the same cursor.
	 */
	private static ApiKeysDeployInput extractDeploymentsDetails(IData nextData) throws DatatypeConfigurationException {
		ApiKeysDeployInput returnRequest = null;
		IDataCursor csr = nextData.getCursor();
		try {
			returnRequest = new ApiKeysDeployInput();
			// API key has no name.  We put in a simple "apiKey" because we insist
			// to have a name.
			returnRequest.setName(API_KEY);
			returnRequest.setKey(IDataUtil.getString(csr, "med:key"));
			returnRequest.setVersion(IDataUtil.getString(csr, "med:version"));
			returnRequest.setApiKey(IDataUtil.getString(csr, KEY_DEPLOYMENT_API_KEY));
			returnRequest.setClientName(IDataUtil.getString(csr, KEY_DEPLOYMENT_CLIENT_NAME));
			returnRequest.setPartnerid(IDataUtil.getString(csr, "med:partnerId"));
			returnRequest.setServiceName(IDataUtil.getString(csr, KEY_DEPLOYMENT_SERVICE_NAME));
			String tempString = IDataUtil.getString(csr, KEY_DEPLOYMENT_EXPIRATION_DATE);
			
			if (tempString != null) {
				XMLGregorianCalendar tempDate = stringToCalendar(tempString);
				if (tempDate != null) {
					returnRequest.setExpirationDate(tempDate);
				}
			}
			returnRequest.setCertificateString(IDataUtil.getString(csr, "med:wss-cert"));
			extractIpAddresses(csr, returnRequest);
			extractIdTokens(csr, returnRequest);
			
		} finally {
			csr.destroy();
		}

		return returnRequest;
	}
	
	/**
	 * Builds a flat IData holding the key, status code and status message, in that order, since
	 * each insertAfter adds after the previous entry.
	 */
	private static IData createDeployResponse(ApiKeysDeployResponse inResponse) {
		IData returnData = IDataFactory.create();
		IDataCursor csr = returnData.getCursor();
		try {
			csr.insertAfter("med:key", inResponse.getKey());
			csr.insertAfter(STATUS_CODE_KEY, inResponse.getStatusCode());
			csr.insertAfter(STATUS_MSG_KEY, inResponse.getStatusMessage());
		} finally {
			csr.destroy();
		}
		return returnData;
	}
	
	// Create response IData for one undeployment
	private static IData createUndeployResponse(ApiKeyUndeployResponse inResponse) {
		// Same three fields as the deploy case; only the response type differs.
		IData returnData = IDataFactory.create();
		IDataCursor csr = returnData.getCursor();
		try {
			csr.insertAfter("med:key", inResponse.getKey());
			csr.insertAfter(STATUS_CODE_KEY, inResponse.getStatusCode());
			csr.insertAfter(STATUS_MSG_KEY, inResponse.getStatusMessage());
		} finally {
			csr.destroy();
		}
		return returnData;
	}
	
	
	/**
	 * Follows the same lookup path as the deploy variant but reads the undeploy input array,
	 * appending to undeployInput without clearing it.
	 */
	public static void iDataToApiKeyUndeployRequest(IDataCursor crs, List<ApiKeysUndeployInput> undeployInput) {
		IData appsData = IDataUtil.getIData(crs, KEY_APIKEYS_KEY);
		if (appsData == null) {
			LOG_RES.logger().debug("0050.0621"); // no ApiKeys tag
		} else {
			IDataCursor appsCsr = appsData.getCursor();
			try {
				IData[] allDetails = IDataUtil.getIDataArray(appsCsr, KEY_UNDEPLOYMENT_INPUT);
				if (allDetails != null) {
					extractUndeploymentsDetails(allDetails, undeployInput);
				}
			} finally {
				if (appsCsr != null) {
					appsCsr.destroy();
				}
			}
		}
	}
	
	private static void extractUndeploymentsDetails(IData[] allDetails, List<ApiKeysUndeployInput> undeployInput) {
		int startingRequestCount = undeployInput.size();
		for (IData nextData : allDetails) {
			ApiKeysUndeployInput deployRequest = extractUndeploymentsDetails(nextData);
			undeployInput.add(deployRequest);
		}
		if (LOG_RES.logger().isTraceEnabled()) {
			int endingRequestCount = undeployInput.size();
			Object[] params = { "remove", startingRequestCount, endingRequestCount };
			LOG_RES.logger().trace("0050.0622", params);
		}
	}
	
	/**
	 * Only "med:key" is read for an undeploy; every other field of the new input is left as
	 * constructed.
	 */
	private static ApiKeysUndeployInput extractUndeploymentsDetails(IData nextData) {
		ApiKeysUndeployInput returnRequest = null;
		IDataCursor csr = nextData.getCursor();
		try {
			returnRequest = new ApiKeysUndeployInput();
			returnRequest.setKey(IDataUtil.getString(csr, "med:key"));
		} finally {
			csr.destroy();
		}
		return returnRequest;
	}
	
	//	 INTERNAL HELPER METHODS
	protected static IData combineResponseData(Collection<IData> inDatas, boolean deploy) {
		// Wraps all per-key responses in one new IData under a single array key, chosen by the
		// deploy flag. An empty collection still produces an empty array.
		IData returnData = IDataFactory.create();
		IDataCursor casCsr = returnData.getCursor();
		try {
			IData[] respData = inDatas.toArray(new IData[inDatas.size()]);
			if (deploy) {
				casCsr.insertAfter(ONE_KEY_DEPLOY_RESPONSE, respData);
			} else {
				casCsr.insertAfter(ONE_KEY_UNDEPLOY_RESPONSE, respData);
			}
		} finally {
			casCsr.destroy();
		}
		return returnData;
	}

	/**
	 * Responses are gathered in a HashSet, so their order in the output array follows the set's
	 * iteration and not the order of deployResponses.
	 */
	public static void deployResponsesToIData(Collection<ApiKeysDeployResponse> deployResponses, IDataCursor csr) {
		// First get Set of IData
		Collection<IData> inDatas = new HashSet<IData>();
		for (ApiKeysDeployResponse nextResponse : deployResponses) {
			inDatas.add(createDeployResponse(nextResponse));
		}
		// Next combine these into one
		IData respData = combineResponseData(inDatas, true);
		// Now add to main response
		csr.insertAfter(KEY_DEPLOYMENT_RESPONSE, respData);
	}
	
	/**
	 * Mirrors deployResponsesToIData, but uses undeploy response documents and the undeploy key.
	 */
	public static void undeployResponsesToIData(Collection<ApiKeyUndeployResponse> deployResponses, IDataCursor csr) {
		// First get Set of IData
		Collection<IData> inDatas = new HashSet<IData>();
		for (ApiKeyUndeployResponse nextResponse : deployResponses) {
			inDatas.add(createUndeployResponse(nextResponse));
		}
		// Next combine these into one
		IData respData = combineResponseData(inDatas, false);
		// Now add to main response
		csr.insertAfter(KEY_UNDEPLOYMENT_RESPONSE, respData);
	}
	
}
