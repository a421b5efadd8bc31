package com.zallador.pg.integration.deployment.aliases.association;

import com.zallador.pg.aliases.association.AliasServiceAssociationManager;
import com.zallador.pg.aliases.association.AssociatedServiceNames;
import com.zallador.pg.aliases.store.AliasesBeanHelpher;
import com.zallador.pg.integration.deployment.model.aliases.AliasServiceAssociationUpdateInput;
import com.zallador.pg.integration.deployment.model.aliases.AliasServiceAssociationUpdateResponse;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.util.CollectionUtils;
import com.webmethods.sc.LocalizedMessage;

import java.util.Collection;

import org.apache.commons.lang.StringUtils;

/**
 * Creates or updates the services associated with an alias. Services are only added;
 * removal of services associated with an alias is not supported. The resulting
 * associations are stored through the {@link AliasServiceAssociationManager}.
 */
public class AliasServiceAssociationDeployer {
	/**
	 * One logging resource is shared by all instances, including the static status message
	 * lookups.
	 */
	protected static final PGLoggingResources LOG_RES = new PGLoggingResources(
			AliasServiceAssociationDeployer.class,
			PGLoggingResources.LoggingFacility.INTEGRATION);

	public static final String STATUS_PASS_CODE = "OK";

	public static final String STATUS_FAIL_CODE = "FAILED";

	public static final String UPDATE_PASS_MSG_KEY = "0030.0403";

	public static final String UPDATE_FAIL_MSG_KEY = "0030.0404";

	/**
	 * The status messages are loaded on the first createResponse call and then reused for every
	 * later response.
	 */
	private static String UPDATE_PASS_MSG = null;

	private static String UPDATE_FAIL_MSG = null;

	protected AliasServiceAssociationManager mgr = null;

	/**
	 * Default Constructor
	 */
	public AliasServiceAssociationDeployer() {
		// The association manager is fetched once here, and every update made by this instance
		// goes to it.
		mgr = AliasesBeanHelpher.getAliasServiceAssociationManager();
	}

	/**
	 * Updates the association between the alias named in the request and the
	 * services listed in it.
	 * 
	 * @param inRequest
	 *            An instance of the update request.
	 * @return An instance of the response from this update request. The update response
	 *         will also carry with it any status messages and error conditions.
	 * @throws IllegalArgumentException
	 *             If the request is invalid.
	 */
	public AliasServiceAssociationUpdateResponse update(AliasServiceAssociationUpdateInput inRequest) {
		// Invalid input throws IllegalArgumentException instead of returning a FAILED response.
		// Only failures after validation are caught and returned as responses.
		validateRequest(inRequest);
		AliasServiceAssociationUpdateResponse response = null;
		if (LOG_RES.logger().isTraceEnabled()) {
			// inRequest cannot be null here because validateRequest has already rejected null.
			Object[] params = { inRequest.getAliasName() };
			LOG_RES.logger().trace("0030.0405", params);
		}
		response = updateServiceAssociations(inRequest);
		return response;
	}

	/**
	 * Validate the association update request input.
	 * 
	 * @param inRequest
	 *            An instance of an association update request.
	 * 
	 * @throws IllegalArgumentException
	 *             If the request is null, or the alias name or the service names are
	 *             empty or null.
	 */
	protected void validateRequest(AliasServiceAssociationUpdateInput inRequest) {
		LocalizedMessage msg = null;
		if (inRequest == null) {
			Object[] params = { "update" };
			LOG_RES.logger().error("0030.0406", params);
			LocalizedMessage exceptMsg = LOG_RES.newMessage("0030.0406", params);
			throw new IllegalArgumentException(exceptMsg.getMessage());
		}
		if (eitherNullOrEmpty(inRequest.getAliasName())) {
			Object[] params = { "name" };
			LOG_RES.logger().error("0030.0407", params);
			msg = LOG_RES.newMessage("0030.0407", params);
			throw new IllegalArgumentException(msg.getMessage());
		}
		if (eitherNullOrEmpty(inRequest.getServiceNames())) {
			Object[] params = { "services" };
			LOG_RES.logger().error("0030.0407", params);
			msg = LOG_RES.newMessage("0030.0407", params);
			throw new IllegalArgumentException(msg.getMessage());
		}
	}

