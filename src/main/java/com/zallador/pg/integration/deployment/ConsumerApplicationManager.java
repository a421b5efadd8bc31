package com.zallador.pg.integration.deployment;

import com.zallador.pg.consumers.Consumer;
import com.zallador.pg.consumers.ConsumerManager;
import com.zallador.pg.integration.deployment.model.ConsumerApplicationRemoveInput;
import com.zallador.pg.integration.deployment.model.ConsumerApplicationRemoveResponse;
import com.zallador.pg.integration.deployment.model.ConsumerApplicationUpdateInput;
import com.zallador.pg.integration.deployment.model.ConsumerApplicationUpdateResponse;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.util.CollectionUtils;
import com.zallador.pg.util.XMLUtils;
import com.webmethods.sc.LocalizedMessage;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;

import javax.xml.datatype.XMLGregorianCalendar;

/**
 * This class facilitates deployments of application keys by
 * offering methods to create/update consumers and to remove consumers.
 */
public class ConsumerApplicationManager {

	protected static final PGLoggingResources LOG_RES =  new PGLoggingResources(ConsumerApplicationManager.class, PGLoggingResources.LoggingFacility.INTEGRATION);
	
	public static final String STATUS_PASS_CODE			= "OK";
	public static final String STATUS_FAIL_CODE			= "FAILED";

	public static final String UPDATE_PASS_MSG_KEY		= "0030.0324";
	public static final String UPDATE_FAIL_MSG_KEY		= "0030.0325";
	public static final String REMOVE_PASS_MSG_KEY		= "0030.0326";
	public static final String REMOVE_FAIL_MSG_KEY		= "0030.0327";
	
	private static final String PEM_PREFIX				=	"-----BEGIN CERTIFICATE-----";
	private static final String PEM_SUFFIX				=	"-----END CERTIFICATE-----";
	
	public ConsumerApplicationManager() {
		super();
	}
	
	/**
	 * Creates or updates an individual ConsumerApplication input request
	 * @param  inRequest  set of input parms corresponding to request
	 * @return ConsumerApplicationUpdateResponse
	 */
	public ConsumerApplicationUpdateResponse update(ConsumerApplicationUpdateInput inRequest) {

		// A null request throws IllegalArgumentException here. A missing name or key returns a
		// FAILED response. Only a null result means the request may go ahead.
		ConsumerApplicationUpdateResponse response = validateRequest(inRequest);

		if (response == null) {

			// A request that is not needed still gets a response, but with FAILED status and
			// message 0030.0330, so callers see it was skipped.
			if (updateIsRequired(inRequest)) {
				if (LOG_RES.logger().isTraceEnabled()) {  
					Object[] params = { inRequest.getName() };
					LOG_RES.logger().trace( "0030.0329", params);
				}

				response = updateConsumer(inRequest);
			} else {
				Object[] params = { inRequest.getName(), inRequest.getModified() };
				LOG_RES.logger().info( "0030.0330", params);  

				LocalizedMessage msg = LOG_RES.newMessage( "0030.0330", params);
				response = createResponse(inRequest, false, msg.getMessage());
			}
		}
		
		return response;
	}

	/**
	 * Creates status completion response with OK status and default OK message
	 * 
	 * @param  inRequest  update request input parameter
	 * @return ConsumerApplicationUpdateResponse
	 */
	public ConsumerApplicationUpdateResponse createResponse(ConsumerApplicationUpdateInput inRequest) {

		return createResponse(inRequest, true, null);
	}

	/**
	 * Creates status completion response with given status and default appropriate message
	 * 
	 * @param  inRequest  update request input parameter
	 * @param  inSucceed  true for OKish status, false for not-OKish status
	 * @return ConsumerApplicationUpdateResponse
	 */
	public ConsumerApplicationUpdateResponse createResponse(ConsumerApplicationUpdateInput inRequest, boolean inSucceed) {

		return createResponse(inRequest, inSucceed, null);
	}

