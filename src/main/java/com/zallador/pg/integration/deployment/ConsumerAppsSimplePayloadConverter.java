package com.zallador.pg.integration.deployment;

import com.zallador.pg.consumers.Consumer;
import com.zallador.pg.consumers.ConsumerManager;
import com.zallador.pg.integration.deployment.model.ConsumerApplicationRemoveInput;
import com.zallador.pg.integration.deployment.model.ConsumerApplicationRemoveResponse;
import com.zallador.pg.integration.deployment.model.ConsumerApplicationUpdateInput;
import com.zallador.pg.integration.deployment.model.ConsumerApplicationUpdateResponse;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.util.CollectionUtils;
import com.webmethods.sc.LocalizedMessage;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import java.util.Collection;
import java.util.HashSet;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.XMLGregorianCalendar;

public class ConsumerAppsSimplePayloadConverter {
	static final PGLoggingResources LOG_RES = DeploymentPayload.LOG_RES;

	protected static final String KEY_PREFIX = "med:";

	// Input...
	protected static final String CAS_UPDATE_KEY = "med:consumerApps";
	
	// ...specific to the request to update / add CAs:
	protected static final String CA_DETAILS_KEY = "med:consumerAppDetails";
	protected static final String CA_NAME_KEY = KEY_PREFIX + "name";
	protected static final String CA_KEY_KEY = KEY_PREFIX + "key";
	protected static final String CA_VERSION_KEY = KEY_PREFIX + "version";
	protected static final String CA_DESC_KEY = KEY_PREFIX + "description";
	protected static final String CA_CREATE_DATE_KEY = KEY_PREFIX + "createdDate";
	protected static final String CA_MOD_DATE_KEY = KEY_PREFIX + "modifiedDate";
	protected static final String CA_CERT_KEY = KEY_PREFIX + "wss-cert";
	protected static final String CA_IP_ADDRESSES_KEY = KEY_PREFIX + "iPAddresses";
	protected static final String CA_IP_ADDR_KEY = KEY_PREFIX + "iPAddress";
	protected static final String CA_ID_TOKENS_KEY = KEY_PREFIX + "identificationTokens";
	protected static final String CA_ONE_TOKEN_KEY = KEY_PREFIX + "iDToken";
	protected static final String CA_PARTNER_ID_KEY = KEY_PREFIX + "partnerId";
	
	// ...specific to request to remove CAs
	protected static final String CAS_REMOVE_KEY = CAS_UPDATE_KEY;
	protected static final String CA_REMOVE_DETAILS_KEY = "med:consumerAppRemove";
	protected static final String CA_REMOVE_NAME_KEY = KEY_PREFIX + "name";
	protected static final String CA_REMOVE_KEY_KEY = KEY_PREFIX + "key";

	// ...specific to request to replace a set of CAs.
	protected static final String CAS_REPLACE_KEY = CAS_UPDATE_KEY;
	protected static final String CA_REPLACE_DETAILS_KEY = "med:consumerAppReplace";
	
	// Output...
	protected static final String CA_RESP_OUT_KEY = "med:consumerResponses";
	protected static final String ONE_CA_RESP_KEY = "med:returnInfo";
	protected static final String CA_RESP_KEY_KEY = KEY_PREFIX + "key";
	protected static final String STATUS_CODE_KEY = DeploymentPayload.STATUS_CODE_KEY;
	protected static final String STATUS_MSG_KEY = DeploymentPayload.STATUS_MSG_KEY;

	/**
	 * Add zero or more request(s) to update Consumer Application definition(s)
	 * that are present under the "consumerApps/consumerAppDetails" path of the
	 * input stream indicated by <code>inCursor</code>
	 * 
	 * @param inCursor
	 *            identifies the input that provides a request to update consumer
	 *            applications.
	 * @param inTarget
	 *            receives (i.e., add to its collection)one "update $ca" request
	 *            for each distinct consumer application referenced in
	 *            <code>inCursor</code>.
	 * @throws IllegalArgumentException
	 * @throws DatatypeConfigurationException
	 */
	public static void iDataToUpdateRequests(IDataCursor inCursor, Collection<ConsumerApplicationUpdateInput> inTarget)
			throws IllegalArgumentException, DatatypeConfigurationException {
		IData appsData = IDataUtil.getIData(inCursor, CAS_UPDATE_KEY);
		if (appsData == null) {
			LOG_RES.logger().debug("0050.0522");
		} else {
			IDataCursor appsCsr = appsData.getCursor();
			try {
				IData[] allDetails = IDataUtil.getIDataArray(appsCsr, CA_DETAILS_KEY);
				if (allDetails != null) {
					extractUpdateDetails(allDetails, inTarget);
				}
			} finally {
				if (appsCsr != null) {
					appsCsr.destroy();
				}
			}
		}
	}