	/**
	 * Merges the requested services into the registered names of the alias, or
	 * creates new ones if none are registered, and stores them.
	 */
	protected AliasServiceAssociationUpdateResponse updateServiceAssociations(
			AliasServiceAssociationUpdateInput inRequest) {
		AliasServiceAssociationUpdateResponse response = null;
		try {
			String aliasName = inRequest.getAliasName();
			// An existing registration is merged with the request; if there is none, a new
			// registration is built from the request alone.
			AssociatedServiceNames regNames = mgr.lookupRegisteredNames(aliasName);
			if (regNames == null) {
				regNames = toAssociatedServiceNames(inRequest);
			} else {
				// Merging only adds names. Registered services that are missing from the request
				// stay associated.
				updateFrom(regNames, inRequest);
			}
			// Both branches store the result, so a new registration and a merged one are persisted
			// the same way.
			updateServiceNames(regNames);
			response = createResponse(inRequest);
		} catch (Exception e) {
			// The error log records the exception class name as well as its message.
			Object[] params = { "updateServices", e.getClass().getName(), e.getLocalizedMessage() };
			LOG_RES.logger().error("0030.0408", params);
			response = createFailedResponse(inRequest, e);
		} finally {
			if (LOG_RES.logger().isTraceEnabled()) {
				Object[] params = { "unknown", "unknown" };
				if (response != null) {
					params[0] = response.getAliasName();
					params[1] = response.getStatusCode();
				}
				LOG_RES.logger().trace("0030.0409", params);
			}
		}
		return response;
	}

	/**
	 * Builds a new registration whose service names are exactly those in the request.
	 */
	protected AssociatedServiceNames toAssociatedServiceNames(
			AliasServiceAssociationUpdateInput inRequest) {
		AssociatedServiceNames returnNames = new AssociatedServiceNames();
		returnNames.setAliasName(inRequest.getAliasName());
		returnNames.setAllServices(inRequest.getServiceNames());
		return returnNames;
	}

	protected void updateFrom(AssociatedServiceNames inNames,
			AliasServiceAssociationUpdateInput inRequest) {
		Collection<String> serviceNames = inRequest.getServiceNames();
		// Validation already rejects an empty service list, but this guard keeps the method safe
		// to call directly with empty input.
		if (neitherNullNorEmpty(serviceNames)) {
			inNames.addServiceNames(serviceNames);
		}
	}

	protected void updateServiceNames(AssociatedServiceNames inNames) {
		// The names are added to the manager before the registered names are stored.
		mgr.addAssociationNames(inNames);
		mgr.storeRegisteredNames();
	}

	/**
	 * The successful response returned from method
	 * {@link #update(AliasServiceAssociationUpdateInput)} call.
	 * 
	 * @param inRequest
	 *            The request used to create response.
	 * @return Instance of response.
	 */
	public AliasServiceAssociationUpdateResponse createResponse(AliasServiceAssociationUpdateInput inRequest) {
		// Uses the default success message.
		return createResponse(inRequest, true, null);
	}

	public AliasServiceAssociationUpdateResponse createResponse(AliasServiceAssociationUpdateInput inRequest,
			boolean inSucceed) {
		return createResponse(inRequest, inSucceed, null);
	}
	
