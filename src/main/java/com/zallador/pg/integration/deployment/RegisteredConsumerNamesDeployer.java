/*
 * Handles update and remove requests for the consumer names registered against a service. Each
 * request is validated, applied through the shared RegisteredConsumerNamesManager, and answered
 * with a response carrying the service name, consumer names, a status code and a status message.
 * An update first passes a date check in updateIsRequired, then merges into the stored record or
 * creates one, and persists it. A remove either drops the service's whole entry or removes only
 * the listed names, dropping the entry once it is empty. Default status messages are loaded lazily
 * into static fields shared by all instances.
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

import java.util.Collection;

import javax.xml.datatype.XMLGregorianCalendar;

import org.apache.commons.lang.StringUtils;

/**
 * This class deploys registered consumer names.  It uses a <code>RegisteredConsumerNamesManager</code> to actually
 * deploy the consumer names.
 */
public class RegisteredConsumerNamesDeployer {
    /**
     * Resources for producing localised messages.
     */
    protected static final PGLoggingResources LOG_RES = new PGLoggingResources(
            RegisteredConsumerNamesDeployer.class, PGLoggingResources.LoggingFacility.INTEGRATION);

    /** Constant for an OK status. */
    public static final String STATUS_PASS_CODE = "OK";
    
    /** Constant for a status of failed. */
    public static final String STATUS_FAIL_CODE = "FAILED";

    /** Message key for a successful update. */
    public static final String UPDATE_PASS_MSG_KEY = "0030.0339";

    /** Message key for a failed update. */
    public static final String UPDATE_FAIL_MSG_KEY = "0030.0340";

    /** Message key for a successful removal. */
    public static final String REMOVE_PASS_MSG_KEY = "0030.0341";

    /** Message key for a failed removal. */
    public static final String REMOVE_FAIL_MSG_KEY = "0030.0342";

    /** Successful update message. */
    private static String UPDATE_PASS_MSG = null;
    
    /** Failed update message. */
    private static String UPDATE_FAIL_MSG = null;

    /** Successful removal message. */
    private static String REMOVE_PASS_MSG = null;

    /** Failed removal message. */
    private static String REMOVE_FAIL_MSG = null;
    
    /**
     * The manager that actually deploys the consumer names.
     */
    protected RegisteredConsumerNamesManager mgr = null;

    /**
     * Constructor.
     */
    public RegisteredConsumerNamesDeployer() {
        // Every lookup, add, remove and store in this class goes through the instance returned
        // here.
        mgr = RegisteredConsumerNamesManager.getInstance();
    }
    
    /**
     * Update the specified consumer names.  Does any necessary validation of the request and
     * understands when the update can be performed and when it cannot.
     * 
     * @param inRequest  the update request
     * 
     * @return  the results of the update
     */
    public RegisteredConsumerNamesUpdateResponse update(RegisteredConsumerNamesUpdateInput inRequest) {
        // Throws IllegalArgumentException before any stored state is touched if the request, its
        // service name or its consumer names are missing; these errors propagate to the caller
        // rather than becoming a FAILED response.
        validateRequest(inRequest);
        
        RegisteredConsumerNamesUpdateResponse response = null;
        // A skipped update is reported as FAILED, with a message naming the service and its
        // modification date, and nothing is stored.
        if (updateIsRequired(inRequest)) {
            if (LOG_RES.logger().isTraceEnabled()) {
                Object[] params = { inRequest.getServiceName() };
                LOG_RES.logger().trace("0030.0345", params);
            }
            response = updateConsumerNames(inRequest);
        } else {
            Object[] params = { inRequest.getServiceName(), inRequest.getModified() };
            LOG_RES.logger().info("0030.0346", params);

            // The same key and parameters feed both the info log and the response text, so the two
            // read alike.
            LocalizedMessage msg = LOG_RES.newMessage("0030.0346", params);
            response = createResponse(inRequest, false, msg.getMessage());
        }

        return response;
    }