	/**
	 * Add zero or more request(s) to remove Consumer Applications that are
	 * present under the "consumerApps/consumerAppRemove" path of the input
	 * stream indicated by <code>inCursor</code>
	 * 
	 * @param inCursor
	 *            identifies the input that provides a request to remove one or
	 *            more Consumer Applications
	 * @param inTarget
	 *            receives (i.e., add to its collection)one "remove $ca" request
	 *            for each creference to a consumer application in
	 *            <code>inCursor</code>.
	 * @throws IllegalArgumentException
	 * @throws DatatypeConfigurationException
	 */
	public static void iDataToRemoveRequests(IDataCursor inCursor, Collection<ConsumerApplicationRemoveInput> inTarget)
			throws IllegalArgumentException, DatatypeConfigurationException {
		IData appsData = IDataUtil.getIData(inCursor, CAS_REMOVE_KEY);
		if (appsData == null) {
			LOG_RES.logger().debug("0050.0530");
		} else {
			IDataCursor appsCsr = appsData.getCursor();
			try {
				IData[] allDetails = IDataUtil.getIDataArray(appsCsr, CA_REMOVE_DETAILS_KEY);
				if (allDetails != null) {
					extractRemoveDetails(allDetails, inTarget);
				}
			} finally {
				if (appsCsr != null) {
					appsCsr.destroy();
				}
			}
		}
	}

	/**
	 * Add zero or more request(s) to update Consumer Applications replace
	 * consumer applications (or sets of same) that are present under the
	 * "consumerApps/consumerAppReplace" path of the input stream indicated by
	 * <code>inCursor</code>
	 * 
	 * @param inCursor
	 *            identifies the input that provides a request to replace
	 *            existing consumer application definitions.
	 * @param inUpdateTarget
	 *            receives (i.e., add to its collection)one "update $ca" request
	 *            for each distinct consumer application referenced in
	 *            <code>inCursor</code>.
	 * @param inRemoveTarget
	 *            exists to support the "replacement" operation. Once the update
	 *            requests are assembled, we know the Consumer Application keys
	 *            (or names) involved. Other keys may exist in the pre-existing
	 *            Consumer Ap application roster. This parameter acts as an
	 *            collector for those "other" keys, so that the processor can
	 *            assemble the corresponding "remove" requests.
	 * @throws IllegalArgumentException
	 * @throws DatatypeConfigurationException
	 */
	public static void iDataToReplaceRequests(IDataCursor inCursor,
			Collection<ConsumerApplicationUpdateInput> inUpdateTarget,
			Collection<ConsumerApplicationRemoveInput> inRemoveTarget)
			throws IllegalArgumentException, DatatypeConfigurationException {
		IData appsData = IDataUtil.getIData(inCursor, CAS_REPLACE_KEY);
		if (appsData == null) {
			LOG_RES.logger().debug("0050.0538");
		} else {
			IDataCursor appsCsr = appsData.getCursor();
			try {
				IData[] allDetails = IDataUtil.getIDataArray(appsCsr, CA_REPLACE_DETAILS_KEY);
				// NOTE: if no CA_REPLACE_DETAILS_KEY values are present, treat
				// that as an "empty array."
				// In other words, have this call be valid, so that every
				// existing consumer application gets a "remove" request.
				// Always send an IData array to extractReplaceDetails(), to
				// avoid an null reference.
				if (allDetails == null) {
					allDetails = new IData[0];
				}
				extractReplaceDetails(allDetails, inUpdateTarget, inRemoveTarget);
			} finally {
				if (appsCsr != null) {
					appsCsr.destroy();
				}
			}
		}
	}

