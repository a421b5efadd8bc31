/*
 * Handles deployment requests that add, update or remove aliases, and answers each with a response
 * carrying the request key, an "OK" or "FAILED" status code and a localized status message. update
 * first calls validateRequest, which returns null for a valid request or a ready-made failure
 * response. Only a valid request is passed on to the subclass's updateAlias. remove is concrete:
 * it refuses an alias that still has associated services, and otherwise deletes the associations
 * and then the alias, persisting each store right after its change. Subclasses add their own type
 * and field checks by overriding validateRequest and chaining to this version.
 */
package com.zallador.pg.integration.deployment.aliases;

import com.zallador.pg.aliases.association.AliasServiceAssociationManager;
import com.zallador.pg.aliases.association.AssociatedServiceNames;
import com.zallador.pg.aliases.type.AliasesController;
import com.zallador.pg.integration.deployment.model.aliases.AliasRemoveRequest;
import com.zallador.pg.integration.deployment.model.aliases.AliasRemoveResponse;
import com.zallador.pg.integration.deployment.model.aliases.AliasUpdateRequest;
import com.zallador.pg.integration.deployment.model.aliases.AliasUpdateResponse;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.util.CollectionUtils;
import com.zallador.pg.util.ConfigUtil;
import com.webmethods.sc.LocalizedMessage;

import java.util.Collection;

public abstract class AliasDeploymentManager {

    /**
     * Static and protected, so the base class and the subclasses log and build their messages
     * through this one resource set.
     */
    protected static final PGLoggingResources LOG_RES = new PGLoggingResources(AliasDeploymentManager.class, PGLoggingResources.LoggingFacility.INTEGRATION);
    /**
     * These status codes go into the responses built here. createResponse and createRemoveResponse
     * choose one from their succeed flag, while both createFailedResponse overloads always set the
     * fail code.
     */
    public static final String STATUS_PASS_CODE = "OK";
    public static final String STATUS_FAIL_CODE = "FAILED";
    /**
     * These keys give the default status messages that ensureMessage builds when no explicit
     * message is supplied. Removal responses reuse the same keys.
     */
    public static final String UPDATE_PASS_MSG_KEY = "0030.0400";
    public static final String UPDATE_FAIL_MSG_KEY = "0030.0401";
    
     
    /**
     * Validate the request and, if it is valid, update the alias in the alias store
     */
    public AliasUpdateResponse update(AliasUpdateRequest inRequest) {
        
        // A null result means the request passed validation. A non-null result is already a
        // failure response and is returned as is, so update never hands an invalid request to
        // updateAlias.
        AliasUpdateResponse response = validateRequest(inRequest);
        if( response == null ) {
            if( LOG_RES.logger().isTraceEnabled() ) {
                Object[] params = {inRequest.getName()};
                LOG_RES.logger().trace("0030.0402", params);
            }
            
            response = updateAlias(inRequest);    
        }
        return response;
    }
    
    /**
     * update calls this only after validateRequest returned null. Implementations build and store
     * the alias and return their own response.
     */
    protected abstract AliasUpdateResponse updateAlias(AliasUpdateRequest inRequest);
    
    // validate the request, return a fail result or return null to indicate no failure
    protected AliasUpdateResponse validateRequest(AliasUpdateRequest inRequest) {
        
        LocalizedMessage msg = null;        // <-- set this to the first validation failure message
        
        // A null request is not answered with a failure response. It is rejected with an
        // IllegalArgumentException, so callers of update receive an exception instead.
        if( inRequest == null ) {
            Object[] params = {"update"};
            LOG_RES.logger().error("0010.0345", params );
            LocalizedMessage exceptMsg = LOG_RES.newMessage("0010.0345", params );
            throw new IllegalArgumentException(exceptMsg.getMessage());
        }
        // 1) validate the required fields in the request
        if( eitherNullOrEmpty(inRequest.getName()) ) {
            // The checks form an else-if chain, so only the first missing field (name, then key,
            // then alias types) is reported. For example, a request with an empty name and a null
            // key yields a message for "name" alone. The alias types value is only null-checked
            // here; the subclasses check that it matches their kind.
            Object[] params = {"name"};
            LOG_RES.logger().error("0030.0398", params );
            msg = LOG_RES.newMessage("0030.0398", params);
        } else if( eitherNullOrEmpty(inRequest.getKey()) ) {
            Object[] params = {"key"};
            LOG_RES.logger().error("0030.0398", params );
            msg = LOG_RES.newMessage("0030.0398", params);
        } else if( inRequest.getAliasTypes() == null ) {
            Object[] params = {"type"};
            LOG_RES.logger().error("0030.0398", params );
            msg = LOG_RES.newMessage("0030.0398", params);
        }
        
        return msg == null ? null : createResponse(inRequest, false, msg.getMessage());
    }
    
    
    /**
     * Thin wrappers over CollectionUtils, so that subclasses can call these checks without a
     * qualifier.
     */
    protected static boolean neitherNullNorEmpty(Collection<?> inCollection) {
        return CollectionUtils.neitherNullNorEmpty(inCollection);
    }
    