    /**
     * Shortcut for a successful response that carries the default update pass message.
     */
    public RegisteredConsumerNamesUpdateResponse createResponse(RegisteredConsumerNamesUpdateInput inRequest) {
        return createResponse(inRequest, true, null);
    }

    public RegisteredConsumerNamesUpdateResponse createResponse(RegisteredConsumerNamesUpdateInput inRequest,
            boolean inSucceed) {
        return createResponse(inRequest, inSucceed, null);
    }

    /**
     * With a null request, the response comes back with no service name, names, status code or
     * message set. Otherwise an empty or null inMsg falls back to the default text. For example,
     * createResponse(req, false, "") gives FAILED with UPDATE_FAIL_MSG.
     */
    public RegisteredConsumerNamesUpdateResponse createResponse(RegisteredConsumerNamesUpdateInput inRequest,
            boolean inSucceed, String inMsg) {
        // Must run before the defaults are read; until it has run once, the static default
        // messages are still null.
        initStatusMessages();
        RegisteredConsumerNamesUpdateResponse returnResp = new RegisteredConsumerNamesUpdateResponse();
        if (inRequest != null) {
            returnResp.setServiceName(inRequest.getServiceName());
            returnResp.setConsumerNames(inRequest.getConsumerNames());
            if (inSucceed) {
                returnResp.setStatusCode(STATUS_PASS_CODE);
                returnResp.setStatusMessage(updateStatusMessageOrGoodDefault(inMsg));
            } else {
                returnResp.setStatusCode(STATUS_FAIL_CODE);
                returnResp.setStatusMessage(updateStatusMessageOrFailDefault(inMsg));
            }
        }
        return returnResp;
    }

    private String updateStatusMessageOrGoodDefault(String inMsg) {
        return (StringUtils.isEmpty(inMsg) ? UPDATE_PASS_MSG : inMsg);
    }

    private String updateStatusMessageOrFailDefault(String inMsg) {
        return (StringUtils.isEmpty(inMsg) ? UPDATE_FAIL_MSG : inMsg);
    }

    /**
     * Validation here only requires a request and a service name. Null or empty consumer names are
     * allowed and mean that the service's whole entry is removed.
     */
    public RegisteredConsumerNamesRemoveResponse remove(RegisteredConsumerNamesRemoveInput inRequest) {
        validateRequest(inRequest);
        
        if (LOG_RES.logger().isTraceEnabled()) {
            Object[] params = { inRequest.getConsumerNames().size(), inRequest.getServiceName() };
            LOG_RES.logger().trace("0030.0349", params);
        }
        return removeConsumerNames(inRequest);
    }

    public RegisteredConsumerNamesRemoveResponse createResponse(RegisteredConsumerNamesRemoveInput inRequest) {
        return createResponse(inRequest, true, null);
    }

    public RegisteredConsumerNamesRemoveResponse createResponse(RegisteredConsumerNamesRemoveInput inRequest,
            boolean inSucceed) {
        return createResponse(inRequest, inSucceed, null);
    }

    /**
     * Mirrors the update variant: null request gives a bare response, and an empty inMsg falls
     * back to the remove pass or fail default.
     */
    public RegisteredConsumerNamesRemoveResponse createResponse(RegisteredConsumerNamesRemoveInput inRequest,
            boolean inSucceed, String inMsg) {
        initStatusMessages();
        RegisteredConsumerNamesRemoveResponse returnResp = new RegisteredConsumerNamesRemoveResponse();
        if (inRequest != null) {
            returnResp.setServiceName(inRequest.getServiceName());
            returnResp.setConsumerNames(inRequest.getConsumerNames());
            if (inSucceed) {
                returnResp.setStatusCode(STATUS_PASS_CODE);
                returnResp.setStatusMessage(removeStatusMessageOrGoodDefault(inMsg));
            } else {
                returnResp.setStatusCode(STATUS_FAIL_CODE);
                returnResp.setStatusMessage(removeStatusMessageOrFailDefault(inMsg));
            }
        }
        return returnResp;
    }

