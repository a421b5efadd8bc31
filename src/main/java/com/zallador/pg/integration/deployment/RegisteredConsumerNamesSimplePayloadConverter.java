/*
 * Converts the registered-consumer-names section of a deployment payload between webMethods IData
 * structures and request and response model objects. The update, remove and replace readers each
 * fetch a nested IData under the same top-level key, then read an array of entries under a key
 * specific to the operation, and append one request per entry to a collection the caller supplies.
 * The replace reader also queries the RegisteredConsumerNamesManager singleton: an absent or empty
 * entry list becomes remove requests for every registered service. Entries without names remove
 * whatever names are currently registered. The writer turns update and remove responses into one
 * IData array under a responses key. All members are static, and every cursor the class opens is
 * destroyed in a finally block.
 */
package com.zallador.pg.integration.deployment;

import com.zallador.pg.consumers.RegisteredConsumerNames;
import com.zallador.pg.consumers.RegisteredConsumerNamesManager;
import com.zallador.pg.integration.deployment.model.RegisteredConsumerNamesRemoveInput;
import com.zallador.pg.integration.deployment.model.RegisteredConsumerNamesRemoveResponse;
import com.zallador.pg.integration.deployment.model.RegisteredConsumerNamesUpdateInput;
import com.zallador.pg.integration.deployment.model.RegisteredConsumerNamesUpdateResponse;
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

/**
 * Class to convert registered consumer names information of the
 * {@link DeploymentPayload} to and from simple IData objects.
 */
public class RegisteredConsumerNamesSimplePayloadConverter {
	/**
	 * Shared with DeploymentPayload, so the message codes passed to logger() and newMessage()
	 * below resolve through the same resources.
	 */
	static final PGLoggingResources LOG_RES = DeploymentPayload.LOG_RES;
	/**
	 * Every key below starts with this prefix, so this section's keys follow the same scheme as
	 * DeploymentPayload's own keys.
	 */
	protected final static String KEY_PREFIX = DeploymentPayload.getKeyPrefix();

	/**
	 * REG_CONS_REMOVE_KEY and REG_CONS_REPLACE_KEY alias this value. All three operations
	 * therefore read the same top-level section and differ only by the key of their entry arrays.
	 */
	protected static final String REG_CONS_UPDATE_KEY = KEY_PREFIX
			+ "registeredConsumerNames";
	/**
	 * Entry-array key for updates. Remove and replace use their own keys, so one section can carry
	 * entries for several operations side by side.
	 */
	protected static final String REG_CONS_DETAILS_KEY = KEY_PREFIX
			+ "registerUpdateInfo";
	protected static final String REG_CONS_SVC_NAME_KEY = KEY_PREFIX
			+ "serviceName";
	protected static final String REG_CONS_MOD_DATE_KEY = KEY_PREFIX
			+ "modifiedDate";
	protected static final String REG_CONS_CONSUMER_NAMES_KEY = KEY_PREFIX
			+ "consumerNames";
	protected static final String REG_CONS_CONS_NAME_KEY = KEY_PREFIX + "name";

	/**
	 * The same string as the update key; only the remove details key below distinguishes remove
	 * entries.
	 */
	protected static final String REG_CONS_REMOVE_KEY = REG_CONS_UPDATE_KEY;
	protected static final String REG_CONS_REMOVE_DETAILS_KEY = KEY_PREFIX
			+ "registerRemoveInfo";
	/**
	 * The service-name, consumer-names and name keys for remove, response and replace hold the
	 * same strings as the update keys. Changing only one set would make those layouts diverge.
	 */
	protected static final String REG_CONS_REMOVE_SVC_NAME_KEY = KEY_PREFIX
			+ "serviceName";
	protected static final String REG_CONS_REMOVE_CONSUMER_NAMES_KEY = KEY_PREFIX
			+ "consumerNames";
	protected static final String REG_CONS_REMOVE_CONS_NAME_KEY = KEY_PREFIX
			+ "name";