    protected static boolean neitherNullNorEmpty(String inStr) {
        return CollectionUtils.neitherNullNorEmpty(inStr);
    }
    
    protected static boolean eitherNullOrEmpty(String inStr) {
        return CollectionUtils.eitherNullOrEmpty(inStr);
    }
    
    /**
     * With a null request, the returned response has no key, status code or message set. When
     * inMsg is null or empty, the status message falls back to the default pass or fail message
     * for the request name.
     */
    protected AliasUpdateResponse createResponse(AliasUpdateRequest inRequest, boolean inSucceed, String inMsg) {
        AliasUpdateResponse returnResp = new AliasUpdateResponse();
        if( inRequest != null ) {
			returnResp.setKey(inRequest.getKey());
            if( inSucceed ) {
                returnResp.setStatusCode(STATUS_PASS_CODE);
                returnResp.setStatusMessage(updateStatusMessageOrGoodDefault(inRequest.getName(), inMsg));
            } else {
                returnResp.setStatusCode(STATUS_FAIL_CODE);
                returnResp.setStatusMessage(updateStatusMessageOrFailDefault(inRequest.getName(), inMsg));
            }
        }
        return returnResp;
    }
    
    protected String updateStatusMessageOrGoodDefault(String aliasName, String inMsg) {
        return ensureMessage(inMsg, UPDATE_PASS_MSG_KEY, aliasName);
    }
    
    protected String updateStatusMessageOrFailDefault(String aliasName, String inMsg) {
        return ensureMessage(inMsg, UPDATE_FAIL_MSG_KEY, aliasName);
    }
    
    /**
     * Returns the candidate unchanged unless it is null or empty. In that case it builds the
     * message for inKey, with the name as its single parameter. For example, updateAlias passes
     * null on success, so the status message becomes the UPDATE_PASS_MSG_KEY text for the alias
     * name.
     */
    protected static String ensureMessage(String inCandidateMsg, String inKey, String inName) {
        String returnMsg = inCandidateMsg;
        if( eitherNullOrEmpty(returnMsg) ) {
            Object[] params = {inName};
            returnMsg = LOG_RES.newMessage(inKey, params).getMessage();
        }
        return returnMsg;
    }

    /**
     * Construct a failed AliasUpdateResponse with a message built from the exception type and message
     */
    public static AliasUpdateResponse createFailedResponse(AliasUpdateRequest inRequest, Throwable inExcept) {
        // inRequest must not be null, because its key is read directly. Unlike createResponse, the
        // status message here comes from the exception and not from a message key.
        AliasUpdateResponse response = new AliasUpdateResponse();
        response.setKey(inRequest.getKey());
        response.setStatusCode(STATUS_FAIL_CODE);
        String msg = constructFailureMessage(inExcept);
        response.setStatusMessage(msg);
        return response;
    }
    
    /**
     * Same as the update overload, but for removal requests. The subclasses' catch blocks use the
     * update overload.
     */
    public static AliasRemoveResponse createFailedResponse(AliasRemoveRequest inRequest, Throwable inExcept) {
        AliasRemoveResponse response = new AliasRemoveResponse();
        response.setKey(inRequest.getKey());
        response.setStatusCode(STATUS_FAIL_CODE);
        String msg = constructFailureMessage(inExcept);
        response.setStatusMessage(msg);
        return response;
    }
    