    private String removeStatusMessageOrGoodDefault(String inMsg) {
        return (StringUtils.isEmpty(inMsg) ? REMOVE_PASS_MSG : inMsg);
    }

    private String removeStatusMessageOrFailDefault(String inMsg) {
        return (StringUtils.isEmpty(inMsg) ? REMOVE_FAIL_MSG : inMsg);
    }

    /**
     * Update the specified list of consumer names.
     * 
     * @param inRequest  the update request
     */
    protected RegisteredConsumerNamesUpdateResponse updateConsumerNames(RegisteredConsumerNamesUpdateInput inRequest) {
        // Any exception from the lookup, merge or store becomes a FAILED response built from the
        // exception's class and message. The finally block traces the outcome, using "unknown" if
        // no response was built.
        RegisteredConsumerNamesUpdateResponse response = null;
        
        try {
            String svcName = inRequest.getServiceName();
            RegisteredConsumerNames regNames = mgr.lookupRegisteredNames(svcName);
            // No stored record yet for the service, so a new one is built from the request;
            // otherwise the request is merged into the stored one.
            if (regNames == null) {
                regNames = toRegisteredConsumerNames(inRequest);
            } else {
                updateFrom(regNames, inRequest);
            }
            // When an existing record was merged, updateFrom has already stored once; this adds
            // the record to the manager and stores again.
            updateConsumerNames(regNames);  // storeRegisteredNames called inside.
            
            response = createResponse(inRequest);
            
        } catch (Exception e) {
            Object[] params = { "updateConsumerNames", e.getClass().getName(),
                    e.getLocalizedMessage() };
            LOG_RES.logger().error("0030.0352", params);
            response = createFailedResponse(inRequest, e);
        } finally {
            if (LOG_RES.logger().isTraceEnabled()) {
                Object[] params = { "unknown", "unknown" };
                if (response != null) {
                    params[0] = response.getServiceName();
                    params[1] = response.getStatusCode();
                }
                LOG_RES.logger().trace("0030.0355", params);
            }
        }

        return response;
    }

    /**
     * Adding comes before storing so that the persisted state includes this record.
     */
    protected void updateConsumerNames(RegisteredConsumerNames inNames) {
        mgr.addRegisteredConsumerNames(inNames);
        mgr.storeRegisteredNames();
    }

    /**
     * Builds a fresh record from the request's service name, consumer names and modification date,
     * for services the manager does not yet know.
     */
    protected RegisteredConsumerNames toRegisteredConsumerNames(RegisteredConsumerNamesUpdateInput inRequest) {
        RegisteredConsumerNames returnNames = new RegisteredConsumerNames();
        returnNames.setServiceName(inRequest.getServiceName());
        returnNames.setConsumerNames(inRequest.getConsumerNames());
        returnNames.setModified(inRequest.getModified());
        return returnNames;
    }

    /**
     * The stored modification date is always overwritten by the request's. Names are added to the
     * existing set rather than replacing it, and only when the request has some.
     */
    protected void updateFrom(RegisteredConsumerNames inNames, RegisteredConsumerNamesUpdateInput inRequest) {
        inNames.setModified(inRequest.getModified()); 
        Collection<String> consumerNames = inRequest.getConsumerNames();
        if (neitherNullNorEmpty(consumerNames)) {
            inNames.addConsumerNames(consumerNames);
            mgr.storeRegisteredNames();
        }
    }