	/**
	 * The response returned from method
	 * {@link #update(AliasServiceAssociationUpdateInput)} call depending on whether
	 * the method succeeded or failed.
	 * 
	 * @param inRequest
	 *            The request used to create response.
	 * @param inSucceed
	 *            Indicates whether the update call was successful.
	 * @param inMsg
	 *            The message to attach specifically to the response.
	 * @return Instance of response.
	 */
	public AliasServiceAssociationUpdateResponse createResponse(AliasServiceAssociationUpdateInput inRequest,
			boolean inSucceed, String inMsg) {
		// This must run before the default messages are read below; otherwise they could still be
		// null on the first call.
		initStatusMessages();
		AliasServiceAssociationUpdateResponse returnResp = new AliasServiceAssociationUpdateResponse();
		// A null request returns an empty response with no alias name and no status code.
		if (inRequest != null) {
			returnResp.setAliasName(inRequest.getAliasName());
			returnResp.setServiceNames(inRequest.getServiceNames());
			if (inSucceed) {
				returnResp.setStatusCode(STATUS_PASS_CODE);
				// A null or empty inMsg falls back to the default pass or fail message.
				returnResp.setStatusMessage(updateStatusMessageOrGoodDefault(inMsg));
			} else {
				returnResp.setStatusCode(STATUS_FAIL_CODE);
				returnResp.setStatusMessage(updateStatusMessageOrFailDefault(inMsg));
			}
		}
		return returnResp;
	}

	/**
	 * Creates and populates a response object based on the request.
	 * 
	 * @param inRequest
	 *            The request that was received by the host classes originating entry
	 *            point.
	 * @param inExcept
	 *            The exception that culminated the failure.
	 * @return Instance of filled failure response.
	 */
	protected AliasServiceAssociationUpdateResponse createFailedResponse(
			AliasServiceAssociationUpdateInput inRequest, Throwable inExcept) {
		AliasServiceAssociationUpdateResponse response = new AliasServiceAssociationUpdateResponse();
		// Unlike createResponse, this method expects a non-null request.
		response.setAliasName(inRequest.getAliasName());
		response.setStatusCode(STATUS_FAIL_CODE);
		String msg = constructFailureMessage(inExcept);
		response.setStatusMessage(msg);
		return response;
	}

	/**
	 * Constructs the failure message.
	 * 
	 * @param inExcept
	 *            An instance of an exception. Can be null.
	 * @return Failure message built from the exception's class name and message, or a
	 *         generic message if no exception is given.
	 */
	protected String constructFailureMessage(Throwable inExcept) {
		StringBuilder buff = new StringBuilder();
		LocalizedMessage lMsg = null;
		// With no exception, a generic failure message is used instead of the class name and
		// message.
		if (inExcept == null) {
			lMsg = LOG_RES.newMessage("0030.0353");
		} else {
			Object[] params = { inExcept.getClass().getName(), inExcept.getLocalizedMessage() };
			lMsg = LOG_RES.newMessage("0030.0354", params);
		}
		buff.append(lMsg.getMessage());
		return buff.toString();
	}

	/**
	 * Both messages are loaded together, and whether to load them depends only on the pass message
	 * still being null.
	 */
	private static synchronized void initStatusMessages() {
		if (UPDATE_PASS_MSG == null) {
			UPDATE_PASS_MSG = initStatusMessage(UPDATE_PASS_MSG_KEY);
			UPDATE_FAIL_MSG = initStatusMessage(UPDATE_FAIL_MSG_KEY);
		}
	}

	private String updateStatusMessageOrGoodDefault(String inMsg) {
		return StringUtils.isEmpty(inMsg) ? UPDATE_PASS_MSG : inMsg;
	}

	private String updateStatusMessageOrFailDefault(String inMsg) {
		return StringUtils.isEmpty(inMsg) ? UPDATE_FAIL_MSG : inMsg;
	}

	private static String initStatusMessage(String inKey) {
		return LOG_RES.newMessage(inKey).getMessage();
	}

	/**
	 * These helpers delegate to CollectionUtils so that string and collection emptiness checks go
	 * through one utility.
	 */
	private static boolean eitherNullOrEmpty(String inStr) {
		return CollectionUtils.eitherNullOrEmpty(inStr);
	}

	private static boolean eitherNullOrEmpty(Collection<?> inCollection) {
		return CollectionUtils.eitherNullOrEmpty(inCollection);
	}

	private static boolean neitherNullNorEmpty(Collection<?> inCollection) {
		return CollectionUtils.neitherNullNorEmpty(inCollection);
	}
}