	/**
	 * Key under which responsesToIData writes its result. The value is an IData whose
	 * ONE_REG_CONS_RESP_KEY holds the array of per-service responses.
	 */
	protected static final String REG_CONS_RESP_OUT_KEY = KEY_PREFIX
			+ "registerResponses";
	protected static final String ONE_REG_CONS_RESP_KEY = KEY_PREFIX
			+ "returnInfo";
	protected static final String REG_CONS_RESP_SVC_NAME_KEY = KEY_PREFIX
			+ "serviceName";
	protected static final String REG_CONS_RESP_CONSUMER_NAMES_KEY = KEY_PREFIX
			+ "consumerNames";
	protected static final String REG_CONS_RESP_CONS_NAME_KEY = KEY_PREFIX
			+ "name";

	protected static final String REG_CONS_REPLACE_KEY = REG_CONS_UPDATE_KEY;
	protected static final String REG_CONS_REPLACE_DETAILS_KEY = KEY_PREFIX
			+ "registerReplaceInfo";
	protected static final String REG_CONS_REPLACE_SVC_NAME_KEY = KEY_PREFIX
			+ "serviceName";
	protected static final String REG_CONS_REPLACE_CONSUMER_NAMES_KEY = KEY_PREFIX
			+ "consumerNames";
	protected static final String REG_CONS_REPLACE_CONS_NAME_KEY = KEY_PREFIX
			+ "name";

	/**
	 * Status keys come from DeploymentPayload, so these responses report status under the same
	 * names as the rest of the payload.
	 */
	protected static final String STATUS_CODE_KEY = DeploymentPayload.STATUS_CODE_KEY;

	protected static final String STATUS_MSG_KEY = DeploymentPayload.STATUS_MSG_KEY;

	/**
	 * Create a set of RegisteredConsumerNamesUpdateInput objects from an IDataCursor.
	 * 
	 * @param inCursor
	 *            CurrentIData position of cursor indicates starting point for
	 *            reading deployment payload details
	 * @param inTarget
	 *            Collection that will be filled with the update input
	 *            objects based on the contents of the IDataCursor
	 * @throws IllegalArgumentException
	 * @throws DatatypeConfigurationException
	 */
	public static void iDataToUpdateRequests(IDataCursor inCursor,
			Collection<RegisteredConsumerNamesUpdateInput> inTarget)
			throws IllegalArgumentException, DatatypeConfigurationException {
		// A null result means the section is absent. Then only a debug message is logged and
		// inTarget is left unchanged.
		IData namesData = IDataUtil.getIData(inCursor, REG_CONS_UPDATE_KEY);
		if (namesData == null) {
			LOG_RES.logger().debug("0050.0536");
		} else {
			// The nested cursor is destroyed in the finally block, even when an entry fails to
			// parse and an exception escapes.
			IDataCursor namesCsr = namesData.getCursor();
			try {
				IData[] allDetails = IDataUtil.getIDataArray(namesCsr,
						REG_CONS_DETAILS_KEY);
				// When there is no entry array, nothing is added. Replace treats the same case as
				// "remove everything".
				if (allDetails != null) {
					// Entries are appended in array order and inTarget is not cleared. If an entry
					// lacks consumer names, the exception leaves the earlier entries already
					// added.
					extractUpdateDetails(allDetails, inTarget);
				}
			} finally {
				if (namesCsr != null) {
					namesCsr.destroy();
				}
			}
		}
	}