    /**
     * Determine whether the specified request should be executed (return true) or ignored (return false).
     * 
     * @param inRequest  the update request
     * 
     * @return  true if it should be executed, false if it should not
     */
    protected boolean updateIsRequired(RegisteredConsumerNamesUpdateInput inRequest) {
        // Replacing requests always proceed. Other requests proceed only if they have a service
        // name and their date is not older than the stored one. The empty-name branch is not
        // reached from update, because validation has already rejected that case.
        boolean rc = true;
        
        if (!inRequest.isReplacing()) {
            String svcName = extractServiceName(inRequest);
            if (neitherNullNorEmpty(svcName)) {
                rc = requestDateIsNewer(svcName, inRequest);
            } else {
                rc = false;
            }
        }
        
        return rc;
    }

    /**
     * Returns true when the request has no date, when no record is stored for the service, or when
     * the stored record has no date. Otherwise after() decides. A request one hour newer, or at
     * the same instant, proceeds; a request one hour older is skipped.
     */
    protected boolean requestDateIsNewer(String inSvcName, RegisteredConsumerNamesUpdateInput inRequest) {
        // if current date is newer, don't update, otherwise update.
        boolean rc = true;

        XMLGregorianCalendar modDate = extractModificationDate(inRequest);
        if (modDate != null) {
            RegisteredConsumerNames oldReg = mgr.lookupRegisteredNames(inSvcName);
            if (oldReg != null) {
                XMLGregorianCalendar oldDate = oldReg.getModified();
                // The request date is the left-hand side, so an update proceeds when it is at or
                // after the stored date.
                rc = ((oldDate == null) ? true : after(oldReg.getServiceName(), modDate, oldDate));
            }
        }

        return rc;
    }

    protected String extractServiceName(RegisteredConsumerNamesUpdateInput inRequest) {
        String returnName = null;
        if (inRequest != null) {
            returnName = inRequest.getServiceName();
        }
        return returnName;
    }

    protected XMLGregorianCalendar extractModificationDate(RegisteredConsumerNamesUpdateInput inRequest) {
        XMLGregorianCalendar returnDate = null;
        if (inRequest != null) {
            returnDate = inRequest.getModified();
        }
        return returnDate;
    }

    /**
     * Null handling: two nulls count as true, and a null left side against a non-null right side
     * counts as false. A non-null left side against a null right side also gives false.
     */
    protected boolean after(String svcName, XMLGregorianCalendar inLhs, XMLGregorianCalendar inRhs) {
        boolean rc = false;

        if (inLhs == null) {
            rc = (inRhs == null);
        } else if (inRhs == null) {
            rc = false;
        } else {
            // XMLGregorianCalendar.compare returns LESSER (-1), EQUAL (0), GREATER (1) or
            // INDETERMINATE (2). Because the test is >= 0, INDETERMINATE also counts as
            // at-or-after.
            int result = inLhs.compare(inRhs);
            rc = (result >= 0);
            // Equal timestamps still let the update run; the tie is only traced.
            if (result == 0) {
                LOG_RES.logger().trace("0030.0364", new Object[] { svcName, inLhs.toString() });
            }
        }

        return rc;
    }

    /**
     * Success when the names were removed. If no record is stored for a service whose request
     * listed specific names, the result is FAILED with a message naming the service. The outcome
     * is traced at the end, using "unknown" if no response was built.
     */
    protected RegisteredConsumerNamesRemoveResponse removeConsumerNames(RegisteredConsumerNamesRemoveInput inRequest) {
        RegisteredConsumerNamesRemoveResponse response = null;

        RegisteredConsumerNames updateNames = namesFromRequest(inRequest);
        if (updateNames != null) {
            if (removeConsumerNames(updateNames)) {
                response = createResponse(inRequest);
            } else {
                LocalizedMessage msg = LOG_RES.newMessage("0203.0310", 
                        new Object[] { inRequest.getServiceName() });
                response = createResponse(inRequest, false, msg.getMessage());
            }
        } else {
            response = createRemoveFailedResponse(inRequest, inRequest.getServiceName());
        }

        if (LOG_RES.logger().isTraceEnabled()) {
            Object[] params = { "unknown", "unknown" };
            if (response != null) {
                params[0] = response.getServiceName();
                params[1] = response.getStatusCode();
            }
            LOG_RES.logger().trace("0030.0351", params);
        }

        return response;
    }

