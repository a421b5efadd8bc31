/*
 * Adds or replaces an ESB service alias from a deployment request. validateRequest first requires
 * the ESBSERVICE_ALIAS type, then runs the base checks, and finally requires a non-empty service
 * name. updateAlias then casts the request, converts it into an ESBServiceAlias, adds it through
 * the ESB service alias manager and persists all aliases. Any exception during the update becomes
 * a FAILED response instead of propagating.
 */
package com.zallador.pg.integration.deployment.aliases;

import com.zallador.pg.aliases.AliasTypes;
import com.zallador.pg.aliases.esbalias.ESBServiceAlias;
import com.zallador.pg.aliases.store.AliasesBeanHelpher;
import com.zallador.pg.integration.deployment.model.aliases.AliasUpdateRequest;
import com.zallador.pg.integration.deployment.model.aliases.AliasUpdateResponse;
import com.zallador.pg.integration.deployment.model.aliases.ESBServiceAliasUpdateRequest;
import com.webmethods.sc.LocalizedMessage;

public class ESBServiceAliasDeploymentManager extends AliasDeploymentManager {
    
    @Override
    protected AliasUpdateResponse updateAlias(AliasUpdateRequest inRequest) {
        AliasUpdateResponse response = null;
        
        try {
            // If the request's runtime class is not ESBServiceAliasUpdateRequest, this cast
            // throws. The ClassCastException is caught below and reported as a failed response
            // like any other error.
            ESBServiceAliasUpdateRequest request = (ESBServiceAliasUpdateRequest) inRequest;
            ESBServiceAlias newAlias = convert(request);
            addToStore(newAlias);
            response = createResponse(inRequest, true, null);
        } catch (Exception e) {
            // The error is logged with the operation name, the alias type and the exception text.
            // The response message is built from the exception class and text, not from a message
            // key.
            Object[] params = {"updateESBServiceAlias", inRequest.getAliasTypes().toString(), e.getLocalizedMessage()};
            LOG_RES.logger().error("0030.0396", params );
            response = createFailedResponse(inRequest, e);
        } finally {
            if( LOG_RES.logger().isTraceEnabled() ) {
                // The placeholders remain only if response was never assigned. On the normal path
                // and the catch path, they are replaced by the alias type, the response key and
                // the status code.
                Object[] params = {"unknown", "unknown", "unknown"};
                if( response != null ) {
                    params[0] = inRequest.getAliasTypes();
                    params[1] = response.getKey();
                    params[2] = response.getStatusCode();
                }
                LOG_RES.logger().trace("0030.0397", params);
            }
        }
        return response;
    }
    
    public void addToStore(ESBServiceAlias inAlias) {
        // The alias is added to the ESB manager first; then the controller writes all aliases to
        // the store, so the new alias is persisted together with the rest.
        AliasesBeanHelpher.getESBServiceAliasesManager().addAlias(inAlias);
        AliasesBeanHelpher.getAliasesController().storeAllAliasesToStore();
    }
    
    protected ESBServiceAlias convert(ESBServiceAliasUpdateRequest request) {
        // On the update path, validateRequest has already rejected a null or empty service name,
        // so these checks mainly cover direct callers. Each failure throws an
        // IllegalArgumentException, which updateAlias turns into a failed response.
        if( request == null ) {
            LOG_RES.logger().error("0010.0345" );
            LocalizedMessage msg = LOG_RES.newMessage("0010.0345" );
            throw new IllegalArgumentException(msg.getMessage());
        }
        
        // copy the fields we back from the request
        String name = request.getName();
        String key = request.getKey();
        String serviceName = request.getServiceName();
       
        // now validate the fields
        if( serviceName == null ) {
            // The message parameters are the alias name, its type and the missing field.
            Object[] params = {name, request.getAliasTypes().toString(), "serviceName"};
            LOG_RES.logger().error("0030.0419", params );;
            LocalizedMessage msg = LOG_RES.newMessage("0030.0419", params );;
            throw new IllegalArgumentException(msg.getMessage());
        }
        
        // if get here, validation succeeded so set the fields into the alias
        ESBServiceAlias aliasToReturn = new ESBServiceAlias();
        aliasToReturn.setKey(key);
        aliasToReturn.setName(name);
        aliasToReturn.setDescription(request.getDescription());
        aliasToReturn.setServiceName(serviceName);           
        return aliasToReturn;
    }
    
    @Override
    protected AliasUpdateResponse validateRequest(AliasUpdateRequest inRequest) {
        LocalizedMessage msg = null;
        
        // The type check runs before the base validation, so a null alias type fails here, because
        // equals returns false for null, and the base check never runs. For example, a request
        // typed ENDPOINT_ALIAS gets the "type" failure message.
        if( !AliasTypes.ESBSERVICE_ALIAS.equals(inRequest.getAliasTypes()) ) {
            Object[] params = {"type"};
            LOG_RES.logger().error("0030.0398", params );
            msg = LOG_RES.newMessage("0030.0398", params);
            
            return createResponse(inRequest, false, msg.getMessage());
        }
        // This cast throws ClassCastException when the request object is not an
        // ESBServiceAliasUpdateRequest; nothing here catches it.
        ESBServiceAliasUpdateRequest esbAliasUpdate = (ESBServiceAliasUpdateRequest) inRequest;
        
        //validate AliasUpdateRequest properties
        AliasUpdateResponse response = super.validateRequest(esbAliasUpdate);
        if(response == null) {
            // This runs only when the base validation passed, so a request missing both name and
            // serviceName reports only "name".
            if( eitherNullOrEmpty(esbAliasUpdate.getServiceName()) ) {
                Object[] params = {"serviceName"};
                LOG_RES.logger().error("0030.0398", params );
                msg = LOG_RES.newMessage("0030.0398", params);
            }

            return msg == null ? null : createResponse(inRequest, false, msg.getMessage());
        } else {    
            //the AliasUpdateRequest properties is not valid
            return response;
        }
    }
}