	/**
	 * Create a set of RegisteredConsumerNamesRemoveInput objects from an IDataCursor.
	 * 
	 * @param inCursor
	 *            CurrentIData position of cursor indicates starting point for
	 *            reading deployment payload details
	 * @param inTarget
	 *            Collection that will be filled with the remove input
	 *            objects based on the contents of the IDataCursor.
	 */
	public static void iDataToRemoveRequests(IDataCursor inCursor,
			Collection<RegisteredConsumerNamesRemoveInput> inTarget)
			throws IllegalArgumentException {
		// Same shape as the update reader, but it reads the remove entry array and builds
		// RegisteredConsumerNamesRemoveInput objects.
		IData namesData = IDataUtil.getIData(inCursor, REG_CONS_REMOVE_KEY);
		if (namesData == null) {
			LOG_RES.logger().debug("0050.0537");
		} else {
			IDataCursor namesCsr = namesData.getCursor();
			try {
				IData[] allDetails = IDataUtil.getIDataArray(namesCsr,
						REG_CONS_REMOVE_DETAILS_KEY);
				if (allDetails != null) {
					// Throws IllegalArgumentException for an entry without a consumer-names list,
					// after the earlier entries were added.
					extractRemoveDetails(allDetails, inTarget);
				}
			} finally {
				if (namesCsr != null) {
					namesCsr.destroy();
				}
			}
		}
	}

