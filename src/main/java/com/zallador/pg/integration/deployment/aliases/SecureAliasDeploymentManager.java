/*
 * Adds or replaces a secure alias that holds credentials. validateRequest requires the
 * SECURE_ALIAS type, then the base fields, then an authentication type and a non-empty secure
 * string. For HTTP or NTLM authentication it also requires a username. convert Base64-decodes the
 * secure string into the alias and, depending on the authentication type, attaches either
 * username/domain Credentials or KerberosCredentials. updateAlias stores the result through the
 * secure alias manager, persists all aliases and turns any exception into a FAILED response.
 */
package com.zallador.pg.integration.deployment.aliases;

import com.zallador.pg.aliases.AliasTypes;
import com.zallador.pg.aliases.securealias.AuthenticationTypes;
import com.zallador.pg.aliases.securealias.Credentials;
import com.zallador.pg.aliases.securealias.KerberosCredentials;
import com.zallador.pg.aliases.securealias.SecureAlias;
import com.zallador.pg.aliases.store.AliasesBeanHelpher;
import com.zallador.pg.integration.deployment.model.aliases.AliasUpdateRequest;
import com.zallador.pg.integration.deployment.model.aliases.AliasUpdateResponse;
import com.zallador.pg.integration.deployment.model.aliases.SecureAliasUpdateRequest;
import com.webmethods.sc.LocalizedMessage;

import org.apache.axiom.om.util.Base64;

public class SecureAliasDeploymentManager extends AliasDeploymentManager {

    @Override
    protected AliasUpdateResponse updateAlias(AliasUpdateRequest inRequest) {
        AliasUpdateResponse response = null;
        
        try {
            // If the request object is not a SecureAliasUpdateRequest, this cast throws. The
            // exception is caught below and reported as a failed response.
            SecureAliasUpdateRequest secureAliasUpdate = (SecureAliasUpdateRequest) inRequest;
            SecureAlias newAlias = convert(secureAliasUpdate);
            addToStore(newAlias);
            response = createResponse(inRequest, true, null);
        } catch (Exception e) {
            // The error is logged with the operation name, the alias type and the exception text.
            // The response message is built from the exception class and text.
            Object[] params = {"updateSecureAlias", inRequest.getAliasTypes().toString(), e.getLocalizedMessage()};
            LOG_RES.logger().error("0030.0396", params );
            response = createFailedResponse(inRequest, e);
        } finally {
            if( LOG_RES.logger().isTraceEnabled() ) {
                // The placeholders remain only when response was never assigned. Otherwise they
                // carry the alias type, the response key and the status code.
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
        
        // 1) validate the required fields in the request
        if( !AliasTypes.SECURE_ALIAS.equals(inRequest.getAliasTypes()) ) {
            // A null or non-secure alias type fails here, before the base checks run.
            Object[] params = {"type"};
            LOG_RES.logger().error("0030.0398", params );
            msg = LOG_RES.newMessage("0030.0398", params);
            
            return createResponse(inRequest, false, msg.getMessage());
        }
        SecureAliasUpdateRequest secureUpdateReq = (SecureAliasUpdateRequest) inRequest;
        
        //validate AliasUpdateRequest properties
        AliasUpdateResponse request = super.validateRequest(secureUpdateReq);
        if(request == null) {
            // Unlike the base class, these checks are independent ifs. Each failing check is
            // logged and overwrites msg, so the response reports the last failure. For example, a
            // missing authentication type and an empty secure string yield a "secureString"
            // message.
            if( secureUpdateReq.getType() == null ) {
                Object[] params = {"authenticationType"};
                LOG_RES.logger().error("0030.0398", params );
                msg = LOG_RES.newMessage("0030.0398", params);
            }
            if( eitherNullOrEmpty(secureUpdateReq.getSecureString()) ) {
                Object[] params = {"secureString"};
                LOG_RES.logger().error("0030.0398", params );
                msg = LOG_RES.newMessage("0030.0398", params);
            }
            // if either NTLM or Basic AuthN (both have username/password) then also verify the username is not empty
            if( (AuthenticationTypes.HTTP_AUTH.equals(secureUpdateReq.getType()) || AuthenticationTypes.NTLM_AUTH.equals(secureUpdateReq.getType()))
                &&
                eitherNullOrEmpty(secureUpdateReq.getUsername())
              ) {
                // For any other authentication type, including Kerberos, the username is not
                // required.
                Object[] params = {"username"};
                LOG_RES.logger().error("0030.0398", params );
                msg = LOG_RES.newMessage("0030.0398", params);
            }
            
            return msg == null ? null : createResponse(inRequest, false, msg.getMessage());
        } else {
            //the AliasUpdateRequest properties is not valid
            return request;
        }
    }

    protected void addToStore(SecureAlias inAlias) {
        // The alias is added to the secure alias manager, and then all aliases are written to the
        // store together.
        AliasesBeanHelpher.getSecureAliasesManager().addAlias(inAlias);
        AliasesBeanHelpher.getAliasesController().storeAllAliasesToStore();
    }

    protected SecureAlias convert(SecureAliasUpdateRequest request) {
        // A null request throws an IllegalArgumentException. Inside updateAlias, that exception
        // becomes a failed response.
        if( request == null ) {
            LOG_RES.logger().error("0010.0345" );
            LocalizedMessage msg = LOG_RES.newMessage("0030.0301" );
            throw new IllegalArgumentException(msg.getMessage());
        }
        
        // copy the fields we back from the request
        String name = request.getName();
        String key = request.getKey();
        String secureString = request.getSecureString();
                
        String plainString = null;
              
        // the secure string must be Base64 encoded
        if (Base64.isValidBase64Encoding(secureString)) {
            // The decoded bytes become a String using the platform default charset, and the alias
            // stores this decoded text rather than the encoded form. A secure string that is not
            // valid Base64 is rejected with an exception, which updateAlias turns into a failed
            // response.
            plainString = new String(Base64.decode(secureString));
        }else{
            LOG_RES.logger().error("0010.0817", new Object[]{name});
            LocalizedMessage msg = LOG_RES.newMessage("0010.0817", new Object[]{name});
            throw new IllegalArgumentException(msg.getMessage());
        }
        
        // if get here, validation succeeded so set the fields into the alias
        SecureAlias aliasToReturn = new SecureAlias();    
        aliasToReturn.setKey(key);
        aliasToReturn.setName(name);
        aliasToReturn.setDescription(request.getDescription());
        // The authentication type is copied as is. convert itself does not check it for null.
        aliasToReturn.setAuthType(request.getType());
        aliasToReturn.setSecureString(plainString);
        
        // Only the HTTP and NTLM types get a Credentials object with username and domain. Only the
        // Kerberos outbound type gets KerberosCredentials with the client principal, the service
        // principal and the name form. Any other type leaves both unset.
        if (AuthenticationTypes.HTTP_AUTH.equals(request.getType()) || AuthenticationTypes.NTLM_AUTH.equals(request.getType())) {
            Credentials cred = new Credentials();
            cred.setUsername(request.getUsername());
            cred.setDomain(request.getDomain());
            
            aliasToReturn.setCredentials(cred);
        }else if (AuthenticationTypes.KERBEROS_OUTBOUND_AUTH.equals(request.getType())) {
            KerberosCredentials cred = new KerberosCredentials();
            
            cred.setClientPrincipal(request.getClientPrincipal());
            cred.setServicePrincipal(request.getServicePrincipal());
            cred.setServicePrincipalNameForm(request.getServicePrincipalNameForm());
                        
            aliasToReturn.setKerberosCredentials(cred);
        }
               
        return aliasToReturn;
    }
}