	/**
	 * Creates status completion response with given values.
	 * 
	 * @param  inRequest  update request input parameter
	 * @param  inSucceed  true for OKish status, false for not-OKish status
	 * @param  inMsg      status message; a default is used if null or empty
	 * @return ConsumerApplicationUpdateResponse
	 */
	public ConsumerApplicationUpdateResponse createResponse(ConsumerApplicationUpdateInput inRequest, 
			boolean inSucceed,
			String inMsg) {

		// A null request gives a response with no key, status or message set.
		ConsumerApplicationUpdateResponse returnResp = new ConsumerApplicationUpdateResponse();

		if (inRequest != null) {
			returnResp.setKey(inRequest.getKey());
			if (inSucceed) {
				returnResp.setStatusCode(STATUS_PASS_CODE);
				// A null or empty inMsg is replaced by the catalog message for the request name.
				returnResp.setStatusMessage( updateStatusMessageOrGoodDefault(inRequest, inMsg));
			} else {
				returnResp.setStatusCode(STATUS_FAIL_CODE);
				returnResp.setStatusMessage( updateStatusMessageOrFailDefault(inRequest, inMsg));
			}
		}

		return returnResp;
	}

	/**
	 * Assure that given message is non-null, non-empty;
	 * substitute default message if needed
	 *
	 * @param  inRequest  non-null update request input
	 * @param  inMsg      status message to inspect
	 * @return OK-ish status message
	 */
	protected String updateStatusMessageOrGoodDefault(ConsumerApplicationUpdateInput inRequest, String inMsg) {

		return ensureMessage(inMsg, UPDATE_PASS_MSG_KEY, inRequest.getName());
	}

	/**
	 * Assure that given message is non-null, non-empty;
	 * substitute default message if needed
	 *
	 * @param  inRequest  non-null update request input
	 * @param  inMsg      status message to inspect
	 * @return non-OK-ish status message
	 */
	protected String updateStatusMessageOrFailDefault(ConsumerApplicationUpdateInput inRequest, String inMsg) {

		return ensureMessage(inMsg, UPDATE_FAIL_MSG_KEY, inRequest.getName());
	}

	/**
	 * @param inRequest
	 * @return ConsumerApplicationRemoveResponse
	 */
	public ConsumerApplicationRemoveResponse remove(ConsumerApplicationRemoveInput inRequest) {

		// Unlike update, remove goes ahead as long as either a name or a key is present.
		ConsumerApplicationRemoveResponse response = validateRequest(inRequest);
		
		if (response == null) {
			if (LOG_RES.logger().isTraceEnabled()) {  
				Object[] params = { inRequest.getName() };
				LOG_RES.logger().trace( "0030.0331", params);
			}

			response = removeConsumer(inRequest);
		}
		
		return response;
	}

	/**
	 * Creates status completion response with OK status and default OK message
	 * 
	 * @param  inRequest  remove request input parameter
	 * @return ConsumerApplicationRemoveResponse
	 */
	public ConsumerApplicationRemoveResponse createResponse(ConsumerApplicationRemoveInput inRequest) {

		return createResponse(inRequest, true, null);
	}

	/**
	 * Creates status completion response with given status and default appropriate message
	 * 
	 * @param  inRequest  remove request input parameter
	 * @param  inSucceed  true for OKish status, false for not-OKish status
	 * @return ConsumerApplicationRemoveResponse
	 */
	public ConsumerApplicationRemoveResponse createResponse(ConsumerApplicationRemoveInput inRequest, boolean inSucceed) {

		return createResponse(inRequest, inSucceed, null);
	}

	/**
	 * Creates status completion response with given values.
	 * 
	 * @param  inRequest  remove request input parameter
	 * @param  inSucceed  true for OKish status, false for not-OKish status
	 * @param  inMsg      status message; a default is used if null or empty
	 * @return ConsumerApplicationRemoveResponse
	 */
	public ConsumerApplicationRemoveResponse createResponse(ConsumerApplicationRemoveInput inRequest, 
			boolean inSucceed,
			String inMsg) {

		ConsumerApplicationRemoveResponse returnResp = new ConsumerApplicationRemoveResponse();

		if (inRequest != null) {
			returnResp.setKey(inRequest.getKey());
			if (inSucceed) {
				returnResp.setStatusCode(STATUS_PASS_CODE);
				returnResp.setStatusMessage( removeStatusMessageOrGoodDefault(inRequest, inMsg));
			} else {
				returnResp.setStatusCode(STATUS_FAIL_CODE);
				returnResp.setStatusMessage( removeStatusMessageOrFailDefault(inRequest, inMsg));
			}
		}

		return returnResp;
	}