    /**
     * Builds a standalone record describing what to remove; it is never added to the manager.
     */
    protected RegisteredConsumerNames namesFromRequest(RegisteredConsumerNamesRemoveInput inRequest) {
        String svcName = extractServiceName(inRequest);
        RegisteredConsumerNames returnNames = new RegisteredConsumerNames(svcName);
        returnNames.setConsumerNames(inRequest.getConsumerNames());
        returnNames.setModified(inRequest.getModified()); 
        return returnNames;
    }

    /**
     * With no names given, the service's entry is removed and stored, and the result is true even
     * if the service was not registered. Otherwise only the listed names are removed from the
     * stored record.
     */
    protected boolean removeConsumerNames(RegisteredConsumerNames inNames) {
        boolean rc = false;

        Collection<String> newConsumerNames = inNames.getConsumerNames();
        if (eitherNullOrEmpty(newConsumerNames)) {
            mgr.removeRegisteredConsumerNames(inNames.getServiceName());
            mgr.storeRegisteredNames();
            rc = true;
        } else {
            rc = removeConsumerNamesFrom(inNames);
        }

        return rc;
    }
    
    /**
     * Returns false only when no record is stored for the service. The stored record's monitor is
     * held across the removal, the emptiness check and the store, so two removals through this
     * method on the same record cannot interleave.
     */
    private boolean removeConsumerNamesFrom(RegisteredConsumerNames inNames) {
        boolean rc = false;

        RegisteredConsumerNames oldNames = mgr.lookupRegisteredNames(inNames.getServiceName());
        if (oldNames != null) {
            synchronized (oldNames) {
                oldNames.removeConsumerNames(inNames.getConsumerNames());
                // For example, stored {a, b} minus {a, b} leaves the set empty and the entry is
                // deleted; minus {a} leaves {b} and the entry stays.
                if (oldNames.getConsumerNames().size() == 0) {
                    // No more registered names for the service. Delete its entry
                    mgr.removeRegisteredConsumerNames(oldNames.getServiceName());
                }
                mgr.storeRegisteredNames();
            }
            rc = true;
        }

        return rc;
    }

    /**
     * Logs an error and builds a FAILED remove response whose text comes from the same key and
     * service-name parameter.
     */
    private RegisteredConsumerNamesRemoveResponse createRemoveFailedResponse(
            RegisteredConsumerNamesRemoveInput inRequest, String inSvcName) {
        Object[] params = { inSvcName }; 
        LOG_RES.logger().error("0030.0350", params);

        LocalizedMessage msg = LOG_RES.newMessage("0030.0350", params);
        return createResponse(inRequest, false, msg.getMessage());
    }

    protected String extractServiceName(RegisteredConsumerNamesRemoveInput inRequest) {
        String returnName = null;
        if (inRequest != null) {
            returnName = inRequest.getServiceName();
        }
        return returnName;
    }

    /**
     * Create a response validating that the specified request failed with the specified exception.
     */
    protected RegisteredConsumerNamesUpdateResponse createFailedResponse(RegisteredConsumerNamesUpdateInput inRequest,
            Throwable inExcept) {
        // Unlike createResponse, this sets no consumer names and does not load the default
        // messages; the status text always comes from the exception. The request must not be null
        // here.
        RegisteredConsumerNamesUpdateResponse response = new RegisteredConsumerNamesUpdateResponse();
        response.setServiceName(inRequest.getServiceName());
        response.setStatusCode(STATUS_FAIL_CODE);

        String msg = constructFailureMessage(inExcept);
        response.setStatusMessage(msg);

        return response;
    }

