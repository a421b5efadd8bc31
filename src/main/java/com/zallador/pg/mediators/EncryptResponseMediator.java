package com.zallador.pg.mediators;

import com.zallador.pg.consumers.utils.ConsumerUtil;
import com.zallador.pg.consumers.utils.WSSUtil;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.pgmen.util.PGUuidStringGenerator;
import com.zallador.pg.rest.RestMessageContext;
import com.zallador.pg.service.type.ServiceType;
import com.zallador.pg.service.type.SupportedServiceTypes;
import com.zallador.pg.util.HttpUtils;
import com.webmethods.sc.logging.log4j.WmJournalLogger;

import java.security.Principal;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.security.auth.Subject;

import org.apache.commons.lang.StringUtils;
import org.apache.neethi.Assertion;
import org.apache.neethi.Policy;
import org.apache.rampart.policy.model.RampartConfig;
import org.apache.synapse.MessageContext;
import org.apache.synapse.core.axis2.Axis2MessageContext;
import org.apache.synapse.mediators.AbstractMediator;

/**
 * Mediator to Encrypt a message based on the response user.
 * 
 */
@SupportedServiceTypes({ServiceType.SOAP, ServiceType.REST_IN_SOAP_STACK})
public class EncryptResponseMediator
extends AbstractMediator {
  
  	protected static final PGLoggingResources LOG_RES = new PGLoggingResources(EncryptResponseMediator.class, PGLoggingResources.LoggingFacility.MEDIATORS);
	WmJournalLogger log = LOG_RES.logger();
	
    private static final PGUuidStringGenerator pgUgen = new PGUuidStringGenerator();
	
    /*
     * (non-Javadoc)
     * 
     * @see org.apache.synapse.mediators.AbstractMediator#mediate(org.apache.synapse.MessageContext)
     */
    @Override
    public boolean mediate(final MessageContext synCtx){
    	/**
    	 * This mediator does not support REST requests
    	 */
    	if(synCtx instanceof RestMessageContext){
    		// REST message contexts are passed on unchanged, and returning true lets the sequence
    		// continue.
    		return true;
    	}
        boolean result = true;
        if(synCtx.isResponse()){
            // Only responses get an encryption user. Requests pass untouched, and mediate always
            // returns true.
            updateEncryptionUser(synCtx);
        }
        return result;
    }
    
    /**
     * Sets the encryption user on the Rampart config of the effective policy.
     * @param synCtx
     */
    protected void updateEncryptionUser(final MessageContext synCtx){
    	// The cast assumes every non-REST context here is an Axis2MessageContext. Any other type
    	// throws ClassCastException.
    	Axis2MessageContext axis2smc = (Axis2MessageContext) synCtx;
        org.apache.axis2.context.MessageContext axis2MC = axis2smc.getAxis2MessageContext();
            Policy effPolicy = axis2MC.getEffectivePolicy();
            if(effPolicy != null){
                // Each alternative is a list of assertions. Every alternative that holds a
                // RampartConfig gets its own user lookup.
                for (Iterator iter = effPolicy.getAlternatives(); iter.hasNext();) {
                    List alternatives = (List) iter.next();
                    for (Object o : alternatives) {
                      Assertion assertion = (Assertion) o;
                      if(assertion instanceof RampartConfig){
                          RampartConfig rc = (RampartConfig)assertion;
                          //only if a crypto config is set for encryption or signature
                          if(rc.getEncrCryptoConfig() != null || rc.getSigCryptoConfig() != null){
                              rc.setEncryptionUser(getEncryptionUser(synCtx));
                          }
                          // Only the first RampartConfig in an alternative is considered. The
                          // break leaves just the inner loop, so later alternatives are still
                          // visited.
                          break;
                      }
                    }
                }
            }
    }

    /**
     * get the encryption user, based on the following order of finding a user
     * 1. Set it to useReqSigCert if a cert was found in the request
     * 2. Use the authenticated user from context (service gateway)
     * 3. From JAAS context
     * 4. Along with the request (WSS user, then HTTP user)
     * 
     * @param synCtx
     **/
    protected String getEncryptionUser(final MessageContext synCtx) {
    	String encryptionUser = "";
    	String corrID= "" ;
    	if ( log.isTraceEnabled() ) corrID = pgUgen.getCorrelationIDFromMsgCntx( synCtx );
    	// useReqSigCert makes Rampart encrypt with the certificate that signed the request. It
    	// takes priority over every named user.
    	if(WSSUtil.getRequestCert(synCtx, 2) != null){
    		encryptionUser = "useReqSigCert";
    	}else{
    		log.trace( "0070.0030", corrID ); 
    		// The consumer name set by identification wins over the JAAS, WSS and HTTP users. This
    		// property, and the later lookups, may yield null.
    		encryptionUser = (String)synCtx.getProperty("pg.service.consumer.name");
    		if(StringUtils.isEmpty(encryptionUser)){
        		// Get the actual user which we got as a result of authentication
        		log.trace( "0070.0012", corrID ); 
        		encryptionUser = getJAASUser(synCtx);
        		if(StringUtils.isEmpty(encryptionUser)){
        			encryptionUser = getWSSUsername(synCtx);
        			if(StringUtils.isEmpty(encryptionUser)){
        				log.trace( "0070.0013", corrID );
        				encryptionUser = getHTTPUsername(synCtx);
        				if(StringUtils.isEmpty(encryptionUser)){
        					log.trace( "0070.0014", corrID );
        				}
        			}
        		}
        	}
    	}
    	// The result may be null or empty when no source supplied a user.
    	log.trace( "0070.0011", new Object[]{corrID, encryptionUser} ); 
    	return encryptionUser;
    }
    
    /**
     * get username from JAAS context
     * @param synCtx
     * @return
     */
    private String getJAASUser(final MessageContext synCtx){
    	String jaasUser = "";
    	org.apache.axis2.context.MessageContext ctx = ConsumerUtil.getAxis2Context(synCtx);
		if(ctx != null){
    		String user = (String)ctx.getProperty("is.currentUser");
    		// A current user of "default", in any case, counts as no user, and the JAAS subject is
    		// tried instead.
    		if(StringUtils.isNotEmpty(user) && !user.equalsIgnoreCase("default")){
    			jaasUser = user;
    		}else{
    			Subject subject = (Subject)ctx.getProperty("sin.jaas.msg.subject");
    			if(subject != null){
    			    Set<Principal> principals = subject.getPrincipals();
    			    if(principals != null && principals.size() > 0){
    			        Iterator<Principal> iter = principals.iterator();
    			        // With several principals, the first one the Set's iterator yields is
    			        // used, so which one is picked is not fixed.
    			        jaasUser = iter.next().getName();
    			    }
    			}
    		}
    	}
    	return jaasUser;
    }
    
    /**
     * get user from wss headers
     * @param synCtx
     * @return
     */
    private String getWSSUsername(final MessageContext synCtx){
    	// A WSS user already stored on the context wins over the principal from the request
    	// headers. The result may be null.
    	String wssUser = (String)synCtx.getProperty("pg.service.wss.user");
    	if(StringUtils.isEmpty(wssUser)){
    		Principal p = WSSUtil.getRequestWSSUser(synCtx);
    		if(p != null){
    			wssUser = p.getName();
    		}
    	}
    	return wssUser;
    }

    /**
     * get user from http headers
     * @param synCtx
     * @return
     */
    private String getHTTPUsername(final MessageContext synCtx){
    	// An HTTP user already stored on the context wins over the one read from the headers. The
    	// result may be null.
    	String httpUser = (String)synCtx.getProperty("pg.service.http.user");
        if(StringUtils.isEmpty(httpUser)){
        	httpUser = HttpUtils.getHttpUser(synCtx);
        }
    	return httpUser;
    }
}