	/**
	 * Assure that given message is non-null, non-empty;
	 * substitute default message as needed
	 *
	 * @param  inRequest  remove request input
	 * @param  inMsg      status message to inspect
	 * @return OK-ish status message
	 */
	private String removeStatusMessageOrGoodDefault(ConsumerApplicationRemoveInput inRequest, String inMsg) {

		return ensureMessage(inMsg, REMOVE_PASS_MSG_KEY, inRequest.getName());
	}

	/**
	 * Assure that given message is non-null, non-empty;
	 * substitute default message as needed
	 *
	 * @param  inRequest  remove request input
	 * @param  inMsg      status message to inspect
	 * @return non-OK-ish status message
	 */
	private String removeStatusMessageOrFailDefault(ConsumerApplicationRemoveInput inRequest, String inMsg) {

		return ensureMessage(inMsg, REMOVE_FAIL_MSG_KEY, inRequest.getName());
	}

	/**
	 * Converts the request to a consumer and adds it to the system
	 * 
	 * @param  inRequest  update request input parameter
	 * @return ConsumerApplicationUpdateResponse
	 */
	protected ConsumerApplicationUpdateResponse updateConsumer(ConsumerApplicationUpdateInput inRequest) {

		// This stays null only if createFailedResponse itself throws, for example on a null
		// request. The finally block then logs "unknown".
		ConsumerApplicationUpdateResponse response = null;

		try {
			// If conversion fails, the exception is thrown before anything reaches
			// ConsumerManager, so no partial consumer is stored.
			Consumer newConsumer = convert(inRequest);			
			// This resolves to the Consumer overload, the point subclasses override to change
			// where consumers go.
			updateConsumer(newConsumer);

			response = createResponse(inRequest);			
		} catch (Exception e) {

			// Note: in code flow, it's possible that this logging may be duplicated ... but w/e
			Object[] params = {"updateConsumer", e.getClass().getName(), e.getLocalizedMessage() };
			LOG_RES.logger().error( "0030.0333", params);	

			response = createFailedResponse(inRequest, e);
			
		} finally {
			if (LOG_RES.logger().isTraceEnabled()) {
				Object[] params = { "unknown", "unknown" };  // defaults
				if (response != null) {
					params[0] = response.getKey();
					params[1] = response.getStatusCode();
				}
				LOG_RES.logger().trace( "0030.0332", params);
			}
		}

		return response;
	}

	/**
	 * Lowest-level method to add consumer to system
	 * 
	 * Default implementation forwards to ConsumerManager.addConsumer
	 * 
	 * @param   inConsumer objects to add
	 */
	protected void updateConsumer(final Consumer inConsumer) {

		ConsumerManager mgr = ConsumerManager.getInstance();

		// Every add is followed by a store, so each update persists on its own.
		mgr.addConsumer(inConsumer);
		mgr.storeConsumers();
	}

	/**
	 * Determines if it's time to actually update given consumer
	 * 
	 * @param  inRequest   consumer input request
	 */
	protected boolean updateIsRequired(ConsumerApplicationUpdateInput inRequest) {

		// A replacing request always updates. Otherwise the request's modification date decides.
		boolean rc = true;

		if (!inRequest.isReplacing()) {
			String cName = extractName(inRequest);
			if (neitherNullNorEmpty(cName)) {
				rc = requestDateIsNewer(cName, inRequest);
			} else {
				// With no name there is nothing to compare against, so the update is skipped.
				rc = false;
			}
		}

		return rc;
	}
	
	/**
	 * @param  inRequest input request
	 * @return String name in that request
	 */
	protected String extractName(ConsumerApplicationUpdateInput inRequest) {

		return ( inRequest == null) ? null : inRequest.getName();
	}