    /**
     * A null throwable gives the generic failure message. Otherwise the message is built from the
     * exception's class name and localized message.
     */
    protected String constructFailureMessage(Throwable inExcept) {
        StringBuilder buff = new StringBuilder();
        LocalizedMessage lMsg = null;

        if (inExcept == null) {
            lMsg = LOG_RES.newMessage("0030.0353");
        } else {
            Object[] params = new Object[] { inExcept.getClass().getName(), inExcept.getLocalizedMessage() };
            lMsg = LOG_RES.newMessage("0030.0354", params);
        }

        buff.append(lMsg.getMessage());

        return buff.toString();
    }

    /**
     * The checks run in a fixed order: request, then service name, then consumer names. Each
     * failing check logs an error and throws IllegalArgumentException with the same localized
     * text.
     */
    private void validateRequest(RegisteredConsumerNamesUpdateInput inRequest) {
        LocalizedMessage msg = null;

        if (inRequest == null) {
            Object[] params = { "update" };
            LOG_RES.logger().error("0030.0343", params);
            LocalizedMessage exceptMsg = LOG_RES.newMessage("0030.0343", params); 
            throw new IllegalArgumentException(exceptMsg.getMessage());
        }
        if (eitherNullOrEmpty(inRequest.getServiceName())) {
            Object[] params = { "name" };
            LOG_RES.logger().error("0030.0344", params);
            msg = LOG_RES.newMessage("0030.0344", params);
            throw new IllegalArgumentException(msg.getMessage());
        }
        if (eitherNullOrEmpty(inRequest.getConsumerNames())) {
            Object[] params = { "consumer names" };
            LOG_RES.logger().error("0030.0344", params);
            msg = LOG_RES.newMessage("0030.0344", params);
            throw new IllegalArgumentException(msg.getMessage());
        }
    }

    /**
     * Consumer names are deliberately not checked here, because empty names mean the whole entry
     * is removed.
     */
    private void validateRequest(RegisteredConsumerNamesRemoveInput inRequest) {
        if (inRequest == null) {
            Object[] params = { "remove" };
            LOG_RES.logger().error("0030.0347", params);
            LocalizedMessage exceptMsg = LOG_RES.newMessage("0030.0347", params); 
            throw new IllegalArgumentException(exceptMsg.getMessage());
        }
        if (eitherNullOrEmpty(inRequest.getServiceName())) {
            Object[] params = { "service name" };
            LOG_RES.logger().error("0030.0348", params);
            LocalizedMessage msg = LOG_RES.newMessage("0030.0348", params); 
            throw new IllegalArgumentException(msg.getMessage());
        }
    }

    /**
     * Being static synchronized means the four messages are loaded at most once across threads.
     * Checking only UPDATE_PASS_MSG is enough because all four are assigned together under the
     * lock.
     */
    private static synchronized void initStatusMessages() {
        if (UPDATE_PASS_MSG == null) {
            UPDATE_PASS_MSG = initStatusMessage(UPDATE_PASS_MSG_KEY);
            UPDATE_FAIL_MSG = initStatusMessage(UPDATE_FAIL_MSG_KEY);
            REMOVE_PASS_MSG = initStatusMessage(REMOVE_PASS_MSG_KEY);
            REMOVE_FAIL_MSG = initStatusMessage(REMOVE_FAIL_MSG_KEY);
        }
    }

    /**
     * Centralized method for extracting Strings from properties.
     * 
     * @param inKey the message key
     * @return the message for the key in the default locale
     */
    private static String initStatusMessage(String inKey) {
        // Resolves the key, with no parameters, to its localized text.
        return LOG_RES.newMessage(inKey).getMessage();
    }

    /**
     * This wrapper and the three below it delegate to CollectionUtils, with overloads for strings
     * and collections.
     */
    private static boolean neitherNullNorEmpty(String inStr) {
        return CollectionUtils.neitherNullNorEmpty(inStr);
    }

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
