/*
 * Adds or replaces an endpoint alias from a deployment request. validateRequest requires the
 * ENDPOINT_ALIAS type, then the base fields, then a non-empty endpoint value. updateAlias converts
 * the request into an EndpointAlias, adds it through the endpoint alias manager and persists all
 * aliases. Besides key, name, description and endpoint value, the alias carries the connection and
 * read timeouts, keyAlias, keystoreAlias, soapOptimzation and wssHeaders values. Exceptions raised
 * while converting or storing become FAILED responses.
 */
package com.zallador.pg.integration.deployment.aliases;

import com.zallador.pg.aliases.AliasTypes;
import com.zallador.pg.aliases.EndpointAlias;
import com.zallador.pg.aliases.store.AliasesBeanHelpher;
import com.zallador.pg.integration.deployment.model.aliases.AliasUpdateRequest;
import com.zallador.pg.integration.deployment.model.aliases.AliasUpdateResponse;
import com.zallador.pg.integration.deployment.model.aliases.EndpointAliasUpdateRequest;
import com.webmethods.sc.LocalizedMessage;

public class EndpointAliasesDeploymentManager extends AliasDeploymentManager {

    @Override
    protected AliasUpdateResponse updateAlias(AliasUpdateRequest inRequest) {
        AliasUpdateResponse response = null;
        
        try {
            // If the request object is of another class, this cast throws. The exception is caught
            // below and reported as a failed response.
            EndpointAliasUpdateRequest endpointAliasUpdate = (EndpointAliasUpdateRequest) inRequest;
            EndpointAlias newAlias = convert(endpointAliasUpdate);
            addToStore(newAlias);
            response = createResponse(inRequest, true, null);
        } catch (Exception e) {
            // The error is logged with the operation name, the alias type and the exception text.
            // The response message comes from the exception class and text.
            Object[] params = {"updateEndpointAlias", inRequest.getAliasTypes().toString(), e.getLocalizedMessage()};
            LOG_RES.logger().error("0030.0396", params );
            response = createFailedResponse(inRequest, e);
        } finally {
            if( LOG_RES.logger().isTraceEnabled() ) {
                // The placeholders are logged only if response was never assigned. Otherwise they
                // are replaced by the alias type, the response key and the status code.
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

    @Override
    protected AliasUpdateResponse validateRequest(AliasUpdateRequest inRequest) {
        LocalizedMessage msg = null;
        
        // The type check comes before the base validation. A null or different alias type fails
        // with the "type" message, and the base checks are skipped.
        if( !AliasTypes.ENDPOINT_ALIAS.equals(inRequest.getAliasTypes()) ) {
            Object[] params = {"type"};
            LOG_RES.logger().error("0030.0398", params );
            msg = LOG_RES.newMessage("0030.0398", params);
            
            return createResponse(inRequest, false, msg.getMessage());
        }
        // This cast is not caught, so a request of the right type but the wrong class throws out
        // of validateRequest.
        EndpointAliasUpdateRequest epUpdateReq = (EndpointAliasUpdateRequest) inRequest;

        //validate AliasUpdateRequest properties
        AliasUpdateResponse request = super.validateRequest(epUpdateReq);
        if(request == null) {
            // This check is reached only after the base fields passed, so a request missing both
            // key and endpoint reports only "key".
            if( eitherNullOrEmpty(epUpdateReq.getEndpointValue()) ) {
                Object[] params = {"endpoint"};
                LOG_RES.logger().error("0030.0398", params );
                msg = LOG_RES.newMessage("0030.0398", params);
            }
            
            return msg == null ? null : createResponse(inRequest, false, msg.getMessage());
        } else {
            //the AliasUpdateRequest properties is not valid
            return request;
        }
    }

    protected void addToStore(EndpointAlias inAlias) {
        // The alias is registered with the endpoint manager first, and then all aliases are
        // written to the store in one call.
        AliasesBeanHelpher.getEndpointAliasesManager().addAlias(inAlias);
        AliasesBeanHelpher.getAliasesController().storeAllAliasesToStore();
    }

    protected EndpointAlias convert(EndpointAliasUpdateRequest request) {
        // A null request throws an IllegalArgumentException. When convert is called from
        // updateAlias, that exception becomes a failed response.
        if( request == null ) {
            LOG_RES.logger().error("0010.0345" );
            LocalizedMessage msg = LOG_RES.newMessage("0030.0301" );
            throw new IllegalArgumentException(msg.getMessage());
        }
        
        // copy the fields we back from the request
        String name = request.getName();
        String key = request.getKey();
        String value = request.getEndpointValue();
       
        // now validate the fields
        if( value == null ) {
            LOG_RES.logger().error("0030.0412", new Object[]{"value"});
            LocalizedMessage msg = LOG_RES.newMessage("0030.0399", new Object[]{"value"});
            throw new IllegalArgumentException(msg.getMessage());
        }
        
        // if get here, validation succeeded so set the fields into the alias
        EndpointAlias aliasToReturn = new EndpointAlias();    
        // The remaining fields are copied from the request as given, with no checks in this
        // method.
        aliasToReturn.setKey(key);
        aliasToReturn.setName(name);
        aliasToReturn.setDescription(request.getDescription());
        aliasToReturn.setEndPointValue(value);
        aliasToReturn.setConnectionTimeout(request.getConnectionTimeout());
        aliasToReturn.setReadTimeout(request.getReadTimeout());
        aliasToReturn.setKeyAlias(request.getKeyAlias());
        aliasToReturn.setKeystoreAlias(request.getKeystoreAlias());
        aliasToReturn.setSoapOptimzation(request.getSoapOptimzation());
        aliasToReturn.setWssHeaders(request.getWssHeaders());
               
        return aliasToReturn;
    }    
}