	/**
	 * @return true if modification date for inRequest is newer than modification date of old consumer object
	 */
	protected boolean requestDateIsNewer(String inName, ConsumerApplicationUpdateInput inRequest) {

		// if any date is missing, *default* to true ...
		boolean rc = true;

		// A value of 0 counts as no date. The update then goes ahead, as it does when no stored
		// consumer or stored date exists.
		long modMillis = XMLUtils.toMillis(inRequest.getModified());

		if (modMillis != 0) {

			Consumer oldConsumer = ConsumerManager.getInstance().getConsumer(inName);
			if (oldConsumer != null) {

				long oldMillis = XMLUtils.toMillis(oldConsumer.getModified());

				if (oldMillis != 0) {
					// Equal timestamps still update, so resending the same request rewrites the
					// consumer.
					if (modMillis == oldMillis) {
						rc = true;  // are these actually the same request?
						if (LOG_RES.logger().isTraceEnabled()) {
							Object[] params = { inName,  inRequest.getModified() };
							LOG_RES.logger().trace( "0030.0365", params);
						}
					} else {
						// previous test disposed of equality case
						rc = (modMillis > oldMillis);
					}
				}
			}
		}

		return rc;
	}

	/**
	 * @param  inRequest consumer request input
	 * @return Date
	 */
	protected Date extractModificationDate(ConsumerApplicationUpdateInput inRequest) {

		Date returnDate = null;
		if (inRequest != null) {

			returnDate = toDate(inRequest.getModified());
		}
		return returnDate;
	}
	
	/**
	 * @param    inRequest parms to the creation/updation of consumer
	 * @return	 POJO Consumer object, corresponding to non-null, non-empty inputs
	 * @throws   IllegalArgumentException when non-null, non-empty fields are unavailable from inputs
	 */
	protected Consumer convert(ConsumerApplicationUpdateInput inRequest) 
			throws Exception {

		// a request must be non-null
		if (inRequest == null) {
			LOG_RES.logger().error( "0030.0301" );
			LocalizedMessage msg = LOG_RES.newMessage( "0030.0301" );
			throw new IllegalArgumentException(msg.getMessage());
		}
		
		// name and key must be non-null
		String name = inRequest.getName();
		// Only null is rejected here. In the update path, empty names and keys are already refused
		// by validateRequest.
		if (name == null) {
			LOG_RES.logger().error( "0030.0302", new Object[] { "name" } );
			LocalizedMessage msg = LOG_RES.newMessage( "0030.0302", new Object[] { "name" } );
			throw new IllegalArgumentException(msg.getMessage());
		}
		String key = inRequest.getKey();
		if (key == null) {	
			LOG_RES.logger().error( "0030.0302", new Object[] { "key" } );
			LocalizedMessage msg = LOG_RES.newMessage( "0030.0302", new Object[] { "key" } );
			throw new IllegalArgumentException(msg.getMessage());
		}

		String partnerId = inRequest.getPartnerid();

		Consumer returnConsumer = new Consumer(name, inRequest.getDescription());
		returnConsumer.setKey(key);
		returnConsumer.setPartnerID(partnerId);

		// Dates are copied as given. The stored modified date is what later requests are compared
		// against in requestDateIsNewer.
		returnConsumer.setCreated(inRequest.getCreated());
		returnConsumer.setModified(inRequest.getModified());

		// leaf certificate
		transferCertificate(inRequest, returnConsumer);

		// tokens
		transferTokens(inRequest, returnConsumer);

		// ipAddresses
		transferIpAddresses(inRequest, returnConsumer);

		return returnConsumer;
	}

	/**
	 * Method promotes the given calendar into an absolute point in time.
	 * Returned date is effectively independent of locale.
	 * 
	 * @param   inCalendar  a calendar, may be null
	 * @return  Date, or null for a null calendar
	 */
	protected static Date toDate(Calendar inCalendar) {

		Date returnDate = null;
		if (inCalendar != null) {
			returnDate = new Date(inCalendar.getTimeInMillis());
		}

		return returnDate;
	}