	/**
	 * Put the results of processing a series of consumer application (or sets
	 * thereof) requests into <code>inCursor</code>.
	 */
	public static void responsesToIData(Collection<ConsumerApplicationUpdateResponse> inUpdateResponses,
			Collection<ConsumerApplicationRemoveResponse> inRemoveResponses, IDataCursor inCursor) {
		Collection<IData> responseDatas = new HashSet<IData>();
		convertUpdateResponses(inUpdateResponses, responseDatas);
		convertRemoveResponses(inRemoveResponses, responseDatas);
		IData respData = combineResponseData(responseDatas);
		inCursor.insertAfter(CA_RESP_OUT_KEY, respData);
	}

	// ----------------------------------------------------------------------
	// "update $ca" helpers
	// ----------------------------------------------------------------------

	private static void extractUpdateDetails(IData[] inArray, Collection<ConsumerApplicationUpdateInput> inTarget)
			throws IllegalArgumentException, DatatypeConfigurationException {
		int startingRequestCount = inTarget.size();

		// Extract each Consumer Application's updating request, and put it into
		// inTarget.
		for (IData nextData : inArray) {
			ConsumerApplicationUpdateInput updateRequest = extractUpdateDetails(nextData);
			inTarget.add(updateRequest);
		}

		// Trace (if applicable) the number of requests added.
		if (LOG_RES.logger().isTraceEnabled()) {
			int endingRequestCount = inTarget.size();
			Object[] params = { "update", startingRequestCount, endingRequestCount };
			LOG_RES.logger().trace("0050.0539", params);
		}
	}

	private static ConsumerApplicationUpdateInput extractUpdateDetails(IData inData)
			throws IllegalArgumentException, DatatypeConfigurationException {
		ConsumerApplicationUpdateInput returnRequest = null;
		IDataCursor csr = inData.getCursor();
		try {
			returnRequest = new ConsumerApplicationUpdateInput();

			returnRequest.setName(IDataUtil.getString(csr, CA_NAME_KEY));
			returnRequest.setKey(IDataUtil.getString(csr, CA_KEY_KEY));
			returnRequest.setVersion(IDataUtil.getString(csr, CA_VERSION_KEY));
			returnRequest.setDescription(IDataUtil.getString(csr, CA_DESC_KEY));
			returnRequest.setPartnerid(IDataUtil.getString(csr, CA_PARTNER_ID_KEY));

			String tempString = IDataUtil.getString(csr, CA_CREATE_DATE_KEY);
			XMLGregorianCalendar tempDate = stringToCalendar(tempString);
			if (tempDate != null) {
				returnRequest.setCreated(tempDate);
			}

			tempString = IDataUtil.getString(csr, CA_MOD_DATE_KEY);
			tempDate = stringToCalendar(tempString);
			if (tempDate != null) {
				returnRequest.setModified(tempDate);
			}

			returnRequest.setCertificateString(IDataUtil.getString(csr, CA_CERT_KEY));

			extractIpAddresses(csr, returnRequest);
			extractIdTokens(csr, returnRequest);

		} finally {
			csr.destroy();
		}
		return returnRequest;
	}

	protected static void extractIpAddresses(IDataCursor inCursor, ConsumerApplicationUpdateInput inRequest) {
		IData ipsData = IDataUtil.getIData(inCursor, CA_IP_ADDRESSES_KEY);
		if (ipsData != null) {
			IDataCursor ipsCursor = ipsData.getCursor();
			String[] ipStrings = IDataUtil.getStringArray(ipsCursor, CA_IP_ADDR_KEY);
			ipsCursor.destroy();
			if (ipStrings == null) {
				Object[] params = { "extractIpAddresses", CA_IP_ADDR_KEY };
				LOG_RES.logger().error("0050.0517", params);
				LocalizedMessage msg = LOG_RES.newMessage("0050.0517", params);
				throw new IllegalArgumentException(msg.getMessage());
			}

			for (String nextIp : ipStrings) {
				inRequest.addIpAddress(nextIp);
			}
		} else {
			LOG_RES.logger().debug("0050.0523", new Object[] { inRequest.getName() });
		}
	}