    /**
     * Construct the exception failure message from the given inExcept
     */
    public static String constructFailureMessage(Throwable inExcept) {
        // Example: an IllegalArgumentException with message "bad" gives "caught this:
        // type(java.lang.IllegalArgumentException) msg(bad)". A null exception message appears as
        // "msg(null)", because StringBuilder appends null as the text null.
        StringBuilder buff = new StringBuilder();
        if( inExcept == null ) {
            buff.append("caught NULL exception???");
        } else {
            buff.append("caught this: type(");
            buff.append(inExcept.getClass().getName()).append(") msg(");
            buff.append(inExcept.getLocalizedMessage()).append(")");
        }
        return buff.toString();
    }
    
    public AliasRemoveResponse remove(AliasRemoveRequest inRequest) {
        // Removal goes ahead only when validateRemove returns null. The success message is built
        // from the same key that was just logged, with the alias name as its parameter.
        AliasRemoveResponse response = validateRemove(inRequest);
        if (response == null) { 
            String name = inRequest.getName();
            removeFromStore(name);
            LOG_RES.logger().info("0030.0411", new Object[]{name});
            String msg = LOG_RES.newMessage("0030.0411", new Object[]{name}).getMessage();
            response = createRemoveResponse(inRequest, true, msg);
        }
        return response;
    }
    
    public void removeFromStore(String name) {
        // Both managers are fetched by bean name from ConfigUtil on every call. The associations
        // are dropped and persisted before the alias is removed and all aliases are written back,
        // so the two stores are saved separately. If the second step fails, the first has already
        // been saved.
        AliasServiceAssociationManager aliasServiceAssoMgr = (AliasServiceAssociationManager) ConfigUtil.getInstance().getBean("aliasServiceAssociationManager");
        aliasServiceAssoMgr.removeAssociatedNames(name);
        aliasServiceAssoMgr.storeRegisteredNames();
        
        AliasesController aliasController = (AliasesController) ConfigUtil.getInstance().getBean("aliasesController");
        aliasController.removeAlias(name);
        aliasController.storeAllAliasesToStore();
    }
    
    private AliasRemoveResponse validateRemove(AliasRemoveRequest inRequest) {
        AliasServiceAssociationManager aliasServiceAssoMgr = (AliasServiceAssociationManager) ConfigUtil.getInstance().getBean("aliasServiceAssociationManager");
        // An alias counts as in use only when the lookup yields a non-empty service collection. A
        // null lookup result, a null collection or an empty one all let removal proceed. The
        // failure message carries the alias name and its associated services.
        AssociatedServiceNames associatedServices = aliasServiceAssoMgr.lookupRegisteredNames(inRequest.getName());
        if (associatedServices != null && associatedServices.getAllServices() != null 
                && !associatedServices.getAllServices().isEmpty()) {
            Object[] params = {associatedServices.getAliasName(), associatedServices.getAllServices()};
            LOG_RES.logger().error("0030.0410", params);
            String msg = LOG_RES.newMessage("0030.0410", params).getMessage();
            return createRemoveResponse(inRequest, false, msg);
        }
        return null;
    }
    
    /**
     * Mirrors createResponse for removal responses. When inMsg is null or empty, it falls back to
     * the same default pass or fail keys that updates use.
     */
    protected AliasRemoveResponse createRemoveResponse(AliasRemoveRequest inRequest, boolean inSucceed, String inMsg) {
        AliasRemoveResponse returnResp = new AliasRemoveResponse();
        if( inRequest != null ) {
			returnResp.setKey(inRequest.getKey());
            if( inSucceed ) {
                returnResp.setStatusCode(STATUS_PASS_CODE);
                returnResp.setStatusMessage(updateStatusMessageOrGoodDefault(inRequest.getName(), inMsg));
            } else {
                returnResp.setStatusCode(STATUS_FAIL_CODE);
                returnResp.setStatusMessage(updateStatusMessageOrFailDefault(inRequest.getName(), inMsg));
            }
        }
        return returnResp;
    }
}