	/**
	 * Method promotes the given calendar into an absolute point in time.
	 * Returned date is effectively independent of locale.
	 * 
	 * @param   inCalendar  a calendar, may be null
	 * @return  Date, or null for a null calendar
	 */
	protected static Date toDate(XMLGregorianCalendar inCalendar) {

		Date returnDate = null;
		if (inCalendar != null) {
			Calendar tempCal = XMLUtils.toCalendar(inCalendar);
			returnDate = toDate(tempCal);
		}

		return returnDate;
	}

	/**
	 * Copies the request's certificate, in PEM form, onto the consumer
	 */
	protected void transferCertificate(ConsumerApplicationUpdateInput inRequest, Consumer inConsumer) 
			throws Exception {

		String newCertString = inRequest.getCertificateString();
		if (neitherNullNorEmpty(newCertString)) {
			String augmString = augmentCertString(newCertString);
			inConsumer.setBase64Cert( augmString);
		}
	}

	/**
	 * The platform line separator is used, so the wrapped PEM text differs between Windows and
	 * Unix hosts.
	 */
	private static final String NL = System.getProperty("line.separator");

	/**
	 * Method augments the given string to make it look like a proper Base-64 certificate
	 * 
	 * @param  inBareString 
	 * @return String
	 */
	protected String augmentCertString(String inBareString) {

		String returnString = inBareString;

		// Only the prefix is checked. Input already starting with it is returned unchanged,
		// whether or not it ends with the suffix. Example: "MIIB..." becomes the BEGIN line,
		// newline, "MIIB...", newline, the END line and a final newline.
		if (!returnString.startsWith(PEM_PREFIX)) {

	        StringBuilder buff = new StringBuilder(PEM_PREFIX);
	        buff.append(NL).append(inBareString).append(NL);
	        buff.append(PEM_SUFFIX).append(NL);

	        returnString = buff.toString();
		}

		return returnString;
	}

	/**
	 * Copies the request's identification tokens onto the consumer
	 */
	protected void transferTokens(ConsumerApplicationUpdateInput inRequest, Consumer inConsumer) {

		Collection<String> newTokens = inRequest.getIdentificationTokens();
		// With a null or empty token collection, setTokens is not called, so tokens stay as the
		// new Consumer has them.
		if (newTokens != null && newTokens.size() > 0) {

			// copy it into a concrete list.
			ArrayList<String> tokList = new ArrayList<String>();
			tokList.addAll(newTokens);

			inConsumer.setTokens(tokList);
		}
	}

	/**
	 * Adds each of the request's IP addresses or ranges to the consumer
	 */
	protected void transferIpAddresses(ConsumerApplicationUpdateInput inRequest, Consumer inConsumer) 
			{

		Collection<String> newAddresses = inRequest.getIpAddresses();
		if (neitherNullNorEmpty(newAddresses)) {
			// Ranges are added in request order. The first invalid one stops the loop and fails
			// the whole update.
			for(String nextAddress : newAddresses) {
				transferOneIpRange(nextAddress, inConsumer);
			}
		}
	}

	/**
	 * Adds one IP address or range to the consumer; logs and rethrows invalid ranges
	 */
	protected void transferOneIpRange(String inAddress, Consumer inConsumer) {

		String[] startStop = parseRange(inAddress);
		// Null or empty entries give an empty array and are only logged at debug level.
		if (startStop.length > 0) {
			try {
				inConsumer.addRange(startStop[0], startStop[1]);
			} catch (IllegalArgumentException iae) {
				Object[] params = { startStop[0], startStop[1] };
				LOG_RES.logger().error( "0030.0359", params);			

				// The exception is rethrown so updateConsumer reports a FAILED response and stores
				// nothing.
				throw iae;
			}
		} else {
			LOG_RES.logger().debug( "0030.0360");			
		}
	}

	/**
	 * Splits "start-stop" into a start/stop pair; a single address is both start and stop.
	 * Null or empty input gives an empty array.
	 */
	protected String[] parseRange(String inAddress) {

		String[] returnPair = null;

		if (neitherNullNorEmpty(inAddress)) {
			returnPair = new String[2];

			String[] parts = inAddress.split("-");
			returnPair[0] = parts[0];
			returnPair[1] = (parts.length > 1) ? parts[1] : parts[0];

		} else {
			returnPair = new String[0];
		}
		return returnPair;
	}