	/**
	 * Create sets of RegisteredConsumerNamesUpdateInput and
	 * RegisteredConsumerNamesRemoveInput objects from an IDataCursor for a
	 * replace operation.
	 * 
	 * Entries without consumer names become remove requests, the others become
	 * replacing update requests. A missing or empty list of entries produces
	 * remove requests for all currently registered services.
	 * 
	 * @param inCursor
	 *            CurrentIData position of cursor indicates starting point for
	 *            reading deployment payload details
	 * @param inUpdateTarget
	 *            Collection to be filled with RegisteredConsumerNamesUpdateInput
	 *            objects read from the cursor
	 * @param inRemoveTarget
	 *            Collection to be filled with RegisteredConsumerNamesRemoveInput
	 *            objects read from the cursor or derived from the registered names
	 * @throws IllegalArgumentException
	 * @throws DatatypeConfigurationException
	 */
	public static void iDataToReplaceRequests(IDataCursor inCursor,
			Collection<RegisteredConsumerNamesUpdateInput> inUpdateTarget,
			Collection<RegisteredConsumerNamesRemoveInput> inRemoveTarget)
			throws IllegalArgumentException, DatatypeConfigurationException {
		// When the section is absent, nothing is added to either target. Remove-all happens only
		// when the section exists but has no entries.
		IData appsData = IDataUtil.getIData(inCursor, REG_CONS_REPLACE_KEY);
		if (appsData == null) {
			LOG_RES.logger().debug("0050.0541");
		} else {
			IDataCursor appsCsr = appsData.getCursor();
			try {
				IData[] allDetails = IDataUtil.getIDataArray(appsCsr,
						REG_CONS_REPLACE_DETAILS_KEY);
				// A missing entry array is normalised to an empty one, so extractReplaceDetails
				// handles it like an explicitly empty list.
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
	 * Copy information from lists of response objects into the supplied cursor.
	 * 
	 * @param inUpdateResponses
	 *            list of update response objects that will be converted to an IData obj
	 * @param inRemoveResponses
	 *            list of remove response objects that will be converted to an IData obj
	 * @param inCursor
	 *            cursor in which the response details are to be written
	 *            (after the current position)
	 */
	public static void responsesToIData(
			Collection<RegisteredConsumerNamesUpdateResponse> inUpdateResponses,
			Collection<RegisteredConsumerNamesRemoveResponse> inRemoveResponses,
			IDataCursor inCursor) {
		// Both kinds of response go into one HashSet, so the output array follows the set's
		// iteration order, not the order or grouping of the inputs. Null input collections fail
		// with NullPointerException in the conversion loops.
		Collection<IData> responseDatas = new HashSet<IData>();
		convertUpdateResponses(inUpdateResponses, responseDatas);
		convertRemoveResponses(inRemoveResponses, responseDatas);
		IData respData = combineResponseData(responseDatas);
		// Inserted after the cursor's current position, so the caller places the cursor before
		// calling.
		inCursor.insertAfter(REG_CONS_RESP_OUT_KEY, respData);
	}

	private static void extractUpdateDetails(IData[] inArray,
			Collection<RegisteredConsumerNamesUpdateInput> inTarget)
			throws IllegalArgumentException, DatatypeConfigurationException {
		for (IData nextData : inArray) {
			// Each entry opens and destroys its own cursor inside the single-entry overload.
			RegisteredConsumerNamesUpdateInput updateRequest = extractUpdateDetails(nextData);
			inTarget.add(updateRequest);
		}
	}

	private static RegisteredConsumerNamesUpdateInput extractUpdateDetails(
			IData inData) throws IllegalArgumentException,
			DatatypeConfigurationException {
		RegisteredConsumerNamesUpdateInput returnRequest = null;
		IDataCursor csr = inData.getCursor();
		try {
			returnRequest = new RegisteredConsumerNamesUpdateInput();
			// Throws when the entry has no consumer-names list, so an update always carries a
			// names array, though that array may be empty.
			RegisteredConsumerNames namesObj = extractNamesObject(csr);
			returnRequest.setServiceName(namesObj.getServiceName());
			// The modified date is whatever extractNamesObject set, which happens only when the
			// entry's date string converted to a non-null calendar.
			returnRequest.setModified(namesObj.getModified());
			returnRequest.setConsumerNames(namesObj.getConsumerNames());
		} finally {
			csr.destroy();
		}
		return returnRequest;
	}

	private static RegisteredConsumerNames extractNamesObject(IDataCursor inCursor)
			throws IllegalArgumentException, DatatypeConfigurationException {
		RegisteredConsumerNames returnNames = null;
		// The service name is not checked for null here; a missing key yields a request with no
		// service name.
		String svcName = extractServiceName(inCursor, REG_CONS_SVC_NAME_KEY);
		String[] nameStrings = extractConsumerNames(inCursor, REG_CONS_CONSUMER_NAMES_KEY,
				REG_CONS_CONS_NAME_KEY, svcName);
		// A null result means either the consumerNames IData is missing or it has no string array
		// under the name key. Both are logged as an error and rejected with a localised message
		// naming the method and key.
		if (nameStrings == null) {
			Object[] params = new Object[] { "extractConsumerNames", REG_CONS_CONS_NAME_KEY };
			LOG_RES.logger().error("0050.0517", params);
			LocalizedMessage msg = LOG_RES.newMessage("0050.0517", params);
			throw new IllegalArgumentException(msg.getMessage());
		}
		returnNames = new RegisteredConsumerNames();
		returnNames.setServiceName(svcName);
		for (String nextConsumerName : nameStrings) {
			returnNames.addConsumerName(nextConsumerName);
		}
		// The modified date is optional. The string is converted by
		// DeploymentPayload.stringToCalendar, and DatatypeConfigurationException from that
		// conversion propagates to the caller.
		String tempString = IDataUtil.getString(inCursor, REG_CONS_MOD_DATE_KEY);
		XMLGregorianCalendar tempDate = stringToCalendar(tempString);
		if (tempDate != null) {
			returnNames.setModified(tempDate);
		}
		return returnNames;
	}

	private static String extractServiceName(IDataCursor inCursor, String inKey) {
		return IDataUtil.getString(inCursor, inKey);
	}

	private static String[] extractConsumerNames(IDataCursor inCursor,
			String inAllNamesKey, String inNameKey, String inSvcName) {
		String[] returnNames = null;
		// The names list is a nested IData whose name key holds a string array. For example,
		// consumerNames → {name: ["a", "b"]} yields ["a", "b"].
		IData namesData = IDataUtil.getIData(inCursor, inAllNamesKey);
		if (namesData != null) {
			IDataCursor namesCursor = namesData.getCursor();
			try {
				returnNames = IDataUtil.getStringArray(namesCursor, inNameKey);
			} finally {
				namesCursor.destroy();
			}
		} else {
			// Only logged here, with the service name for context. Each caller decides to throw on
			// the null result.
			LOG_RES.logger().debug("0050.0531", 
					new Object[] { inSvcName });
		}
		return returnNames;
	}

	private static void extractRemoveDetails(IData[] inArray,
			Collection<RegisteredConsumerNamesRemoveInput> inTarget)
			throws IllegalArgumentException {
		for (IData nextData : inArray) {
			RegisteredConsumerNamesRemoveInput removeRequest = extractRemoveDetails(nextData);
			inTarget.add(removeRequest);
		}
	}

	private static RegisteredConsumerNamesRemoveInput extractRemoveDetails(IData inData)
			throws IllegalArgumentException {
		RegisteredConsumerNamesRemoveInput returnRequest = null;
		IDataCursor csr = inData.getCursor();
		try {
			returnRequest = new RegisteredConsumerNamesRemoveInput();
			// The service name is set first because extractConsumerNames uses it in its debug
			// message when the names list is missing.
			returnRequest.setServiceName(extractServiceName(csr,
					REG_CONS_REMOVE_SVC_NAME_KEY));
			String[] nameStrings = extractConsumerNames(csr,
					REG_CONS_REMOVE_CONSUMER_NAMES_KEY, REG_CONS_REMOVE_CONS_NAME_KEY,
					returnRequest.getServiceName());
			// Same rule as for updates: a remove entry must carry a consumer-names list, otherwise
			// the whole read stops with IllegalArgumentException.
			if (nameStrings == null) {
				Object[] params = new Object[] { "extractConsumerNames",
						REG_CONS_REMOVE_CONS_NAME_KEY };
				LOG_RES.logger().error("0050.0517", params);
				LocalizedMessage msg = LOG_RES.newMessage("0050.0517", params);
				throw new IllegalArgumentException(msg.getMessage());
			}
			returnRequest.addConsumerNames(nameStrings);
		} finally {
			csr.destroy();
		}
		return returnRequest;
	}

	private static void extractReplaceDetails(IData[] inArray,
			Collection<RegisteredConsumerNamesUpdateInput> inUpdateTarget,
			Collection<RegisteredConsumerNamesRemoveInput> inRemoveTarget)
			throws IllegalArgumentException, DatatypeConfigurationException {
		// Sizes are taken before any additions because the targets may already hold requests. The
		// trace then reports growth from this call only. For example, with 2 existing updates and
		// 3 entries of which 1 has an empty names array, updates go from 2 to 4 and removes grow
		// by 1.
		int startingUpdateRequestCount = inUpdateTarget.size();
		int startingRemoveRequestCount = inRemoveTarget.size();
		// an empty array means all registered names are removed
		if (inArray.length == 0) {
			removeRequestsForAll(inRemoveTarget);
		} else {
			for (IData nextData : inArray) {
				// An entry missing its consumer-names list throws here, which aborts the replace
				// with earlier requests already added to the targets.
				RegisteredConsumerNames namesObj = extractNamesObject(nextData);
				// an empty set of consumer names means a remove
				if (hasNoConsumerNames(namesObj)) {
					// The remove request gets the names currently registered for the service,
					// looked up from the manager, not the names in the entry.
					RegisteredConsumerNamesRemoveInput removeRequest = createRemoveRequest(namesObj
							.getServiceName());
					inRemoveTarget.add(removeRequest);
				} else {
					RegisteredConsumerNamesUpdateInput updateRequest = updateRequestFromNames(namesObj);
					if (updateRequest != null) {
						// Only replace sets this flag; update requests built by
						// extractUpdateDetails leave it unset, which is how later processing can
						// tell them apart.
						updateRequest.setReplacing(true);
						inUpdateTarget.add(updateRequest);
					}
				}
			}
		}
		// trace information about changes in the sizes of the request collections
		if (LOG_RES.logger().isTraceEnabled()) {
			int endingUpdateRequestCount = inUpdateTarget.size();
			Object[] params = new Object[] { "replace", startingUpdateRequestCount,
					endingUpdateRequestCount };
			LOG_RES.logger().trace("0050.0542", params);
			int endingRemoveRequestCount = inRemoveTarget.size();
			params = new Object[] { "replace", startingRemoveRequestCount,
					endingRemoveRequestCount };
			LOG_RES.logger().trace("0050.0543", params);
		}
	}

	private static void removeRequestsForAll(
			Collection<RegisteredConsumerNamesRemoveInput> inRemoveTarget) {
		// One remove request per distinct registered service name, each filled with that service's
		// current names.
		Collection<String> keysToRemove = calculateServiceRemoveTargets();
		for (String nextKey : keysToRemove) {
			RegisteredConsumerNamesRemoveInput removeRequest = createRemoveRequest(nextKey);
			inRemoveTarget.add(removeRequest);
		}
	}

	/**
	 * A HashSet, so services registered more than once produce a single name. A null or empty
	 * result from the manager yields an empty set and no remove requests.
	 */
	private static Collection<String> calculateServiceRemoveTargets() {
		Collection<String> returnNames = new HashSet<String>();
		Collection<RegisteredConsumerNames> allNamesObjects = RegisteredConsumerNamesManager
				.getInstance().getAllRegisteredNames();
		if (neitherNullNorEmpty(allNamesObjects)) {
			for (RegisteredConsumerNames nextNamesObj : allNamesObjects) {
				returnNames.add(nextNamesObj.getServiceName());
			}
		}
		return returnNames;
	}

	private static RegisteredConsumerNamesRemoveInput createRemoveRequest(String inName) {
		RegisteredConsumerNamesRemoveInput returnRequest = new RegisteredConsumerNamesRemoveInput();
		returnRequest.setServiceName(inName);
		// When no names are registered for the service, the request gets an empty set rather than
		// null.
		Collection<String> oldNames = lookupConsumerNames(inName);
		returnRequest.setConsumerNames(oldNames);
		return returnRequest;
	}

	private static Collection<String> lookupConsumerNames(String inSvcName) {
		RegisteredConsumerNames namesObj = RegisteredConsumerNamesManager.getInstance()
				.lookupRegisteredNames(inSvcName);
		return namesObj == null ? new HashSet<String>() : namesObj.getConsumerNames();
	}

	private static boolean hasNoConsumerNames(RegisteredConsumerNames inNamesObj) {
		// True when the array is null or has length zero.
		String[] nameStrings = inNamesObj.getConsumerNamesArray();
		return eitherNullOrEmpty(nameStrings);
	}

	/**
	 * Overload for replace entries: it opens a cursor on the entry, delegates to the cursor-based
	 * parser, and destroys the cursor even if parsing throws.
	 */
	private static RegisteredConsumerNames extractNamesObject(IData inData)
			throws IllegalArgumentException, DatatypeConfigurationException {
		RegisteredConsumerNames returnNames = null;
		IDataCursor csr = inData.getCursor();
		try {
			returnNames = extractNamesObject(csr);
		} finally {
			csr.destroy();
		}
		return returnNames;
	}

	/**
	 * Copies service name, modified date and consumer names from the parsed object; the replacing
	 * flag is set by the caller.
	 */
	private static RegisteredConsumerNamesUpdateInput updateRequestFromNames(
			RegisteredConsumerNames inNames) {
		RegisteredConsumerNamesUpdateInput returnRequest = new RegisteredConsumerNamesUpdateInput();
		returnRequest.setServiceName(inNames.getServiceName());
		returnRequest.setModified(inNames.getModified());
		returnRequest.setConsumerNames(inNames.getConsumerNames());
		return returnRequest;
	}

	private static void convertUpdateResponses(
			Collection<RegisteredConsumerNamesUpdateResponse> inResponses,
			Collection<IData> inDatas) {
		// Each response becomes its own IData; see createUpdateResponse for the layout.
		for (RegisteredConsumerNamesUpdateResponse nextResponse : inResponses) {
			inDatas.add(createUpdateResponse(nextResponse));
		}
	}
	
	private static void convertRemoveResponses(
			Collection<RegisteredConsumerNamesRemoveResponse> inResponses,
			Collection<IData> inDatas) {
		for (RegisteredConsumerNamesRemoveResponse nextResponse : inResponses) {
			inDatas.add(createRemoveResponse(nextResponse));
		}		
	}

	/**
	 * The combined array sits under one key, so an empty response set still writes a zero-length
	 * array rather than omitting the key.
	 */
	private static IData combineResponseData(Collection<IData> inDatas) {
		IData returnData = IDataFactory.create();
		IDataCursor casCsr = returnData.getCursor();
		try {
			IData[] respData = inDatas.toArray(new IData[inDatas.size()]);
			casCsr.insertAfter(ONE_REG_CONS_RESP_KEY, respData);
		} finally {
			casCsr.destroy();
		}
		return returnData;
	}

	private static IData createUpdateResponse(RegisteredConsumerNamesUpdateResponse inResponse) {
		IData returnData = IDataFactory.create();
		IDataCursor csr = returnData.getCursor();
		try {
			// Layout of each response entry: service name, then a nested IData with the name
			// array, then status code and status message.
			csr.insertAfter(REG_CONS_RESP_SVC_NAME_KEY, inResponse.getServiceName());
			IData namesData = getNamesIData(inResponse.getConsumerNames(), REG_CONS_RESP_CONS_NAME_KEY);
			csr.insertAfter(REG_CONS_RESP_CONSUMER_NAMES_KEY, namesData);
			csr.insertAfter(STATUS_CODE_KEY, inResponse.getStatusCode());
			csr.insertAfter(STATUS_MSG_KEY, inResponse.getStatusMessage());
		} finally {
			csr.destroy();
		}
		return returnData;
	}

	/**
	 * Same layout as update responses, so a reader of the output cannot tell a remove response
	 * from an update response by its structure.
	 */
	private static IData createRemoveResponse(RegisteredConsumerNamesRemoveResponse inResponse) {
		IData returnData = IDataFactory.create();
		IDataCursor csr = returnData.getCursor();
		try {
			csr.insertAfter(REG_CONS_RESP_SVC_NAME_KEY, inResponse.getServiceName());
			IData namesData = getNamesIData(inResponse.getConsumerNames(), REG_CONS_RESP_CONS_NAME_KEY);
			csr.insertAfter(REG_CONS_RESP_CONSUMER_NAMES_KEY, namesData);
			csr.insertAfter(STATUS_CODE_KEY, inResponse.getStatusCode());
			csr.insertAfter(STATUS_MSG_KEY, inResponse.getStatusMessage());
		} finally {
			csr.destroy();
		}
		return returnData;
	}

	private static IData getNamesIData(Collection<String> inNames, String inNameKey) {
		IData returnData = IDataFactory.create();
		IDataCursor csr = returnData.getCursor();
		try {
			// The names collection must be non-null; its iteration order becomes the order of the
			// array written under the name key.
			String[] namesArray = inNames.toArray(new String[inNames.size()]);
			csr.insertAfter(inNameKey, namesArray);
		} finally {
			csr.destroy();
		}
		return returnData;
	}
	
	private static XMLGregorianCalendar stringToCalendar(String inDateString)
			throws DatatypeConfigurationException {
		// Callers treat a null return as "no date" and leave the modified field unset.
		return DeploymentPayload.stringToCalendar(inDateString);
	}

	/**
	 * Tests a Collection argument to see if it is both not null and not empty.
	 *
	 * @param inCollection
	 *            Collection to be tested
	 * @return boolean true if argument is not null and not empty
	 */
	private static boolean neitherNullNorEmpty(Collection<?> inCollection) {
		return CollectionUtils.neitherNullNorEmpty(inCollection);
	}

	/**
	 * Tests a String[] argument to see if it is either null or empty.
	 *
	 * @param inArray
	 *            array to be tested
	 * @return boolean true if argument is null or empty
	 */
	private static boolean eitherNullOrEmpty(String[] inArray) {
		return CollectionUtils.eitherNullOrEmpty(inArray);
	}
}