	protected static void extractIdTokens(IDataCursor inCursor, ConsumerApplicationUpdateInput inRequest) {
		IData ipsData = IDataUtil.getIData(inCursor, CA_ID_TOKENS_KEY);
		if (ipsData != null) {
			IDataCursor ipsCursor = ipsData.getCursor();
			String[] tokenStrings = IDataUtil.getStringArray(ipsCursor, CA_ONE_TOKEN_KEY);
			ipsCursor.destroy();
			if (tokenStrings == null) {
				Object[] params = { "extractIdTokens", CA_ONE_TOKEN_KEY };
				LOG_RES.logger().error("0050.0517", params);
				LocalizedMessage msg = LOG_RES.newMessage("0050.0517", params);
				throw new IllegalArgumentException(msg.getMessage());
			}

			for (String nextToken : tokenStrings) {
				inRequest.addIdentificationToken(nextToken);
			}
		} else {
			LOG_RES.logger().debug("0050.0523", new Object[] { inRequest.getName() });
		}
	}

	// ----------------------------------------------------------------------
	// "remove $ca" helpers
	// ----------------------------------------------------------------------

	private static void extractRemoveDetails(IData[] inArray, Collection<ConsumerApplicationRemoveInput> inTarget)
			throws IllegalArgumentException, DatatypeConfigurationException {
		int startingRequestCount = inTarget.size();

		// Extract each Consumer Application's removal request, and put it into
		// inTarget.
		for (IData nextData : inArray) {
			ConsumerApplicationRemoveInput removeRequest = extractRemoveDetails(nextData);
			inTarget.add(removeRequest);
		}

		// Trace (if applicable) the number of requests added.
		if (LOG_RES.logger().isTraceEnabled()) {
			int endingRequestCount = inTarget.size();
			Object[] params = { "remove", startingRequestCount, endingRequestCount };
			LOG_RES.logger().trace("0050.0539", params);
		}
	}

	private static ConsumerApplicationRemoveInput extractRemoveDetails(IData inData)
			throws IllegalArgumentException, DatatypeConfigurationException {
		ConsumerApplicationRemoveInput returnRequest = null;
		IDataCursor csr = inData.getCursor();
		try {
			returnRequest = new ConsumerApplicationRemoveInput();

			returnRequest.setName(IDataUtil.getString(csr, CA_REMOVE_NAME_KEY));
			returnRequest.setKey(IDataUtil.getString(csr, CA_REMOVE_KEY_KEY));

		} finally {
			csr.destroy();
		}
		return returnRequest;
	}

	// ----------------------------------------------------------------------
	// "replace $ca" helpers
	// ----------------------------------------------------------------------

	private static void extractReplaceDetails(IData[] inArray,
			Collection<ConsumerApplicationUpdateInput> inUpdateTarget,
			Collection<ConsumerApplicationRemoveInput> inRemoveTarget)
			throws IllegalArgumentException, DatatypeConfigurationException {
		// ------------------------------------------------------------------
		// Setup for any "update" requests.
		// ------------------------------------------------------------------

		// This will be the keys present in an update or replacement
		// operation.
		HashSet<String> updatedKeys = new HashSet<String>();

		int startingUpdateRequestCount = inUpdateTarget.size();

		// Extract each Consumer Application's updating request, and put it into
		// inUpdateTarget.
		for (IData nextData : inArray) {
			ConsumerApplicationUpdateInput updateRequest = extractUpdateDetails(nextData);
			updateRequest.setReplacing(true);
			inUpdateTarget.add(updateRequest);

			String consumerKey = findKey(updateRequest);
			// If we know the consumer's key, include that in the collection.
			if (neitherNullNorEmpty(consumerKey)) {
				updatedKeys.add(consumerKey);
			}
		}

		// Trace (if applicable) the number of requests added.
		if (LOG_RES.logger().isTraceEnabled()) {
			int endingUpdateRequestCount = inUpdateTarget.size();
			Object[] params = { "replace", startingUpdateRequestCount, endingUpdateRequestCount };
			LOG_RES.logger().trace("0050.0539", params);
		}

		// ------------------------------------------------------------------
		// Setup to take care of any "remove" requests.
		// Use on the keys from "update" requests, take care to calculate the
		// keys to remove.
		// ------------------------------------------------------------------

		int startingRemoveRequestCount = inRemoveTarget.size();

		Collection<String> keysToRemove = calculateRemoveTargets(updatedKeys);
		for (String nextKey : keysToRemove) {
			ConsumerApplicationRemoveInput removeRequest = createRemoveRequest(nextKey);
			inRemoveTarget.add(removeRequest);
		}

		// Trace (if applicable) the number of requests added.
		if (LOG_RES.logger().isTraceEnabled()) {
			int endingRemoveRequestCount = inRemoveTarget.size();
			Object[] params = { "replace", startingRemoveRequestCount, endingRemoveRequestCount };
			LOG_RES.logger().trace("0050.0540", params);
		}
	}