	/**
	 * Method splits the inToSplit string into an array of strings,
	 * with inDelim serving as delimiter
	 * 
	 * @param   inToSplit string to split; null gives an empty array
	 * @param   inDelim   
	 * @return  String array
	 */
	protected String[] splitOn(String inToSplit, String inDelim) {

		// inDelim is a regular expression, so characters such as "." or "|" need escaping to be
		// matched literally.
		return (inToSplit == null) ? new String[0] : inToSplit.split(inDelim);
	}

	/**
	 * @param  inRequest  remove request input parameter
	 * @return ConsumerApplicationRemoveResponse
	 */
	protected ConsumerApplicationRemoveResponse removeConsumer(ConsumerApplicationRemoveInput inRequest) {

		ConsumerApplicationRemoveResponse response = null;

		// This may be null when the request has no name and no consumer holds its key.
		String cName = extractName(inRequest);
		if ( removeConsumer(cName)) {
			// A success response uses the default REMOVE_PASS message because no message is
			// passed.
			response = createResponse(inRequest, true);
		} else {
			Object[] params = { cName };
			LOG_RES.logger().error( "0030.0337", params );

			LocalizedMessage msg = LOG_RES.newMessage( "0030.0337", params);
			response = createResponse(inRequest, false, msg.getMessage());
		}

		if (LOG_RES.logger().isTraceEnabled()) {
			Object[] params = { "unknown", "unknown" };  // defaults
			if (response != null) {
				params[0] = response.getKey();
				params[1] = response.getStatusCode();
			}
			LOG_RES.logger().trace( "0030.0334", params);
		}

		return response;
	}

	/**
	 * Lowest-level method to remove consumer from system
	 * 
	 * Default implementation forwards to ConsumerManager.removeConsumer
	 * 
	 * @param   inName consumer name to remove
	 * @return true if named consumer was deleted; otherwise false
	 */
	protected boolean removeConsumer(String inName) {

		ConsumerManager mgr = ConsumerManager.getInstance();

		boolean rc = mgr.removeConsumer(inName);
		// The store runs even when nothing was removed.
		mgr.storeConsumers();
		
		return rc;
	}

	/**
	 * @param  inRequest remove request input
	 * @return name from the request, else the name of the consumer for its key; may be null
	 */
	protected String extractName(ConsumerApplicationRemoveInput inRequest) {

		String returnName = null;

		if (inRequest != null) {
			returnName = inRequest.getName();
			// A name takes precedence over the key; the key is looked up only when the name is
			// null or empty.
			if (eitherNullOrEmpty(returnName)) {
				returnName = nameFromKey(inRequest.getKey());  // may return null
			}
		}

		return returnName;
	}

	/**
	 * Looks up the name of the consumer with the given key; null if none
	 */
	protected String nameFromKey(String inKey) {

		String returnName = null;

		if (neitherNullNorEmpty(inKey)) {
			
			Consumer consumer = ConsumerManager.getInstance().getConsumerForKey( inKey );
			if (consumer != null) {
				returnName = consumer.getName();
			}
		} 

		return returnName;
	}

	/**
	 * Creates failure response for consumer creation/updation.
	 * 
	 * @param inRequest
	 * @param inExcept  offending exception
	 * @return ConsumerApplicationUpdateResponse
	 */
	protected ConsumerApplicationUpdateResponse createFailedResponse(ConsumerApplicationUpdateInput inRequest, Throwable inExcept) {

		ConsumerApplicationUpdateResponse response = new ConsumerApplicationUpdateResponse();

		// inRequest must be non-null. Unlike createResponse, a null here throws
		// NullPointerException.
		response.setKey(inRequest.getKey());

		response.setStatusCode(STATUS_FAIL_CODE);

		String msg = constructFailureMessage(inExcept);			
		response.setStatusMessage(msg);

		return response;
	}

	/**
	 * Method constructs failure message to match the given exception
	 * 
	 * @param  inExcept
	 * @return String
	 */
	protected String constructFailureMessage(Throwable inExcept) {

		StringBuilder buff = new StringBuilder();

		if (inExcept == null) {
			buff.append("caught NULL exception???");
		} else {
			// Example: "caught this: type(java.lang.IllegalArgumentException) msg(...)". A null
			// localized message appears as "null".
			buff.append("caught this: type(");
			buff.append(inExcept.getClass().getName()).append(") msg(");
			buff.append(inExcept.getLocalizedMessage()).append(")");
		}

		return buff.toString();
	}

	/**
	 * Confirms that a non-null request input has something parsable 
	 * 
	 * @param   inRequest consumer update input request
	 * @return  response  returns null on success; non-null on failure
	 * @throws  IllegalArgumentException if inRequest itself is null (from a logical sense, this calling-program error)
	 */
	private ConsumerApplicationUpdateResponse validateRequest(ConsumerApplicationUpdateInput inRequest) {

		LocalizedMessage msg = null;

		// A null request is a caller error and is thrown, not reported as a FAILED response.
		if (inRequest == null) {
			Object[] params = { "update" };
			LOG_RES.logger().error( "0030.0328", params);
			LocalizedMessage exceptMsg = LOG_RES.newMessage( "0030.0328", params);
			throw new IllegalArgumentException(exceptMsg.getMessage());
		} else if (eitherNullOrEmpty(inRequest.getName())) {
			Object[] params = { "name" };
			LOG_RES.logger().error( "0030.0336", params );
			msg = LOG_RES.newMessage( "0030.0336", params );
		} else if (eitherNullOrEmpty(inRequest.getKey())) {
			Object[] params = { "key" };
			LOG_RES.logger().error( "0030.0336", params );
			msg = LOG_RES.newMessage( "0030.0336", params );
		} 

		// msg is never empty when set, so createResponse keeps it and uses no default.
		return (msg == null) ? null : createResponse(inRequest, false, msg.getMessage());
	}

	/**
	 * Confirms that a non-null request input has something parsable 
	 * 
	 * @param   inRequest consumer remove(delete) input request
	 * @return  response  returns null on success; non-null on failure
	 * @throws  IllegalArgumentException if inRequest itself is null (from a logical sense, this calling-program error)
	 */
	private ConsumerApplicationRemoveResponse validateRequest(ConsumerApplicationRemoveInput inRequest) {

		ConsumerApplicationRemoveResponse response = null;

		if (inRequest == null) {
			Object[] params = { "remove" };
			LOG_RES.logger().error( "0030.0328" , params);
			LocalizedMessage exceptMsg = LOG_RES.newMessage( "0030.0328" , params);
			throw new IllegalArgumentException(exceptMsg.getMessage());
		} 

		boolean lacksName = eitherNullOrEmpty(inRequest.getName());
		boolean lacksKey = eitherNullOrEmpty(inRequest.getKey());

		// Either identifier is enough, since extractName falls back from name to key.
		if ( lacksName && lacksKey) {

			LOG_RES.logger().error( "0030.0358" );
			LocalizedMessage msg = LOG_RES.newMessage( "0030.0358" );
			response = createResponse(inRequest, false, msg.getMessage());
		} 
		
		return response;
	}

	/**
	 * Method substitutes in default message if given impl message is unusable
	 *
	 * @param  inCandidateMsg impl proposal for status message
	 * @param  inKey          message-cat key for desired fallback message
	 * @param  inName         name parm to be inserted into fallback message
	 * @return non-empty response message
	 */
	protected static String ensureMessage(String inCandidateMsg, String inKey, String inName) {

		String returnMsg = inCandidateMsg;
		// Empty counts the same as null, so "" is also replaced by the catalog message.
		if ( eitherNullOrEmpty(returnMsg)) {
			Object[] params = { inName };
			returnMsg = LOG_RES.newMessage( inKey, params).getMessage();
		}
		return returnMsg;
	}
	
	// -------------------------------------------------
	// helpers

	static protected boolean neitherNullNorEmpty(Collection<?> inCollection) {
		return CollectionUtils.neitherNullNorEmpty(inCollection);
	}

	static protected boolean neitherNullNorEmpty(String inStr) {
		return CollectionUtils.neitherNullNorEmpty(inStr);
	}

	static protected boolean eitherNullOrEmpty(String inStr) {
		return CollectionUtils.eitherNullOrEmpty(inStr);
	}


}