	private static Collection<String> calculateRemoveTargets(Collection<String> inUpdates) {
		Collection<String> returnKeys = ConsumerManager.getInstance().getAllConsumerKeys();
		returnKeys.removeAll(inUpdates);
		return returnKeys;
	}

	private static String findKey(ConsumerApplicationUpdateInput inRequest) {
		String returnKey = inRequest.getKey();

		// If the key wasn't provided, look for an CA roster entry with
		// inRequest's name.
		// If such a CA exists, use its key.
		if (eitherNullOrEmpty(returnKey)) {
			Consumer target = ConsumerManager.getInstance().getConsumer(inRequest.getName());
			if (target != null) {
				returnKey = target.getKey();
			}
		}
		return returnKey;
	}

	private static ConsumerApplicationRemoveInput createRemoveRequest(String inKey) {
		ConsumerApplicationRemoveInput returnRequest = new ConsumerApplicationRemoveInput();
		returnRequest.setKey(inKey);

		// Find the CA with this key, and set its name
		Consumer target = ConsumerManager.getInstance().getConsumerForKey(inKey);
		if (target != null) {
			returnRequest.setName(target.getName());
		}

		return returnRequest;
	}

	// ------------------------------------------------------------------
	// "respond to update / remove consumer app" helpers.
	// ------------------------------------------------------------------

	private static void convertUpdateResponses(Collection<ConsumerApplicationUpdateResponse> inResponses,
			Collection<IData> inDatas) {
		for (ConsumerApplicationUpdateResponse nextResponse : inResponses) {
			inDatas.add(createUpdateResponse(nextResponse));
		}
	}

	private static void convertRemoveResponses(Collection<ConsumerApplicationRemoveResponse> inResponses,
			Collection<IData> inDatas) {
		for (ConsumerApplicationRemoveResponse nextResponse : inResponses) {
			inDatas.add(createRemoveResponse(nextResponse));
		}
	}

	private static IData combineResponseData(Collection<IData> inDatas) {
		IData returnData = IDataFactory.create();

		// Get a cursor to use to insert the intermediate IData objects
		IDataCursor casCsr = returnData.getCursor();
		try {
			// Add all IData values in inDatas as one array under
			// ONE_CA_RESP_KEY
			IData[] respData = inDatas.toArray(new IData[inDatas.size()]);
			casCsr.insertAfter(ONE_CA_RESP_KEY, respData);
		} finally {
			casCsr.destroy();
		}
		return returnData;
	}

	private static IData createUpdateResponse(ConsumerApplicationUpdateResponse inResponse) {
		IData returnData = IDataFactory.create();
		IDataCursor csr = returnData.getCursor();

		try {
			csr.insertAfter(CA_RESP_KEY_KEY, inResponse.getKey());
			csr.insertAfter(STATUS_CODE_KEY, inResponse.getStatusCode());
			csr.insertAfter(STATUS_MSG_KEY, inResponse.getStatusMessage());
		} finally {
			csr.destroy();
		}

		return returnData;
	}

	private static IData createRemoveResponse(ConsumerApplicationRemoveResponse inResponse) {
		IData returnData = IDataFactory.create();
		IDataCursor csr = returnData.getCursor();

		try {
			csr.insertAfter(CA_RESP_KEY_KEY, inResponse.getKey());
			csr.insertAfter(STATUS_CODE_KEY, inResponse.getStatusCode());
			csr.insertAfter(STATUS_MSG_KEY, inResponse.getStatusMessage());
		} finally {
			csr.destroy();
		}

		return returnData;
	}

	// ----------------------------------------------------------------------
	// general helpers
	// ----------------------------------------------------------------------

	protected static XMLGregorianCalendar stringToCalendar(String inDateString)
			throws DatatypeConfigurationException {
		return DeploymentPayload.stringToCalendar(inDateString);
	}

	// ------------------------------------------------------------------
	// tiny helper methods
	// ------------------------------------------------------------------

	private static boolean eitherNullOrEmpty(String inString) {
		return CollectionUtils.eitherNullOrEmpty(inString);
	}

	private static boolean neitherNullNorEmpty(String inString) {
		return CollectionUtils.neitherNullNorEmpty(inString);
	}
}
